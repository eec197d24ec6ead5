// Stand-in for Realm's io.realm.RealmResults: a live list over the in-memory store with change listeners.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new ArrayList<>();

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return query.find().get(index);
    }

    @Override
    public int size() {
        return query.find().size();
    }

    /** Called on the main looper once the results have loaded and after each transaction. */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        synchronized (Realm.store) {
            listeners.add(listener);
            if (!Realm.observedResults.contains(this)) Realm.observedResults.add(this);
        }
        Realm.post(() -> listener.onChange(this, null));
    }

    public void removeAllChangeListeners() {
        synchronized (Realm.store) {
            listeners.clear();
            Realm.observedResults.remove(this);
        }
    }

    void notifyListeners() {
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners)) {
            // Told after every transaction, even when nothing matched changed; Realm skips those.
            Realm.post(() -> listener.onChange(this, null));
        }
    }
}
