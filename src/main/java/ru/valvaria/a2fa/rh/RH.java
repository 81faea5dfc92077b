/*
 * Static factories that build and combine result handlers, so callers can compose wrappers without
 * calling their package-private constructors.
 */
package ru.valvaria.a2fa.rh;

import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class RH {

    /**
     * Wraps a handler in ResHandlerEx.
     */
    public static <T> ResHandlerEx<T> handler(ResHandler<T> handler) {
        return new ResHandlerEx<>(handler);
    }

    /**
     * Uses the current value of DEFAULT_FLAGS, read at each call.
     */
    public static <T> LiveResHandler<T> live(
            LifecycleOwner owner,
            ResHandler<T> handler
    ) {
        return new LiveResHandler<>(owner, handler, LiveResHandler.DEFAULT_FLAGS);
    }

    /**
     * The flags are the LiveResHandler bits, for example H_INACTIVE to deliver results even while
     * the owner is stopped.
     */
    public static <T> LiveResHandler<T> live(
            int flags,
            LifecycleOwner owner,
            ResHandler<T> handler
    ) {
        return new LiveResHandler<>(owner, handler, flags);
    }

    /**
     * Delivery and closing are moved onto the main thread.
     */
    public static <T> MainThreadResHandler<T> mt(ResHandler<T> handler) {
        return new MainThreadResHandler<>(handler);
    }

    public static <T> ResHandleList<T> list(List<ResHandler<T>> handlers) {
        return new ResHandleList<>(handlers);
    }

    /**
     * Arrays.asList keeps the given order, which is the order of delivery in ResHandleList.
     */
    @SafeVarargs
    public static <T> ResHandleList<T> list(ResHandler<T> ...handlers) {
        return new ResHandleList<>(Arrays.asList(handlers));
    }

    public static <T> ResHandlerSplitter<T> splitter(ResHandler<T> mainHandler, ResHandler<T> splitHandler) {
        return new ResHandlerSplitter<>(mainHandler, splitHandler);
    }

    /**
     * The source handler must be both a handler and confirmable; the default forward type is used.
     */
    public static <T, TFrom extends ResHandler<T> & ResHandlerCore.Confirmable<T>> ResHandlerBarrier<T, TFrom> barrier(
            TFrom fromHandler,
            ResHandler<T> nextHandler
    ) {
        return new ResHandlerBarrier<>(ResHandlerBarrier.DEFAULT_FORWARD_TYPE, fromHandler, nextHandler);
    }

    public static <T, TFrom extends ResHandler<T> & ResHandlerCore.Confirmable<T>> ResHandlerBarrier<T, TFrom> barrier(
            ResHandlerBarrier.ForwardType forwardType,
            TFrom fromHandler,
            ResHandler<T> nextHandler
    ) {
        return new ResHandlerBarrier<>(forwardType, fromHandler, nextHandler);
    }

    /**
     * Either consumer may be null; data() and error() each pass null for the other one.
     */
    public static <T> ResHandlerConsumer<T> consumer(
            Consumer<T> data,
            Consumer<Exception> exception
    ) {
        return new ResHandlerConsumer<>(data, exception);
    }

    public static <T> ResHandlerConsumer<T> data(Consumer<T> data) {
        return new ResHandlerConsumer<>(data, null);
    }

    public static <T> ResHandlerConsumer<T> error(Consumer<Exception> exception) {
        return new ResHandlerConsumer<>(null, exception);
    }

    /**
     * Closes a handler that will get no result, through ResHandlerCore.
     */
    public static <T> void close(ResHandler<T> handler) {
        ResHandlerCore.closeUnhandled(handler);
    }

}
