package ru.valvaria.a2fa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: run the main looper while the app's background threads work; reach the app's screens. */
public final class Robo {
    private Robo() {}

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 15000, condition);
    }

    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // the main looper's clock follows the real one, which the app's own dates read
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores an app PIN in the files directory through the app's own data layer, as a former run left it. */
    public static void seedPin(String pin) {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        App.instance().accountsLiveData().initialize((accounts, e) ->
                App.instance().accountsLiveData().setAppPin(pin, (v, e2) -> done.set(true)));
        waitFor("PIN stored", done::get);
    }

    /** Starts MainActivity over a stored PIN and returns the unlock screen that the lock shows. */
    public static ActivityController<ru.valvaria.a2fa.AppLock.UnlockAppActivity> startLocked(ActivityController<MainActivity> main) {
        waitFor("unlock screen", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        ActivityController<ru.valvaria.a2fa.AppLock.UnlockAppActivity> unlock =
                startNext(main.get(), ru.valvaria.a2fa.AppLock.UnlockAppActivity.class);
        main.pause().stop();
        return unlock;
    }

    /** Types the PIN on the unlock screen; when it opens, brings MainActivity back as the platform would. */
    public static boolean unlockWith(ActivityController<ru.valvaria.a2fa.AppLock.UnlockAppActivity> unlock,
                                     ActivityController<MainActivity> main, String pin) {
        typePin(unlock.get(), pin);
        waitFor("PIN checked", () -> true);
        if (!unlock.get().isFinishing()) {
            return false;
        }
        unlock.pause();
        main.restart().start().resume();
        unlock.stop().destroy();
        waitFor("list", () -> true);
        return true;
    }

    /** The app after a start over a stored PIN, unlocked, showing the account list. */
    public static ActivityController<MainActivity> unlockedMain() {
        seedPin("2580");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        unlockWith(startLocked(main), main, "2580");
        return main;
    }

    /** Taps an item of MainActivity's drawer menu. */
    public static void drawerItem(MainActivity main, int id) {
        com.google.android.material.navigation.NavigationView drawer = main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void typePin(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            View button = activity.findViewById(activity.getResources()
                    .getIdentifier("buttonPin" + c, "id", activity.getPackageName()));
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast, plain or the app's error toast. */
    public static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(R.id.textToastError)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the activity that `from` asked for, as the platform would. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }
}
