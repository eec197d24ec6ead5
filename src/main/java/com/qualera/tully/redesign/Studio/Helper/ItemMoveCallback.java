package com.qualera.tully.redesign.Studio.Helper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag and drop of rows up and down (long press), reported to the contract as a move from one row to another.
 * When the list starts with the beat, row 0 neither moves nor takes a dropped row.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);
    }

    private final ItemTouchHelperContract contract;
    private boolean fromNoBeat;

    public ItemMoveCallback(ItemTouchHelperContract contract) {
        this.contract = contract;
    }

    /** Whether the list has no beat row, so every row can move; returns this for chaining. */
    public ItemMoveCallback setFromNoBeat(boolean fromNoBeat) {
        this.fromNoBeat = fromNoBeat;
        return this;
    }

    private int firstMovable() {
        return fromNoBeat ? 0 : 1;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int dragFlags = viewHolder.getAdapterPosition() < firstMovable() ? 0 : ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        if (target.getAdapterPosition() < firstMovable()) {
            return false;
        }
        contract.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
