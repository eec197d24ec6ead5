/*
 * Stores connection flags, a UUID-update flag and an access token in the default
 * SharedPreferences. Each property access reads the stored value, and each assignment writes it
 * with apply, which saves asynchronously.
 */
package com.qualera.tully.redesign.manager

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

class TullyPreferenceManager (context: Context){

    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)



    companion object{
        private const val IS_DROPBOX_CONNECTED_KEY = "is_dropbox_connected"
        private const val IS_DRIVE_CONNECTED_KEY = "is_drive_connected"
        private const val USER_ACCESS = "user_access"
        private const val IS_ROLE_MANAGEMENT_KEY = "is_drive_connected"
        private const val IS_USER_MANAGEMENT_KEY = "is_drive_connected"
        private const val IS_USER_UUID_UPDATED = "is_user_uuid_updated"
    }

    /**
     * Each boolean reads as false until its key has been written.
     */
    var isDropboxConnected
    get() = sharedPreferences.getBoolean(IS_DROPBOX_CONNECTED_KEY,false)
    set(value) = sharedPreferences.edit().putBoolean(IS_DROPBOX_CONNECTED_KEY,value).apply()

    var isDriveConnected
    get() = sharedPreferences.getBoolean(IS_DRIVE_CONNECTED_KEY, false)
    set(value) = sharedPreferences.edit().putBoolean(IS_DRIVE_CONNECTED_KEY,value).apply()

    var isUserUUIDUpdated
        get() = sharedPreferences.getBoolean(IS_USER_UUID_UPDATED,false)
        set(value) = sharedPreferences.edit().putBoolean(IS_USER_UUID_UPDATED,value).apply()

    /**
     * Reads as null until a token is stored; assigning null makes SharedPreferences remove the
     * key.
     */
    var userAccessToken
        get() = sharedPreferences.getString(USER_ACCESS, null)
        set(value) = sharedPreferences.edit().putString(USER_ACCESS,value).apply()


}
