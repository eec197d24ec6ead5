/*
 * Pairs an identifier and database query with a listener for per-child changes.
 */
package com.qualera.tully.redesign.model.event

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.Query

class ChildEventModel(
    id: String,
    queryBranch: Query,
    val eventListener: ChildEventListener,
) : BaseEventModel(id, queryBranch)
