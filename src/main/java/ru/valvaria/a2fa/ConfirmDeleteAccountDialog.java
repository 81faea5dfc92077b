/*
 * Delete-confirmation dialog: newInstance stores the account id in the arguments, and
 * onCreateDialog reads it back into m_accountId before wiring the buttons, so the positive button
 * sends the right id even after recreation. Dismissal also releases the app-wide double-click
 * guard.
 */
package ru.valvaria.a2fa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks to confirm deletion and posts the account id to the parent fragment manager under
 * AccountListFragment.REQUEST_KEY_DELETE_ACCOUNT. Cancel posts nothing.
 */
public class ConfirmDeleteAccountDialog extends DialogFragment {
    public static final String ARG_ACCOUNT_ID = "accountId";

    /**
     * Stays 0 if there are no arguments or the key is missing, and in that case the delete result
     * carries 0.
     */
    private long m_accountId;

    public ConfirmDeleteAccountDialog() {
        m_accountId = 0;
    }

    static public ConfirmDeleteAccountDialog newInstance(long accountId) {
        ConfirmDeleteAccountDialog confirmDialog = new ConfirmDeleteAccountDialog();
        Bundle args = new Bundle();
        // Arguments survive recreation, unlike m_accountId.
        args.putLong(ARG_ACCOUNT_ID, accountId);
        confirmDialog.setArguments(args);

        return confirmDialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether after Delete, Cancel or any other close, so the guard
        // is always released.
        App.instance().m_avoidDoubleClick = false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        Bundle bundle = getArguments();
        if (bundle != null) {
            m_accountId = bundle.getLong(ARG_ACCOUNT_ID, m_accountId);
        }

        builder.setTitle(getString(R.string.titleDeleteAccount));
        builder.setMessage(getString(R.string.messageDeleteAccount));
        // The result goes to the parent fragment manager, so the receiver must listen there under
        // the same request key; the AlertDialog then closes itself as it does for any button.
        builder.setPositiveButton(getString(R.string.buttonDelete), (dialog, which) -> {
            Bundle result = new Bundle();
            result.putLong(ARG_ACCOUNT_ID, m_accountId);
            getParentFragmentManager().setFragmentResult(AccountListFragment.REQUEST_KEY_DELETE_ACCOUNT, result);
        });
        builder.setNegativeButton(getString(android.R.string.cancel), null);
        return builder.create();
    }
}
