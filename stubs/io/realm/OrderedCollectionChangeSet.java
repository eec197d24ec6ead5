// Stand-in for Realm's io.realm.OrderedCollectionChangeSet: only the type is named by the app.
package io.realm;

/**
 * Has none of OrderedCollectionChangeSet's methods, such as getInsertions or getDeletions.
 */
public interface OrderedCollectionChangeSet {
}
