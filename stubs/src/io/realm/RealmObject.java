// Stand-in for Realm's io.realm API: in-memory object store (the real native library does not load on the JVM).
package io.realm;

/**
 * Base class of the model classes. An object stays valid until it is deleted from the store.
 */
public abstract class RealmObject {
    private volatile boolean deleted;

    public boolean isValid() {
        // Only deletion makes this false here; in Realm, closing the Realm also invalidates the
        // object.
        return !deleted;
    }

    void markDeleted() {
        deleted = true;
    }
}
