/*
 * Tests the app lock over a PIN that Robo.seedPin stored beforehand. MainActivity starts
 * UnlockAppActivity; the test types digits on it and, once that finishes, brings MainActivity
 * back, then reads AppLock.isUnlocked and the fragment shown. The cases are relocking after the
 * background, a timed lockout after three wrong PINs, a PIN change from the drawer, and an
 * unreadable accounts file.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.valvaria.a2fa.AppLock.SetAppPinActivity;
import ru.valvaria.a2fa.AppLock.UnlockAppActivity;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    private static boolean showsAccountList(MainActivity main) {
        return FirstStartTest.currentFragment(main) instanceof AccountListFragment;
    }

    /** A start over a stored PIN and a return from the background both ask for the PIN. */
    @Test
    public void unlocksAfterRestartAndAfterBackground() {
        Robo.seedPin("2580");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<UnlockAppActivity> unlock = Robo.startLocked(main);
        // While the unlock screen is up the lock stays closed.
        assertFalse(App.instance().appLock().isUnlocked());

        assertTrue(Robo.unlockWith(unlock, main, "2580"));
        assertTrue(App.instance().appLock().isUnlocked());
        assertTrue(showsAccountList(main.get()));

        // Only pausing and stopping MainActivity is enough to lock again; after restart the unlock
        // screen is started anew.
        main.pause().stop();
        assertFalse(App.instance().appLock().isUnlocked());
        main.restart().start();
        unlock = Robo.startLocked(main);
        assertTrue(Robo.unlockWith(unlock, main, "2580"));
        assertTrue(App.instance().appLock().isUnlocked());
    }

    /** A wrong PIN is refused; the third locks the keypad for 30 s, after which the right PIN opens. */
    @Test
    public void wrongPinsLockTheKeypadFor30Seconds() {
        Robo.seedPin("2580");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<UnlockAppActivity> unlock = Robo.startLocked(main);

        // unlockWith returns false when the unlock screen is still running after the digits, that
        // is, when the PIN was refused with the invalidAppPin toast.
        assertFalse(Robo.unlockWith(unlock, main, "1111"));
        assertEquals(unlock.get().getString(R.string.invalidAppPin), ShadowToast.getTextOfLatestToast());
        assertFalse(Robo.unlockWith(unlock, main, "2222"));
        assertFalse(Robo.unlockWith(unlock, main, "3333"));

        View keypad = unlock.get().findViewById(R.id.layoutEnterPin);
        // After the third failure the keypad is hidden. The wait text opens with the plural for a
        // count of 3 and names 30 seconds.
        assertEquals(View.GONE, keypad.getVisibility());
        String wait = Robo.text(unlock.get(), R.id.textWaitUnlockPin);
        assertTrue(wait, wait.startsWith(unlock.get().getResources().getQuantityString(R.plurals.waitUnlockPin_failCount, 3, 3)));
        assertTrue(wait, wait.contains("30 seconds"));

        // Robo.waitFor moves the main looper along with the real clock, so the lockout takes real
        // time. The timeout of 40000 ms is above 30 s, and the check against 25000 ms leaves slack
        // while still proving a real wait.
        long locked = System.currentTimeMillis();
        Robo.waitFor("end of the lockout", 40000, () -> keypad.getVisibility() == View.VISIBLE);
        assertTrue(System.currentTimeMillis() - locked > 25000);
        assertTrue(Robo.unlockWith(unlock, main, "2580"));
        assertTrue(showsAccountList(main.get()));
    }

    /** The drawer's change PIN replaces the PIN; the next unlock takes the new one only. */
    @Test
    public void changePinReplacesTheOldOne() {
        Robo.seedPin("2580");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Robo.unlockWith(Robo.startLocked(main), main, "2580");

        // The drawer item starts SetAppPinActivity with the int extra "type" equal to 1, and the
        // screen shows textChangingAppPin.
        Robo.drawerItem(main.get(), R.id.action_change_app_pin);
        ActivityController<SetAppPinActivity> change = Robo.startNext(main.get(), SetAppPinActivity.class);
        assertEquals(1, change.get().getIntent().getIntExtra("type", 0));
        assertEquals(change.get().getString(R.string.textChangingAppPin), Robo.text(change.get(), R.id.textSetupAppPin));
        Robo.typePin(change.get(), "1357");
        Robo.typePin(change.get(), "1357");
        Robo.waitFor("new PIN saved", () -> change.get().isFinishing());
        // The change screen is torn down before MainActivity goes to the background, so the next
        // activity started is the unlock screen.
        change.pause().stop().destroy();

        main.pause().stop();
        main.restart().start();
        ActivityController<UnlockAppActivity> unlock = Robo.startLocked(main);
        // The same unlock screen first refuses the old PIN, then opens with the new one.
        assertFalse(Robo.unlockWith(unlock, main, "2580"));
        assertTrue(Robo.unlockWith(unlock, main, "1357"));
    }

    /** A damaged accounts file ends on the fatal error screen. */
    @Test
    public void damagedAccountsFileShowsFatalError() throws Exception {
        // Plain text is written over accounts_e.txt before the start, so loading the data fails
        // and navigation ends on ErrorFragment with errorLoadData.
        try (FileOutputStream out = new FileOutputStream(new File(App.instance().getFilesDir(), "accounts_e.txt"))) {
            out.write("not encrypted".getBytes());
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Robo.waitFor("error screen", () -> FirstStartTest.currentFragment(main.get()) instanceof ErrorFragment);
        assertEquals(main.get().getString(R.string.errorLoadData), Robo.text(main.get(), R.id.textError));
    }
}
