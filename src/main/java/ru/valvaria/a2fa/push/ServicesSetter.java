/*
 * Reports which push service the app uses; always returns App.NO_SERVICE.
 */
package ru.valvaria.a2fa.push;

import ru.valvaria.a2fa.App;

public class ServicesSetter {
    public static String getServiceType() {
        return App.NO_SERVICE;
    }
}
