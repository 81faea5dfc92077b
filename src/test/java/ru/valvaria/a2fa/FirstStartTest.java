/*
 * Checks a first start with no stored data. MainActivity asks for SetAppPinActivity for a result;
 * the test builds that activity from the recorded intent, types a mismatching pair and then a
 * matching pair of PINs, and feeds the PIN screen's result back to MainActivity. It ends by
 * waiting for an empty account list. currentFragment is shared with the other tests to read which
 * screen navigation shows.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.valvaria.a2fa.AppLock.SetAppPinActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * The navigation host's primary child is the destination on screen; callers test it with
     * instanceof because it may not be set yet.
     */
    static Fragment currentFragment(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** A fresh start asks for a PIN twice; a mismatch is refused, a match saves it and shows the list. */
    @Test
    public void firstStartCreatesPinThenShowsEmptyList() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records started activities instead of launching them, so the PIN screen is
        // built by hand from the intent MainActivity asked for.
        Robo.waitFor("PIN creation", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        ActivityController<SetAppPinActivity> pin = Robolectric.buildActivity(SetAppPinActivity.class, request.intent).setup();

        assertEquals(main.get().getString(R.string.textCreateAppPin), Robo.text(pin.get(), R.id.textSetupAppPinSub));
        // Two different entries give the errorAppPinConfirmNotEqual toast and leave the screen
        // open for another try.
        Robo.typePin(pin.get(), "1234");
        Robo.typePin(pin.get(), "4321");
        assertEquals(main.get().getString(R.string.errorAppPinConfirmNotEqual), Robo.toastText());
        assertFalse(pin.get().isFinishing());

        Robo.typePin(pin.get(), "1234");
        Robo.typePin(pin.get(), "1234");
        // After a matching pair the screen either finishes at once or first shows an AlertDialog.
        // Taking its negative button makes both paths end with the activity finishing.
        Robo.waitFor("PIN saved", () -> pin.get().isFinishing()
                || androidx.appcompat.app.AlertDialog.class.isInstance(org.robolectric.shadows.ShadowDialog.getLatestDialog()));
        if (!pin.get().isFinishing()) {
            ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            Robo.waitFor("PIN activity finished", () -> pin.get().isFinishing());
        }
        // The saved PIN leaves accounts_e.txt in the files directory.
        assertTrue(new File(main.get().getFilesDir(), "accounts_e.txt").exists());

        // The result code and intent are handed back to MainActivity as the platform would, which
        // moves it on to AccountListFragment.
        Intent result = shadowOf(pin.get()).getResultIntent();
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(pin.get()).getResultCode(), result);
        Robo.waitFor("account list", () -> currentFragment(main.get()) instanceof AccountListFragment);
        assertEquals(0, ((AccountListFragment) currentFragment(main.get())).listAccounts.getAdapter().getItemCount());
    }
}
