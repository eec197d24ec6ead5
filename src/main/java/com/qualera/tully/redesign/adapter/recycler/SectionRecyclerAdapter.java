/*
 * Base adapter that keeps track of which row's play button is active, so that its pause and
 * playing icons follow the player across clicks and row recycling. Subclasses call
 * initUpdatedPlaySourceListener while binding; a click then goes to updatedAudioClick, which
 * resets the previously tracked row, marks the new one and starts or stops audio through
 * AudioPlayerCallback. The player reports back through updatePlayedIcons, and setPlayedAudioModel
 * sets which model counts as playing. A second path, initPlaySourceListener with audioClick,
 * toggles icons on view identity alone without calling the player.
 */
package com.qualera.tully.redesign.adapter.recycler;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualera.tully.FirebaseDataModels.BeatAudio;
import com.qualera.tully.R;
import com.qualera.tully.redesign.common.ContextExtKt;
import com.qualera.tully.redesign.common.ResourcesExtKt;
import com.qualera.tully.redesign.common.ViewExtKt;
import com.qualera.tully.redesign.listeners.AudioPlayerCallback;
import com.qualera.tully.redesign.listeners.SectionAssetCallback;
import com.qualera.tully.redesign.model.AudioModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract class SectionRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * These views belong to the bound holder of the active row. A bind that gives them another
     * model lets them go.
     */
    private ImageView ivPlayBtn;
    private ImageView ivAssetIcon;
    /**
     * The model and indicator of the tracked row. updatePlayedIcons passes them on when it redraws
     * the tracked icon.
     */
    private AudioModel currantBeat;
    private ImageView freeBeatIndicator;
    private SectionAssetCallback sectionAssetCallback;
    AudioPlayerCallback audioPlayerCallback;
    /**
     * playedAudioModel is what plays now and goes null on pause; previousAudio survives a pause so
     * updatePlayedIcons can restore it when playback resumes, and both clear when the user stops
     * the playing row.
     */
    private AudioModel playedAudioModel;
    private AudioModel previousAudio;
    /**
     * Twelve-hour hh with no am/pm marker, so an hour of 14 prints as 02.
     */
    DateFormat dateWithTimeFormat = new SimpleDateFormat("MM/dd/yy - hh:mm", Locale.getDefault());

    SectionRecyclerAdapter(SectionAssetCallback sectionAssetCallback) {
        this.sectionAssetCallback = sectionAssetCallback;
    }

    /**
     * Shows the button only for a non-empty URL; a click then toggles icons through audioClick,
     * with no call to the player.
     */
    void initPlaySourceListener(final ImageView ivPlayBtn,
                                final ImageView ivAssetIcon,
                                final String audioUrl,
                                BeatAudio beatAudio,
                                ImageView freeBeatIndicator) {

        if (!TextUtils.isEmpty(audioUrl)) {

            ivPlayBtn.setOnClickListener(view ->
                    audioClick(ivPlayBtn, ivAssetIcon, beatAudio, freeBeatIndicator)
            );

            ivPlayBtn.setVisibility(View.VISIBLE);
        } else {
            ivPlayBtn.setVisibility(View.GONE);
        }
    }

    void initUpdatedPlaySourceListener(final ImageView ivPlayBtn,
                                       final ImageView ivAssetIcon,
                                       final AudioModel audioModel,
                                       ImageView freeBeatIndicator,
                                       boolean isFromCollab) {

        // The tracked views, recycled for another row, no longer show the active row.
        if (ivPlayBtn == this.ivPlayBtn && !audioModel.equals(currantBeat)) {
            this.ivPlayBtn = null;
            this.ivAssetIcon = null;
        }

        // checkPlayAvailable decides whether this model can be played at all; if not, the button
        // is hidden and no listener is set.
        if (ContextExtKt.checkPlayAvailable(ivPlayBtn.getContext(),audioModel)) {

            ViewExtKt.setOnClickListenerBlocked(ivPlayBtn, view ->
                    updatedAudioClick(ivPlayBtn, ivAssetIcon, audioModel, freeBeatIndicator)
            );
            ivPlayBtn.setVisibility(View.VISIBLE);

            // Binding the row whose model is playing re-attaches it as the tracked row, so once it
            // scrolls back into view later clicks and updatePlayedIcons repaint it; other rows
            // show the idle icons.
            if (playedAudioModel!=null && playedAudioModel.equals(audioModel)) {
                ivPlayBtn.setImageResource(R.drawable.ic_pause);
                updateAssetIcon(ivAssetIcon, true, audioModel, freeBeatIndicator);
                this.ivPlayBtn = ivPlayBtn;
                this.ivAssetIcon = ivAssetIcon;
                this.currantBeat = audioModel;
                this.freeBeatIndicator = freeBeatIndicator;
            } else {
                ivPlayBtn.setImageResource(R.drawable.ic_play_new);
                updateAssetIcon(ivAssetIcon, false, audioModel, freeBeatIndicator);
            }
        } else {
            ivPlayBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Sets both fields so that a later pause and resume in updatePlayedIcons comes back to this
     * model.
     */
    void setPlayedAudioModel(AudioModel playedAudioModel) {
        this.playedAudioModel = playedAudioModel;
        this.previousAudio = playedAudioModel;
    }

    void initSectionMenuClickListenerForBeats(final View clickView, final BeatAudio beatAudio) {
        clickView.setOnClickListener(view -> sectionAssetCallback.beatMenuOpen(beatAudio));
    }

    abstract void updateAssetIcon(final ImageView ivAssetIcon, final boolean isPlaying, AudioModel beatAudio, ImageView freeBeatIndicator);

    /**
     * Repaints only the tracked views, which may be null after recycling. Pausing clears
     * playedAudioModel but keeps previousAudio, so playing again restores it; with both null,
     * nothing is marked playing.
     */
    public void updatePlayedIcons(final boolean isPlaying) {
        if (ivAssetIcon != null) {
            updateAssetIcon(ivAssetIcon, isPlaying, currantBeat, freeBeatIndicator);
        }

        if (ivPlayBtn != null) {
            ivPlayBtn.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play_new);
        }

        if (!isPlaying) {
            playedAudioModel = null;
        } else if (playedAudioModel == null && previousAudio != null) {
            playedAudioModel = previousAudio;
        }
    }

    private void audioClick(final ImageView ivPlayBtn,
                            final ImageView ivAssetIcon,
                            BeatAudio beatAudio,
                            ImageView freeBeatIndicator) {
        // Compares views, not models: clicking the tracked button turns it off, and clicking any
        // other moves the playing look from the old button to this one.
        if (!ivPlayBtn.equals(this.ivPlayBtn)) {
            if (this.ivPlayBtn != null) {
                this.ivPlayBtn.setImageResource(R.drawable.ic_play_new);
            }
            if (this.ivAssetIcon != null) {
                updateAssetIcon(this.ivAssetIcon, false, null, freeBeatIndicator);
            }
            this.ivPlayBtn = ivPlayBtn;
            ivPlayBtn.setImageResource(R.drawable.ic_pause);
            this.ivAssetIcon = ivAssetIcon;
            updateAssetIcon(ivAssetIcon, true, null, freeBeatIndicator);
        } else {
            this.ivPlayBtn = null;
            ivPlayBtn.setImageResource(R.drawable.ic_play_new);
            this.ivAssetIcon = null;
            updateAssetIcon(ivAssetIcon, false, null, freeBeatIndicator);
        }
    }

    private void updatedAudioClick(final ImageView ivPlayBtn,
                                   final ImageView ivAssetIcon,
                                   final AudioModel audioModel,
                                   ImageView freeBeatIndicator) {

        // The same model as the playing one means this click stops playback; any other model
        // switches playback to the clicked one.
        boolean playedModelEquelClicked = audioModel.equals(playedAudioModel);

        if (playedModelEquelClicked) {
            ivPlayBtn.setImageResource(R.drawable.ic_play_new);
            updateAssetIcon(ivAssetIcon, false, audioModel, freeBeatIndicator);
            playedAudioModel = null;
            // Clearing previousAudio too keeps updatePlayedIcons from reviving this model on a
            // later playing event; the tracked views stay set and show the idle icons.
            previousAudio = null;
            audioPlayerCallback.stopAudio(false,false);
        } else {
            // The old row is reset only if it is a different view, with its own model and
            // indicator. A recycled view reused for the new row is painted again just below.
            if (this.ivPlayBtn!=null && this.ivPlayBtn != ivPlayBtn) {
                this.ivPlayBtn.setImageResource(R.drawable.ic_play_new);
            }
            if (this.ivAssetIcon!=null && this.ivAssetIcon != ivAssetIcon) {
                updateAssetIcon(this.ivAssetIcon, false, currantBeat, this.freeBeatIndicator);
            }
            // The old model and indicator were needed above to reset the old row, so they are
            // replaced only now.
            currantBeat = audioModel;
            this.freeBeatIndicator = freeBeatIndicator;
            this.ivPlayBtn = ivPlayBtn;
            ivPlayBtn.setImageResource(R.drawable.ic_pause);
            this.ivAssetIcon = ivAssetIcon;
            updateAssetIcon(ivAssetIcon, true, audioModel, freeBeatIndicator);
            playedAudioModel = audioModel;
            previousAudio = audioModel;

            audioPlayerCallback.playAudio(audioModel);
        }
    }

    /**
     * A null date gives null, so callers can pass an absent date straight through.
     */
    String formatDateWithTime(Date date) {
        if(date != null) {
            return dateWithTimeFormat.format(date);
        } else {
            return null;
        }
    }

    /**
     * Finds the first match of searchStr in the lowercased text and returns a copy with that range
     * given a background color, or null when there is no match. Only the text is lowercased, so an
     * uppercase letter in searchStr finds nothing. Example: text "My Beat" and search "beat" give
     * start 3, end 7 and length 7, so characters 3 to 7 are highlighted.
     */
    CharSequence createSearchSpan(CharSequence textValue, final String searchStr, final int spanColor) {

        SpannableString spannableString = null;
        int startIndexOf = textValue.toString().toLowerCase().indexOf(searchStr);
        int endIndexOf = startIndexOf + searchStr.length();
        int textLength = textValue.length();

        // indexOf gives -1 when nothing matches, which the startIndexOf >= 0 test rejects.
        if (endIndexOf>=startIndexOf && startIndexOf <=textLength &&
                endIndexOf <= textLength && startIndexOf >= 0 && endIndexOf >= 0) {
            spannableString = new SpannableString(textValue);
            spannableString.setSpan(new BackgroundColorSpan(spanColor), startIndexOf, endIndexOf, 0);
        }

        return spannableString;
    }

    int getColorIntForSearchSpan(final Resources resources) {
        return ResourcesExtKt.getColorInt(resources, R.color.spring_green);
    }
}
