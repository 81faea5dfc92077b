/*
 * Wraps another handler so that it receives at most one call. The first handleWithConfirm or
 * closeUnhandled takes the inner handler and nulls it under the lock. Later handle calls confirm
 * false, and later close calls return without effect.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

public class ResHandlerEx<T> implements ResHandler<T>, ResHandlerCore.Confirmable<T>, ResHandlerCore.Closable
{
    private ResHandler<T> m_handler;

    ResHandlerEx(ResHandler<T> handler) {
        m_handler = handler;
    }

    @Override
    public void handle(T data, Exception ex) {
        handleWithConfirm(data, ex, null);
    }

    @Override
    public void handleWithConfirm(T data, Exception ex, Consumer<Boolean> confirm)
    {
        ResHandler<T> handler;

        synchronized (this) {
            handler = m_handler;
            clear();
        }

        if (handler == null) {
            ResHandlerCore.confirm(confirm, false);
            return;
        }

        // The inner handler's own answer reaches the caller's confirm; if the inner handler is not
        // Confirmable, the caller gets true after it runs.
        ResHandlerCore.handleWithConfirm(handler, data, ex, confirm);
    }

    @Override
    public void closeUnhandled()
    {
        ResHandler<T> handler;

        synchronized (this) {
            if (m_handler == null) {
                return;
            }

            handler = m_handler;
            clear();
        }

        ResHandlerCore.closeUnhandled(handler);
    }

    private void clear()
            // должен быть вызван под lock(this)
    {
        m_handler = null;
    }
}
