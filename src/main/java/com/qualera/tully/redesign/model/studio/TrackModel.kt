/*
 * Holds one track's values on a timeline, built from a recording, and compares two versions of a
 * track. calculatePayload lists which fields changed in a newer version, and equals and hashCode
 * compare the waves byte array by content rather than by reference.
 */
package com.qualera.tully.redesign.model.studio

import com.qualera.tully.FirebaseDataModels.ProjectBeat
import com.qualera.tully.FirebaseDataModels.Recording

data class TrackModel(
    val id: String?,
    val name: String,
    val duration: Long,
    val deltaStart: Long,
    val isMainBeat: Boolean,
    val waves: ByteArray?,
    val isNeedToStopDelete: Boolean,
) {

    // Adds the keys of the fields that differ in newModel to payloadList
    fun calculatePayload(payloadList: MutableList<String>, newModel: TrackModel) {
        if (name != newModel.name) {
            payloadList += "name"
        }
        if (duration != newModel.duration) {
            payloadList += "duration"
        }
        if (deltaStart != newModel.deltaStart) {
            payloadList += "delta_start"
        }
        // waves counts as changed only when the new array is non-null and the old one is null or
        // differs in content; e.g. old null and new [1] adds "waves", while old [1] and new null
        // adds nothing.
        if (newModel.waves != null && !(waves?.contentEquals(newModel.waves) ?: false)) {
            payloadList += "waves"
        }
    }

    /**
     * The point where the track ends on the timeline; e.g. deltaStart 500 plus duration 3000 gives
     * 3500.
     */
    val trackEndTime: Long get() = duration + deltaStart

    companion object {
        /**
         * isMainBeat is true only when the recording is a ProjectBeat.
         */
        fun fromRecording(recording: Recording, isNeedToStopDelete: Boolean = false) = TrackModel(
            id = recording.id,
            name = recording.name,
            duration = recording.duration,
            deltaStart = recording.deltaStart,
            isMainBeat = recording is ProjectBeat,
            waves = recording.waveData,
            isNeedToStopDelete = isNeedToStopDelete,
        )
    }

    /**
     * isNeedToStopDelete takes no part in equality, so tracks differing only in that flag are
     * equal; hashCode skips it too, keeping the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackModel) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (duration != other.duration) return false
        if (deltaStart != other.deltaStart) return false
        if (isMainBeat != other.isMainBeat) return false
        if (waves != null) {
            if (other.waves == null) return false
            if (!waves.contentEquals(other.waves)) return false
        } else if (other.waves != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + name.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + deltaStart.hashCode()
        result = 31 * result + isMainBeat.hashCode()
        result = 31 * result + (waves?.contentHashCode() ?: 0)
        return result
    }

}
