/*
 * RecyclerView adapter that lists beats, with each row showing a title, a secondary title, a play
 * button, a free-beat marker, and either a menu or an upload button. Playback wiring, search
 * highlighting and the section menu come from the SectionRecyclerAdapter base, and updateAssetIcon
 * overrides how the row icon looks while a beat is playing or idle. One constructor serves the
 * upload bottom sheet, which acts as both the player callback and the upload listener. The other
 * constructor takes a list, a section asset callback and listeners for browsing. The add, update
 * and remove helpers change the list in place, and each one follows its change with the matching
 * notify call.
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

import com.qualera.tully.FirebaseDataModels.BeatAudio;
import com.qualera.tully.R;
import com.qualera.tully.redesign.common.ViewExtKt;
import com.qualera.tully.redesign.dialogs.bottom_sheet.LoadingBeatBottomSheet;
import com.qualera.tully.redesign.listeners.AudioPlayerCallback;
import com.qualera.tully.redesign.listeners.BeatUploadListener;
import com.qualera.tully.redesign.listeners.RecyclerItemClickListener;
import com.qualera.tully.redesign.listeners.SectionAssetCallback;
import com.qualera.tully.redesign.model.AudioModel;
import com.qualera.tully.redesign.model.search.BeatSearchable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public final class BeatsRecyclerAdapter extends SectionRecyclerAdapter<BeatsRecyclerAdapter.ViewHolder> {
    /**
     * Looks up the item_beat views once per inflated row, so binding only has to set their
     * content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivItemIcon;
        ImageView freeBeatIndicator;
        TextView tvName;
        TextView tvSubName;
        ImageView vPlayBtn;
        View vMenuBtn;
        ImageView vUploadBtn;

        ViewHolder(View v) {
            super(v);
            ivItemIcon = v.findViewById(R.id.ib_icon);
            tvName = v.findViewById(R.id.ib_name);
            tvSubName = v.findViewById(R.id.ib_sub_name);
            vPlayBtn = v.findViewById(R.id.ib_play);
            vMenuBtn = v.findViewById(R.id.ib_menu);
            vUploadBtn = v.findViewById(R.id.ib_upload);
            freeBeatIndicator = v.findViewById(R.id.iv_free_beat_indicator);
        }
    }

    @IntDef({STYLE_DEFAULT, STYLE_BLACK})
    @Retention(RetentionPolicy.SOURCE)
    @interface BeatStyle {
    }
    static final int STYLE_DEFAULT = 0;
    static final int STYLE_BLACK = 1;

    /**
     * Starts empty so that getItemCount and the add helpers work when no list is passed in.
     */
    private List<BeatAudio> beatAudioList = new ArrayList<>();
    private BeatUploadListener beatUploadListener;
    /**
     * One of the BeatStyle values; both constructors set STYLE_DEFAULT.
     */
    private int style;
    /**
     * When true, each row shows the upload button in place of the menu.
     */
    private boolean isBeatUpload;
    private RecyclerItemClickListener<BeatAudio> beatAudioRecyclerItemClickListener;


    /**
     * Constructor for uploading beats from the loading bottom sheet
     * @param sectionBeatCallback
     */
    public BeatsRecyclerAdapter(@NonNull LoadingBeatBottomSheet sectionBeatCallback) {
        // No section asset callback is given, so these rows use the upload button instead of the
        // menu. The sheet fills the inherited audioPlayerCallback field and also serves as the
        // upload listener.
        super(null);
        this.beatAudioList = new ArrayList<>();
        this.isBeatUpload = true;
        this.audioPlayerCallback = sectionBeatCallback;
        this.beatUploadListener = sectionBeatCallback;
        this.style = STYLE_DEFAULT;
    }

    public BeatsRecyclerAdapter(List<BeatAudio> beatAudioList,
                                SectionAssetCallback sectionAssetCallback,
                                boolean isBeatUpload,
                                RecyclerItemClickListener<BeatAudio> beatAudioRecyclerItemClickListener,
                                AudioPlayerCallback audioPlayerCallback) {
        super(sectionAssetCallback);
        // A null list keeps the empty default rather than storing null.
        if (beatAudioList != null) {
            this.beatAudioList = beatAudioList;
        }
        this.isBeatUpload = isBeatUpload;
        this.beatAudioRecyclerItemClickListener = beatAudioRecyclerItemClickListener;
        this.audioPlayerCallback = audioPlayerCallback;
        this.style = STYLE_DEFAULT;
    }

    @NonNull
    @Override
    public BeatsRecyclerAdapter.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_beat, parent, false);
        return new BeatsRecyclerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(
            @NonNull final BeatsRecyclerAdapter.ViewHolder holder,
            int position) {

        final BeatAudio beatAudio = beatAudioList.get(position);

        // A tap anywhere on the row is forwarded to the play button, so both go through the same
        // playback path.
        ViewExtKt.setOnClickListenerBlockedLong(holder.itemView, view -> holder.vPlayBtn.performClick());
        /**
         * Tint the buttons by style
         */
        updateBtnByStyle(holder.vPlayBtn);

        /**
         * Upload button. If need upload show only this button
         */
        if (!isBeatUpload) {
            // Browse mode: hides the upload button and shows the menu, wired to this beat.
            holder.vUploadBtn.setVisibility(View.GONE);
            holder.vMenuBtn.setVisibility(View.VISIBLE);
            initSectionMenuClickListenerForBeats(holder.vMenuBtn, beatAudio);
        } else {
            // Upload mode: the upload button is tinted as well, and its click passes this beat to
            // the upload listener.
            updateBtnByStyle(holder.vUploadBtn);
            holder.vMenuBtn.setVisibility(View.GONE);
            holder.vUploadBtn.setVisibility(View.VISIBLE);
            holder.vUploadBtn.setOnClickListener(view -> beatUploadListener.beatUpload(beatAudio));
        }

        // Only the title takes the style colour; the sub-label keeps its colour from the layout.
        updateTextByStyle(holder.tvName);
        organizeTextLabel(holder.tvName, beatAudio, beatAudio.getTitle());
        organizeTextLabel(holder.tvSubName, beatAudio, beatAudio.getLowerTitle());


        // Without a player callback, the older listener plays straight from the beat's download
        // URL. Otherwise the beat is wrapped as an AudioModel for the callback-based listener,
        // with false as its last flag.
        if (audioPlayerCallback == null) {
            initPlaySourceListener(holder.vPlayBtn, holder.ivItemIcon, beatAudio.downloadURL, beatAudio, holder.freeBeatIndicator);
        } else {
            initUpdatedPlaySourceListener(holder.vPlayBtn, holder.ivItemIcon, AudioModel.from(beatAudio), holder.freeBeatIndicator, false);
        }

        // For free beat flame icon
        organizeFlameIcon(AudioModel.from(beatAudio), holder.freeBeatIndicator);
    }


    @Override
    public int getItemCount() {
        // Returns 0 when the list is null.
        return beatAudioList != null ? beatAudioList.size() : 0;
    }

    /**
     * Returns the live list, not a copy, so changes made through it skip the notify calls.
     */
    public List<BeatAudio> getData() {
        return beatAudioList;
    }

    @Override
    void updateAssetIcon(ImageView ivAssetIcon, boolean isPlaying, AudioModel beatAudio, ImageView freeBeatIndicator) {
        // While playing, the row shows the play shape. When stopped, it shows the beat shape again
        // and re-checks the flame marker.
        if (isPlaying) {
            ivAssetIcon.setImageResource(R.drawable.shape_asset_play);
        } else {
            organizeFlameIcon(beatAudio, freeBeatIndicator);
            ivAssetIcon.setImageResource(R.drawable.shape_beat);
        }
    }

    public void updateData(@NonNull final List<BeatAudio> beatAudioList) {
        // Keeps a reference to the caller's list and redraws every row.
        this.beatAudioList = beatAudioList;
        notifyDataSetChanged();
    }

    public void addItemTop(@NonNull final BeatAudio beatAudio) {
        // Inserting at 0 moves every existing item down one position.
        beatAudioList.add(0, beatAudio);
        notifyItemInserted(0);
    }

    public void addItem(@NonNull final BeatAudio beatAudio) {
        beatAudioList.add(beatAudio);
        notifyItemInserted(beatAudioList.size() - 1);
    }

    public void updateItem(@NonNull final BeatAudio beatAudio) {
        // Finds the row by equals and replaces only the first match. The beat must already be in
        // the list, because indexOf returns -1 otherwise and set then throws
        // IndexOutOfBoundsException.
        int updatePosition = beatAudioList.indexOf(beatAudio);
        beatAudioList.set(updatePosition, beatAudio);
        notifyItemChanged(updatePosition);
    }

    public void removeItem(@NonNull final BeatAudio beatAudio) {
        // Uses the same lookup as updateItem: the first equal beat is removed, and a beat that is
        // not in the list makes remove(-1) throw.
        int removePosition = beatAudioList.indexOf(beatAudio);
        beatAudioList.remove(removePosition);
        notifyItemRemoved(removePosition);
    }

    private void updateBtnByStyle(@NonNull final ImageView ivBtn) {
        // Default clears any tint left on a recycled view; black tints the icon white for a dark
        // background.
        switch (style){
            case STYLE_DEFAULT:{
                ivBtn.clearColorFilter();
                break;
            }
            case STYLE_BLACK:{
                ivBtn.setColorFilter(Color.WHITE);
                break;
            }
        }
    }

    private void updateTextByStyle(@NonNull final TextView tvName){
        int resColor;
        // Maps the style to a colour resource, which getColor then resolves through the view's
        // resources.
        switch (style){
            case STYLE_DEFAULT:{
                resColor = R.color.dark;
                break;
            }
            case STYLE_BLACK:{
                resColor = R.color.white;
                break;
            }
            default:{
                resColor = -1;
            }

        }
        tvName.setTextColor(tvName.getResources().getColor(resColor));
    }

    private void organizeTextLabel(@NonNull final TextView tvLabel, @NonNull final BeatAudio beatAudio, CharSequence textValue){
        // Only search results carry a query, and for them the matched text is highlighted. If
        // createSearchSpan returns null, the plain text is used.
        if (beatAudio instanceof BeatSearchable){
            BeatSearchable beatSearchable = (BeatSearchable) beatAudio;
            CharSequence spanValue = createSearchSpan(textValue, beatSearchable.getSearch(), getColorIntForSearchSpan(tvLabel.getResources()));
            if (spanValue != null){
                textValue = spanValue;
            }
        }
        tvLabel.setText(textValue);
    }

    private void organizeFlameIcon(AudioModel beatAudio, ImageView freeBeatIndicator) {
        try {
            // Shows the flame marker for one fixed beat id or for any beat whose icon is "flame",
            // and hides it otherwise.
            if (beatAudio != null && (beatAudio.getId().equals("-L11111111aaaaaaaaaa") || (beatAudio.getIcon() != null && beatAudio.getIcon().equals("flame")))) {
                freeBeatIndicator.setVisibility(View.VISIBLE);
            } else {
                freeBeatIndicator.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure, such as a null id, hides the marker instead of crashing the bind.
            freeBeatIndicator.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }
}
