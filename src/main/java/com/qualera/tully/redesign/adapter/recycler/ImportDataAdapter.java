/*
 * RecyclerView adapter that shows a list of import sources, where each row has an icon, a name and
 * an accessibility description taken from the ImportItem's resource ids. A tap hands the row's
 * ImportItem to the click listener given at construction. The list is held by reference and is not
 * changed here.
 */
package com.qualera.tully.redesign.adapter.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualera.tully.App;
import com.qualera.tully.R;
import com.qualera.tully.redesign.enums.ImportItem;
import com.qualera.tully.redesign.listeners.RecyclerItemClickListener;

import java.util.List;

public final class ImportDataAdapter extends RecyclerView.Adapter<ImportDataAdapter.ViewHolder> {
    private List<ImportItem> dataSource;
    private RecyclerItemClickListener<ImportItem> itemClick;

    public ImportDataAdapter(List<ImportItem> itemList, RecyclerItemClickListener<ImportItem> itemClick) {
        dataSource = itemList;
        this.itemClick = itemClick;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_import_data, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ImportItem importItem = dataSource.get(position);
        // Captures this row's item, so a recycled holder reports the item it was last bound to.
        holder.itemView.setOnClickListener(v -> itemClick.itemClick(importItem));

        holder.ivIcon.setImageResource(importItem.getImageRes());
        holder.tvName.setText(importItem.getNameRes());

        // Resolves the description through the application instance rather than the holder's
        // context.
        holder.itemView.setContentDescription(App.getInstance().getString(importItem.getContentDes()));
    }

    @Override
    public int getItemCount() {
        // Has no null check, so the list passed to the constructor must be non-null.
        return dataSource.size();
    }

    /**
     * Looks up the icon and name views once per inflated row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivIcon;
        private TextView tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.iid_icon);
            tvName = itemView.findViewById(R.id.iid_name);
        }
    }
}
