package ru.valvaria.a2fa.tools;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Runs its action once, when the observed activity is created, then stops observing.
 */
public class A2FAActivityObserver implements DefaultLifecycleObserver {
    private final Runnable m_onCreated;

    public A2FAActivityObserver(Runnable onCreated) {
        m_onCreated = onCreated;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        owner.getLifecycle().removeObserver(this);
        m_onCreated.run();
    }
}
