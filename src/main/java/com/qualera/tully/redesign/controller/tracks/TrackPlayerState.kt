/*
 * Mutable per-track player state: play flags, progress, a volume with a remembered pre-mute level,
 * solo, and an optional loop range. Methods change the instance in place, and mute toggling relies
 * on previousVolume being written before volume drops to zero. calculatePayload compares this
 * state with a newer one and appends a string key for each changed field. The custom equals and
 * hashCode leave out previousVolume and isAllFilePlaying, so those two never make states differ.
 */
package com.qualera.tully.redesign.controller.tracks

data class TrackPlayerState(
    var isPlaying: Boolean = false,
    var progress: Float = 0f,
    var volume: Int = PLAYER_DEFAULT_VOLUME,
    var previousVolume: Int = 0,
    var isSolo: Boolean = false,
    var loopProgress: LoopProgress? = null,
    var isSingleTrackPlaying: Boolean = false,
    var isAllFilePlaying: Boolean = false,
    var isItemSinglePosition: Boolean = false
) {

    companion object {
        const val PLAYER_MIN_VOLUME = 0
        const val PLAYER_DEFAULT_VOLUME = 50
    }

    val isMuted: Boolean
        get() = volume == PLAYER_MIN_VOLUME

    val isLooping: Boolean
        get() = loopProgress != null

    fun toggleMute() {
        if (isMuted) {
            // Unmuting with no remembered level, for example previousVolume 0 after a reset,
            // restores 50 instead of staying silent.
            if (previousVolume == PLAYER_MIN_VOLUME) previousVolume = PLAYER_DEFAULT_VOLUME
            volume = previousVolume
        } else {
            previousVolume = volume
            volume = PLAYER_MIN_VOLUME
        }
    }

    /**
     * Unlike toggleMute, this always mutes; if called while already muted it stores 0, so the next
     * toggleMute restores 50.
     */
    fun setMute() {
        previousVolume = volume
        volume = PLAYER_MIN_VOLUME
    }

    fun toggleSolo() {
        isSolo = isSolo.not()
    }

    fun toggleSinglePlaying() {
        isSingleTrackPlaying = isSingleTrackPlaying.not()
    }

    /**
     * If a loop is already active, the call clears it and the new bounds are ignored.
     */
    fun toggleLoop(position: Int, startLoopTime: Long, endLoopTime: Long) {
        if (isLooping) {
            resetLoop()
            return
        }
        initLoopModel(position, startLoopTime, endLoopTime)
    }

    fun updateLoop(position: Int, startLoopTime: Long, endLoopTime: Long) {
        initLoopModel(position, startLoopTime, endLoopTime)
    }

    fun resetLoop() {
        loopProgress = null
    }

    fun resetStateToDefault() {
        with(this) {
            resetLoop()
            isPlaying = false
            progress = 0f
            volume = PLAYER_DEFAULT_VOLUME
            previousVolume = 0
            isSolo = false
            isSingleTrackPlaying = false
            isAllFilePlaying = false
            isItemSinglePosition = false
        }
    }

    /**
     * Keys are added only for fields that differ, and existing list entries are not cleared.
     * isAllFilePlaying, isItemSinglePosition and previousVolume never produce a key, and a mute
     * change shows up as "volume".
     */
    fun calculatePayload(payloadList: MutableList<String>, newState: TrackPlayerState) {
        if (this.isPlaying != newState.isPlaying) payloadList.add("is_playing")
        if (this.progress != newState.progress) payloadList.add("progress")
        if (this.volume != newState.volume) payloadList.add("volume")
        if (this.isSolo != newState.isSolo) payloadList.add("solo")
        if (this.loopProgress != newState.loopProgress) payloadList.add("loop_progress")
        if (this.isSingleTrackPlaying != newState.isSingleTrackPlaying) payloadList.add("is_single")
    }

    private fun initLoopModel(position: Int, startLoopTime: Long, endLoopTime: Long) {
        loopProgress = LoopProgress(position, startLoopTime, endLoopTime)
    }

    // previousVolume and isAllFilePlaying are not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackPlayerState) return false
        if (isMuted != other.isMuted) return false
        if (isPlaying != other.isPlaying) return false
        if (progress != other.progress) return false
        if (volume != other.volume) return false
        if (isSolo != other.isSolo) return false
        if (loopProgress != other.loopProgress) return false
        if (isSingleTrackPlaying != other.isSingleTrackPlaying) return false
        return isItemSinglePosition == other.isItemSinglePosition
    }

    /**
     * Folds in only fields that equals compares, so equal states hash alike; isMuted is derived
     * from volume and adds no distinction of its own.
     */
    override fun hashCode(): Int {
        var result = isPlaying.hashCode()
        result = 11 * result + isSolo.hashCode()
        result = 11 * result + volume
        result = 11 * result + isMuted.hashCode()
        result = 11 * result + (loopProgress?.hashCode() ?: 0)
        result = 11 * result + progress.toBits()
        result = 11 * result + isSingleTrackPlaying.hashCode()
        result = 11 * result + isItemSinglePosition.hashCode()
        return result
    }
}
