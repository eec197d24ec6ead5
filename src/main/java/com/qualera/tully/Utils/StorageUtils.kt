package com.qualera.tully.Utils

/**
 * The user's storage quota and use, from the profile the JS side sends; unknown (0) until then.
 */
object StorageUtils {
    private var maxStorage = 0L
    private var usedStorage = 0L

    fun updateUserData(maxStorage: Long, usedStorage: Long) {
        this.maxStorage = maxStorage
        this.usedStorage = usedStorage
    }

    /** True once the use has reached a known quota. */
    fun isUserOutOfStorage(): Boolean = maxStorage > 0 && usedStorage >= maxStorage
}
