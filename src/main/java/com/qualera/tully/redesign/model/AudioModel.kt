/*
 * Converts projects, beats, mixes, recordings and project beats into one flat AudioModel through
 * the companion's from overloads, so they can be handled as one type. Each factory sets the
 * AssetType for its source and turns missing URLs into empty strings. Each factory also copies the
 * plain URL into the high-resolution one, unless a beat has its own. Equality and hashing look
 * only at id and download URL.
 */
package com.qualera.tully.redesign.model

import com.qualera.tully.FirebaseDataModels.BeatAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.enums.AssetType
import com.qualera.tully.redesign.firebase.models.Mix
import java.util.Date
import kotlin.jvm.JvmStatic

data class AudioModel(
    val id: String,
    val type: AssetType,
    val isFreeBeat: Boolean,
    val downloadURL: String,
    val downloadURL_hr: String,
    val name: String,
    val date: Date?,
    val projectId:String? = null,
    val beatType:String? = null,
    val folderID: String? = null,
    val icon: String? = null,
    val fileName: String?
) {
    /**
     * Two models are equal when id and downloadURL match, even if name, type or date differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AudioModel

        if (id != other.id) return false
        if (downloadURL != other.downloadURL) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal models hash alike; changing only name
        // leaves the hash unchanged.
        var result = id.hashCode()
        result = 31 * result + downloadURL.hashCode()
        return result
    }

    override fun toString(): String {
        // folderID is left out of this text.
        return "AudioModel(id='$id', type=$type, isFreeBeat=$isFreeBeat, downloadURL='$downloadURL', downloadURL_hr='$downloadURL_hr', name='$name', date=$date, projectId=$projectId, beatType=$beatType, icon=$icon, fileName=$fileName)"
    }

    companion object {
        @JvmStatic
        fun from(project: Project): AudioModel {
            // URLs and name come from the project's beat; a createdAtLong of 0 is read as no date
            // and gives null.
            return AudioModel(
                id = project.id,
                type = AssetType.PROJECT,
                isFreeBeat = false,
                downloadURL = project.beat.downloadURL ?: "",
                downloadURL_hr = project.beat.downloadURL ?: "",
                name = project.beat.name ?: "",
                date = if (project.beat.createdAtLong != 0L) Date(project.beat.createdAtLong) else null,
                fileName = project.beat.tid,
                projectId = project.id
            )
        }

        /**
         * When isMp3 is true the raw filename is used; otherwise
         * Utils.getFileNameBasedOnSettingOfAudio supplies it.
         */
        @JvmStatic
        fun from(beatAudio: BeatAudio, isMp3: Boolean = false): AudioModel {
            // downloadURL_hr prefers its own value, then downloadURL, then an empty string; a
            // missing title shows as "-".
            return AudioModel(
                id = beatAudio.id,
                type = AssetType.BEAT,
                isFreeBeat = beatAudio.isFreeBeat,
                downloadURL = beatAudio.downloadURL ?: "",
                downloadURL_hr = if (beatAudio.downloadURL_hr != null) beatAudio.downloadURL_hr else if (beatAudio.downloadURL != null) beatAudio.downloadURL else "",
                name = beatAudio.title ?: "-",
                date = if (beatAudio.createdAt != 0L) Date(beatAudio.createdAt) else null,
                fileName = if (isMp3) beatAudio.filename else Utils.getFileNameBasedOnSettingOfAudio(
                    beatAudio
                ),
                icon = beatAudio.icon,
                beatType = beatAudio.type
            )
        }

        /**
         * A Kotlin default argument gives Java callers no shorter overload, so this one passes
         * isMp3 = false.
         */
        @JvmStatic
        fun from(beatAudio: BeatAudio): AudioModel {
            return from(beatAudio, false)
        }

        @JvmStatic
        fun from(mix: Mix): AudioModel {
            // Name and date are copied as they are, with no fallback.
            return AudioModel(
                id = mix.id,
                type = AssetType.MIX,
                isFreeBeat = false,
                downloadURL = mix.downloadURL ?: "",
                downloadURL_hr = mix.downloadURL ?: "",
                name = mix.name,
                date = mix.date,
                fileName = mix.tid,
                projectId = mix.projectId
            )
        }

        /**
         * The cast selects the Recording overload; without it this call would resolve to itself
         * and recurse without end.
         */
        @JvmStatic
        fun from(projectBeat: ProjectBeat): AudioModel {
            return from(projectBeat as Recording)

        }

        @JvmStatic
        fun from(recording: Recording): AudioModel {
            // A ProjectBeat is tagged PROJECT_BEAT and any other Recording RECORDING.
            return AudioModel(
                id = recording.id,
                type = if (recording is ProjectBeat) AssetType.PROJECT_BEAT else AssetType.RECORDING,
                isFreeBeat = false,
                downloadURL = recording.downloadURL ?: "",
                downloadURL_hr = recording.downloadURL ?: "",
                name = recording.name,
                date = recording.date,
                fileName = recording.tid,
                projectId = recording.projectId
            )
        }
    }
}
