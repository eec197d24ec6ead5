/*
 * Pairs an identifier and database query with a listener receiving whole value snapshots.
 */
package com.qualera.tully.redesign.model.event

import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class ValueEventModel(
    id: String,
    queryBranch: Query,
    val eventListener: ValueEventListener,
) : BaseEventModel(id, queryBranch)
