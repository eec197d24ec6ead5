/*
 * Base for bottom-sheet dialogs whose content layout and tag come from subclasses. When the dialog
 * shows, it finds the sheet's frame and sets its collapsed (peek) height from the screen height
 * minus the status bar. The height is three quarters of the screen normally, or the full screen
 * when setFullModal(true) was called before showing. Cancelling the sheet forwards to an optional
 * listener, and show(FragmentManager) adds the fragment under the subclass tag. setTargetFragment
 * and setCancelListener return this, so they can be chained before show.
 */
package com.qualera.tully.redesign.dialogs.bottom_sheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.qualera.tully.R;

public abstract class BaseBottomSheet extends BottomSheetDialogFragment {

    /**
     * Set only inside the show listener, so this and the sheet view stay null until the dialog has
     * been shown.
     */
    private BottomSheetDialog bottomSheetDialog;
    private FrameLayout bottomSheet;
    private OnCancelListener cancelListener;
    /**
     * Read only when the dialog shows, so it must be set before then to change the peek height.
     */
    private boolean isFullModal = false;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // The sheet view exists only once the dialog is shown, so the peek height is applied in
        // the show listener rather than right after creation.
        dialog.setOnShowListener((dialogInterface -> {

            bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            // design_bottom_sheet is the Material library's id for the frame that holds the sheet
            // content.
            bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(calculateDialogHeight());
            }
        }));

        return dialog;
    }

    /**
     * Worked example: a 2000 px screen with a 60 px status bar gives 2000*75/100 - 60 = 1440
     * normally and 2000 - 60 = 1940 in full-modal mode. With no context the metrics stay zero, and
     * the result is 0.
     */
    private int calculateDialogHeight() {
        Context context = getContext();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int statusBarHeight = 0;

        if (context != null) {
            Resources res = context.getResources();
            // Looks up the platform dimension by name. A result of 0 means there is no such
            // resource, which leaves the status bar height at 0.
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = res.getDimensionPixelSize(resourceId);
            }

            ((AppCompatActivity) requireContext()).getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
        }

        // Multiplying before dividing keeps integer rounding to under one pixel, for example
        // 1999*75/100 = 1499.
        int height = !isFullModal ? (displayMetrics.heightPixels * 75) / 100 : displayMetrics.heightPixels;

        return height - statusBarHeight;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), parent);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Runs only when the dialog is cancelled, for example by a back press or an outside tap,
        // and not on a plain dismiss(). The listener is called after the framework's own cancel
        // handling.
        super.onCancel(dialog);
        notifyCancel();
    }

    public void show(FragmentManager fm) {
        // A null manager is ignored, so nothing is shown.
        if (fm != null) {
            this.show(fm, bottomSheetTag());
        }
    }

    public BaseBottomSheet setTargetFragment(Fragment fragment) {
        // -1 is passed as the request code.
        this.setTargetFragment(fragment, -1);
        return this;
    }

    protected void setFullModal(boolean value) {
        isFullModal = value;
    }

    protected void notifyCancel() {
        if (cancelListener != null) {
            cancelListener.callback();
        }
    }

    public BaseBottomSheet setCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    protected abstract int getLayoutId();
    protected abstract String bottomSheetTag();

    public interface OnCancelListener {
        void callback();
    }
}
