/*
 * Keeps one lifecycle observer per owner and fans its events out to the handlers registered under
 * that owner. An observer is created on the first registration for an owner and added to both the
 * map and the lifecycle; it removes itself from both once its last handler leaves or the owner is
 * destroyed. onStart lets each handler deliver a held result, and onDestroy clears them all.
 * runOnMainThread is the single way handlers move work onto the main thread.
 */
package ru.valvaria.a2fa.rh;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class LiveResHandlerHolder {

    private final Handler m_mainLooperHandler;
    private final Map<LifecycleOwner, LifecycleOwnerObserver> m_ownerObservers = new HashMap<>();

    private static LiveResHandlerHolder m_instance;

    /**
     * Created lazily on first use, with no locking.
     */
    static LiveResHandlerHolder instance() {
        if (m_instance == null) {
            m_instance = new LiveResHandlerHolder();
        }
        return m_instance;
    }

    private LiveResHandlerHolder() {
        m_mainLooperHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Runs the task inline when already on the main looper, so order is kept and no extra post is
     * made; otherwise it is queued.
     */
    void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == m_mainLooperHandler.getLooper()) {
            r.run();
        } else {
            m_mainLooperHandler.post(r);
        }
    }

    /**
     * Returns null for a destroyed owner, which handlers treat as already finished; otherwise it
     * returns the owner's observer, which then holds the handler.
     */
    LifecycleHolder registerHandler(LifecycleOwner owner, LiveResHandlerBase handler) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return null;
        }
        LifecycleOwnerObserver observer;
        // The constructor of a new observer puts it in the map itself.
        if (!m_ownerObservers.containsKey(owner)) {
            observer = new LifecycleOwnerObserver(owner);
        } else {
            observer = m_ownerObservers.get(owner);
        }
        if (observer != null) {
            observer.addHandler(handler);
        }
        return observer;
    }

    /**
     * Removing the last handler this way also closes the observer.
     */
    void removeHandler(LifecycleOwner owner, LiveResHandlerBase handler) {
        if (!m_ownerObservers.containsKey(owner)) return;
        LifecycleOwnerObserver observer = m_ownerObservers.get(owner);
        if (observer != null) {
            observer.removeHandler(handler);
        }
    }

    interface LifecycleHolder {
        boolean isActive();
        void handled(LiveResHandlerBase handler);
    }

    /**
     * Both the lifecycle observer and the view of the owner that handlers see, so isActive and
     * handled always refer to one owner.
     */
    private class LifecycleOwnerObserver implements DefaultLifecycleObserver, LifecycleHolder {
        private final Set<LiveResHandlerBase> m_handlers = new HashSet<>();
        private LifecycleOwner m_owner;

        LifecycleOwnerObserver(LifecycleOwner owner) {
            m_owner = owner;
            m_ownerObservers.put(m_owner, this);
            // addObserver replays events up to the current state, so an owner that has already
            // started sends onStart here while the set is still empty.
            m_owner.getLifecycle().addObserver(this);
        }

        void close() {
            if (m_owner == null) return;
            m_owner.getLifecycle().removeObserver(this);
            m_ownerObservers.remove(m_owner);
            m_owner = null;
        }

        void addHandler(LiveResHandlerBase handler) {
            m_handlers.add(handler);
        }

        /**
         * An observer with no handlers left stops observing and leaves the map, so a later
         * registration creates a new one.
         */
        void removeHandler(LiveResHandlerBase handler) {
            m_handlers.remove(handler);
            if (!m_handlers.isEmpty()) return;
            close();
        }

        @Override
        public void onStart(LifecycleOwner owner) {
            // Iterates a copy because activated() can deliver and call handled(), which removes
            // the handler from the set.
            for (LiveResHandlerBase handler: new HashSet<>(m_handlers)) {
                handler.activated();
            }
        }

        @Override
        public void onDestroy(LifecycleOwner owner) {
            // Handlers get ownerDestroyed true, and the set is emptied before close so no handler
            // is reached afterwards.
            for (LiveResHandlerBase handler: new HashSet<>(m_handlers)) {
                handler.clear(true);
            }
            m_handlers.clear();
            close();
        }

        @Override
        public boolean isActive() {
            // True in the STARTED and RESUMED states.
            return m_owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }

        @Override
        public void handled(LiveResHandlerBase handler) {
            removeHandler(handler);
        }
    }

}
