// Stand-in for Realm (io.realm.Realm): its native core does not load on the JVM. One in-memory store shared by every
// instance, queries over it, transactions that notify the change listeners on the main looper.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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
            // A throwing transaction keeps its changes here; Realm cancels them.
            transaction.execute(this);
            // An object no query found (findFirstAsync's invalid result) was told once, when it loaded, as in Realm.
            for (RealmObject object : new ArrayList<>(observedObjects)) if (object.getRealm() != null) object.notifyListeners();
            for (RealmResults<?> results : new ArrayList<>(observedResults)) results.notifyListeners();
        }
    }

    /**
     * Inside a transaction: copies the object's fields onto the stored object of its class with the same @PrimaryKey
     * value (which stays valid and is told of the change), or stores the object when there is none.
     */
    public void insertOrUpdate(RealmObject object) {
        synchronized (store) {
            try {
                for (RealmObject stored : store) {
                    if (stored.getClass() == object.getClass() && Objects.equals(primaryKey(stored), primaryKey(object))) {
                        for (Field field : object.getClass().getDeclaredFields()) {
                            field.setAccessible(true);
                            field.set(stored, field.get(object));
                        }
                        return;
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // The argument itself is stored; Realm's insertOrUpdate stores a copy and leaves it
            // unmanaged.
            object.attach(this);
            store.add(object);
        }
    }

    private static Object primaryKey(RealmObject object) throws IllegalAccessException {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field.get(object);
            }
        }
        return object;
    }

    public void close() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
