/*
 * Static helpers that let callers treat any handler the same way. The optional Confirmable and
 * Closable interfaces are used when a handler implements them, and null handlers and null confirm
 * callbacks are ignored.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

class ResHandlerCore
{
    public interface Closable
    {
        void closeUnhandled();
    }

    static void closeUnhandled(ResHandlerBase rh)
    {
        // Handlers that do not implement Closable, and null, are left untouched.
        if (rh instanceof Closable)
            ((Closable)rh).closeUnhandled();
    }

    public interface Confirmable<T>
    {
        void handleWithConfirm(T data, Exception ex, Consumer<Boolean> confirm);
    }

    static void confirm(Consumer<Boolean> confirm, boolean handled) {
        if (confirm != null)
            confirm.accept(handled);
    }

    static <T> void handle(ResHandler<T> rh, T data, Exception ex) {
        if (rh != null) {
            rh.handle(data, ex);
        }
    }

    static <T> void handleWithConfirm(ResHandler<T> rh, T data, Exception ex, Consumer<Boolean> confirm)
    {
        // A plain handler cannot report back, so after it runs the result is confirmed as handled
        // with true.
        if (rh instanceof Confirmable) {
            ((Confirmable<T>) rh).handleWithConfirm(data, ex, confirm);
        }
        else {
            handle(rh, data, ex);
            confirm(confirm, true);
        }
    }
}
