package ru.valvaria.a2fa.rh;

/**
 * Common marker of the result handlers, so that RH can close any of them.
 */
public interface ResHandlerBase
{
}
