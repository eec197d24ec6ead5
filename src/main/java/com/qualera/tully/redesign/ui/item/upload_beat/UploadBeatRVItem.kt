/*
 * Row for one beat: onBind fills the title and subtitle, wires a change-beat button and a play
 * button to caller-supplied callbacks, and styles the icon, play button and free indicator from
 * playStatus. playStatus is public mutable state that the item never changes itself. The play
 * button reports the item to PlayCallback according to the status at click time, and the icons
 * only reflect a new status when the row is bound again. copy is not overridden, so the base
 * version throws.
 */
package com.qualera.tully.redesign.ui.item.upload_beat

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.R
import com.qualera.tully.redesign.adapter.recycler.standart.RecyclerAdapter
import com.qualera.tully.redesign.ui.item.BaseItem

class UploadBeatRVItem @JvmOverloads constructor(
    val beatAudio: BeatAudio,
    private val clickCallback:ChangeBeatCallback,
    private val playCallback:PlayCallback,
    var playStatus:PlayStatus = PlayStatus.STOPPED
) : BaseItem(){

    /**
     * STOPPED and PAUSED draw the same icons; only PLAYED switches to the playing icon and pause
     * button.
     */
    enum class PlayStatus {
        STOPPED,
        PLAYED,
        PAUSED
    }

    /**
     * Derived from playStatus on every read, so it cannot disagree with it.
     */
    val isPlayed:Boolean
        get() {
            return playStatus == PlayStatus.PLAYED
        }

    val isPaused:Boolean
        get() {
            return playStatus == PlayStatus.PAUSED
        }

    override val layoutId: Int
        get() {
            return R.layout.item_beat_upload
        }

    override fun onBind(itemHolder: RecyclerAdapter.ViewHolder) {
        super.onBind(itemHolder)
        val itemView = itemHolder.itemView

        val title = itemView.findViewById<TextView>(R.id.ibu_name)
        title.text = beatAudio.title

        val subTitle = itemView.findViewById<TextView>(R.id.ibu_sub_name)
        subTitle.text = beatAudio.lowerTitle

        val changeBeat  = itemView.findViewById<ImageView>(R.id.ibu_change_beat)
        // Listeners are replaced on every bind, so a recycled view calls back with this item's
        // beat rather than a previous one.
        changeBeat.setOnClickListener{
            this.clickCallback.changeBeatClick(beatAudio)
        }

        // A beat counts as free when its id equals one fixed value or, failing that, its icon is
        // "flame"; an exception while reading these leaves it not free.
        var beatIsFree = false

        try {
            if (beatAudio.id == "-L11111111aaaaaaaaaa") {
                beatIsFree = true
            } else {
                if (beatAudio.icon == "flame") {
                    beatIsFree = true
                }
            }
        } catch (e: Exception) { }

        val ivBeat = itemView.findViewById<ImageView>(R.id.ibu_icon)

        val ivPlayBtn = itemView.findViewById<ImageView>(R.id.ibu_play)

        val ivFreeIndicator = itemView.findViewById<ImageView>(R.id.ib_icon_freebeat_indicator)

        // Icons are set on each bind, so a recycled view does not keep another row's play state.
        this.updateItemByPlayStatus(ivBeat, ivPlayBtn, ivFreeIndicator, beatIsFree)

        // Same view as ivPlayBtn, looked up again.
        val playBtn = itemView.findViewById<ImageView>(R.id.ibu_play)
        // The status is read when clicked, not when bound: a STOPPED row calls playBeat, and if
        // the callback then sets PLAYED, the next click calls pauseBeat even before any rebind.
        playBtn.setOnClickListener {
            when (this.playStatus) {
                PlayStatus.STOPPED -> playCallback.playBeat(this)
                PlayStatus.PLAYED -> playCallback.pauseBeat(this)
                PlayStatus.PAUSED -> playCallback.resumeBeat(this)
            }
        }

    }

    /**
     * Picks the icon and play-button images from playStatus, and makes the free indicator VISIBLE
     * or GONE per beatIsFree.
     */
    private fun updateItemByPlayStatus(
        ivIcon:ImageView, ivPlayBtn:ImageView, ivFreeIndicator:ImageView, beatIsFree:Boolean
    ) {
        when (this.playStatus) {
            PlayStatus.STOPPED, PlayStatus.PAUSED -> {
                ivIcon.setImageResource(R.drawable.shape_beat)
                ivPlayBtn.setImageResource(R.drawable.ic_play_white)
            }

            PlayStatus.PLAYED -> {
                ivIcon.setImageResource(R.drawable.shape_asset_play)
                ivPlayBtn.setImageResource(R.drawable.ic_pause_new)
            }
        }
        if (beatIsFree) {
            ivFreeIndicator.visibility = View.VISIBLE
        } else {
            ivFreeIndicator.visibility = View.GONE
        }
    }


    interface ChangeBeatCallback {
        fun changeBeatClick(beatAudio:BeatAudio)
    }

    interface PlayCallback {
        fun playBeat(item:UploadBeatRVItem)
        fun pauseBeat(item:UploadBeatRVItem)
        fun resumeBeat(item:UploadBeatRVItem)
    }


}
