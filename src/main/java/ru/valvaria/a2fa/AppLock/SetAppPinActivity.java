/*
 * Hosts the PIN setup screen and reads from the intent whether a PIN is being enabled or changed,
 * which SetAppPinFragment gets through getTypeMode. When the fragment reports the PIN saved while
 * enabling, it may ask whether to enable biometrics and returns the answer as the enableBiometric
 * extra with RESULT_OK. Otherwise it finishes with RESULT_OK at once.
 */
package ru.valvaria.a2fa.AppLock;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.BaseAppCompatActivity;
import ru.valvaria.a2fa.R;

public class SetAppPinActivity extends BaseAppCompatActivity implements SetAppPinFragment.Listener {
    public static final int TYPE_ENABLE_PIN = 0;
    public static final int TYPE_CHANGE_PIN = 1;

    public static final String TYPE = "type";

    protected int m_type;

    /**
     * The open question dialog with the user's answer, null when none is showing; listeners
     * compare their dialog with it, so a stale dialog cannot finish the activity.
     */
    private EnableBiometricAlertDialog m_enableBiometricAlertDialog = null;

    private static class EnableBiometricAlertDialog {
        final AlertDialog dialog;
        boolean enableBiometric = false;

        private EnableBiometricAlertDialog(AlertDialog dialog) {
            this.dialog = dialog;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means fragments are not restored after
        // recreation, so the screen starts fresh.
        super.onCreate(null);

        Window window = getWindow();
        // FLAG_SECURE keeps the PIN screen out of screenshots and the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        m_type = getIntent().getIntExtra(TYPE, TYPE_ENABLE_PIN);
        setContentView(R.layout.activity_set_app_pin);
        setToolbar(findViewById(R.id.toolbar));

        if (!App.instance().isInitialized()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The field is cleared before dismiss, so the dismiss listener, which acts only while its
        // dialog is current, does not set a result or finish during destruction.
        if (m_enableBiometricAlertDialog != null) {
            final EnableBiometricAlertDialog pIgnore = m_enableBiometricAlertDialog;
            m_enableBiometricAlertDialog = null;
            pIgnore.dialog.dismiss();
        }
    }

    @Override
    public void onAppPinSaved() {
        // The question is asked only when enabling a PIN (not changing it), on API 23 or later,
        // with strong biometrics usable and biometric unlock not already Enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getTypeMode() == TYPE_ENABLE_PIN && App.instance().appLock().isBiometricAvailable() && App.instance().appLock().isBiometricEnabled() != AppLock.BiometricState.Enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.questionEnableBiometric);
            dialog.setPositiveButton(getString(R.string.yes), (di, which) -> {
                if (m_enableBiometricAlertDialog != null && m_enableBiometricAlertDialog.dialog == di) {
                    m_enableBiometricAlertDialog.enableBiometric = true;
                }

               di.dismiss();
            });

            dialog.setNegativeButton(getString(R.string.no), (di, which) -> {
                di.dismiss();
            });

            // Both buttons, and any other way of dismissing, end here. That makes this the only
            // place that returns the result, and the answer stays false unless the positive button
            // set it.
            dialog.setOnDismissListener((dialog1) -> {
                if (m_enableBiometricAlertDialog != null && m_enableBiometricAlertDialog.dialog == dialog1) {
                    final boolean bEnable = m_enableBiometricAlertDialog.enableBiometric;
                    m_enableBiometricAlertDialog = null;

                    Intent result = new Intent();
                    result.putExtra("enableBiometric", bEnable);
                    setResult(RESULT_OK, result);
                    finish();
                }
            });

            m_enableBiometricAlertDialog = new EnableBiometricAlertDialog(dialog.create());
            m_enableBiometricAlertDialog.dialog.show();
        }
        else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public int getTypeMode() {
        return m_type;
    }
}
