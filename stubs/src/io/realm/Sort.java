// Stand-in for Realm's io.realm API: in-memory object store (the real native library does not load on the JVM).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
