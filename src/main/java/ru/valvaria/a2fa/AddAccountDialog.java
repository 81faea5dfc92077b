/*
 * Full-screen dialog where the user types an account ticket by hand. On submit, the text goes
 * through the host QrScanActivity's processQrText. A jasticket string that yields a result is sent
 * to the parent fragment manager as a fragment result, and the dialog closes. Otherwise a
 * detection message, an otp warning or a field error is shown. Back, from either the system key or
 * the on-screen button, dismisses the dialog and finishes the host activity. Submit casts the
 * activity, so this dialog must be hosted by QrScanActivity.
 */
package ru.valvaria.a2fa;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;
import java.util.Objects;

import ru.valvaria.a2fa.qr.QrDetector;

public class AddAccountDialog extends DialogFragment {
    /**
     * Bundle key under which the typed ticket text travels with the fragment result.
     */
    public static final String ARG_TICKET_TEXT = "ticketText";

    private TextInputLayout secretTextLayout = null;
    private EditText accountTicketEditText = null;
    private TextView detectionStateTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed makes the back key close the host activity as well, not just
        // the dialog.
        Dialog dialog = new Dialog(requireActivity(), R.style.AppTheme_NoActionBar) {
            @Override
            public void onBackPressed() {
                dismiss();
                requireActivity().finish();
            }
        };
        // With cancel and outside-touch dismissal both off, the dialog leaves only through back,
        // the back button or a successful submit.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.MyAnimation_Window;
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null)
        {
            // Done in onStart, when the dialog's window exists, so the window stretches to fill
            // the screen in both directions.
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            int height = WindowManager.LayoutParams.MATCH_PARENT;
            Objects.requireNonNull(dialog.getWindow()).setLayout(width, height);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature must come before the dialog gets its content. Here it runs before
        // the returned view is attached.
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = View.inflate(requireActivity(), R.layout.add_account_dialog, null);

        TextView submit = rootView.findViewById(R.id.textSubmitAccount);
        secretTextLayout = rootView.findViewById(R.id.account_ticket_inputLayout);
        accountTicketEditText = rootView.findViewById(R.id.account_ticket_editText);
        detectionStateTextView = rootView.findViewById(R.id.detection_state_textView);
        rootView.findViewById(R.id.add_manually_backButton)
                .setOnClickListener((View v) -> {
                    dismiss();
                    requireActivity().finish();
                });

        // CycleInterpolator(5) plays the 7-pixel horizontal offset as five back-and-forth cycles
        // within 300 ms, giving a shake.
        shake.setInterpolator(new CycleInterpolator(5));
        shake.setDuration(300);

        // Tapping either the layout or the field clears an error message left by an earlier
        // submit.
        secretTextLayout.setOnClickListener((View v) -> secretTextLayout.setError(null));
        accountTicketEditText.setOnClickListener((View v) -> secretTextLayout.setError(null));

        submit.setOnClickListener((View v) -> {
            final String ticketString = accountTicketEditText.getText().toString();

            try {
                // processQrText runs on every submit, before the prefix checks. Any exception in
                // this block ends in the catch, which sets secretCodeError and shakes the field.
                final QrDetector.Result result = ((QrScanActivity) requireActivity()).processQrText(ticketString);
                // The jasticket prefix is matched case-sensitively, while the otp check lowercases
                // the text first. So "OTPAUTH..." counts as otp, but "JASTICKET..." falls through
                // to unsupported_data.
                if (ticketString.startsWith("jasticket")) {
                    // If neither res nor detectionState is set, the submit has no visible effect.
                    if (result.res != null) {
                        Bundle args = new Bundle();
                        args.putString(ARG_TICKET_TEXT, ticketString);
                        // The parent listens under REQUEST_KEY_ADD_ACCOUNT and reads ARG_TICKET_TEXT.
                        getParentFragmentManager().setFragmentResult(QrScanActivity.REQUEST_KEY_ADD_ACCOUNT, args);
                        dismiss();
                    } else if (result.detectionState != null) {
                        onDetectionState(result.detectionState);
                    }
                } else if (ticketString.toLowerCase(Locale.ROOT).startsWith("otp")) {
                    // otp strings are refused here: the insecure-type message shows and is hidden
                    // again after 2000 ms.
                    detectionStateTextView.setText(R.string.insecureRegisterType);
                    detectionStateTextView.postDelayed(() -> detectionStateTextView.setVisibility(View.GONE), 2000);
                    detectionStateTextView.setVisibility(View.VISIBLE);
                } else {
                    secretTextLayout.setError(getString(R.string.unsupported_data));
                }
            } catch (Exception ignored) {
                secretTextLayout.setError(getString(R.string.secretCodeError));
                secretTextLayout.startAnimation(shake);
            }
        });
        return rootView;
    }

    /**
     * Only UNSUPPORTED_FORMAT, ILLEGAL_ARG and ERROR produce a message, which shows for 2000 ms. A
     * null or any other state hides the view at once.
     */
    private void onDetectionState(QrDetector.DetectionState state) {
        if (state == null) {
            detectionStateTextView.setVisibility(View.GONE);
            return;
        }
        if (state == QrDetector.DetectionState.UNSUPPORTED_FORMAT) {
            detectionStateTextView.setText(getString(R.string.messageQrUnsupportedFormat));
        } else if (state == QrDetector.DetectionState.ILLEGAL_ARG) {
            detectionStateTextView.setText(getString(R.string.messageQrIllegalArg));
        } else if (state == QrDetector.DetectionState.ERROR) {
            detectionStateTextView.setText(getString(R.string.messageQrError));
        } else {
            detectionStateTextView.setVisibility(View.GONE);
            return;
        }
        detectionStateTextView.postDelayed(() -> detectionStateTextView.setVisibility(View.GONE), 2000);
        detectionStateTextView.setVisibility(View.VISIBLE);
    }

    /**
     * A field initializer, so the animation exists before onCreateView sets its interpolator and
     * duration.
     */
    private final Animation shake = new TranslateAnimation(0, 7, 0, 0);
}
