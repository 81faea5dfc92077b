/*
 * Adapts a pair of consumers to the result handler interface: a result with no exception goes to
 * the data consumer, and one with an exception goes to the error consumer. Only one result is
 * accepted. The flag set under the lock makes any later call confirm false without touching a
 * consumer.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

public class ResHandlerConsumer<T> implements ResHandler<T>, ResHandlerCore.Confirmable<T>
{
    private Consumer<T> m_dataConsumer;
    private Consumer<Exception> m_errorConsumer;

    /**
     * Needed besides the nulled consumers because the consumers may be null from the start; the
     * flag tells "already used" apart from "created with no consumer".
     */
    private boolean m_handled;

    public ResHandlerConsumer(Consumer<T> dataConsumer, Consumer<Exception> errorConsumer)
    {
        m_handled = false;

        m_dataConsumer = dataConsumer;
        m_errorConsumer = errorConsumer;
    }

    @Override
    public void handle(T data, Exception ex){
        handleWithConfirm(data, ex, null);
    }

    @Override
    public void handleWithConfirm(T data, Exception ex, Consumer<Boolean> confirm)
    {
        Consumer<T> dataConsumer;
        Consumer<Exception> errorConsumer;
        boolean handled;

        synchronized (this) {
            dataConsumer = m_dataConsumer;
            errorConsumer = m_errorConsumer;
            handled = m_handled;
            clear();
        }

        if (handled) {
            ResHandlerCore.confirm(confirm, false);
            return;
        }

        if (ex == null) {
            if (dataConsumer != null) {
                dataConsumer.accept(data);
            }
        }
        else {
            if (errorConsumer != null) {
                errorConsumer.accept(ex);
            }
        }

        // Confirms true even when the matching consumer was null, because the result still counts
        // as taken.
        ResHandlerCore.confirm(confirm, true);
    }

    private void clear()
            // должен быть вызван под lock(this)
    {
        m_dataConsumer = null;
        m_errorConsumer = null;
        m_handled = true;
    }
}
