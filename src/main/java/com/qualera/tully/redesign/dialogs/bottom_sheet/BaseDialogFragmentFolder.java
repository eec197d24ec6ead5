/*
 * Base for full-screen dialogs that host a subclass layout inside a shared frame and close when
 * the blank view is tapped. setContainerHeight caps the container's height. On the next layout
 * pass it compares the measured height with three quarters of the screen minus the status bar,
 * shrinks the container if it is taller, and then stops listening. The container is found in
 * onViewCreated, so setContainerHeight has to be called after that.
 */
package com.qualera.tully.redesign.dialogs.bottom_sheet;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.qualera.tully.R;

public abstract class BaseDialogFragmentFolder extends DialogFragment {
    private FrameLayout container;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_dialog_fragment_folder, container, false);
    }

    @Override
    public int getTheme() {
        return R.style.FullDialogSecond;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        container = view.findViewById(R.id.dialogContainer);
        // With attachToRoot true, the subclass content becomes a child of the container.
        getLayoutInflater().inflate(getLayoutId(), container, true);
        ImageView topView = view.findViewById(R.id.blankView);
        topView.setOnClickListener(v -> {
            dismiss();
        });
    }

    protected abstract int getLayoutId();

    public void setContainerHeight() {
        // The measured height is known only after layout, so the check waits for a global layout
        // callback.
        container.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ConstraintLayout.LayoutParams newLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
                        // Example: a 2000 px screen with a 60 px status bar gives a cap of 1440. A
                        // container measured at 1600 px is set to 1440, and one at 1200 px is left
                        // unchanged.
                        if (container.getMeasuredHeight() > calculateDialogHeight()) {
                            newLayoutParams.height = calculateDialogHeight();
                            container.setLayoutParams(newLayoutParams);
                        }
                        // Removed after the first callback, so the cap is checked once and later
                        // layout passes do not reapply it.
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Always uses 75 percent of the screen height minus the status bar. It returns 0 when there is
     * no context, because the metrics stay zero.
     */
    private int calculateDialogHeight() {
        Context context = getContext();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int statusBarHeight = 0;

        if (context != null) {
            Resources res = context.getResources();
            // A resource id of 0 means the platform has no such dimension, which leaves the status
            // bar height at 0.
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = res.getDimensionPixelSize(resourceId);
            }

            ((AppCompatActivity) requireContext()).getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
        }

        return ((displayMetrics.heightPixels * 75) / 100) - statusBarHeight;
    }
}
