/*
 * RecyclerView adapter for mixes, in either a default or a dark-background style. The style picks
 * the row layout, the button tint and the description text. Each row shows a name, a description,
 * a play button and a menu button. Playback and the playing icon go through the
 * SectionRecyclerAdapter base with the given player callback, and the menu button passes the mix
 * to the MenuInterface. Both public constructors lead into the private one, and search results get
 * their matching text highlighted.
 */
package com.qualera.tully.redesign.adapter.recycler;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.qualera.tully.R;
import com.qualera.tully.redesign.common.MixExtKt;
import com.qualera.tully.redesign.common.ViewExtKt;
import com.qualera.tully.redesign.firebase.models.Mix;
import com.qualera.tully.redesign.listeners.AudioPlayerCallback;
import com.qualera.tully.redesign.listeners.MenuInterface;
import com.qualera.tully.redesign.listeners.RecyclerItemClickListener;
import com.qualera.tully.redesign.model.AudioModel;
import com.qualera.tully.redesign.model.search.MixSearchable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public final class MixesRecyclerAdapter extends SectionRecyclerAdapter<MixesRecyclerAdapter.ViewHolder> {
    /**
     * Looks up the same ids in whichever row layout onCreateViewHolder inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;
        ImageView ivPlayBtn;
        ImageView ivMenuBtn;
        TextView tvDesc;

        ViewHolder(View v) {
            super(v);
            ivIcon = v.findViewById(R.id.imf_icon);
            tvName = v.findViewById(R.id.imf_name);
            tvDesc = v.findViewById(R.id.im_desc);
            ivPlayBtn = v.findViewById(R.id.imf_play);
            ivMenuBtn = v.findViewById(R.id.imf_menu);
        }
    }

    @IntDef({STYLE_DEFAULT, STYLE_BLACK_BG})
    @Retention(RetentionPolicy.SOURCE)
    @interface MixStyle {
    }
    static final int STYLE_DEFAULT = 0;
    public static final int STYLE_BLACK_BG = 1;

    /**
     * Starts empty, so a null list passed in still gives zero rows.
     */
    private List<Mix> mixList = new ArrayList<>();
    private MenuInterface<Mix> menuInterface;
    /**
     * Supported style types - default 0, black background - 1
     */
    private int style;
    /**
     * Passed to the play listener for every row.
     */
    private boolean isFromCollab;

    private MixesRecyclerAdapter(List<Mix> mixList, AudioPlayerCallback audioPlayerCallback, MenuInterface<Mix> menuInterface, RecyclerItemClickListener<Mix> itemClick, @MixStyle int style, boolean isFromCollab) {
        // No section asset callback is given; row menus go through menuInterface instead.
        super(null);
        if (mixList != null) {
            this.mixList = mixList;
        }
        this.audioPlayerCallback = audioPlayerCallback;
        this.menuInterface = menuInterface;
        this.style = style;
        this.isFromCollab = isFromCollab;
    }

    public MixesRecyclerAdapter(List<Mix> mixList, AudioPlayerCallback audioPlayerCallback, MenuInterface<Mix> menuInterface, RecyclerItemClickListener<Mix> itemClick) {
        // Uses the default style and sets the collab flag to false.
        this(mixList, audioPlayerCallback, menuInterface, itemClick, STYLE_DEFAULT, false);
    }


    /**
     * The constructor with a chosen style
     *
     * @param mixList
     * @param audioPlayerCallback
     * @param menuInterface
     * @param style
     */
    public MixesRecyclerAdapter(List<Mix> mixList, AudioPlayerCallback audioPlayerCallback, MenuInterface<Mix> menuInterface, @MixStyle int style, boolean isFromCollab) {
        // Style variant that passes no item click listener.
        this(mixList, audioPlayerCallback, menuInterface, null, style, isFromCollab);
    }

    @NonNull
    @Override
    public MixesRecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Any style other than default gets the dark layout.
        if (style == STYLE_DEFAULT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mix, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mix_dark, parent, false);
        }
        return new MixesRecyclerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MixesRecyclerAdapter.ViewHolder holder, int position) {

        // Any exception while binding is printed and swallowed, which leaves the row partly bound
        // instead of crashing the list.
        try {
            final Mix mix = mixList.get(position);
            ViewExtKt.setOnClickListenerBlockedLong(holder.itemView, view -> holder.ivPlayBtn.performClick());
            updateBtnByStyle(holder.ivPlayBtn);
            updateBtnByStyle(holder.ivMenuBtn);
            organizeTextLabel(holder.tvName, mix, mix.getName());
            organizeTextLabel(holder.tvDesc, mix, getDescriptionByStyle(mix, holder.tvDesc));
            // Passes null for the free-beat marker because mix rows have none, and this class's
            // updateAssetIcon ignores it.
            initUpdatedPlaySourceListener(holder.ivPlayBtn, holder.ivIcon, AudioModel.from(mix), null, isFromCollab);
            // A tap on the menu button passes the bound mix to menuInterface.
            ViewExtKt.setOnClickListenerBlockedLong(holder.ivMenuBtn, view -> menuInterface.menuOpen(mix));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mixList != null ? mixList.size() : 0;
    }

    @Override
    void updateAssetIcon(ImageView ivAssetIcon, boolean isPlaying, AudioModel beatAudio, ImageView freeBeatIndicator) {
        // Shows the play shape while playing and the mix shape when idle.
        if (isPlaying) {
            ivAssetIcon.setImageResource(R.drawable.shape_asset_play);
        } else {
            ivAssetIcon.setImageResource(R.drawable.shape_mix);
        }
    }

    public void updateData(@NonNull final List<Mix> mixList) {
        // Keeps a reference to the caller's list and redraws every row.
        this.mixList = mixList;
        notifyDataSetChanged();
    }

    public List<Mix> getData() {
        return mixList;
    }

    public void updatePlayedItem(AudioModel audioModel) {
        // Hands the audio to the base class, which records it as the one being played.
        setPlayedAudioModel(audioModel);
    }

    private String getDescriptionByStyle(Mix mix, @NonNull final TextView tvDesc) {
        // Both descriptions use the inherited dateWithTimeFormat, and an unknown style gives null
        // text.
        switch (style) {
            case STYLE_DEFAULT: {
                return MixExtKt.createDescription(mix, tvDesc.getContext(), dateWithTimeFormat);
            }
            case STYLE_BLACK_BG: {
                return MixExtKt.createDescriptionForDarkStyle(mix, tvDesc.getContext(), dateWithTimeFormat);
            }
            default: {
                return null;
            }
        }

    }

    private void updateBtnByStyle(@NonNull final ImageView ivBtn) {
        // Default clears any tint left on a recycled view, and the dark style tints the icon
        // white.
        switch (style) {
            case STYLE_DEFAULT: {
                ivBtn.clearColorFilter();
                break;
            }
            case STYLE_BLACK_BG: {
                ivBtn.setColorFilter(Color.WHITE);
                break;
            }
        }
    }

    private void organizeTextLabel(@NonNull final TextView tvLabel, @NonNull final Mix mix, CharSequence textValue) {
        // Only search results are highlighted, and a null span keeps the plain text.
        if (mix instanceof MixSearchable) {
            MixSearchable mixSearchable = (MixSearchable) mix;
            CharSequence spanValue = createSearchSpan(textValue, mixSearchable.getSearch(), getColorIntForSearchSpan(tvLabel.getResources()));
            if (spanValue != null) {
                textValue = spanValue;
            }
        }
        tvLabel.setText(textValue);
    }

}
