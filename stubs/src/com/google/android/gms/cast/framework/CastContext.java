// Stand-in for Google Cast (com.google.android.gms.cast.framework): a device stand-in with no cast device; a test's own call may connect one.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class CastContext {
    // One per application Context, so a new Application (a new Robolectric test) gets a fresh one.
    private static final Map<Context, CastContext> INSTANCES = new WeakHashMap<>();

    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    /**
     * Stays NO_DEVICES_AVAILABLE unless setCastState is called, since this stub runs no device
     * discovery.
     */
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext() {
    }

    /**
     * Unlike Cast, this stub does not require the main thread or an options provider; it only
     * rejects null.
     */
    public static CastContext getSharedInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (INSTANCES) {
            CastContext instance = INSTANCES.get(app);
            if (instance == null) {
                instance = new CastContext();
                INSTANCES.put(app, instance);
            }
            return instance;
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !castStateListeners.contains(listener)) {
            castStateListeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    void setCastState(int newState) {
        if (castState == newState) {
            return;
        }
        castState = newState;
        for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
            listener.onCastStateChanged(newState);
        }
    }
}
