/*
 * Base for full-screen dialogs that place a subclass layout inside a shared frame layout. After
 * the frame is inflated, the subclass content is added to its container. A tap on the blank view
 * dismisses the dialog, and the guideline is kept so callers can move it by percent. The dark flag
 * swaps the top-of-sheet background. Both features depend on the view lifecycle, so setIsDarkThem
 * must be called before onViewCreated and setGuideLine after it.
 */
package com.qualera.tully.redesign.dialogs.bottom_sheet;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.qualera.tully.R;

public abstract class BaseDialogFragment extends DialogFragment {

    private Guideline guideLine;
    /**
     * Checked only once, in onViewCreated.
     */
    private boolean isDarkThem = false;


    public void setIsDarkThem(boolean isDark) {
        this.isDarkThem = isDark;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses attachToRoot false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(R.layout.base_dialog_fragment, container, false);
    }

    @Override
    public int getTheme() {
        return R.style.FullDialogSecond;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isDarkThem) {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.bottom_sheet_shape_dark);
            view.findViewById(R.id.topOfSheet).setBackground(drawable);
        }
        FrameLayout dialogContainer = view.findViewById(R.id.dialogContainer);
        // With attachToRoot true, the subclass content becomes a child of the container.
        getLayoutInflater().inflate(getLayoutId(), dialogContainer, true);
        ImageView topView = view.findViewById(R.id.blankView);
        // dismissAllowingStateLoss lets the tap close the dialog even after the instance state has
        // been saved.
        topView.setOnClickListener(v -> dismissAllowingStateLoss());
        guideLine = view.findViewById(R.id.guideline5);
    }

    /**
     * Does nothing until onViewCreated has found the guideline. The value is a fraction of the
     * parent's size, for example 0.3f.
     */
    public void setGuideLine(float guideLinePercent) {
        if (guideLine != null) {
            guideLine.setGuidelinePercent(guideLinePercent);
        }
    }

    protected abstract int getLayoutId();

    public BaseDialogFragment setTargetFragment(Fragment fragment) {
        this.setTargetFragment(fragment, -1);
        return this;
    }

    public void show(FragmentManager fm){
        // The tag comes from getDialogTag, which subclasses can override.
        super.show(fm, getDialogTag());
    }

    public String getDialogTag(){
        return "BaseDialogFragment";
    }
}
