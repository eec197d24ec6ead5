package com.qualera.tully.Utils

/**
 * The signed-in user's id, set from the profile once it is loaded; 0 until then.
 */
object UserIdUtils {
    private var uid = 0

    fun getUid() = uid

    /** The user id that keys the stored wave rows ("<id>_<file>"): the same signed-in id. */
    fun getLegacyId() = uid

    fun setUId(id: Int) {
        uid = id
    }
}
