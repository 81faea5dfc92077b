/*
 * Robolectric tests of biometric unlock: turning it on at the first PIN setup, unlocking by sensor
 * or by PIN, turning it off with the drawer switch, and how the enabled state follows the sensor's
 * availability and the stored key. SensorStandIn is installed as a shadow through @Config. The
 * tests take the current BiometricPrompt from it and make it succeed, fail or press its negative
 * button. Whether a key exists is checked directly in AndroidKeyStore under the alias
 * BiometricKey.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import ru.valvaria.a2fa.AppLock.AppLock;
import ru.valvaria.a2fa.AppLock.SetAppPinActivity;
import ru.valvaria.a2fa.AppLock.UnlockAppActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorStandIn.class)
public class BiometricTest {

    /**
     * The key store must be loaded, with null parameters for AndroidKeyStore, before it can be
     * queried.
     */
    private static boolean keyKept() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store.containsAlias("BiometricKey");
    }

    /** Opens the drawer and returns its biometric item. */
    private static MenuItem drawerBiometric(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Closing first, without animation, makes every call start from a closed drawer, so the
        // open below always has a slide to run.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START);
        // the frames that draw the drawer's slide
        Robo.waitFor("drawer", () -> {
            // computeScroll advances the drawer's slide one step per check until the drawer is
            // fully open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.action_app_pin_biometric);
    }

    /** Sends the app to the background and back; returns the unlock screen that it shows. */
    private static ActivityController<UnlockAppActivity> lock(ActivityController<MainActivity> main) {
        // Clears earlier activity requests, so only those made on return remain.
        shadowOf(main.get()).clearNextStartedActivities();
        // Stopping and restarting models leaving the app and coming back, which makes the app ask
        // to be unlocked.
        main.pause().stop();
        main.restart().start();
        return Robo.startLocked(main);
    }

    private static BiometricPrompt prompt() {
        Robo.waitFor("biometric prompt", () -> SensorStandIn.prompt() != null);
        return SensorStandIn.prompt();
    }

    /** The first start's question turns biometrics on; the unlock screen then asks the sensor, or the PIN; the switch turns it off. */
    @Test
    public void biometricUnlockOnFirstStartThenOff() throws Exception {
        // A plain setup rather than unlockedMain, so the main screen starts by asking for a new
        // PIN.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Robo.waitFor("PIN creation", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        // PIN creation is started for a result, which is handed back manually below.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        ActivityController<SetAppPinActivity> pin = Robolectric.buildActivity(SetAppPinActivity.class, request.intent).setup();
        // The PIN is typed twice, once to set it and once to confirm it.
        Robo.typePin(pin.get(), "1234");
        Robo.typePin(pin.get(), "1234");
        Robo.waitFor("question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.get().getString(R.string.questionEnableBiometric), ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // Agreeing to this question is what turns biometrics on.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.waitFor("PIN saved", () -> pin.get().isFinishing());
        // Gives MainActivity the PIN screen's result code and intent, as a return from that screen
        // would.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(pin.get()).getResultCode(), shadowOf(pin.get()).getResultIntent());
        pin.pause().stop().destroy();

        // After the PIN is saved, MainActivity shows a prompt to confirm the sensor, and the key
        // appears only after the touch.
        assertEquals(main.get().getString(R.string.confirmAppPinBiometric), prompt().getTitle().toString());
        SensorStandIn.touch();
        Robo.waitFor("key kept", () -> App.instance().appLock().isBiometricEnabled() == AppLock.BiometricState.Enabled);
        assertTrue(keyKept());

        ActivityController<UnlockAppActivity> unlock = lock(main);
        BiometricPrompt prompt = prompt();
        assertEquals(main.get().getString(R.string.unlockAppPinBiometric), prompt.getTitle().toString());
        // The negative button offers the PIN as the other way in.
        assertEquals(main.get().getString(R.string.buttonAppPinBiometricUsePin), prompt.getNegativeButtonText().toString());
        SensorStandIn.touch();
        Robo.waitFor("unlocked by the sensor", () -> unlock.get().isFinishing());
        unlock.pause();
        // Brings main back to the front to check that the lock is now open.
        main.restart().start().resume();
        assertTrue(App.instance().appLock().isUnlocked());
        unlock.stop().destroy();

        ActivityController<UnlockAppActivity> again = lock(main);
        prompt();
        // Choosing the PIN closes the prompt but leaves the unlock screen open on its keypad.
        SensorStandIn.tapNegativeButton();
        Robo.waitFor("keypad", () -> true);
        assertFalse(again.get().isFinishing());
        assertTrue(Robo.unlockWith(again, main, "1234"));

        CompoundButton on = (CompoundButton) drawerBiometric(main.get()).getActionView();
        assertTrue(on.isChecked());
        // Unchecking the switch deletes the key at once and sets the state to Disabled.
        on.setChecked(false);
        assertFalse(keyKept());
        assertEquals(AppLock.BiometricState.Disabled, App.instance().appLock().isBiometricEnabled());
    }

    /** The switch shows only with a sensor; a prompt that ends in error unchecks it and keeps no key; a key counts only while the sensor is there. */
    @Test
    public void biometricStateFollowsSensorAndKey() throws Exception {
        ActivityController<MainActivity> main = Robo.unlockedMain();
        MenuItem item = drawerBiometric(main.get());
        // The switch is visible here because the sensor can authenticate; the end of this test
        // hides it.
        assertTrue(item.isVisible());
        CompoundButton on = (CompoundButton) item.getActionView();
        on.setChecked(true);
        prompt();
        // A lockout error ends the prompt: the switch goes back off, no key is made and the error
        // text is shown in a toast.
        SensorStandIn.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        Robo.waitFor("switch unchecked", () -> !on.isChecked());
        assertFalse(keyKept());
        assertTrue(Robo.toastText().contains("Too many attempts"));

        // Enables biometrics directly, without a prompt, so that a key is stored.
        App.instance().appLock().enableBiometricPrompt();
        assertTrue(keyKept());
        assertEquals(AppLock.BiometricState.Enabled, App.instance().appLock().isBiometricEnabled());
        ((ShadowBiometricManager) Shadow.extract(main.get().getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // Once the sensor is reported unable to authenticate, the state reads Disabled even though
        // the key was just kept, and the drawer item hides.
        assertEquals(AppLock.BiometricState.Disabled, App.instance().appLock().isBiometricEnabled());
        assertFalse(drawerBiometric(main.get()).isVisible());
    }
}
