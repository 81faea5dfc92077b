/*
 * Passes one result to a wrapped handler, taking the lifecycle of an owner into account. All work
 * runs on the main thread. If the owner is started, the result goes on at once. Otherwise the
 * flags decide whether it goes on anyway, is declined, or is kept until the next onStart.
 * Delivery, decline and closing each unregister this object from its owner and drop its handler,
 * so it is used only once.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;

public class LiveResHandler<T> extends LiveResHandlerBase implements ResHandler<T>,
        ResHandlerCore.Confirmable<T>, ResHandlerCore.Closable {

    /**
     * Bit flags: bit 0 and bit 2 decline data and errors while inactive, and bits 1 and 3 deliver
     * them; H_ONLY_ACTIVE is 5 and H_INACTIVE is 10.
     */
    public static int H_DATA_ONLY_ACTIVE;
    public static int H_DATA_INACTIVE;
    public static int H_ERR_ONLY_ACTIVE;
    public static int H_ERR_INACTIVE;
    public static int H_POST_ACTIVE;
    public static int H_DATA_POST_ACTIVE;
    public static int H_ERR_POST_ACTIVE;

    public static int H_ONLY_ACTIVE;
    public static int H_INACTIVE;

    public static int DEFAULT_FLAGS;

    static {
        H_DATA_ONLY_ACTIVE = 0;
        H_DATA_ONLY_ACTIVE |= (1<<0);
        H_DATA_INACTIVE = 0;
        H_DATA_INACTIVE  |= (1<<1);
        H_ERR_ONLY_ACTIVE = 0;
        H_ERR_ONLY_ACTIVE |= (1<<2);
        H_ERR_INACTIVE = 0;
        H_ERR_INACTIVE  |= (1<<3);
        H_ONLY_ACTIVE = H_DATA_ONLY_ACTIVE;
        H_ONLY_ACTIVE |= H_ERR_ONLY_ACTIVE;
        H_INACTIVE = H_DATA_INACTIVE;
        H_INACTIVE |= H_ERR_INACTIVE;

    }

    private ResHandler<T> m_handler;
    private final int m_handleFlags;
    private T m_data;
    private Exception m_exception;
    /**
     * Once a result is held for later, any further result is refused with a false confirmation.
     */
    private boolean m_hasInactiveResult = false;

    public LiveResHandler(
            LifecycleOwner owner,
            ResHandler<T> handler,
            int flags
    ) {
        super(owner);
        m_handleFlags = flags;
        // A null owner means the owner was already destroyed at registration; the handler is
        // closed and this object does nothing more.
        if (m_owner == null) {
            ResHandlerCore.closeUnhandled(handler);
            return;
        }
        m_handler = handler;
    }

    @Override
    public void handle(T data, Exception exception) {
        handleWithConfirm(data, exception, null);
    }

    @Override
    public void handleWithConfirm(T data, Exception exception, Consumer<Boolean> confirm) {
        LiveResHandlerHolder.instance().runOnMainThread(() -> {
            // A handler that is finished or already holding a result reports false without
            // delivering.
            if (m_owner == null || m_hasInactiveResult) {
                ResHandlerCore.confirm(confirm, false);
                return;
            }
            if (m_owner.isActive()) {
                transmitResult(data, exception, confirm);
                return;
            }
            // Delivery flags are checked before decline flags, so with both bits set the result is
            // delivered; with neither set it is held.
            if (exception == null) {
                if ((m_handleFlags & H_DATA_INACTIVE) == H_DATA_INACTIVE) {
                    transmitResult(data, exception, confirm);
                    return;
                } else if ((m_handleFlags & H_DATA_ONLY_ACTIVE) == H_DATA_ONLY_ACTIVE) {
                    decline(confirm);
                    return;
                }
            } else {
                if ((m_handleFlags & H_ERR_INACTIVE) == H_ERR_INACTIVE) {
                    transmitResult(data, exception, confirm);
                    return;
                } else if ((m_handleFlags & H_ERR_ONLY_ACTIVE) == H_ERR_ONLY_ACTIVE) {
                    decline(confirm);
                    return;
                }
            }
            // Holding a result confirms false now, because the later delivery from activated() has
            // no confirm callback.
            ResHandlerCore.confirm(confirm, false);
            m_hasInactiveResult = true;
            m_data = data;
            m_exception = exception;
        });
    }

    /**
     * Called by the holder on onStart; it delivers a held result with no confirmation.
     */
    @Override
    void activated() {
        if (m_owner == null) return;
        if (m_hasInactiveResult) {
            transmitResult(m_data, m_exception, null);
        }
    }

    /**
     * Only the first call does anything, because the super call clears m_owner; a handler still
     * present here was never reached and is closed.
     */
    @Override
    void clear(boolean ownerDestroyed) {
        if (m_owner == null) return;
        super.clear(ownerDestroyed);
        if (m_handler != null) {
            ResHandlerCore.closeUnhandled(m_handler);
            m_handler = null;
        }
        m_data = null;
        m_exception = null;
    }

    private void transmitResult(T data, Exception exception, Consumer<Boolean> confirm) {
        if (m_owner == null) {
            ResHandlerCore.confirm(confirm, false);
            return;
        }
        // The handler is detached before clear(false) so that clear does not close the handler
        // about to receive the result, and handled() comes before clear because clear drops
        // m_owner.
        ResHandler<T> handler = m_handler;
        m_handler = null;
        m_owner.handled(this);
        clear(false);
        ResHandlerCore.handleWithConfirm(handler, data, exception, confirm);
    }

    /**
     * Ends this object without delivering: it unregisters, closes the handler through clear, and
     * confirms false.
     */
    private void decline(Consumer<Boolean> confirm) {
        m_owner.handled(this);
        clear(false);
        ResHandlerCore.confirm(confirm, false);
    }

    /**
     * Closes the handler without a result, on the main thread; calls after the object is finished
     * do nothing.
     */
    @Override
    public void closeUnhandled() {
        LiveResHandlerHolder.instance().runOnMainThread(() -> {
            if (m_owner == null) return;
            m_owner.handled(this);
            clear(false);
        });
    }

}
