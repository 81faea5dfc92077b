/*
 * Routes one result to one of two handlers by whether an exception is present, and closes the
 * other branch as unhandled. State is read and cleared under the lock, and the m_handled flag
 * makes the splitter single-use. A second result is confirmed false, and closeUnhandled after use
 * does nothing.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

public class ResHandlerSplitter<T>
        implements ResHandler<T>, ResHandlerCore.Confirmable<T>, ResHandlerCore.Closable
{
    private ResHandler<T> m_handlerData;
    private ResHandler<T> m_handlerError;

    private boolean m_handled;

    ResHandlerSplitter(ResHandler<T> handlerData, ResHandler<T> handlerError)
    {
        m_handled = false;

        m_handlerData = handlerData;
        m_handlerError = handlerError;
    }

    @Override
    public void handle(T data, Exception ex){
        handleWithConfirm(data, ex, null);
    }

    @Override
    public void handleWithConfirm(T data, Exception ex, Consumer<Boolean> confirm)
    {
        ResHandler<T> handlerData;
        ResHandler<T> handlerError;
        boolean handled;

        synchronized (this) {
            handlerData = m_handlerData;
            handlerError = m_handlerError;
            handled = m_handled;
            clear();
        }

        if (handled) {
            ResHandlerCore.confirm(confirm, false);
            return;
        }

        // Error path: the data branch is closed and the error handler gets both data and ex. With
        // no error handler, the caller is confirmed false so it knows nobody took the result.
        if (ex != null) {
            ResHandlerCore.closeUnhandled(handlerData);

            if (handlerError != null) {
                ResHandlerCore.handleWithConfirm(handlerError, data, ex, confirm);
            }
            else {
                ResHandlerCore.confirm(confirm, false);
            }
        }
        else {
            // Data path mirrors the error path: the error branch is closed first, then the data
            // handler or a false confirm.
            ResHandlerCore.closeUnhandled(handlerError);

            if (handlerData != null) {
                ResHandlerCore.handleWithConfirm(handlerData, data, null, confirm);
            }
            else {
                ResHandlerCore.confirm(confirm, false);
            }
        }
    }

    @Override
    public void closeUnhandled()
    {
        ResHandler<T> handlerData;
        ResHandler<T> handlerError;

        synchronized (this) {
            // Tests the flag rather than null handlers, so a splitter built with two null handlers
            // is still marked used when closed.
            if (m_handled) {
                return;
            }

            handlerData  = m_handlerData;
            handlerError = m_handlerError;
            clear();
        }

        ResHandlerCore.closeUnhandled(handlerData);
        ResHandlerCore.closeUnhandled(handlerError);
    }

    private void clear()
            // должен быть вызван под lock(this)
    {
        m_handlerData = null;
        m_handlerError = null;
        m_handled = true;
    }
}
