/*
 * Realm transaction that deletes the one object it was given when the realm executes it.
 */
package com.qualera.tully.redesign.viewmodel.studio

import io.realm.Realm
import io.realm.RealmObject

internal class DeleteRealmObjectTransaction(private val target: RealmObject) : Realm.Transaction {
    override fun execute(realm: Realm) { target.deleteFromRealm() }
}
