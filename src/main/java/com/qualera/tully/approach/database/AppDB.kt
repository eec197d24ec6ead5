package com.qualera.tully.approach.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.qualera.tully.approach.database.dao.LyricsQueueDao
import com.qualera.tully.approach.database.model.LyricsEntity
import com.qualera.tully.approach.database.model.VersionEntity

/**
 * The app's Room database: the lyrics offline queue (lyricsQueue, versionQueue).
 */
@Database(entities = [LyricsEntity::class, VersionEntity::class], version = 1, exportSchema = false)
abstract class AppDB : RoomDatabase() {

    abstract fun lyricsQueueDao(): LyricsQueueDao

    companion object {
        private const val DB_NAME = "tully_lyrics.db"

        fun create(context: Context): AppDB =
            Room.databaseBuilder(context, AppDB::class.java, DB_NAME).build()
    }
}
