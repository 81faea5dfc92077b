/*
 * Keeps the app's lock state and runs biometric unlock. The application registers the callbacks
 * from getActivityLifecycleCallbacks. They record which activities are started (the unlock screen
 * excluded), mark the app locked when the last one stops, and launch UnlockAppActivity when a
 * start finds the app needing unlock. Biometric unlock uses an AES key in the Android keystore
 * that requires user authentication and is invalidated by new biometric enrollment.
 * createPromptCipher makes the key, getPromptCipher reuses it and clearPromptCipher deletes it,
 * while showBiometricPromptT checks authentication by encrypting with the unlocked cipher.
 */
package ru.valvaria.a2fa.AppLock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.QrScanActivity;
import ru.valvaria.a2fa.rh.ResHandler;
import ru.valvaria.a2fa.tools.Error;

public class AppLock {
    /**
     * Bit flags for showBiometricPrompt that can be combined with |. PROMPT_SHOW_ERROR reports
     * errors as toasts. PROMPT_SETUP_BIOMETRIC generates a fresh key instead of using the stored
     * one, and deletes it again if the prompt ends with an error.
     */
    public static final int PROMPT_SHOW_ERROR = 0x1;
    public static final int PROMPT_SETUP_BIOMETRIC = 0x2;

    public enum BiometricState {
        Enabled,
        Disabled,
        SystemChanged
    }

    /**
     * Alias of the AES key in AndroidKeyStore; its presence means biometric unlock was set up.
     */
    private static final String BIOMETRIC_KEY_ALIAS = "BiometricKey";

    /**
     * m_enabled says app locking is on; m_locked says the app is currently locked, and isUnlocked
     * needs both to be in the right state.
     */
    private boolean m_enabled = false;
    private boolean m_locked = false;
    /**
     * Activities between onActivityStarted and onActivityStopped, keyed by hashCode;
     * UnlockAppActivity is never recorded. Its size tells whether a start brings the app to the
     * foreground.
     */
    private final HashMap<Integer, Boolean> m_startedActivities = new HashMap<>();
    /**
     * Latest UnlockAppActivity created, cleared when that activity is destroyed; needUnlock asks
     * it whether the user already unlocked.
     */
    private UnlockAppActivity m_unlockAppActivity = null;

    BiometricManager m_biometricManager = null;
    KeyStore m_keyStore = null;

    /**
     * Cached containsAlias result for the biometric key, refreshed in the constructor, after key
     * generation and after deletion.
     */
    boolean m_biometricKeyExists = false;

