/*
 * Wraps a mix record together with a search string; convertToSearchable creates the wrapper from
 * the search text and then copies the mix's fields onto it.
 */
package com.qualera.tully.redesign.model.search

import com.qualera.tully.redesign.firebase.models.Mix

data class MixSearchable(val search: String) : Mix() {
    companion object {
        @JvmStatic
        fun convertToSearchable(mix: Mix, search: String): MixSearchable {
            return MixSearchable(search).apply {
                id = mix.id
                deltaStart = mix.deltaStart
                downloadURL = mix.downloadURL
                duration = mix.duration
                isIs_mix = mix.isIs_mix
                lowerTitle = mix.lowerTitle
                mime = mix.mime
                name = mix.name
                projectId = mix.projectId
                projectidis_mix = mix.projectidis_mix
                size = mix.size
                tid = mix.tid
                // Creation time is copied through the long-valued getter and setter pair rather
                // than through a property assignment.
                setCreatedAt(mix.getCreatedAtLong())
            }
        }
    }
}
