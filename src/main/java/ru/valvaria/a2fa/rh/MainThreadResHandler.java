/*
 * Moves the delivery and the closing of a wrapped handler onto the main thread through the app
 * thread pool. The handler is taken and cleared inside the main-thread task, so only the first
 * call reaches it.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

import ru.valvaria.a2fa.App;

public class MainThreadResHandler<T> implements ResHandler<T>, ResHandlerCore.Confirmable<T>,
        ResHandlerCore.Closable {

    private ResHandler<T> m_handler;

    MainThreadResHandler(ResHandler<T> handler) {
        m_handler = handler;
    }

    @Override
    public void handle(T data, Exception exception) {
        handleWithConfirm(data, exception, null);
    }

    @Override
    public void handleWithConfirm(T data, Exception exception, Consumer<Boolean> confirm) {
        App.instance().threadPool().runOnMainThread(() -> {
            // Taking and clearing happen together on the main thread, so a second result, or a
            // close that comes after a result, confirms false or does nothing.
            ResHandler<T> handler = m_handler;
            clear();
            if (handler == null) {
                ResHandlerCore.confirm(confirm, false);
                return;
            }
            ResHandlerCore.handleWithConfirm(handler, data, exception, confirm);
        });
    }

    @Override
    public void closeUnhandled() {
        App.instance().threadPool().runOnMainThread(() -> {
            if (m_handler == null) return;
            ResHandler<T> handler = m_handler;
            clear();
            ResHandlerCore.closeUnhandled(handler);
        });
    }

    private void clear() {
        m_handler = null;
    }
}
