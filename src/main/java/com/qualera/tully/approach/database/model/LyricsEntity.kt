/*
 * Room row for one queued lyric. It carries a temporary fake id and a server id for both the lyric
 * and its project, plus a sync state code. The computed properties choose whichever id is real.
 */
package com.qualera.tully.approach.database.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "lyricsQueue")
data class LyricsEntity (@PrimaryKey(autoGenerate = true)
                         @ColumnInfo(name = "id")  val id : Long = 0,
                         @ColumnInfo(name = "title")  val title : String,
                         @ColumnInfo(name = "lyricFakeId")  val lyricFakeId : Int?,
                         @ColumnInfo(name = "lyricId")  val lyricId : Int?,
                         @ColumnInfo(name = "projectFakeId")  val projectFakeId : Int,
                         @ColumnInfo(name = "projectId")  val projectId : Int,
                         @ColumnInfo(name = "createDate")  val createDate : Long,
                         @ColumnInfo(name = "syncStatus") val syncStatus: Int = SyncStatus.NOT_SYNC.code,
                         @ColumnInfo(name = "catalogId") val catalogId : Int
)   {
    /**
     * Provides the lyric id, preferring server [lyricId] over fake [lyricFakeId]
     */
    val lyricsId : Int
        get() = lyricId ?: lyricFakeId?.toInt() ?: 0

    /**
     * A projectId of 0 marks a project without a server id, so projectId 0 with projectFakeId 7
     * gives 7.
     */
    val projectsId : Int
        get() =  if (this.projectId == 0) projectFakeId else projectId

    /**
     * True whenever lyricId is null, even if lyricFakeId is also null.
     */
    val isWithFakeLyricId : Boolean
        get() = lyricId == null
    val isWithFakeProjectId : Boolean
        get() = projectId == 0

}
