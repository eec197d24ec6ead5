/*
 * Base for models pairing an identifier with a database query branch.
 */
package com.qualera.tully.redesign.model.event

import com.google.firebase.database.Query

abstract class BaseEventModel(val id: String, val queryBranch: Query)
