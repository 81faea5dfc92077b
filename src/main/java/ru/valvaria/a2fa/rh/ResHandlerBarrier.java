/*
 * Sends one result first to the "from" handler and then, based on its confirmation and the forward
 * type, either passes the same result on to the "to" handler or closes "to" as unhandled. Both
 * references are taken and nulled under the object's lock, so only the first call of
 * handleWithConfirm or closeUnhandled acts. After that, handle calls confirm false and close calls
 * return at once. When the result is forwarded, "to" answers the caller's confirm; otherwise "to"
 * is closed and the confirm gets true.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;

public class ResHandlerBarrier<T, TFrom extends ResHandler<T> & ResHandlerCore.Confirmable<T>>
        implements ResHandler<T>, ResHandlerCore.Confirmable<T>, ResHandlerCore.Closable
{
    /**
     * Chooses which results still reach "to" after "from" confirmed true: DATA forwards results
     * with no exception, ERROR forwards results with an exception, NONE forwards none.
     */
    public enum ForwardType {
        DATA,
        ERROR,
        NONE,
    }

    public static ForwardType DEFAULT_FORWARD_TYPE = ForwardType.NONE;

    private final ForwardType m_forwardType;

    private TFrom m_from;
    private ResHandler<T> m_to;

    public ResHandlerBarrier(ForwardType forwardType, TFrom resHandlerFrom, ResHandler<T> resHandlerTo) {
        m_forwardType = forwardType;

        m_from = resHandlerFrom;
        m_to = resHandlerTo;
    }

    @Override
    public void handle(T data, Exception ex) {
        handleWithConfirm(data, ex, null);
    }

    @Override
    public void handleWithConfirm(T data, Exception ex, Consumer<Boolean> confirm) {
        TFrom from;
        ResHandler<T> to;

        // Taking and clearing the references in one locked step keeps two concurrent calls from
        // both delivering the result.
        synchronized (this) {
            from = m_from;
            to = m_to;
            clear();
        }

        if (from == null) {
            ResHandlerCore.confirm(confirm, false);
            return;
        }

        // A false confirm from "from" means it did not take the result, so "to" gets it whatever
        // the forward type. Example with DATA: "from" confirms true and ex is null, so "to"
        // handles the result; if ex is set, "to" is closed and the caller is confirmed true.
        from.handleWithConfirm(data, ex, (success) -> {
            if (!success) {
                handleTo(to, data, ex, confirm);
            }
            else if (m_forwardType == ForwardType.NONE) {
                cancelTo(to, confirm);
            }
            else if (m_forwardType == ForwardType.DATA) {
                if (ex == null) {
                    handleTo(to, data, ex, confirm);
                }
                else {
                    cancelTo(to, confirm);
                }
            }
            else {
                if (ex != null) {
                    handleTo(to, data, ex, confirm);
                }
                else {
                    cancelTo(to, confirm);
                }
            }
        });
    }

    @Override
    public void closeUnhandled()
    {
        ResHandler<?> from;
        ResHandler<T> to;

        synchronized (this) {
            // A barrier that is already used or closed has null references, so it returns here and
            // nothing is closed twice.
            if (m_from == null) {
                return;
            }

            from = m_from;
            to   = m_to;
            clear();
        }

        ResHandlerCore.closeUnhandled(from);
        ResHandlerCore.closeUnhandled(to);
    }

    private void handleTo(ResHandler<T> to, T data, Exception ex, Consumer<Boolean> confirm) {
        ResHandlerCore.handleWithConfirm(to, data, ex, confirm);
    }

    private void cancelTo(ResHandler<T> to, Consumer<Boolean> confirm) {
        ResHandlerCore.closeUnhandled(to);
        ResHandlerCore.confirm(confirm, true);
    }

    /**
     * Nulling both references is what marks the barrier as used for every later call.
     */
    private void clear()
            // должен быть вызван под lock(this)
    {
        m_from = null;
        m_to = null;
    }
}
