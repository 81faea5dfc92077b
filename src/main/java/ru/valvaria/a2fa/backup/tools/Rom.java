/*
 * Offers one static check that always returns false as written.
 */
package ru.valvaria.a2fa.backup.tools;

public class Rom {
    public static boolean isEmui() {
        return false;
    }
}
