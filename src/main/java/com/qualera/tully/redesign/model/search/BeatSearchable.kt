/*
 * Wraps a beat audio record together with a search string, so the record's fields travel alongside
 * that text in one object. convertToSearchable creates the wrapper from the search string, then
 * copies the source record's inherited fields onto it one by one.
 */
package com.qualera.tully.redesign.model.search

import com.qualera.tully.FirebaseDataModels.BeatAudio

/**
 * Only search is a primary-constructor property, so the generated copy() and toString cover search
 * alone, and a copy() result loses every inherited record field.
 */
data class BeatSearchable(val search: String) : BeatAudio() {
    companion object {
        @JvmStatic
        fun convertToSearchable(beatAudio: BeatAudio, search: String): BeatSearchable {
            // apply sets fields on the new instance and then returns it, so any BeatAudio field
            // not assigned below keeps its default value.
            return BeatSearchable(search).apply {
                price = beatAudio.price
                name = beatAudio.name
                lowerTitle = beatAudio.lowerTitle
                id = beatAudio.id
                filename = beatAudio.filename
                title = beatAudio.title
                downloadURL = beatAudio.downloadURL
                downloadURL_hr = beatAudio.downloadURL_hr
                icon = beatAudio.icon
                size = beatAudio.size
                bpm = beatAudio.bpm
                key = beatAudio.key
                duration = beatAudio.duration
                parentId = beatAudio.parentId
                parentName = beatAudio.parentName
                type = beatAudio.type
                lowerTitle = beatAudio.lowerTitle
                tid = beatAudio.tid
                mainName = beatAudio.mainName
                localPath = beatAudio.localPath
                count = beatAudio.count
                isBeat = beatAudio.isBeat
                isVideo = beatAudio.isVideo
                isChecked = beatAudio.isChecked
                projectId = beatAudio.projectId
                projectName = beatAudio.projectName
                createdAt = beatAudio.createdAt
            }
        }
    }
}
