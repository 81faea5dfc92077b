/*
 * Passes one result to a list of handlers one after another and confirms true if any of them
 * confirmed true. The list is taken and cleared under a lock, so only the first result, or the
 * first close, reaches the handlers.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

import java.util.List;

public class ResHandleList<T> implements ResHandler<T>, ResHandlerCore.Confirmable<T>,
        ResHandlerCore.Closable {

    private List<ResHandler<T>> m_handlers;

    ResHandleList(List<ResHandler<T>> handlers) {
        m_handlers = handlers;
    }

    @Override
    public void handle(T data, Exception exception) {
        handleWithConfirm(data, exception, null);
    }

    @Override
    public void handleWithConfirm(T data, Exception exception, Consumer<Boolean> confirm) {
        List<ResHandler<T>> handlers;
        // Taking and clearing under the lock means that a concurrent second call sees null and
        // confirms false.
        synchronized (this) {
            handlers = m_handlers;
            clear();
        }
        if (handlers == null) {
            ResHandlerCore.confirm(confirm, false);
            return;
        }
        // Delivery starts at index 0 with nothing yet handled.
        handleHandlerWithConfirm(handlers, 0, false, data, exception, confirm);
    }

    private void handleHandlerWithConfirm(
            List<ResHandler<T>> handlers,
            int idx,
            boolean handled,
            T data,
            Exception exception,
            Consumer<Boolean> confirm
    ) {
        // Past the end, the OR of all confirmations is reported; an empty list confirms false at
        // once.
        if (idx >= handlers.size()) {
            clear();
            ResHandlerCore.confirm(confirm, handled);
            return;
        }
        // The next handler is reached from inside the confirmation callback given to the current
        // one, so delivery is in order. For example, confirmations of false, true, false give
        // true.
        ResHandlerCore.handleWithConfirm(handlers.get(idx), data, exception, other -> {
            handleHandlerWithConfirm(handlers, idx + 1, handled || other, data, exception, confirm);
        });
    }

    /**
     * Each handler is closed in list order; a list already used or closed does nothing.
     */
    @Override
    public void closeUnhandled() {
        List<ResHandler<T>> handlers;
        synchronized (this) {
            if (m_handlers == null) return;
            handlers = m_handlers;
            clear();
        }
        for (ResHandler<T> hh: handlers) {
            ResHandlerCore.closeUnhandled(hh);
        }
    }

    private void clear() {
        m_handlers = null;
    }

}
