/*
 * Declares the suspend operations a lyric data source offers: reading stored lyrics and queue
 * rows, creating entries, updating a queued lyric together with a version, deleting by project or
 * entirely, and swapping fake ids for real ones for lyrics and projects. Implementations supply
 * all behavior.
 */
package com.qualera.tully.approach.data

import com.qualera.tully.approach.database.model.LyricsEntity
import com.qualera.tully.approach.database.model.VersionEntity
import com.qualera.tully.redesign.Studio.Model.Lyrics

interface LyricSource {
    /**
     * The nullable result allows null as well as an empty list.
     */
    suspend fun getAllLyric() : List<LyricsEntity>?
    suspend fun deleteAllData()
    fun fetchToken()
    suspend fun deleteProject(projectId : Int)
    fun fetchCatalogId()
    /**
     * Returns the id of the project's stored lyric as a String, "0" when none is stored.
     */
    suspend fun fetchUpdatedId(projectId : Int): String
    suspend fun getLyricFromDB(projectId : Int) : Lyrics?
    suspend fun getLyricByProjectId(projectId : Int): Lyrics?
    suspend fun createEntry(data: Lyrics)
    suspend fun createEntryInDB(data: Lyrics)
    suspend fun updateQueueEntry(projectId: Int,data: String)
    suspend fun updateLyrics(lyricsEntity: LyricsEntity,versionEntity: VersionEntity)
    suspend fun syncLyricsFakeId(fakeId: Int,realId: Int)
    suspend fun syncProjectFakeId(fakeId: Int,realId: Int)
}
