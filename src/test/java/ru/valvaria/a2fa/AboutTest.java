/*
 * Robolectric tests of the About screen, opened from the drawer of an unlocked main screen, and of
 * the drawer's backup items. Helpers open About, find the navigation destination being shown and
 * press the toolbar's up button. The tests then check texts, the intents the buttons send and how
 * back leaves each screen.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.navigation.NavigationView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Taps the drawer's About item and builds the AboutActivity that the tap asked to start, so
     * the test can drive it through a controller.
     */
    private static ActivityController<AboutActivity> openAbout(ActivityController<MainActivity> main) {
        Robo.drawerItem(main.get(), R.id.action_about);
        return Robo.startNext(main.get(), AboutActivity.class);
    }

    private static Fragment current(AboutActivity about) {
        NavHostFragment host = (NavHostFragment) about.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment is the destination the NavHostFragment shows at that
        // moment.
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void toolbarBack(AboutActivity about) {
        Toolbar toolbar = about.findViewById(R.id.toolbar);
        // The first ImageButton child is taken as the navigation button; finding none means no
        // back button is shown.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                Robo.waitFor("back", () -> true);
                return;
            }
        }
        throw new AssertionError("the toolbar shows no back button");
    }

    /** About shows the version and date, opens the licence and privacy links, the third-party licences, and its back finishes it. */
    @Test
    public void aboutShowsVersionLinksAndLicences() {
        ActivityController<MainActivity> main = Robo.unlockedMain();
        ActivityController<AboutActivity> about = openAbout(main);
        AboutActivity activity = about.get();
        assertEquals(activity.getString(R.string.textAbout), activity.getTitle().toString());
        // Formats the fixed instant with the same locale-aware long date format, so the expected
        // text does not depend on the test's locale.
        String date = android.text.format.DateFormat.getLongDateFormat(activity).format(new Date(1675672357959L));
        assertEquals(activity.getString(R.string.textAboutVersionAndDate, "1.2.3.90", date), Robo.text(activity, R.id.textBuildVersion));

        activity.findViewById(R.id.buttonLicenseAgreement).performClick();
        // With no app registered for PDFs, the licence button sends a plain VIEW intent with no
        // MIME type.
        Intent plain = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertEquals(null, plain.getType());
        Intent pdf = new Intent(Intent.ACTION_VIEW).setDataAndType(plain.getData(), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "pdf.viewer.View";
        // Registers an activity for the PDF-typed intent in the shadow package manager, so the
        // same button now finds a handler.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pdf, viewer);
        activity.findViewById(R.id.buttonLicenseAgreement).performClick();
        // Once a viewer resolves, the button wraps a PDF-typed VIEW intent in a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("application/pdf", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        activity.findViewById(R.id.buttonPrivatePolicy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getData().toString().endsWith("/privacy"));

        activity.findViewById(R.id.button3dPartySoftware).performClick();
        // Waits until navigation has replaced the About destination with the licences fragment;
        // its title and text are checked next.
        Robo.waitFor("licences", () -> current(activity) instanceof AboutExternalLicensesFragment);
        assertEquals(activity.getString(R.string.text3dPartySoftware), activity.getTitle().toString());
        assertTrue(Robo.text(activity, R.id.text3dSoftFragment).contains("Gson"));
        toolbarBack(activity);
        assertTrue(current(activity) instanceof AboutFragment);
        // Tears down the first instance, so the second About starts from its start destination.
        about.pause().stop().destroy();

        ActivityController<AboutActivity> again = openAbout(main);
        // On the start destination, back has no fragment to pop, so it finishes the activity.
        toolbarBack(again.get());
        assertTrue(again.get().isFinishing());
    }

    /** Without a backup store the backup items are hidden once the list shows, and a tap says so. */
    @Test
    public void backupItemsHiddenAndRefused() {
        ActivityController<MainActivity> main = Robo.unlockedMain();
        Menu menu = ((NavigationView) main.get().findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.create_backup).isVisible());
        assertFalse(menu.findItem(R.id.upload_backup).isVisible());
        // The tap goes through even though the item is hidden, and it only shows the storage
        // toast.
        Robo.drawerItem(main.get(), R.id.create_backup);
        assertEquals(main.get().getString(R.string.extStorageNotAvailable), Robo.toastText());
        Robo.drawerItem(main.get(), R.id.upload_backup);
        assertEquals(main.get().getString(R.string.extStorageNotAvailable), Robo.toastText());
        // Neither tap started an activity.
        assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
    }
}
