/*
 * Base for handlers tied to a lifecycle: construction registers with the shared holder, and clear
 * drops the owner link.
 */
package ru.valvaria.a2fa.rh;

import androidx.lifecycle.LifecycleOwner;

abstract class LiveResHandlerBase {
    protected LiveResHandlerHolder.LifecycleHolder m_owner;

    LiveResHandlerBase(LifecycleOwner owner) {
        m_owner = LiveResHandlerHolder.instance().registerHandler(owner, this);
    }

    abstract void activated();

    void clear(boolean ownerDestroyed) {
        m_owner = null;
    }
}
