// Stand-in for Realm's io.realm.RealmQuery: equality filters over the in-memory store, read through the fields.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Map<String, Object> equalities = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        equalities.put(fieldName, value);
        return this;
    }

    /** The first match, or an object that is not valid when nothing matches. */
    public E findFirstAsync() {
        // Queries at once on the calling thread, unlike Realm, which loads async results later on
        // a looper thread.
        List<E> found = find();
        if (!found.isEmpty()) return found.get(0);
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Results that follow the store: read again at each access. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(this);
    }

    List<E> find() {
        List<E> found = new ArrayList<>();
        synchronized (Realm.store) {
            for (RealmObject object : Realm.store) {
                if (clazz.isInstance(object) && matches(object)) {
                    object.attach(realm);
                    found.add(clazz.cast(object));
                }
            }
        }
        return found;
    }

    private boolean matches(RealmObject object) {
        for (Map.Entry<String, Object> equality : equalities.entrySet()) {
            if (!Objects.equals(read(object, equality.getKey()), equality.getValue())) return false;
        }
        return true;
    }

    private static Object read(Object object, String fieldName) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // An unknown field fails only while matching a stored object, unlike Realm, whose equalTo
        // rejects it at once.
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "'");
    }
}
