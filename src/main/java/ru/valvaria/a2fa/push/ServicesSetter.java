package ru.valvaria.a2fa.push;

public class ServicesSetter {
    public static String getServiceType() {
        return "low api";
    }
}
