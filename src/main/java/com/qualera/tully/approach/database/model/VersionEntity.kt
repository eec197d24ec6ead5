/*
 * Room row for one queued version of a project's lyric HTML, holding its update time and a sync
 * state code.
 */
package com.qualera.tully.approach.database.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "versionQueue")
data class VersionEntity (@PrimaryKey(autoGenerate = true)
                          @ColumnInfo(name = "id")  val id : Long = 0,
                          @ColumnInfo(name = "dataHtml")  val dataHtml : String,
                          @ColumnInfo(name = "projectId")  val projectId : Int,
                          @ColumnInfo(name = "updateDate")  val updateDate : Long,
                          @ColumnInfo(name = "syncStatus") val syncStatus: Int = SyncStatus.NOT_SYNC.code
) {

    /**
     * Only NOT_SYNC counts here; rows marked IN_PROGRESS or SYNC both return false.
     */
    fun notSynced(): Boolean {
        return syncStatus == SyncStatus.NOT_SYNC.code
    }
}
