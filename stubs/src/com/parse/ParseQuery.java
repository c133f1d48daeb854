// Stand-in for the Parse Android SDK's com.parse.ParseQuery: equality queries on the in-process server.
package com.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Constraints are ANDed; a ParseObject value matches the stored pointer with the same class and objectId; a value
 * matches an array field that contains it. An or-query matches what any of its queries match (once each), and
 * whereEqualTo on it narrows that further. Results come in the order the objects were created.
 */
public class ParseQuery<T extends ParseObject> {
    private final String className;
    private final Clause clause;

    private ParseQuery(String className, Clause clause) {
        this.className = className;
        this.clause = clause;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        if (className == null) {
            throw new IllegalArgumentException("You must specify a Parse class name.");
        }
        return new ParseQuery<>(className, new Clause(new LinkedHashMap<>(), Collections.emptyList()));
    }

    public static <T extends ParseObject> ParseQuery<T> or(List<ParseQuery<T>> queries) {
        if (queries == null || queries.isEmpty()) {
            throw new IllegalArgumentException("Can't take an or of an empty list of queries");
        }
        String className = queries.get(0).className;
        List<Clause> anyOf = new ArrayList<>();
        for (ParseQuery<T> query : queries) {
            if (!query.className.equals(className)) {
                throw new IllegalArgumentException("All of the queries in an or query must be on the same class ");
            }
            anyOf.add(query.clause.copy());
        }
        return new ParseQuery<>(className, new Clause(new LinkedHashMap<>(), anyOf));
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        synchronized (clause) {
            clause.equalTo.put(key, value);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public void findInBackground(FindCallback<T> callback) {
        Clause snapshot;
        synchronized (clause) {
            snapshot = clause.copy();
        }
        // Runs on the calling thread and always passes a null error; a Parse server query runs in
        // the background, can fail, and returns at most 100 objects unless a limit is set.
        final List<T> results = (List<T>) ParseServer.find(className, snapshot);
        if (callback != null) {
            ParseServer.post(() -> callback.done(results, null));
        }
    }

    /** Equality constraints, ANDed, and (when not empty) a list of clauses of which one must match. */
    static final class Clause {
        final Map<String, Object> equalTo;
        final List<Clause> anyOf;

        Clause(Map<String, Object> equalTo, List<Clause> anyOf) {
            this.equalTo = equalTo;
            this.anyOf = anyOf;
        }

        Clause copy() {
            return new Clause(new LinkedHashMap<>(equalTo), anyOf);
        }

        boolean matches(String objectId, Map<String, Object> storedFields) {
            for (Map.Entry<String, Object> constraint : equalTo.entrySet()) {
                String key = constraint.getKey();
                Object stored = "objectId".equals(key) ? objectId : storedFields.get(key);
                if (!valueMatches(stored, constraint.getValue())) {
                    return false;
                }
            }
            if (anyOf.isEmpty()) {
                return true;
            }
            for (Clause alternative : anyOf) {
                if (alternative.matches(objectId, storedFields)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean valueMatches(Object stored, Object wanted) {
            if (stored instanceof List && !(wanted instanceof List)) {
                for (Object element : (List<?>) stored) {
                    if (valueMatches(element, wanted)) {
                        return true;
                    }
                }
                return false;
            }
            if (wanted == null) {
                return stored == null;
            }
            if (wanted instanceof ParseObject) {
                ParseObject object = (ParseObject) wanted;
                return ParseServer.isPointerTo(stored, object.getClassName(), object.getObjectId());
            }
            if (wanted instanceof Number && stored instanceof Number) {
                return sameNumber((Number) wanted, (Number) stored);
            }
            return wanted.equals(stored);
        }

        private static boolean sameNumber(Number a, Number b) {
            if (isIntegral(a) && isIntegral(b)) {
                return a.longValue() == b.longValue();
            }
            return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
        }

        private static boolean isIntegral(Number n) {
            return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
        }
    }
}
