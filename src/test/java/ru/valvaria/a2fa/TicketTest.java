/*
 * Runs ticket activation end to end under Robolectric against a local JasServer. Each test starts
 * its own server on port 0, so the system picks a free port, then opens a jasticket link in an
 * unlocked MainActivity and waits on the fragment shown and the account stored. The server lives
 * in a field so that the @After method stops it even when an assertion fails mid-test. Two tests
 * skip the UI: one feeds malformed packets to JasAccountTicket.decryptResponse, the other runs
 * ExtendedTrustManager against a self-signed chain that no store trusts.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jas.JasServer;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.http.ExtendedTrustManager;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {
    /**
     * Folder for the PKCS12 key stores the HTTPS tests load. The untrusted server uses a subfolder
     * with another file name, so its certificate differs from the one in KEYS/jas.p12.
     */
    static final File KEYS = new File("target/stub");
    private JasServer server;

    @After
    public void stopServer() {
        // Tests that never start a server leave this null. JUnit makes a new instance for each
        // test, so no server carries over from one test to the next.
        if (server != null) {
            server.stop();
        }
    }

    static String reqID(String ticket) {
        return Uri.parse(ticket).getHost();
    }

    static Account activated(ActivityController<MainActivity> main) {
        // Activation counts as done only when the list fragment is showing and its adapter holds
        // exactly one item; only then is the stored account read.
        Robo.waitFor("activated account", () -> FirstStartTest.currentFragment(main.get()) instanceof AccountListFragment
                && AccountsTest.list(main.get()).listAccounts.getAdapter().getItemCount() == 1);
        return AccountsTest.storedAccounts().get(0);
    }

    /** Opens a ticket as a link, types the PIN the server "sent" and waits for the list. */
    static Account activateWithPin(ActivityController<MainActivity> main, JasServer server, String ticket) {
        AccountsTest.open(main, AccountsTest.view(ticket));
        // The server has no PIN until the app asks for one, so this wait keeps the typing from
        // starting before the PIN exists.
        Robo.waitFor("PIN sent", () -> server.pin(reqID(ticket)) != null);
        assertTrue(FirstStartTest.currentFragment(main.get()) instanceof EnterJasTicketPinFragment);
        Robo.typePin(main.get(), server.pin(reqID(ticket)));
        return activated(main);
    }

    /** A PIN ticket over https, trusted through the platform trust store, activates a MOBILE account. */
    @Test
    public void activatesTicketWithPinOverHttps() throws Exception {
        // JasServer.keyStore creates KEYS/jas.p12 on first use and reuses it after that.
        server = JasServer.https(0, JasServer.keyStore(KEYS, "jas"));
        ActivityController<MainActivity> main = Robo.unlockedMain();
        Account account = activateWithPin(main, server, server.newTicket(4, true));
        assertEquals(BaseAccount.Type.MOBILE, account.type);
        // The stored address must equal the server's own URL, including the scheme and the port
        // picked at start.
        assertEquals(server.url(), account.jas.address);
        // This is the only token the server registered, so it sits at index 0.
        assertEquals(server.tokenUIDs().get(0), account.jas.tokenUID);
        assertNotNull(account.jas.authkey);
    }

    /** A ticket without a PIN goes straight to activation. */
    @Test
    public void activatesTicketWithoutPin() throws Exception {
        server = JasServer.http(0);
        ActivityController<MainActivity> main = Robo.unlockedMain();
        // A PIN length of 0 makes a ticket that skips PIN entry; false asks for a non-auth ticket,
        // which should produce an OTP account instead of MOBILE.
        String ticket = server.newTicket(0, false);
        AccountsTest.open(main, AccountsTest.view(ticket));
        Account account = activated(main);
        assertEquals(BaseAccount.Type.OTP, account.type);
        assertEquals(server.tokenUIDs().get(0), account.jas.tokenUID);
        // A null PIN shows that the app never asked the server to send one.
        assertEquals(null, server.pin(reqID(ticket)));
    }

    /** A wrong PIN ends on the error screen with the server's message; back returns to PIN entry without a new SMS. */
    @Test
    public void wrongPinShowsServerMessageAndBackRetries() throws Exception {
        server = JasServer.http(0);
        ActivityController<MainActivity> main = Robo.unlockedMain();
        String ticket = server.newTicket(4, true);
        AccountsTest.open(main, AccountsTest.view(ticket));
        Robo.waitFor("PIN sent", () -> server.pin(reqID(ticket)) != null);
        String pin = server.pin(reqID(ticket));
        // Picks a PIN that is certain to be wrong: "1111" if the real PIN is "0000", otherwise
        // "0000". Both have the 4 digits the ticket was made with.
        String wrong = pin.equals("0000") ? "1111" : "0000";
        Robo.typePin(main.get(), wrong);
        Robo.waitFor("error screen", () -> FirstStartTest.currentFragment(main.get()) instanceof ErrorFragment);
        assertEquals(main.get().getString(R.string.errorActivateAccount), Robo.text(main.get(), R.id.textError));
        // This is the server's own error text, passed through to the sub-message view.
        assertEquals("Invalid PIN", Robo.text(main.get(), R.id.textSubMessage));

        main.get().onBackPressed();
        Robo.waitFor("PIN entry again", () -> FirstStartTest.currentFragment(main.get()) instanceof EnterJasTicketPinFragment);
        // The server still holds the same PIN, which is how the test checks that going back did
        // not request a new SMS.
        assertEquals(pin, server.pin(reqID(ticket)));
        Robo.typePin(main.get(), pin);
        // A retry with the right PIN still works, so the ticket survives the failed attempt.
        assertEquals(BaseAccount.Type.MOBILE, activated(main).type);
    }

    /** A server whose self-signed certificate nobody trusts ends on the error screen. */
    @Test
    public void untrustedCertificateEndsOnErrorScreen() throws Exception {
        // This is a different key store (name "other" in the untrusted subfolder), and the app has
        // no trust for its certificate.
        server = JasServer.https(0, JasServer.keyStore(new File(KEYS, "untrusted"), "other"));
        ActivityController<MainActivity> main = Robo.unlockedMain();
        AccountsTest.open(main, AccountsTest.view(server.newTicket(0, true)));
        Robo.waitFor("error screen", () -> FirstStartTest.currentFragment(main.get()) instanceof ErrorFragment);
        assertEquals(main.get().getString(R.string.errorActivateAccount), Robo.text(main.get(), R.id.textError));
        // No token registered means the app failed before it reached the register call.
        assertTrue(server.tokenUIDs().isEmpty());
    }

    /**
     * decryptResponse must throw IllegalArgumentException in two cases: with no key set, and, once
     * a 16-byte key is set, when the third dot-separated part is empty.
     */
    @Test
    public void decryptResponseRefusesBadPackets() {
        JasAccountTicket ticket = new JasAccountTicket();
        assertThrows(IllegalArgumentException.class, () -> ticket.decryptResponse("a.b.c"));
        ticket.key = new byte[16];
        assertThrows(IllegalArgumentException.class, () -> ticket.decryptResponse("a.b."));
    }

    /** The trust manager refuses a self-signed chain that no store trusts, and keeps no signer of it. */
    @Test
    public void trustManagerRefusesUntrustedSelfSignedChain() throws Exception {
        KeyStore other = KeyStore.getInstance("PKCS12");
        try (java.io.FileInputStream in = new java.io.FileInputStream(JasServer.keyStore(new File(KEYS, "untrusted"), "other"))) {
            other.load(in, JasServer.PASSWORD);
        }
        // Alias "jas" is the alias JasServer.keyStore always uses.
        X509Certificate self = (X509Certificate) other.getCertificate("jas");
        // The trust store holds only the CA certificate bundled as a raw resource, so the
        // self-signed certificate has no trusted issuer in it.
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        empty.load(null);
        empty.setCertificateEntry("ca", (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(App.instance().getResources().openRawResource(R.raw.russian_trusted_root_ca)));
        ExtendedTrustManager manager = new ExtendedTrustManager(empty);
        // as on the app's network threads: Room refuses the main thread
        java.util.concurrent.ExecutorService network = java.util.concurrent.Executors.newSingleThreadExecutor();
        // The task returns the Throwable rather than throwing it. Future.get would wrap a thrown
        // exception in ExecutionException and hide its real type.
        Throwable refused = network.submit(() -> {
            try {
                manager.checkServerTrusted(new X509Certificate[] {self}, "RSA");
                return null;
            } catch (Throwable t) {
                return t;
            }
        }).get();
        assertTrue(String.valueOf(refused), refused instanceof CertificateException);
        // The refused chain must leave no certificate in the app's database. The query also runs
        // on the worker thread, for the same Room reason.
        assertTrue(network.submit(() -> ru.valvaria.a2fa.http.CertDatabase.instance().certDao().getAllCerts()).get().isEmpty());
        network.shutdown();
    }
}
