// Stand-in for Realm's io.realm API: in-memory object store (the real native library does not load on the JVM).
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A handle on the process-wide in-memory store. Rows live in static tables (one per model class, in insertion
 * order) guarded by one lock. As with the real Realm, a thread has at most one write transaction open; writes are
 * visible at once and cancelTransaction does not roll them back. Closing a handle only closes that handle (and ends
 * the transaction it began); results already obtained keep working.
 */
public class Realm implements Closeable {
    private static final Object LOCK = new Object();
    private static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();
    private static final ThreadLocal<Realm> WRITER = new ThreadLocal<>();
    private static Context context;

    private volatile boolean closed;

    private Realm() {
    }

    public static void init(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = ctx.getApplicationContext();
        synchronized (LOCK) {
            context = app != null ? app : ctx;
        }
    }

    public static Realm getDefaultInstance() {
        synchronized (LOCK) {
            if (context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (WRITER.get() != null) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        WRITER.set(this);
    }

    public void commitTransaction() {
        checkOpen();
        endTransaction();
    }

    public void cancelTransaction() {
        checkOpen();
        endTransaction();
    }

    public boolean isInTransaction() {
        return !closed && WRITER.get() != null;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkOpen();
        checkInTransaction();
        E object;
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz.getName(), e);
        }
        synchronized (LOCK) {
            TABLES.computeIfAbsent(clazz, k -> new ArrayList<>()).add(object);
        }
        return object;
    }

    public void deleteAll() {
        checkOpen();
        checkInTransaction();
        synchronized (LOCK) {
            for (List<RealmObject> table : TABLES.values()) {
                for (RealmObject row : table) {
                    row.markDeleted();
                }
            }
            TABLES.clear();
        }
    }

    @Override
    public void close() {
        if (WRITER.get() == this) {
            WRITER.remove();
        }
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private static void endTransaction() {
        if (WRITER.get() == null) {
            throw new IllegalStateException("Not in a write transaction.");
        }
        WRITER.remove();
    }

    static void checkInTransaction() {
        if (WRITER.get() == null) {
            throw new IllegalStateException(
                    "Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** A copy of the rows of one class, in insertion order. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> rows(Class<E> clazz) {
        synchronized (LOCK) {
            List<RealmObject> table = TABLES.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
        }
    }

    static void remove(RealmObject object) {
        synchronized (LOCK) {
            List<RealmObject> table = TABLES.get(object.getClass());
            if (table != null) {
                for (Iterator<RealmObject> it = table.iterator(); it.hasNext(); ) {
                    if (it.next() == object) {
                        it.remove();
                        break;
                    }
                }
            }
            object.markDeleted();
        }
    }
}
