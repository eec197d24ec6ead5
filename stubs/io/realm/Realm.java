// Stand-in for Realm (io.realm.Realm): its native core does not load on the JVM. One in-memory store shared by every
// instance, queries over it, transactions that notify the change listeners on the main looper.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Realm {
    static final List<RealmObject> store = new ArrayList<>();
    static final List<RealmObject> observedObjects = new ArrayList<>();
    static final List<RealmResults<?>> observedResults = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Runs the transaction, then tells the listeners of the objects and results it may have changed. */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            transaction.execute(this);
            for (RealmObject object : new ArrayList<>(observedObjects)) object.notifyListeners();
            for (RealmResults<?> results : new ArrayList<>(observedResults)) results.notifyListeners();
        }
    }

    public void close() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
