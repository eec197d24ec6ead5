/*
 * Shows a list of projects as rows of the item_project layout, in one of two styles that decide
 * whether the menu and play buttons appear and what color the name takes. onBindViewHolder fills
 * each row from its Project and hands the play button to the base class, which tracks which row is
 * playing across binds and clicks. A row click reaches the listener once, and further clicks are
 * dropped until setNeedBlockItemClick(false) is called. updateData swaps in a new list and rebinds
 * every row.
 */
package com.qualera.tully.redesign.adapter.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualera.tully.FirebaseDataModels.Project;
import com.qualera.tully.R;
import com.qualera.tully.redesign.common.ProjectExtKt;
import com.qualera.tully.redesign.common.ViewExtKt;
import com.qualera.tully.redesign.listeners.AudioPlayerCallback;
import com.qualera.tully.redesign.listeners.RecyclerItemClickListener;
import com.qualera.tully.redesign.listeners.SectionAssetCallback;
import com.qualera.tully.redesign.model.AudioModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public final class ProjectsRecyclerAdapter extends SectionRecyclerAdapter<ProjectsRecyclerAdapter.ViewHolder> {

    /**
     * Starts empty, so a null list passed to the constructor leaves zero rows instead of a null
     * list; updateData can still put null here, which getItemCount turns into zero.
     */
    private List<Project> projectList = new ArrayList<>();
    private RecyclerItemClickListener<Project> projectRecyclerItemClickListener;
    private @ProjectStyle int style;
    /**
     * Set on the first row click and cleared only through setNeedBlockItemClick, so taps that come
     * before the caller has handled the first one reach the listener no more than once.
     */
    private boolean needBlockItemClick = false;

    public static final int STYLE_ADVANCED_MENU = 1;
    static final int STYLE_DEFAULT = 0;

    /**
     * Source-only check that style holds one of the two constants; at run time any int passes, and
     * a value matching neither leaves every style branch in onBindViewHolder untaken.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STYLE_DEFAULT, STYLE_ADVANCED_MENU})
    @interface ProjectStyle {}

    public ProjectsRecyclerAdapter(List<Project> projectList,
                                   SectionAssetCallback sectionAssetCallback,
                                   RecyclerItemClickListener<Project> projectRecyclerItemClickListener,
                                   AudioPlayerCallback audioPlayerCallback,
                                   @ProjectStyle final int style) {
        super(sectionAssetCallback);
        if (projectList != null) {
            this.projectList = projectList;
        }
        // Set here rather than through the base constructor; whether it is null chooses between
        // the two play paths in onBindViewHolder.
        this.audioPlayerCallback = audioPlayerCallback;
        this.projectRecyclerItemClickListener = projectRecyclerItemClickListener;
        this.style = style;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_project, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Project project = projectList.get(position);

        // The handler captures this row's project, so a recycled holder clicks the project it was
        // last bound to.
        ViewExtKt.setOnClickListenerBlockedLong(holder.itemView, view -> {

            if (!needBlockItemClick) {
                needBlockItemClick = true;
                projectRecyclerItemClickListener.itemClick(project);
            }
        });

        if (style == STYLE_DEFAULT) {
            ViewExtKt.show(holder.vMenuBtn);
        } else if (style == STYLE_ADVANCED_MENU) {
            ViewExtKt.hide(holder.vMenuBtn);
        }

        updateTextByStyle(holder.tvName);

        organizeTextLabel(holder.tvName, project, project.getProject_name());

        // Without a date the label is cleared, so a recycled holder does not keep the date of the
        // row it showed before.
        if (project.getDate() != null) {
            organizeTextLabel(holder.tvDate, project, formatDateWithTime(project.getDate()));
        } else {
            holder.tvDate.setText(null);
        }

        ViewExtKt.hide(holder.vCollabLabel);

        organizeTextLabel(holder.tvDesc, project, ProjectExtKt.createDescription(project, holder.tvDesc.getResources()));

        ViewExtKt.show(holder.tvDesc);

        // Default style: a project with a beat gets a play button, driven by AudioPlayerCallback
        // when one was given and by the beat's download URL otherwise; without a beat the icons
        // are reset to their idle drawables and the button is hidden, so a recycled row does not
        // keep a playing state.
        if (style == STYLE_DEFAULT) {
            if (project.getBeat() != null) {
                if (audioPlayerCallback == null) {
                    initPlaySourceListener(holder.vPlayBtn, holder.ivIcon,
                            project.getBeat().getDownloadURL(), null, null);
                } else {
                    initUpdatedPlaySourceListener(holder.vPlayBtn, holder.ivIcon,
                            AudioModel.from(project), null, false);
                }
            } else {
                holder.vPlayBtn.setImageResource(R.drawable.ic_play_new);
                updateAssetIcon(holder.ivIcon, false, null, null);
                holder.vPlayBtn.setVisibility(View.GONE);
            }
        } else if (style == STYLE_ADVANCED_MENU) {
            ViewExtKt.hide(holder.vPlayBtn);
        }
    }

    @Override
    public int getItemCount() {
        return projectList != null ? projectList.size() : 0;
    }

    /**
     * Pass false to let the next row click through once the previous one has been handled.
     */
    public void setNeedBlockItemClick(boolean needBlockItemClick) {
        this.needBlockItemClick = needBlockItemClick;
    }

    @Override
    void updateAssetIcon(ImageView ivAssetIcon, boolean isPlaying, AudioModel beatAudio, ImageView freeBeatIndicator) {

        if (isPlaying) {
            ivAssetIcon.setImageResource(R.drawable.shape_asset_play);
        } else {
            ivAssetIcon.setImageResource(R.drawable.shape_project);
        }
    }

    /**
     * Keeps the given list itself, not a copy, and rebinds all rows; null is allowed and shows
     * nothing.
     */
    public void updateData(final List<Project> projectList) {
        this.projectList = projectList;
        notifyDataSetChanged();
    }

    private void updateTextByStyle(final TextView tvName) {

        @ColorRes int colorResId = -1;

        if (style == STYLE_DEFAULT) {
            colorResId = R.color.dark;
        } else if (style == STYLE_ADVANCED_MENU) {
            colorResId = R.color.white;
        }

        tvName.setTextColor(tvName.getResources().getColor(colorResId));
    }

    private void organizeTextLabel(final TextView tvLabel,
                                   final Project project,
                                   CharSequence textValue) {
        tvLabel.setText(textValue);
    }

    /**
     * Looks up each row view once when the row is inflated, so binds reuse the references instead
     * of searching the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivIcon;
        TextView tvName;
        TextView tvDate;
        TextView tvDesc;
        ImageView vPlayBtn;
        ImageView vMenuBtn;
        TextView tvCollabLabelText;
        View vCollabLabel;

        ViewHolder(View itemView) {
            super(itemView);

            ivIcon = itemView.findViewById(R.id.ip_icon);
            tvName = itemView.findViewById(R.id.ip_name);
            tvDate = itemView.findViewById(R.id.ip_date);
            tvDesc = itemView.findViewById(R.id.ip_desc);
            vPlayBtn = itemView.findViewById(R.id.ip_play);
            vMenuBtn = itemView.findViewById(R.id.ip_menu);
            tvCollabLabelText = itemView.findViewById(R.id.ip_collab_label_text);
            vCollabLabel = itemView.findViewById(R.id.ip_collab_label);
        }
    }
}
