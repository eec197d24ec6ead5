/*
 * Shows a home section that lists BeatAudio items in the inherited recycler. initBeatsAdapters
 * builds the adapter once and on later calls only feeds it new data. The search update refreshes
 * the same adapter and decides whether the section stays visible. organizeActionButtons turns the
 * first action button into an upload button and hides the second. setImportAction then connects
 * that button to a caller's callback.
 */
package com.qualera.tully.redesign.ui.view.home

import android.content.Context
import android.util.AttributeSet

import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.R
import com.qualera.tully.redesign.adapter.recycler.BeatsRecyclerAdapter
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.common.visibility
import com.qualera.tully.redesign.listeners.AudioPlayerCallback
import com.qualera.tully.redesign.listeners.RecyclerItemClickListener
import com.qualera.tully.redesign.listeners.SectionAssetCallback

class BeatSectionView : HomeSectionView<BeatAudio> {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    /**
     * Assigning this property also attaches the value to the recycler, so the two stay in step.
     * Assigning null detaches the adapter.
     */
    var beatsRecyclerAdapter: BeatsRecyclerAdapter? = null
        set(value) {
            field = value
            listSectionsRecycler.adapter = value
        }

    fun initBeatsAdapters(
        beatsList: List<BeatAudio>?,
        sectionAssetCallback: SectionAssetCallback,
        isBeatUpload: Boolean,
        beatAudioRecyclerItemClickListener: RecyclerItemClickListener<BeatAudio>,
        audioPlayerCallback: AudioPlayerCallback,
    ): BeatsRecyclerAdapter? {
        // Only the first call uses the callbacks and the isBeatUpload flag. Later calls reuse the
        // existing adapter and pass it only the new list.
        if (beatsRecyclerAdapter == null) {
            beatsRecyclerAdapter = BeatsRecyclerAdapter(
                beatsList,
                sectionAssetCallback,
                isBeatUpload,
                beatAudioRecyclerItemClickListener,
                audioPlayerCallback
            )
            listSectionsRecycler.adapter = beatsRecyclerAdapter
        } else {
            // A null list is passed on as an empty one.
            beatsRecyclerAdapter?.updateData(beatsList.orEmpty())
        }
        return beatsRecyclerAdapter
    }

    /**
     * With needHide set, the section is visible only when results exist. For example, null or an
     * empty list hides it, and one item shows it. Without needHide, the section is always shown.
     */
    override fun updateDataBySearch(dataSet: List<BeatAudio>?, needHide: Boolean) {
        beatsRecyclerAdapter?.updateData(dataSet.orEmpty())
        if (needHide)
            visibility(!dataSet.isNullOrEmpty())
        else
            show()

    }


    override fun updatePlayedIcons(isPlaying: Boolean) {
        beatsRecyclerAdapter?.updatePlayedIcons(isPlaying)
    }

    override fun organizeActionButtons() {
        ivFirstActionBtn.setImageResource(R.drawable.shape_section_action_upload_btn_bg)
        ivFirstActionBtn.show()
        ivSecondActionBtn.hide()
    }

    /**
     * This replaces any click listener already on the first button. The callback receives Unit
     * each time the button is tapped.
     */
    fun setImportAction(importFun: (Unit) -> Unit) {
        ivFirstActionBtn.setOnClickListener {
            importFun.invoke(Unit)
        }
    }

}
