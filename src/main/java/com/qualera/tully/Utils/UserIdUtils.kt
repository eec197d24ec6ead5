package com.qualera.tully.Utils

/**
 * The signed-in user's id, set from the profile once it is loaded; 0 until then.
 */
object UserIdUtils {
    private var uid = 0

    fun getUid() = uid

    /** The id the user's stored wave data is keyed with: the same user id. */
    fun getLegacyId() = uid

    fun setUId(id: Int) {
        uid = id
    }
}
