package com.qualera.tully.redesign.adapter.recycler.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing between the rows of the track list: a gap under every row but the last.
 */
public class TrackRecyclerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int GAP_DP = 4;

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = Math.round(GAP_DP * view.getResources().getDisplayMetrics().density);
        }
    }
}
