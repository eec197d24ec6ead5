/*
 * Supplies a Realm by calling getDefaultInstance each time it is invoked.
 */
package com.qualera.tully.redesign.viewmodel.studio

import io.realm.Realm

val RealmProvider: () -> Realm = { Realm.getDefaultInstance() }
