/*
 * Drives QrScanActivity from the account list's add menu. openScan taps the menu and builds the
 * scan activity from the intent MainActivity asked for, and returnResult hands the scan's result
 * code and intent back to MainActivity. CameraStandIn registers cameras and feeds frames or QR
 * text, so detection runs with no hardware. Tests then check stored accounts, the detection state
 * view, camera switching, or activation through a JasServer. Camera permission is granted either
 * before the scan opens or in answer to its request.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.valvaria.a2fa.data.Account;

@RunWith(RobolectricTestRunner.class)
public class QrScanTest {

    /** Opens the add menu's choice on the list and starts the scan screen that it asks for. */
    static ActivityController<QrScanActivity> openScan(ActivityController<MainActivity> main, int choice) {
        AccountListFragment list = AccountsTest.list(main.get());
        list.getView().findViewById(R.id.fab_add).performClick();
        Robo.waitFor("menu", () -> true);
        list.getView().findViewById(choice).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).peekNextStartedActivityForResult();
        assertNotNull(request);
        return org.robolectric.Robolectric.buildActivity(QrScanActivity.class, request.intent).setup();
    }

    /**
     * get consumes the request that openScan only peeked at. Delivering the result with its own
     * intent lets MainActivity match it, and the final waitFor idles the looper so the result is
     * handled.
     */
    static void returnResult(ActivityController<MainActivity> main, ActivityController<QrScanActivity> scan) {
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        Robo.waitFor("result", () -> true);
    }

    /**
     * The scan asks for the camera, opens it, reads an otpauth QR (here in a camera image with read-only interleaved
     * chroma) and saves the account, and logs no secret; other QR texts are refused and scanning goes on.
     */
    @Test
    public void scansAnOtpauthQrCode() throws Exception {
        CameraStandIn.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        ActivityController<MainActivity> main = Robo.unlockedMain();
        ActivityController<QrScanActivity> scan = openScan(main, R.id.add_qr_fab);
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(App.instance()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is set on the application first and then reported straight to the activity
        // with request code 2, as the platform dialog would.
        scan.get().onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // With only a back camera registered, the change camera button stays hidden.
        assertEquals(View.GONE, scan.get().findViewById(R.id.change_camera).getVisibility());

        // A URL that is not otpauth shows messageQrUnsupportedFormat, and the activity keeps
        // scanning.
        CameraStandIn.showQr(scan.get(), "https://example.com/not-an-account");
        Robo.waitFor("unsupported format shown", () -> scan.get().findViewById(R.id.layoutDetectionState).getVisibility() == View.VISIBLE);
        assertEquals(scan.get().getString(R.string.messageQrUnsupportedFormat), Robo.text(scan.get(), R.id.textDetectionState));
        assertTrue(!scan.get().isFinishing());

        // The extra true selects the camera image with read-only interleaved chroma that the test
        // comment mentions. The scan then finishes on saving, and no log line may contain the
        // secret.
        CameraStandIn.showQr(scan.get(), "otpauth://totp/Scan:dora?secret=" + AccountsTest.SECRET, true);
        Robo.waitFor("saved", () -> scan.get().isFinishing());
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(AccountsTest.SECRET)));
        Account saved = AccountsTest.storedAccounts().get(0);
        assertEquals("dora", saved.name);
        assertEquals("Scan", saved.issuer);
    }

    /** A jasticket QR hands the ticket back to the list, which opens its activation. */
    @Test
    public void scannedTicketGoesToActivation() throws Exception {
        CameraStandIn.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(App.instance()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robo.unlockedMain();
        ActivityController<QrScanActivity> scan = openScan(main, R.id.add_qr_cardView);
        jas.JasServer server = jas.JasServer.http(0);
        try {
            // pointAt sets RESULT_JAS_TICKET on the scan. Once returnResult delivers it,
            // MainActivity opens EnterJasTicketPinFragment, and the server holds a PIN for the
            // ticket's request id.
            String ticket = server.newTicket(4, true);
            CameraStandIn.pointAt(scan.get(), ticket);
            assertEquals(QrScanActivity.RESULT_JAS_TICKET, shadowOf(scan.get()).getResultCode());
            returnResult(main, scan);
            Robo.waitFor("PIN sent", () -> server.pin(TicketTest.reqID(ticket)) != null);
            assertTrue(FirstStartTest.currentFragment(main.get()) instanceof EnterJasTicketPinFragment);
        } finally {
            server.stop();
        }
    }

    /**
     * QrDetector reads only the scan screen's band (rows 1/18 to 9/18 of a level frame, mirrored in an upside-down
     * one); a shown state clears itself after 3 s; the first accepted text ends the scan.
     */
    @Test
    public void readsOnlyTheScanBand() throws Exception {
        CameraStandIn.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(App.instance()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robo.unlockedMain();
        ActivityController<QrScanActivity> scan = openScan(main, R.id.add_qr_fab);
        View state = scan.get().findViewById(R.id.layoutDetectionState);
        String low = "otpauth://totp/Low:eve?secret=" + AccountsTest.SECRET;

        // With 0 as the last argument neither text is read, not even the otpauth one: no state is
        // shown and the scan goes on. With 180 the same frames are read.
        CameraStandIn.showFrame(scan.get(), "https://example.com/high", 260, 0);
        CameraStandIn.showFrame(scan.get(), low, 260, 0);
        assertTrue(state.getVisibility() != View.VISIBLE);
        assertTrue(!scan.get().isFinishing());

        CameraStandIn.showFrame(scan.get(), "https://example.com/high", 260, 180);
        assertEquals(View.VISIBLE, state.getVisibility());
        // The shown state must clear by itself within 6000 ms, which is room for the 3 s the test
        // comment gives.
        Robo.waitFor("state cleared", 6000, () -> state.getVisibility() != View.VISIBLE);

        CameraStandIn.showFrame(scan.get(), low, 260, 180);
        Robo.waitFor("saved", () -> scan.get().isFinishing());
        // Once the scan has finished, another frame saves nothing, so exactly one account is
        // stored.
        CameraStandIn.showFrame(scan.get(), "otpauth://totp/Late:eve?secret=" + AccountsTest.SECRET, 40, 0);
        assertEquals(1, AccountsTest.storedAccounts().size());
    }

    /** Change camera shows only with a front camera, and switches the facing. */
    @Test
    public void changeCameraSwitchesToTheFrontCamera() {
        CameraStandIn.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        CameraStandIn.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(App.instance()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robo.unlockedMain();
        ActivityController<QrScanActivity> scan = openScan(main, R.id.add_qr_fab);
        View change = scan.get().findViewById(R.id.change_camera);
        // With a front camera registered the button shows. isCameraFacing starts true and turns
        // false after one tap.
        assertEquals(View.VISIBLE, change.getVisibility());
        assertTrue(App.instance().isCameraFacing());
        change.performClick();
        assertTrue(!App.instance().isCameraFacing());
    }

    /** Typed text: a ticket goes on to activation, otpauth is refused as insecure, other and empty text get their errors. */
    @Test
    public void typedTextAddsOnlyTickets() throws Exception {
        ActivityController<MainActivity> main = Robo.unlockedMain();
        ActivityController<QrScanActivity> scan = openScan(main, R.id.add_manually_fab);
        // The manual choice opens AddAccountDialog inside the scan activity, tagged with its class
        // name.
        DialogFragment dialog = (DialogFragment) scan.get().getSupportFragmentManager().findFragmentByTag(AddAccountDialog.class.getName());
        View root = dialog.getView();
        EditText field = root.findViewById(R.id.account_ticket_editText);
        com.google.android.material.textfield.TextInputLayout layout = root.findViewById(R.id.account_ticket_inputLayout);

        // Empty text and plain text both set unsupported_data as the input layout's error.
        field.setText("");
        root.findViewById(R.id.textSubmitAccount).performClick();
        assertEquals(scan.get().getString(R.string.unsupported_data), String.valueOf(layout.getError()));

        field.setText("otpauth://totp/A:b?secret=" + AccountsTest.SECRET);
        root.findViewById(R.id.textSubmitAccount).performClick();
        // Typed otpauth is refused in the detection state text rather than in the layout's error.
        assertEquals(scan.get().getString(R.string.insecureRegisterType),
                ((android.widget.TextView) root.findViewById(R.id.detection_state_textView)).getText().toString());

        field.setText("hello");
        root.findViewById(R.id.textSubmitAccount).performClick();
        assertEquals(scan.get().getString(R.string.unsupported_data), String.valueOf(layout.getError()));

        jas.JasServer server = jas.JasServer.http(0);
        try {
            // A typed ticket finishes the scan. After returnResult the activated account's
            // tokenUID must equal the server's first token.
            field.setText(server.newTicket(0, false));
            root.findViewById(R.id.textSubmitAccount).performClick();
            Robo.waitFor("ticket", () -> scan.get().isFinishing());
            returnResult(main, scan);
            assertEquals(server.tokenUIDs().get(0), TicketTest.activated(main).jas.tokenUID);
        } finally {
            server.stop();
        }
    }
}
