/*
 * A list item for one multitrack menu button. It binds the icon, label and content description
 * from a MultiTrackMenuItem, and shows disabled entries half-transparent and not clickable. For
 * diffing, any two items of this class count as the same item. Their contents differ when the base
 * comparison fails or the enabled flags differ.
 */
package com.qualera.tully.redesign.ui.view.menu;

import android.widget.ImageView;
import android.widget.TextView;

import com.qualera.tully.App;
import com.qualera.tully.R;
import com.qualera.tully.redesign.adapter.recycler.standart.RecyclerAdapter;
import com.qualera.tully.redesign.enums.MultiTrackMenuItem;
import com.qualera.tully.redesign.ui.item.BaseItem;

import java.util.Objects;

public class MultiTrackMenuRVItem extends BaseItem {

    private MultiTrackMenuItem item;
    /**
     * Boxed flag; onBind unboxes it, so it must be non-null when bound.
     */
    private Boolean isEnable;

    public MultiTrackMenuRVItem(MultiTrackMenuItem item, Boolean isEnable) {
        this.item = item;
        this.isEnable = isEnable;
    }

    @Override
    public void onBind(RecyclerAdapter.ViewHolder itemHolder) {
        ((ImageView) itemHolder.itemView.findViewById(R.id.menuBtn)).setImageResource(item.getIconRes());
        ((TextView) itemHolder.itemView.findViewById(R.id.menuTv)).setText(item.getLabelRes());
        // The content description is resolved through the App instance's resources rather than the
        // item view's context.
        itemHolder.itemView.setContentDescription(App.getInstance().getResources().getString(item.getContentDesId()));
        // Both branches set alpha and enabled together, so a recycled view never keeps state from
        // a previous item.
        if (isEnable) {
            itemHolder.itemView.setAlpha(1);
            itemHolder.itemView.setEnabled(true);
        } else {
            itemHolder.itemView.setAlpha((float) 0.5);
            itemHolder.itemView.setEnabled(false);
        }
    }

    @Override
    public BaseItem copy() {
        return new MultiTrackMenuRVItem(item, isEnable);
    }

    @Override
    public boolean areItemsTheSame(BaseItem item) {
        // Matching on type alone means the list diff pairs any two menu items of this class.
        return (item instanceof MultiTrackMenuRVItem);
    }

    @Override
    public boolean areContentsTheSame(BaseItem item) {

        if (super.areContentsTheSame(item) && item instanceof MultiTrackMenuRVItem) {
            // Objects.equals also compares null flags without throwing; a type mismatch falls
            // through to false.
            return Objects.equals(((MultiTrackMenuRVItem) item).isEnable, isEnable);
        }
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_menu_btn;
    }
}
