/*
 * Room data access for two queue tables: lyricsQueue holds LyricsEntity rows and versionQueue
 * holds VersionEntity rows. Inserts replace on a primary-key conflict, and lookups by project or
 * lyric id return a single row. Deletes act on one table at a time, so clearing a project or
 * everything takes one call per table.
 */
package com.qualera.tully.approach.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.qualera.tully.approach.database.model.LyricsEntity
import com.qualera.tully.approach.database.model.VersionEntity

@Dao
abstract class LyricsQueueDao {
    /**
     * A row whose id is 0 gets a generated key, while a row with an existing id overwrites that
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(model : LyricsEntity)
    @Delete
    abstract suspend fun delete(obj: LyricsEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(model : VersionEntity)
    @Delete
    abstract suspend fun delete(obj: VersionEntity)

    @Query("DELETE FROM LyricsQueue")
    abstract suspend fun deleteAllEntities()

    @Query("DELETE FROM VersionQueue")
    abstract suspend fun deleteAllVersions()

    @Query("SELECT * FROM lyricsQueue")
    abstract suspend fun getAllLyrics(): List<LyricsEntity>

    /**
     * Returns null when no row matches; when several rows match, Room returns the first.
     */
    @Query("SELECT * FROM lyricsQueue WHERE lyricFakeId = :fakeId")
    abstract suspend fun getLyricsEntityByLyricFakeId(fakeId: Int) : LyricsEntity?

    @Query("SELECT * FROM lyricsQueue WHERE lyricId = :lyricId")
    abstract suspend fun getLyricsEntityByLyricId(lyricId: Int) : LyricsEntity

    @Query("SELECT * FROM lyricsQueue WHERE projectFakeId = :fakeId")
    abstract suspend fun getLyricsByProjectFakeId(fakeId: Int): LyricsEntity?

    @Query("SELECT * FROM lyricsQueue WHERE projectId = :projectId")
    abstract suspend fun getLyricsByProjectId(projectId: Int): LyricsEntity?

    @Query("SELECT * FROM versionQueue WHERE projectId = :projectId")
    abstract suspend fun getVersions(projectId: Int): List<VersionEntity>

    /**
     * Only versions are removed; the project's lyricsQueue row needs deleteModelByProjectId as
     * well.
     */
    @Query("DELETE FROM versionQueue WHERE projectId = :projectId")
    abstract suspend fun deleteVersionsByProjectId(projectId: Int)

    @Query("DELETE FROM lyricsQueue WHERE projectId = :projectId")
    abstract suspend fun deleteModelByProjectId(projectId: Int)

    @Query("DELETE FROM lyricsQueue WHERE projectFakeId = :fakeId")
    abstract suspend fun deleteModelByProjectFakeId(fakeId : Int)

    @Query("UPDATE lyricsQueue SET catalogId =:catalogId WHERE id=:id")
    abstract suspend fun updateCatalogIdInLyricsEntity(id : Int,catalogId : Int)


}
