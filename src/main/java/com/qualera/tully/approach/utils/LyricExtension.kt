/*
 * Maps lyrics between the UI Lyrics model, the local LyricsEntity and VersionEntity pair, and
 * GraphQL project and create-lyrics results. LyricsEntity holds the metadata, and VersionEntity
 * holds the content with its update time. Server results keep their server ids and parsed
 * timestamps. UI lyrics become unsynced entities whose non-positive ids go to the fake-id fields.
 */
package com.qualera.tully.approach.utils

import com.qualera.tully.CreateLyricsMutation.CreateLyrics
import com.qualera.tully.ProjectQuery.GetProject
import com.qualera.tully.approach.database.model.LyricsEntity
import com.qualera.tully.approach.database.model.SyncStatus
import com.qualera.tully.approach.database.model.VersionEntity
import com.qualera.tully.redesign.Studio.Model.Lyrics

/**
 * A null version yields the current time and empty content, so a lyric with no version still maps.
 */
fun LyricsEntity.toLyrics(version: VersionEntity?) = Lyrics(
    projectsId.toString(),
    title,
    createDate,
    version?.updateDate ?: System.currentTimeMillis(),
    version?.dataHtml ?: "",
    catalogId
)

//Pair <lyrics , version>

fun Lyrics.toEntity():Pair<LyricsEntity,VersionEntity> {
    val emptyProjectId = this.projectId.toIntSafely() <= 0
    val emptyId = this.id.toIntSafely() <= 0
    val entityTitle = lowerTitle ?: ""
    // For example, id "12" gives lyricId 12 and no fake id, while id "0" gives lyricFakeId 0.
    val serverLyricId = if (!emptyId) this.id.toIntSafely() else null
    // Either serverLyricId or fakeLyricId is set, never both.
    val fakeLyricId = if (emptyId) this.id.toIntSafely() else null
    val serverProjectId = if (!emptyProjectId) this.projectId.toIntSafely() else 0
    // Only non-positive ids reach the fake-id fields, e.g. a projectId of "-3" gives
    // projectFakeId -3 and projectId 0.
    val fakeProjectId = if (emptyProjectId) this.projectId.toIntSafely() else 0


    // createDate is set to the current time and status to NOT_SYNC, whatever the incoming lyric
    // holds.
    val lyricsEntity = LyricsEntity(
        title = entityTitle,
        projectFakeId = fakeProjectId,
        projectId = serverProjectId,
        lyricId = serverLyricId,
        lyricFakeId = fakeLyricId,
        createDate = System.currentTimeMillis(),
        catalogId = this.catalogId,
        syncStatus = SyncStatus.NOT_SYNC.code
    )

    // The version keeps the raw projectId, even when it is non-positive and was routed to
    // projectFakeId.
    val versionEntity = VersionEntity(
        dataHtml = lyrics,
        projectId = this.projectId.toIntSafely(),
        updateDate = System.currentTimeMillis(),
        syncStatus = SyncStatus.NOT_SYNC.code
    )

    return Pair(lyricsEntity, versionEntity)
}

fun GetProject.projectToLyrics(): Lyrics? {
    // Only the project's first lyric is used; a project with none maps to null.
    val first = lyrics.firstOrNull()
    if (first == null) {
        return null
    }

    return Lyrics(
        this.id.toString(),
        this.title,
        first.created_at.toString().convertToLongDate(),
        first.updated_at.toString().convertToLongDate(),
        first.content,
        first.catalog_id
    )
}

/**
 * Uses the same first-lyric rule, and the given status is stamped on both entities.
 */
fun GetProject.toDaoVersionModel(status: SyncStatus): Pair<LyricsEntity, VersionEntity>? {
    val first = lyrics.firstOrNull()
    if (first == null) {
        return null
    }

    // The server lyric id is stored as lyricId, and projectFakeId is always 0.
    return  Pair(
    LyricsEntity(
        title = this.title,
        lyricFakeId = null,
        lyricId = first.id,
        projectFakeId = 0,
        projectId = this.id,
        createDate = first.created_at.toString().convertToLongDate(),
        syncStatus = status.code,
        catalogId = first.catalog_id
    ),
    VersionEntity(
        dataHtml = first.content,
        projectId = this.id,
        updateDate = first.updated_at.toString().convertToLongDate(),
        syncStatus = status.code
    ))

}

/**
 * A null title becomes empty, and unparsable timestamps become the current time through
 * convertToLongDate.
 */
fun CreateLyrics.createToLyrics(title: String?): Lyrics {
    return Lyrics(
        this.id.toString(),
        title ?: "",
        created_at.toString().convertToLongDate(),
        updated_at.toString().convertToLongDate(),
        content,
        catalog_id
    )
}