    /**
     * If anything here throws, m_keyStore is set to null and the key methods then return null or
     * do nothing, while m_biometricManager keeps whatever was assigned before the failure.
     */
    public AppLock() {
        try {
            m_biometricManager = BiometricManager.from(App.instance().getApplicationContext());

            m_keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before its entries can be
            // queried.
            m_keyStore.load(null);
            m_biometricKeyExists = m_keyStore.containsAlias(BIOMETRIC_KEY_ALIAS);
        }
        catch (Exception e) {
            m_keyStore = null;
        }
    }

    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return m_activityLifecycleCallbacks;
    }

    /**
     * Turns locking on and clears the locked state. With showAuthentication the unlock screen
     * appears at once, but only while some activity is started; otherwise it waits for the next
     * activity start, which checks needUnlock.
     */
    public void enable(boolean showAuthentication, boolean useBiometry) {
        m_enabled = true;
        m_locked = false;
        if (showAuthentication) {
            if (!m_startedActivities.isEmpty()) {
                showUnlockActivity(useBiometry);
            }
        }
    }

    public void enable(boolean showAuthentication) {
        enable(showAuthentication, true);
    }

    public void disable() {
        m_enabled = false;
        m_locked = false;
    }

    /**
     * With locking disabled this returns false as well, so callers get true only for enabled and
     * not locked.
     */
    public boolean isUnlocked() {
        return m_enabled && !m_locked;
    }


    /**
     * Only strong (class 3) authenticators count, because keystore-bound crypto needs them. Below
     * API 24 the answer is always false.
     */
    public boolean isBiometricAvailable() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        return m_biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Returns the raw BiometricManager status so callers can tell why strong biometrics are
     * unusable; below API 24 it reports no hardware.
     */
    public int getCanAuthenticate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
        return m_biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /**
     * Enabled needs the key, usable strong biometrics and a cipher that can still be initialised
     * with the key. If init throws, for example because a new enrollment invalidated the key, the
     * result is Disabled but the key is kept; a null cipher deletes it.
     */
    public BiometricState isBiometricEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return BiometricState.Disabled;
        if (!m_biometricKeyExists || !isBiometricAvailable()) return BiometricState.Disabled;
        try {
            Cipher cipher = getPromptCipher();
            if (cipher == null) {
                clearPromptCipher();
                return BiometricState.Disabled;
            }
        }
        catch (Exception e) {
            return BiometricState.Disabled;
        }

        return BiometricState.Enabled;
    }

    /**
     * Generates a new key, replacing any old one, without showing a prompt; throws when the
     * platform or keystore cannot provide a cipher.
     */
    public void enableBiometricPrompt() throws Exception {
        Cipher cipher = createPromptCipher();
        if (cipher == null) {
            throw new Exception("Failed to initialize crypto cipher");
        }
    }

    public void disableBiometricPrompt() {
        clearPromptCipher();
    }

    /**
     * Deletes any old key, then generates an AES/CBC/PKCS7 key usable only after user
     * authentication and invalidated by biometric enrollment. It returns an encrypt cipher ready
     * to wrap in a CryptoObject, or null below API 24 or without a keystore.
     */
    private Cipher createPromptCipher() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeyException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;
        if (m_keyStore == null) return null;

        clearPromptCipher();

        KeyGenParameterSpec.Builder keyGenBuilder = new KeyGenParameterSpec.Builder(BIOMETRIC_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                                                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                                                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                                                            .setUserAuthenticationRequired(true)
                                                                            .setInvalidatedByBiometricEnrollment(true);

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(keyGenBuilder.build());
        SecretKey secretKey = keyGenerator.generateKey();
        // Set before the cipher init, so if init throws, the flag still matches the generated key
        // and clearPromptCipher can remove it.
        m_biometricKeyExists = true;

        // The transformation must match the block mode and padding the key was generated with, or
        // init rejects the key.
        Cipher result = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        result.init(Cipher.ENCRYPT_MODE, secretKey);

        return result;
    }

    /**
     * Loads the existing key and initialises an encrypt cipher with it; the key can be used only
     * after a BiometricPrompt authenticates this cipher.
     */
    private Cipher getPromptCipher() throws KeyStoreException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnrecoverableKeyException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;
        if (m_keyStore == null || !m_biometricKeyExists) return null;

        // AndroidKeyStore entries take no password, hence null.
        SecretKey secretKey = (SecretKey) m_keyStore.getKey(BIOMETRIC_KEY_ALIAS, null);
        Cipher result = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        result.init(Cipher.ENCRYPT_MODE, secretKey);

        return result;
    }

    /**
     * Deletes the key and re-reads the alias. If deletion throws, the flag is refreshed from the
     * keystore, or set to false if that also fails, so the flag follows the keystore instead of
     * assuming success.
     */
    private void clearPromptCipher() {
        if (m_keyStore == null) return;
        if (!m_biometricKeyExists) return;

        try {
            m_keyStore.deleteEntry(BIOMETRIC_KEY_ALIAS);
            m_biometricKeyExists = m_keyStore.containsAlias(BIOMETRIC_KEY_ALIAS);
        }
        catch (Exception e) {
            try {
                m_biometricKeyExists = m_keyStore.containsAlias(BIOMETRIC_KEY_ALIAS);
            }
            catch (Exception ee) {
                m_biometricKeyExists = false;
            }
        }
    }

    /**
     * resHandler gets true on success, and false on a prompt error or cancel or below API 24. It
     * gets null plus the exception when the cipher cannot be built or the crypto check fails.
     */
    public void showBiometricPrompt(FragmentActivity activity, String title, String subtitle, String negativeButtonText, int flags, final ResHandler<Boolean> resHandler) {
        showBiometricPromptT(activity, title, subtitle, negativeButtonText, flags, resHandler);
    }

    private <T> void showBiometricPromptT(T obj, String title, String subtitle, String negativeButtonText, int flags, final ResHandler<Boolean> resHandler) {
        Cipher cipher;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            resHandler.handle(false, null);
            return;
        }

        // Setup mode creates a new key, so a successful prompt turns biometric unlock on.
        // Otherwise the stored key must already exist.
        if ((flags & PROMPT_SETUP_BIOMETRIC) != 0) {
            try {
                cipher = createPromptCipher();
            }
            catch (Exception e) {
                if ((flags & PROMPT_SHOW_ERROR) != 0) {
                    Error.showToast(e);
                }

                resHandler.handle(null, e);
                return;
            }
        }
        else {
            try {
                cipher = getPromptCipher();
            }
            catch (Exception e) {
                if ((flags & PROMPT_SHOW_ERROR) != 0) {
                    Error.showToast(e);
                }

                resHandler.handle(null, e);
                return;
            }
        }

        // In normal mode a null cipher means no key is recorded or the keystore failed to load,
        // i.e. biometrics were never set up.
        if (cipher == null) {
            Exception e = new Exception("Failed to initialize crypto cipher");
            if ((flags & PROMPT_SHOW_ERROR) != 0) {
                Error.showToast(e);
            }

            resHandler.handle(null, e);
            return;
        }

        // BiometricPrompt requires negative button text when device credentials are not allowed;
        // build throws without it.
        BiometricPrompt.PromptInfo.Builder promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder().setTitle(title)
                                                                                                                                            .setNegativeButtonText(negativeButtonText);
        if (subtitle != null) {
            promptInfoBuilder.setSubtitle(subtitle);
        }
        BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();

        // The prompt delivers its callbacks through the executor returned by mainThreadExecutor.
        Executor executor = App.instance().threadPool().mainThreadExecutor();

        BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // In setup mode the new key was never confirmed, so it is deleted and biometric
                // unlock stays off.
                if ((flags & PROMPT_SETUP_BIOMETRIC) != 0) {
                    disableBiometricPrompt();
                }

                if ((flags & PROMPT_SHOW_ERROR) != 0) {
                    // Cancels by the system, the user or the negative button are not shown as
                    // errors, but resHandler still gets false.
                    if (errorCode != BiometricPrompt.ERROR_CANCELED && errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        Error.showToast(new Exception(errString.toString()));
                    }
                }

                resHandler.handle(false, null);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull final BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                try {
                    final BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
                    if (cryptoObject == null) {
                        throw new Exception("Crypto-object absent");
                    }

                    final Cipher cipher = cryptoObject.getCipher();
                    if (cipher == null) {
                        throw new Exception("Cipher absent");
                    }

                    // Encrypting a few bytes checks that authentication really unlocked the
                    // cipher. An unauthenticated or invalidated key throws here, which is reported
                    // as an error instead of success.
                    cipher.doFinal((new byte[]{1, 2, 3}));
                }
                catch (Exception e) {
                    if ((flags & PROMPT_SHOW_ERROR) != 0) {
                        Error.showToast(e);
                    }

                    resHandler.handle(null, e);
                    return;
                }

                resHandler.handle(true, null);
            }

            // A rejected fingerprint or face does not end the prompt, so nothing is reported; the
            // prompt waits for another try or an error.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };

        BiometricPrompt biometricPrompt;

        // The check uses the runtime class because T is erased; BiometricPrompt needs a
        // FragmentActivity or a Fragment as host.
        if (FragmentActivity.class.isAssignableFrom(obj.getClass())) {
            biometricPrompt = new BiometricPrompt((FragmentActivity)obj, executor, authenticationCallback);
        }
        else if (Fragment.class.isAssignableFrom(obj.getClass())) {
            biometricPrompt = new BiometricPrompt((Fragment)obj, executor, authenticationCallback);
        }
        else {
            Exception e = new Exception("showBiometricPromptT: unknown object type");
            if ((flags & PROMPT_SHOW_ERROR) != 0) {
                Error.showToast(e);
            }
            resHandler.handle(null, e);
            return;
        }

        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
    }

    /**
     * Decides at an activity start whether to lock. Only the first started activity can trigger
     * it, because the map size is at most 1 after the put, so moving between the app's own
     * activities never locks. A QrScanActivity during app recreation is exempt, and so is the case
     * where the current unlock screen already reports being unlocked.
     */
    private boolean needUnlock(Activity activity) {
        if (!m_enabled) return false;
        if (activity instanceof UnlockAppActivity) return false;
        if (m_startedActivities.size() > 1) return false;
        if (App.instance().isRecreate() && activity instanceof QrScanActivity) return false;
        return m_unlockAppActivity == null || !m_unlockAppActivity.isUnlocked();
    }

    /**
     * Marks the app locked before launching, so isUnlocked is false while the unlock screen comes
     * up. NEW_TASK is required because the activity is started from the application context.
     */
    private void showUnlockActivity(boolean useBiometry) {
        m_locked = true;

        Intent intent = new Intent(App.instance().getApplicationContext(), UnlockAppActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Passes useBiometry to UnlockAppActivity under this key string, which the reading side
        // must use too.
        intent.putExtra("Show biometric", useBiometry);
        App.instance().startActivity(intent);
    }

    private final Application.ActivityLifecycleCallbacks m_activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            if (activity instanceof UnlockAppActivity) {
                m_unlockAppActivity = (UnlockAppActivity) activity;
            }
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            // The unlock screen is left out of the count, so showing it never counts as the app
            // being in the foreground.
            if (activity instanceof UnlockAppActivity) return;
            m_startedActivities.put(activity.hashCode(), true);
            if (needUnlock(activity)) {
                showUnlockActivity(true);
            }
            else {
                // With locking on and no unlock needed, the app counts as unlocked, e.g. when a
                // second activity starts or the unlock screen already succeeded.
                if (m_enabled) {
                    m_locked = false;
                }
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            if (activity instanceof UnlockAppActivity) return;
            m_startedActivities.remove(activity.hashCode());
            // When the last tracked activity stops, the app went to the background, so it stays
            // locked until a later start clears it.
            if (m_enabled && m_startedActivities.isEmpty()) {
                m_locked = true;
            }
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Checked before the type test, so the reference never outlives its unlock activity.
            if (activity == m_unlockAppActivity) {
                m_unlockAppActivity = null;
            }

            if (activity instanceof UnlockAppActivity) return;
            // Also removed on destroy, in case an activity is destroyed without a matching stop.
            m_startedActivities.remove(activity.hashCode());
        }

        @Override public void onActivityPaused(@NonNull Activity activity) {}
        @Override public void onActivityResumed(@NonNull Activity activity) {}
        @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}
    };
}
