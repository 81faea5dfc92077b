package ru.valvaria.a2fa;

/**
 * A fragment that handles the back button itself; true means the press is consumed.
 */
public interface BackPressedListener {
    boolean onBackPressed();
}
