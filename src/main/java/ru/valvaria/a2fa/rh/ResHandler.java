package ru.valvaria.a2fa.rh;

/**
 * Receives the result of an operation: the data, or the exception that ended it.
 */
@FunctionalInterface
public interface ResHandler<T> extends ResHandlerBase
{
    void handle(T data, Exception ex);
}
