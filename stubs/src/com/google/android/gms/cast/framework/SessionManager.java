// Stand-in for Google Cast (com.google.android.gms.cast.framework): a device stand-in with no cast device; a test's own call may connect one.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final CastContext castContext;
    private final List<SessionManagerListener<? extends Session>> listeners = new ArrayList<>();
    private CastSession currentSession;
    private int sessionCount = 0;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * No main-thread check here; the Cast SDK throws IllegalStateException off the main thread.
     */
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener) {
        listeners.remove(listener);
    }

    // Test hook: connects a cast device of this name (volume 1.0) and tells the listeners, synchronously.
    public CastSession startSessionForTest(String friendlyName) {
        if (currentSession != null) {
            endSessionForTest();
        }
        CastSession session = new CastSession(new CastDevice(friendlyName));
        String sessionId = "stand-in-session-" + (++sessionCount);
        for (SessionManagerListener<Session> listener : snapshot()) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        castContext.setCastState(CastState.CONNECTED);
        for (SessionManagerListener<Session> listener : snapshot()) {
            listener.onSessionStarted(session, sessionId);
        }
        return session;
    }

    // Test hook: ends the current session, if any, and tells the listeners, synchronously.
    public void endSessionForTest() {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<Session> listener : snapshot()) {
            listener.onSessionEnding(session);
        }
        session.disconnect();
        currentSession = null;
        castContext.setCastState(CastState.NOT_CONNECTED);
        for (SessionManagerListener<Session> listener : snapshot()) {
            listener.onSessionEnded(session, 0);
        }
    }

    // Every session here is a CastSession, which any SessionManagerListener<T extends Session> accepts.
    @SuppressWarnings("unchecked")
    private List<SessionManagerListener<Session>> snapshot() {
        List<SessionManagerListener<Session>> copy = new ArrayList<>();
        for (SessionManagerListener<? extends Session> listener : listeners) {
            copy.add((SessionManagerListener<Session>) listener);
        }
        return copy;
    }
}
