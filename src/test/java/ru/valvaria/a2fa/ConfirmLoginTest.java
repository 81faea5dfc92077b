/*
 * Drives the app's login-confirmation flow under Robolectric against a JasServer running in the
 * same process. A helper activates one MOBILE account from a fresh ticket, the server raises a
 * login request, and the tests wait for the app's background polling to show the confirm dialog,
 * then check what the server received. A test that starts a server keeps it in the field so the
 * @After method can stop it even when an assertion fails. The last test calls JasAccountState's
 * setters directly, with no activity or server.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import jas.JasServer;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.data.AccountsLiveData.JasAccountState;
import ru.valvaria.a2fa.data.AccountsLiveData.JasAccountState.ConfirmState;

@RunWith(RobolectricTestRunner.class)
public class ConfirmLoginTest {
    /**
     * JUnit builds a new instance per test, so this stays null in accountStateReportsOnlyChanges,
     * which never starts a server; stopServer checks for that.
     */
    private JasServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The app unlocked with a MOBILE account activated against the stand-in. */
    private ActivityController<MainActivity> withMobileAccount() throws Exception {
        // Port 0 lets the server take any free port; url() then carries the real one, which
        // unreachableServerShowsErrorAndPollingGoesOn reads back to reopen the same address.
        server = JasServer.http(0);
        ActivityController<MainActivity> main = Robo.unlockedMain();
        AccountsTest.open(main, AccountsTest.view(server.newTicket(0, true)));
        TicketTest.activated(main);
        return main;
    }

    /**
     * The dialog appears only after polling on a background thread picks up the request, so this
     * waits for the confirm_request tag in the list's parent fragment manager before casting; it
     * is called again for each new request.
     */
    private static ConfirmDialogFragment dialog(MainActivity main) {
        Robo.waitFor("login request", () -> AccountsTest.list(main).getParentFragmentManager().findFragmentByTag("confirm_request") != null);
        return (ConfirmDialogFragment) AccountsTest.list(main).getParentFragmentManager().findFragmentByTag("confirm_request");
    }

    /**
     * Takes the first entry of the currently published states; get(0) fails while nothing has been
     * published, which is why the removed-token test checks isEmpty first.
     */
    private static JasAccountState state() {
        return App.instance().accountsLiveData().jasAccountStates().getValue().get(0);
    }

    /** A login request opens the dialog; reject, then confirm with the OTP and HMAC, reach the server. */
    @Test
    public void rejectsAndConfirmsLoginRequests() throws Exception {
        ActivityController<MainActivity> main = withMobileAccount();
        Account account = AccountsTest.storedAccounts().get(0);
        server.loginRequest(account.jas.tokenUID, "Firefox on Linux");
        ConfirmDialogFragment dialog = dialog(main.get());
        View view = dialog.getView();
        // The resource line is the string resource formatted with the account's issuer, and the
        // metadata line is the text passed to loginRequest. The date depends on the clock, so only
        // its presence is checked.
        assertEquals(main.get().getString(R.string.resource, account.issuer), ((TextView) view.findViewById(R.id.resource_textView)).getText().toString());
        assertEquals("Firefox on Linux", ((TextView) view.findViewById(R.id.metadata_value_textView)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.date_textView)).getText().length() > 0);

        // Before raising a second request, the test waits until the server has one answer with
        // accepted false and m_isConfirmDialogOpen has dropped; otherwise dialog(main) could
        // return the first, closing fragment.
        view.findViewById(R.id.reject_button).performClick();
        Robo.waitFor("rejection", () -> server.answers().size() == 1);
        assertFalse(server.answers().get(0).accepted);
        Robo.waitFor("dialog closed", () -> !App.instance().m_isConfirmDialogOpen);

        server.loginRequest(account.jas.tokenUID, "Chrome on Linux");
        View second = dialog(main.get()).getView();
        second.findViewById(R.id.confirm_button).performClick();
        Robo.waitFor("confirmation", () -> server.answers().size() == 2);
        assertTrue(server.answers().get(1).accepted);
        // On acceptance the dialog shows its success image before closing. The next poll then
        // finds no pending request, so the account's state goes back to UNAVAILABLE.
        Robo.waitFor("success", () -> second.findViewById(R.id.success_confirm_imageView).getVisibility() == View.VISIBLE);
        Robo.waitFor("dialog closed", () -> !App.instance().m_isConfirmDialogOpen);
        Robo.waitFor("no request left", () -> state().m_confirmState == ConfirmState.UNAVAILABLE);
    }

    /** An answer whose HMAC the server refuses shows errorConfirmLogin. */
    @Test
    public void refusedAnswerShowsError() throws Exception {
        ActivityController<MainActivity> main = withMobileAccount();
        // The authkey of this account is altered after the dialog opens and before confirming, so
        // the HMAC in the answer no longer matches what the server expects.
        Account account = App.instance().accountsLiveData().accounts().getValue().get(0);
        server.loginRequest(account.jas.tokenUID, "Firefox on Linux");
        View view = dialog(main.get()).getView();
        account.jas.authkey = account.jas.authkey + "X";
        view.findViewById(R.id.confirm_button).performClick();
        // A refused answer sends navigation to ErrorFragment showing errorConfirmLogin, and the
        // server's list of answers stays empty.
        Robo.waitFor("error screen", () -> FirstStartTest.currentFragment(main.get()) instanceof ErrorFragment);
        assertEquals(main.get().getString(R.string.errorConfirmLogin), Robo.text(main.get(), R.id.textError));
        assertTrue(server.answers().isEmpty());
    }

    /**
     * A token the server has removed is deleted from the list on the next start; polling and that deletion pass
     * over a server account whose record came without a token id, which stays.
     */
    @Test
    public void removedTokenIsDeletedOnNextStart() throws Exception {
        // The account set up by hand is MOBILE with a Jas record pointing at the server but no
        // tokenUID. It is stored before the ticket account, so two accounts exist when polling
        // starts.
        server = JasServer.http(0);
        ActivityController<MainActivity> main = Robo.unlockedMain();
        Account tokenless = new Account("nick", "Other");
        tokenless.type = BaseAccount.Type.MOBILE;
        tokenless.jas = new BaseAccount.Jas();
        tokenless.jas.address = server.url();
        // The put callback does nothing; the following wait on the polled state is what lets the
        // test go on.
        App.instance().accountsLiveData().put(tokenless, (id, e) -> { });
        AccountsTest.open(main, AccountsTest.view(server.newTicket(0, true)));
        // Checking isEmpty first keeps state() from failing before the first poll. UNAVAILABLE
        // means a poll went through with no request pending.
        Robo.waitFor("polled", () -> !App.instance().accountsLiveData().jasAccountStates().getValue().isEmpty()
                && state().m_confirmState == ConfirmState.UNAVAILABLE);
        // The token is removed on the server, and the activity is destroyed without expecting any
        // change; the deletion is checked only after the next start.
        server.remove(server.tokenUIDs().get(0));
        main.pause().stop().destroy();

        // A new MainActivity plays the next start: it shows the unlock screen again and takes the
        // PIN that unlockedMain seeded.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Robo.unlockWith(Robo.startLocked(next), next, "2580"));
        // Of the two accounts only the tokenless one, whose login is "nick", must remain, both in
        // storage and as the single card in the list.
        Robo.waitFor("account removed", () -> AccountsTest.storedAccounts().size() == 1);
        assertEquals("nick", AccountsTest.storedAccounts().get(0).login);
        Robo.waitFor("one card left", () -> AccountsTest.list(next.get()).listAccounts.getAdapter().getItemCount() == 1);
    }

    /** An unreachable server turns the state to its error, shown on a tap; polling goes on and recovers. */
    @Test
    public void unreachableServerShowsErrorAndPollingGoesOn() throws Exception {
        ActivityController<MainActivity> main = withMobileAccount();
        // The port is read before stopping so that a new server can later listen on the address
        // the account already stores.
        int port = Uri.parse(server.url()).getPort();
        server.stop();
        Robo.waitFor("server error", () -> state().m_confirmState == ConfirmState.AVAILABLE_ERROR);
        // Tapping the card's action area while the state is AVAILABLE_ERROR opens an alert whose
        // message is m_errorBody.message.
        AccountsTest.card(main.get(), 0).findViewById(R.id.layoutAction).performClick();
        assertEquals(state().m_errorBody.message, org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Polling is not restarted by the test, so reaching UNAVAILABLE again shows that it kept
        // running through the failures.
        server = JasServer.http(port);
        Robo.waitFor("polled again", () -> state().m_confirmState == ConfirmState.UNAVAILABLE);
    }

    /** JasAccountState publishes a change only when the state, the error or the session is new. */
    @Test
    public void accountStateReportsOnlyChanges() {
        JasAccountState state = new JasAccountState(1);
        // Each setter returns whether something new must be published: moving to UPDATING reports
        // nothing, a session id reports only when it differs, so s1 twice gives true then false
        // and s2 gives true.
        assertFalse(state.setConfirmState(ConfirmState.UPDATING));
        assertTrue(state.setAvailable("s1", "meta", 5));
        assertFalse(state.setAvailable("s1", "meta", 5));
        assertTrue(state.setAvailable("s2", "meta", 6));
        // Going to UNAVAILABLE also clears m_activeSessionId.
        assertTrue(state.setConfirmState(ConfirmState.UNAVAILABLE));
        assertEquals(null, state.m_activeSessionId);
        ru.valvaria.a2fa.tools.Error.Info error = ru.valvaria.a2fa.tools.Error.info(new Exception("down"));
        // The same error Info passed twice reports only the first time; an Info built from a
        // different exception reports again.
        assertTrue(state.setConfirmState(ConfirmState.AVAILABLE_ERROR, error));
        assertFalse(state.setConfirmState(ConfirmState.AVAILABLE_ERROR, error));
        assertTrue(state.setConfirmState(ConfirmState.AVAILABLE_ERROR, ru.valvaria.a2fa.tools.Error.info(new Exception("other"))));
    }
}
