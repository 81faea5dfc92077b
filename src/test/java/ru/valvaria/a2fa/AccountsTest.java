/*
 * Robolectric tests of adding, showing, copying, deleting and reordering accounts on an unlocked
 * main screen. Accounts arrive as intents delivered to the running MainActivity. Cards are found
 * by forcing the RecyclerView through a fixed measure and layout. What was saved is read back
 * through a new AccountsLiveData. OTP codes are compared with rfcCode, an HMAC truncation computed
 * inside the test, so the app's output is checked against a separate computation.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"; // "12345678901234567890"

    /**
     * Casts whatever fragment the main screen shows; a ClassCastException means another screen is
     * on top.
     */
    static AccountListFragment list(MainActivity main) {
        return (AccountListFragment) FirstStartTest.currentFragment(main);
    }

    static void open(ActivityController<MainActivity> main, Intent intent) {
        // newIntent delivers the link to the activity that is already running.
        main.newIntent(intent);
        Robo.waitFor("intent", () -> true);
    }

    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    static View card(MainActivity main, int position) {
        RecyclerView listView = list(main).listAccounts;
        // RecyclerView creates view holders only during layout, so each check measures and lays it
        // out at 480x800 before asking for the position. A position past those that fit stays
        // null.
        Robo.waitFor("card " + position, () -> {
            listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            listView.layout(0, 0, 480, 800);
            return listView.findViewHolderForAdapterPosition(position) != null;
        });
        return listView.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The accounts as the data file holds them, read by a new data layer as after a restart. */
    static List<Account> storedAccounts() {
        AtomicReference<List<Account>> stored = new AtomicReference<>();
        // The callback sets the list once loading ends. An empty store still ends the wait, with
        // an empty list.
        new AccountsLiveData().initialize((accounts, e) -> stored.set(accounts));
        Robo.waitFor("stored accounts", () -> stored.get() != null);
        return stored.get();
    }

    /** RFC 4226 dynamic truncation, computed here independently of the app. */
    static String rfcCode(String alg, byte[] key, long counter, int digits) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, alg));
        // The counter is the HMAC message as 8 big-endian bytes, which is ByteBuffer's default
        // order.
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array());
        // The low 4 bits of the last byte pick the offset, 0 to 15. The 4 bytes read from there
        // still fit inside a 20-byte SHA-1 or a 32-byte SHA-256 result.
        int o = h[h.length - 1] & 0xf;
        // Masking the first byte with 0x7f clears the sign bit, so bin is a non-negative 31-bit
        // number.
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // For 6 digits this is bin % 1000000 formatted as %06d; for example, 1234 becomes 001234.
        return String.format("%0" + digits + "d", bin % (int) Math.pow(10, digits));
    }

    /** Links and shared text (plain, styled or only EXTRA_TEXT) add accounts, kept in the file; the same account again asks overwrite or duplicate. */
    @Test
    public void addsAccountsFromLinksAndSharedText() {
        ActivityController<MainActivity> main = Robo.unlockedMain();
        open(main, view("otpauth://totp/Example:alice@example.com?secret=" + SECRET + "&issuer=Example"));
        open(main, view("otpauth://hotp/Bank:bob?secret=" + SECRET + "&counter=5"));
        // This share carries the link only as clip data, with no EXTRA_TEXT.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        share.setClipData(ClipData.newPlainText("url", "otpauth://totp/Mail:carol?secret=" + SECRET));
        open(main, share);

        // Three intents give three accounts, kept in arrival order, as the card positions show.
        assertEquals(3, list(main.get()).listAccounts.getAdapter().getItemCount());
        View first = card(main.get(), 0);
        assertEquals("Example", text(first, R.id.textAccountIssuer));
        assertEquals("alice@example.com", text(first, R.id.textAccountUser));
        assertEquals("bob", text(card(main.get(), 1), R.id.textAccountUser));
        assertEquals("Mail", text(card(main.get(), 2), R.id.textAccountIssuer));

        // Only the counter differs from bob's, and the app still treats it as the same account and
        // asks what to do.
        open(main, view("otpauth://hotp/Bank:bob?secret=" + SECRET + "&counter=9"));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The neutral button keeps both, so the list grows to four.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Robo.waitFor("duplicate", () -> list(main.get()).listAccounts.getAdapter().getItemCount() == 4);

        open(main, view("otpauth://hotp/Bank:bob?secret=" + SECRET + "&counter=7"));
        dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button overwrites: the count stays at four, and bob at position 1 takes
        // counter 7.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Robo.waitFor("overwrite", () -> true);

        List<Account> stored = storedAccounts();
        assertEquals(4, stored.size());
        assertEquals(7, stored.get(1).otp.h.counter);
        // The duplicate made by the neutral button was added last, with counter 9.
        assertEquals(9, stored.get(3).otp.h.counter);
        assertEquals("carol", stored.get(2).name);

        // shared text may come only as EXTRA_TEXT, or styled
        open(main, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "otpauth://totp/Mail:dave?secret=" + SECRET));
        Intent styled = new Intent(Intent.ACTION_SEND).setType("text/plain");
        styled.setClipData(ClipData.newPlainText("url", new android.text.SpannableString("otpauth://totp/Mail:erin?secret=" + SECRET)));
        open(main, styled);
        // Both shares are saved: the four earlier accounts plus dave and erin make six.
        assertEquals(6, storedAccounts().size());
    }

    /** A link of another scheme or without a secret ends on the error screen. */
    @Test
    public void badLinksShowTheErrorScreen() {
        // The first link has no secret; the second uses another scheme.
        for (String url : new String[] {"otpauth://totp/Example:alice", "https://example.com/x"}) {
            ActivityController<MainActivity> main = Robo.unlockedMain();
            open(main, view(url));
            assertTrue(url, FirstStartTest.currentFragment(main.get()) instanceof ErrorFragment);
            assertEquals(main.get().getString(R.string.errorActivateAccount), Robo.text(main.get(), R.id.textError));
            assertEquals(0, storedAccounts().size());
            // Each URL gets its own activity, torn down before the next one.
            main.pause().stop().destroy();
        }
    }

    /** The TOTP card shows RFC 6238's code with the seconds left; a HOTP tap shows the next counter's code and saves it; a tap copies. */
    @Test
    public void showsLiveCodesAndCopiesThem() throws Exception {
        ActivityController<MainActivity> main = Robo.unlockedMain();
        // Eight digits, SHA-256 and a 60-second period exercise non-default parameters.
        open(main, view("otpauth://totp/Example:alice?secret=" + SECRET + "&digits=8&algorithm=SHA256&period=60"));
        open(main, view("otpauth://hotp/Bank:bob?secret=" + SECRET + "&counter=5"));
        // The raw key bytes used to compute the expected codes.
        byte[] key = "12345678901234567890".getBytes();

        View totp = card(main.get(), 0);
        // A code starting with '-' is treated as the placeholder shown before the first code.
        Robo.waitFor("a TOTP code", () -> !text(totp, R.id.textOtpCode).startsWith("-"));
        long now = System.currentTimeMillis() / 1000;
        String code = text(totp, R.id.textOtpCode);
        // The card may have been drawn in the step before now was read. For example, it is drawn
        // at 119 s (step 1) and read at 120 s (step 2), so codes for both steps are accepted.
        assertTrue(code, code.equals(rfcCode("HmacSHA256", key, now / 60, 8)) || code.equals(rfcCode("HmacSHA256", key, now / 60 - 1, 8)));
        // Keeps only the digits of the status, so any text around the seconds is ignored.
        long left = Long.parseLong(text(totp, R.id.textOtpStatus).replaceAll("\\D", ""));
        assertTrue("seconds left " + left, left >= 0 && left <= 60);

        View hotp = card(main.get(), 1);
        // A HOTP card shows its counter, 5, before any code is asked for.
        assertEquals("5", text(hotp, R.id.textOtpStatus));
        Robo.waitFor("HOTP action enabled", () -> true);
        // Tapping the action moves the counter from 5 to 6, shows the 6-digit SHA-1 code for
        // counter 6 and saves the new counter.
        hotp.findViewById(R.id.layoutAction).performClick();
        Robo.waitFor("HOTP code", () -> text(hotp, R.id.textOtpCode).equals(rfcCode0(key, 6)));
        assertEquals(6, storedAccounts().get(1).otp.h.counter);

        // Tapping the code copies it to the clipboard and shows a toast.
        hotp.findViewById(R.id.layoutOtp).performClick();
        Robo.waitFor("toast", () -> true);
        ClipboardManager clipboard = (ClipboardManager) main.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(rfcCode0(key, 6), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.get().getString(R.string.messageCopiedToClipboard), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Wraps rfcCode's checked exceptions so it can be called inside a waitFor lambda. The second
     * argument is the counter; the digits are fixed at 6.
     */
    private static String rfcCode0(byte[] key, long counter) {
        try {
            return rfcCode("HmacSHA1", key, counter, 6);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A long press selects; the toolbar's delete and the dialog's button remove it. Dragging the reorder icon moves and saves the order. */
    @Test
    public void deletesAndReordersAccounts() {
        ActivityController<MainActivity> main = Robo.unlockedMain();
        for (String name : new String[] {"one", "two", "three"}) {
            // Three TOTP accounts, one, two and three, in that order.
            open(main, view("otpauth://totp/Svc:" + name + "?secret=" + SECRET));
        }
        AccountListFragment fragment = list(main.get());

        // A long press enters selection. The list's right margin dropping to 0 is how the test
        // sees the reorder icons appear.
        card(main.get(), 0).findViewById(R.id.layoutOtp).performLongClick();
        Robo.waitFor("reorder icons shown", () ->
                ((android.widget.FrameLayout.LayoutParams) fragment.listAccounts.getLayoutParams()).rightMargin == 0);
        assertTrue(fragment.menuItemAccountDelete.isVisible());
        // Calls the fragment's menu handler directly with the delete item instead of clicking the
        // toolbar.
        fragment.onOptionsItemSelected(fragment.menuItemAccountDelete);
        Robo.waitFor("delete dialog", () -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.waitFor("removed", () -> fragment.listAccounts.getAdapter().getItemCount() == 2);
        // The selected first card, one, is gone, so two is now first in storage.
        assertEquals("two", storedAccounts().get(0).name);

        // drag "three" (now at 1) above "two"
        View third = card(main.get(), 1);
        third.findViewById(R.id.layoutOtp).performLongClick();
        Robo.waitFor("selection", () -> true);
        View icon = third.findViewById(R.id.reorderIcon);
        long t = SystemClock.uptimeMillis();
        RecyclerView listView = fragment.listAccounts;
        // ItemTouchHelper follows touches through the RecyclerView, so the list gets a down event
        // before the icon's down starts the drag.
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, third.getTop() + 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // the drag's move, as ItemTouchHelper reports it to its callback (its frame loop can't be idled here)
        ItemTouchHelper helper = org.robolectric.util.ReflectionHelpers.getField(fragment, "m_touchHelper");
        // Reads private fields by name, so renaming m_touchHelper in the fragment or mCallback in
        // the library breaks this line.
        ItemTouchHelper.Callback callback = org.robolectric.util.ReflectionHelpers.getField(helper, "mCallback");
        // Moves from adapter position 1 to 0; the callback's onMove passes this on to onItemMove.
        callback.onMove(listView, listView.findViewHolderForAdapterPosition(1), listView.findViewHolderForAdapterPosition(0));
        // Releasing ends the drag, after which the new order is expected in storage.
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, 5, 0));
        Robo.waitFor("drop", () -> true);

        List<String> names = new ArrayList<>();
        for (Account a : storedAccounts()) {
            names.add(a.name);
        }
        // three was moved above two, and the saved order shows it.
        assertEquals(List.of("three", "two"), names);
    }
}
