/*
 * Sync states, stored in entity columns as their integer code.
 */
package com.qualera.tully.approach.database.model

enum class SyncStatus(val code: Int) {
    NOT_SYNC(0),
    IN_PROGRESS(1),
    SYNC(2)
}
