// Stand-in for Realm's io.realm.RealmObject: the base of stored models; valid while it is in the in-memory store.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public abstract class RealmObject {
    private Realm realm;
    private final List<RealmObjectChangeListener<RealmObject>> listeners = new ArrayList<>();

    void attach(Realm realm) {
        this.realm = realm;
    }

    public final boolean isValid() {
        synchronized (Realm.store) {
            return realm != null && Realm.store.contains(this);
        }
    }

    /** The Realm this object was read from; null for an object that was never stored. */
    public Realm getRealm() {
        return realm;
    }

    public final void deleteFromRealm() {
        if (!isValid()) throw new IllegalStateException("Object is not managed by Realm or was deleted");
        synchronized (Realm.store) {
            // No write transaction is needed here, unlike Realm.
            Realm.store.remove(this);
        }
    }

    /** Called on the main looper once the object has loaded and after each transaction. */
    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> void addChangeListener(RealmObjectChangeListener<E> listener) {
        synchronized (Realm.store) {
            // Unmanaged objects are accepted here; Realm throws for them.
            listeners.add((RealmObjectChangeListener<RealmObject>) listener);
            if (!Realm.observedObjects.contains(this)) Realm.observedObjects.add(this);
        }
        Realm.post(() -> listener.onChange((E) this, null));
    }

    public final void removeAllChangeListeners() {
        synchronized (Realm.store) {
            listeners.clear();
            Realm.observedObjects.remove(this);
        }
    }

    void notifyListeners() {
        for (RealmObjectChangeListener<RealmObject> listener : new ArrayList<>(listeners)) {
            Realm.post(() -> listener.onChange(this, null));
        }
    }
}
