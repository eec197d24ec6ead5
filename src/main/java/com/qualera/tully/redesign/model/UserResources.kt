/*
 * Holds one user resource record with mutable value, access flag and labels.
 */
package com.qualera.tully.redesign.model

class UserResources(
    var value: Long,
    var access: Boolean?,
    var type: String?,
    var displayName: String?,
    var slug: String?
)
