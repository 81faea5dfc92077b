package ru.valvaria.a2fa;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the biometric sensor, a device part that Robolectric lacks: a shadow of the
 * platform's BiometricPrompt (used with @Config(shadows = SensorStandIn.class)) that keeps the
 * prompt asked for and answers it as the sensor would: a matching finger hands back the crypto
 * object the prompt was given, an error ends it, and the prompt's negative button can be tapped.
 * Whether a sensor is there is Robolectric's BiometricManager shadow.
 */
@Implements(BiometricPrompt.class)
public class SensorStandIn {
    private static BiometricPrompt shown;
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @RealObject
    private BiometricPrompt real;

    @Resetter
    public static void reset() {
        shown = null;
        crypto = null;
        executor = null;
        callback = null;
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        shown = real;
        SensorStandIn.crypto = crypto;
        SensorStandIn.executor = executor;
        SensorStandIn.callback = callback;
    }

    /** The prompt that waits for an answer, or null. */
    public static BiometricPrompt prompt() {
        return shown;
    }

    /** A matching finger on the sensor. */
    public static void touch() {
        BiometricPrompt.AuthenticationCallback answer = take();
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                from(BiometricPrompt.CryptoObject.class, crypto), from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        executor.execute(() -> answer.onAuthenticationSucceeded(result));
    }

    /** The sensor ends the prompt with an error. */
    public static void error(int code, String message) {
        BiometricPrompt.AuthenticationCallback answer = take();
        executor.execute(() -> answer.onAuthenticationError(code, message));
    }

    /** Taps the prompt's negative button. */
    public static void tapNegativeButton() {
        BiometricPrompt prompt = shown;
        take();
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        Executor buttonExecutor = ReflectionHelpers.getField(button, "executor");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        buttonExecutor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
    }

    private static BiometricPrompt.AuthenticationCallback take() {
        if (shown == null) {
            throw new AssertionError("no biometric prompt is shown");
        }
        BiometricPrompt.AuthenticationCallback answer = callback;
        shown = null;
        return answer;
    }
}
