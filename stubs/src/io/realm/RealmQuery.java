// Stand-in for Realm's io.realm API: in-memory object store (the real native library does not load on the JVM).
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions on the fields of one model class, read by reflection. findAll() returns live results.
 */
public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<Predicate<E>> conditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, String.class, value, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return addCondition(fieldName, Boolean.class, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return addCondition(fieldName, String.class, value, true);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(clazz, new ArrayList<>(conditions), null);
    }

    public E findFirst() {
        List<E> rows = findAll().snapshot();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> addCondition(String fieldName, Class<?> valueType, Object value, boolean negate) {
        Field field = field(clazz, fieldName);
        Class<?> type = field.getType() == boolean.class ? Boolean.class : field.getType();
        if (type != valueType) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was "
                    + valueType.getSimpleName() + ", expected " + field.getType().getSimpleName() + ".");
        }
        conditions.add(row -> negate != Objects.equals(read(field, row), value));
        return this;
    }

    /** The non-static field of that exact name, declared by the class or one of its superclasses. */
    static Field field(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(fieldName) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                + clazz.getSimpleName() + "'.");
    }

    static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
