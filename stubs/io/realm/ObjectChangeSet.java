// Stand-in for Realm's io.realm.ObjectChangeSet: only the type is named by the app.
package io.realm;

/**
 * Has none of ObjectChangeSet's methods, such as isDeleted or getChangedFields.
 */
public interface ObjectChangeSet {
}
