// Stand-in for Realm's io.realm.RealmObjectChangeListener.
package io.realm;

public interface RealmObjectChangeListener<T> {
    void onChange(T t, ObjectChangeSet changeSet);
}
