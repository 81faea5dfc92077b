/*
 * Offers a static push-token method that takes no arguments and returns nothing.
 */
package ru.valvaria.a2fa.push;

public class FirebaseTokenGetter {

    public static void getFirebaseToken() {
    }
}
