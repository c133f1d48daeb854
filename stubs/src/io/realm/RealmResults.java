// Stand-in for Realm's io.realm API: in-memory object store (the real native library does not load on the JVM).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Live results: every call runs the query again over the store, so later additions and deletions are seen.
 * Iterators walk a snapshot taken when they are created.
 */
public class RealmResults<E extends RealmObject> extends java.util.AbstractList<E> {
    private final Class<E> clazz;
    private final List<Predicate<E>> conditions;
    private final Comparator<E> order;

    RealmResults(Class<E> clazz, List<Predicate<E>> conditions, Comparator<E> order) {
        this.clazz = clazz;
        this.conditions = conditions;
        this.order = order;
    }

    /** Sorted by the field (nulls first ascending, last descending); an earlier sort breaks ties. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Field field = RealmQuery.field(clazz, fieldName);
        if (!field.getType().isPrimitive() && !Comparable.class.isAssignableFrom(field.getType())) {
            throw new IllegalArgumentException("Field '" + fieldName + "' cannot be sorted.");
        }
        Comparator<E> byField = (a, b) -> compare(RealmQuery.read(field, a), RealmQuery.read(field, b));
        if (sortOrder == Sort.DESCENDING) {
            byField = byField.reversed();
        }
        return new RealmResults<>(clazz, conditions, order == null ? byField : byField.thenComparing(order));
    }

    public E first() {
        List<E> rows = snapshot();
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    public boolean deleteAllFromRealm() {
        Realm.checkInTransaction();
        List<E> rows = snapshot();
        for (E row : rows) {
            Realm.remove(row);
        }
        return !rows.isEmpty();
    }

    @Override
    public E get(int index) {
        return snapshot().get(index);
    }

    @Override
    public int size() {
        return snapshot().size();
    }

    @Override
    public boolean isEmpty() {
        return snapshot().isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(snapshot()).iterator();
    }

    @Override
    public String toString() {
        return "RealmResults<" + clazz.getSimpleName() + ">" + snapshot();
    }

    /**
     * Each call scans all stored rows of the class and sorts them again, with no check of the
     * calling thread, whereas Realm refuses access from a thread other than the one that opened
     * it.
     */
    List<E> snapshot() {
        List<E> matches = new ArrayList<>();
        for (E row : Realm.rows(clazz)) {
            if (matches(row)) {
                matches.add(row);
            }
        }
        if (order != null) {
            matches.sort(order);
        }
        return matches;
    }

    private boolean matches(E row) {
        for (Predicate<E> condition : conditions) {
            if (!condition.test(row)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
