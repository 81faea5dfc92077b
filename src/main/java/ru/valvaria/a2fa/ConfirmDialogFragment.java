/*
 * Shows a bottom-anchored dialog in which the user confirms or rejects a pending login for one
 * account, whose id comes in the arguments. onCreate finds the account and its state in the
 * app-wide live data and keeps observing that state list; the dialog closes once the account's
 * state stops being AVAILABLE. Confirming builds a one-time code (TOTP if present, else HOTP with
 * the new counter saved) and sends it with a local timestamp through httpClient().acceptToken;
 * rejecting sends no code. While the request runs, m_confirming stops the observer from closing
 * the dialog, because setConfirmState pushes progress states into the same shared list. Two
 * Handler loops run each second: one keeps the buttons disabled while the last used TOTP window is
 * open, the other closes the dialog three seconds after the server answers.
 */
package ru.valvaria.a2fa;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.otp.HotpGenerator;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.otp.OtpGenerator;
import ru.valvaria.a2fa.otp.TotpGenerator;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.rh.ResHandler;
import ru.valvaria.a2fa.tools.Error;

public class ConfirmDialogFragment extends DialogFragment {
    private static final String ARG_ACCOUNT_ID = "accountId";
    private static final String ARG_TAP_TYPE = "tapType";
    /**
     * Marker key meaning a tap type was supplied, because Bundle.getBoolean alone cannot tell an
     * absent value from false.
     */
    private static final String ARG_TAP_NULL = "tapNull";

    /**
     * Null means wait for the user; true or false makes onCreateView confirm or reject without a
     * tap.
     */
    private Boolean m_isConfirmReject = null;
    private long m_accountId;
    /**
     * Resolved by id in onCreate and left null if not found; most later steps then return early.
     */
    Account m_account = null;
    AccountsLiveData.JasAccountState m_accountState = null;

    /**
     * Set true in beginAcceptToken; while true, onAccountStates ignores updates so the progress
     * states this dialog publishes do not dismiss it.
     */
    private boolean m_confirming = false;

    private enum UserResponse {
        CONFIRM,
        REJECT
    }
    /**
     * Records which button was chosen; startWaiting and onAcceptTokenActiveOk branch on it, and it
     * stays null if no request was started.
     */
    private UserResponse login;

    private ProgressBar confirmRejectProgressBar;
    private FloatingActionButton confirmButton;
    private TextView requestToLoginTextView;
    private TextView waitingTextView;
    private TextView waitingBottomTextView;
    private TextView successTextView;

    private TextView countdownTimerTextView;
    private ImageView rejectButton;
    private ImageView successRejectImageView;
    private ImageView successConfirmImageView;

    /**
     * Set on the tick that shows the TOTP countdown, so the buttons are disabled and dimmed only
     * once per wait rather than on every tick.
     */
    private boolean m_isCountdownVisible = false;
    /**
     * Code expiry and generation time from the last confirm; copied to the account only in
     * onAcceptTokenOk.
     */
    private Date m_totpLastLiveDate;
    private Date m_totpStartLiveDate;

    /**
     * Builds the arguments bundle for this fragment.
     *
     * @return arguments holding the account id and the optional tap type.
     */
    public static Bundle makeArgs(long accountId, @Nullable Boolean tapType) {
        Bundle args = new Bundle();
        args.putLong(ARG_ACCOUNT_ID, accountId);
        // With a null tapType neither key is written, so onCreate leaves m_isConfirmReject null.
        if (tapType != null) {
            args.putString(ARG_TAP_NULL, "something");
            args.putBoolean(ARG_TAP_TYPE, tapType);
        }
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // -1 stands for a missing id and is handled just below.
            m_accountId = getArguments().getLong(ARG_ACCOUNT_ID, -1);
            if (getArguments().getString(ARG_TAP_NULL, null) != null) {
                m_isConfirmReject = getArguments().getBoolean(ARG_TAP_TYPE);
            }
            // This return also skips registering the state observer, so such an instance never
            // reacts to state changes.
            if (m_accountId ==  -1) {
                (NavHostFragment.findNavController(ConfirmDialogFragment.this)).popBackStack();
                Toast.makeText(requireActivity(), "Не удалось найти аккаунт", Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // Throws if the accounts list has not been loaded yet; the first entry with the id
            // wins.
            for (Account account : Objects.requireNonNull(App.instance().accountsLiveData().accounts().getValue())) {
                if (account.id == m_accountId) {
                    m_account = account;
                    break;
                }
            }

            // A state is matched only once the account was found, by comparing its m_accountId
            // with the account's id.
            for (AccountsLiveData.JasAccountState state : Objects.requireNonNull(App.instance().accountsLiveData().jasAccountStates().getValue())) {
                if (m_account != null && m_account.id == state.m_accountId) {
                    m_accountState = state;
                    break;
                }
            }
        }

        m_confirming = false;

        // Uses the fragment as lifecycle owner, so onAccountStates is called with the current list
        // once the fragment starts and on each later setValue.
        App.instance().accountsLiveData().jasAccountStates().observe(this, this::onAccountStates);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Must be requested before the dialog gets its content, which happens after this method
        // returns the view.
        requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View inflatedView = View.inflate(requireActivity(), R.layout.fragment_confirm, null);

        if (m_account != null) {
            ((TextView)inflatedView.findViewById(R.id.resource_textView)).setText(getString(R.string.resource, m_account.issuer));
            // Stays empty when the state has no metadata, which clears the metadata field.
            String metaData = "";

            if (m_accountState != null) {
                if (m_accountState.m_activeMetaData != null && !m_accountState.m_activeMetaData.isEmpty()) {
                    metaData += m_accountState.m_activeMetaData;
                }
                // m_activeTime holds seconds and is multiplied by 1000 for SimpleDateFormat; zero
                // means no time, so the date and time fields keep their layout text.
                if (m_accountState.m_activeTime != 0) {
                    SimpleDateFormat f1 = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

                    SimpleDateFormat f2 = new SimpleDateFormat("HH:mm", Locale.getDefault());

                    ((TextView)inflatedView.findViewById(R.id.date_textView)).setText(getString(R.string.date, f1.format(m_accountState.m_activeTime * 1000 )));
                    ((TextView)inflatedView.findViewById(R.id.time_textView)).setText(getString(R.string.time, f2.format(m_accountState.m_activeTime * 1000)));
                }
            }

            ((TextView)inflatedView.findViewById(R.id.metadata_value_textView)).setText(metaData);
        }

        confirmRejectProgressBar = inflatedView.findViewById(R.id.confirm_progressBar);
        confirmButton = inflatedView.findViewById(R.id.confirm_button);
        rejectButton = inflatedView.findViewById(R.id.reject_button);
        requestToLoginTextView = inflatedView.findViewById(R.id.request_to_login_textView);
        waitingTextView = inflatedView.findViewById(R.id.waiting_textView);

        countdownTimerTextView = inflatedView.findViewById(R.id.countdown_timer_textView);

        waitingBottomTextView = inflatedView.findViewById(R.id.waiting_bottom_textView);
        successConfirmImageView = inflatedView.findViewById(R.id.success_confirm_imageView);
        successRejectImageView = inflatedView.findViewById(R.id.success_reject_imageView);
        successTextView = inflatedView.findViewById(R.id.success_textView);

        // mutate() gives this bar its own drawable copy, so the grey filter does not tint other
        // views sharing the same drawable.
        confirmRejectProgressBar.getIndeterminateDrawable().mutate().setColorFilter(0xFF888888, PorterDuff.Mode.SRC_IN);

        // The TOTP countdown loop runs only when a live date was stored by an earlier confirm.
        if (m_account != null && m_account.jas != null && m_account.jas.totpLastLiveDate != null) {
            mHandler.post(mCheckLastLiveDate);
        }


        confirmButton.setOnClickListener(view -> {
            onConfirmRejectLogin(true);
        });

        rejectButton.setOnClickListener((View view) -> {
            onConfirmRejectLogin(false);
        });

        // Automatic action runs only when the stored code expiry is not in the future; for
        // example, expiry at 120 s and now 100 s gives 20, so nothing is sent and the user must
        // tap after the wait.
        if (m_account != null && m_account.jas != null && m_isConfirmReject != null) {
            if (m_account.jas.totpLastLiveDate != null) {
                long lastTimeDate = (m_account.jas.totpLastLiveDate.getTime() / 1000);
                long currentTime =  (new Date().getTime()/ 1000);

                long countdown = lastTimeDate - currentTime;

                if (countdown <= 0) {
                    onConfirmRejectLogin(m_isConfirmReject);
                }
            } else {
                onConfirmRejectLogin(m_isConfirmReject);
            }
        }

        return inflatedView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        //makes the dialog appear from the bottom
        //noinspection ConstantConditions
        dialog.getWindow().getAttributes().windowAnimations =
                R.style.MyAnimation_Window;

        //the wrapping code allows the dialog to take up the whole width of the screen
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        attributes.width = getResources().
                getDisplayMetrics().widthPixels;
        window.setAttributes(attributes);

        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set here because the dialog window exists by now; the inset drawable replaces the
        // default dialog background.
        requireDialog().getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.confirm_dialog_inset, App.instance().getTheme()));
    }

    private void onAccountStates(List<AccountsLiveData.JasAccountState> accountStates) {
        if (accountStates == null || m_account == null) {
            return;
        }

        if (m_confirming) {
            return; // blocking any updates
        }

        for (AccountsLiveData.JasAccountState state : accountStates) {
            if (state.m_accountId != m_account.id) {
                continue;
            }

            // An AVAILABLE state is kept as the latest; any other state for this account closes
            // the dialog.
            if (state.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE) {
                m_accountState = state;
            } else {
                // state is no longer available - closing dialog
                dismiss();
            }
            // Only the first entry for this account is considered.
            break;
        }
    }

    /**
     * Shared handler for both buttons and for the automatic action; it needs the account, its jas
     * data and its state, and logs and does nothing without them.
     */
    private void onConfirmRejectLogin(boolean isConfirm) {

        if (m_account == null || m_account.jas == null || m_accountState == null)
        {
            Log.d("SupLog", "account, its server data or its state is null");
            return;
        }

        login = isConfirm ? UserResponse.CONFIRM : UserResponse.REJECT;


        String otp = null;

        // A reject sends a null code; only a confirm generates one.
        if (isConfirm) {
            OtpGenerator generator = Otp.create(m_account);
            TotpGenerator totp = generator.totp();

            if (totp != null) {
                try {
                    // Generation time is kept so mCheckLastLiveDate can later find the time window
                    // in which the code was used.
                    m_totpStartLiveDate = new Date();
                    TotpGenerator.Code code = totp.generate(m_totpStartLiveDate);
                    otp = code.code;
                    m_totpLastLiveDate = code.liveDate;
                } catch (Exception e) {
                    Error.showToast(Error.builder().setMessageID(R.string.errorGenerateOtpCode).build());
                    return;
                }
            } else {
                HotpGenerator hotp = generator.hotp();

                if (hotp != null) {
                    try {
                        // generateNew advances the HOTP counter, so the new counter and date are
                        // written to the account and saved before the request is sent, whatever
                        // the server answers.
                        otp = hotp.generateNew();
                    } catch (Exception e) {
                        Error.showToast(Error.builder().setMessageID(R.string.errorGenerateOtpCode).build());
                        return;
                    }

                    if (m_account.otp != null) {
                        m_account.otp.h.counter = hotp.counter();
                        m_account.otp.h.date = new Date();
                    } else {
                        Log.d("SupLog", "Otp is null");
                    }

                    App.instance().accountsLiveData().setHotpCounter(m_account.id,
                            m_account.otp.h.counter,
                            m_account.otp.h.date,
                            RH.error(Error.builder().setMessageID(R.string.errorSaveData).buildConsumerAdapter(Error::showToast)));
                }
            }

            // Also reached when the account has neither a TOTP nor an HOTP generator.
            if (otp == null) {
                return; // generate failed, skipping sending command to App server
            }
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.getDefault());
        String date = df.format(new Date());
        // Offset is computed for the current instant so daylight saving is included; for -16200 s,
        // hours is -4 and minutes is -30, because Java's remainder keeps the sign, and Math.abs
        // with the sign char gives "-04:30".
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000; // offset in sec
        int hours = offset / 3600; // in hours
        int minutes = offset % 3600 / 60; // in minutes
        // Result is the local time with milliseconds followed by the offset, for example "+03:00"
        // for 10800 s.
        String timeZone = date + (offset >= 0 ? '+' : '-') + String.format(Locale.getDefault(), "%02d:%02d",
                Math.abs(hours), Math.abs(minutes));

        String logID = "";
        if (m_account.jas != null) {
            logID = "acceptToken." + m_account.jas.address + "." + m_account.jas.tokenUID;
        }

        // beginAcceptToken() is evaluated as an argument, so the UI switches to waiting and the
        // state is locked before the request is issued.
        App.instance().httpClient().acceptToken(logID, m_account.jas.address, m_account.jas.tokenUID, m_accountState.m_activeSessionId,
                m_account.jas.authkey, otp, timeZone, beginAcceptToken());
    }

    /**
     * Marks the request as started and returns the response handler; the outcome is routed to
     * onAcceptTokenOk or onAcceptTokenFail and to onAcceptTokenActiveOk or
     * onAcceptTokenActiveFail, with an error toast attached.
     */
    private ResHandler<String> beginAcceptToken() {
        // Must come before setConfirmState, whose setValue calls onAccountStates at once; without
        // the lock the non-AVAILABLE state would dismiss the dialog.
        m_confirming = true; // locking status update to one state
        setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.CONFIRM_PROGRESS, null);

        startWaiting();

        // define consumer to handle response
        return RH.list(RH.mt(RH.consumer(this::onAcceptTokenOk, this::onAcceptTokenFail)),
                RH.barrier(
                        RH.live(this, RH.consumer(this::onAcceptTokenActiveOk, this::onAcceptTokenActiveFail)),
                        RH.error(Error.builder().setMessageID(R.string.errorConfirmLogin).buildConsumerAdapter(Error::showToast))));
    }

    /**
     * Stores the returned session id as m_confirmedSessionId and saves the TOTP dates only after
     * the server accepts, so a failed send leaves the next tap unblocked.
     */
    private void onAcceptTokenOk(String sessionID) {
        setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.UPDATING, sessionID);

        if (m_totpLastLiveDate != null) {
            if (m_account.jas != null) {
                m_account.jas.totpLastLiveDate = m_totpLastLiveDate;
                m_account.jas.totpStartLiveDate = m_totpStartLiveDate;
            }
            App.instance().accountsLiveData().setJasTotpLastLiveDate(m_accountId, m_totpLastLiveDate,
                    RH.error(Error.builder().setMessageID(R.string.errorSaveData).buildConsumerAdapter(Error::showToast)));
        }
    }

    /**
     * A failure also moves the state to UPDATING, with no session id.
     */
    private void onAcceptTokenFail(Exception e) {
        setConfirmState(AccountsLiveData.JasAccountState.ConfirmState.UPDATING, null);
    }

    /**
     * Null login means no button choice was recorded, so the dialog just closes.
     */
    private void onAcceptTokenActiveOk(String sessionID) {
        if (login == UserResponse.CONFIRM) {
            onConfirm();
        } else if (login == UserResponse.REJECT){
            onReject();
        } else {
            dismiss();
        }
    }

    /**
     * Closes the dialog and opens the error screen with the error packed into its arguments.
     */
    private void onAcceptTokenActiveFail(Exception e) {
        dismiss();
        final Error error = Error.builder().setMessageID(R.string.errorConfirmLogin).build(e);
        (NavHostFragment.findNavController(this)).navigate(R.id.fragmentError, Error.info(error).toBundle());
    }

    /**
     * Edits the entry for this account inside the shared list in place, then republishes that same
     * list so every observer is called.
     */
    private void setConfirmState(AccountsLiveData.JasAccountState.ConfirmState state, @Nullable String sessionID) {
        List<AccountsLiveData.JasAccountState> accountStates = App.instance().accountsLiveData().jasAccountStates().getValue();
        if (accountStates == null) {
            return;
        }

        for (AccountsLiveData.JasAccountState accountState : accountStates) {
            if (accountState.m_accountId != m_accountId) {
                continue;
            }

            // Publishes only when the state changes or a session id must be stored; this avoids
            // extra observer calls.
            if (accountState.m_confirmState != state || sessionID != null) {
                accountState.m_confirmState = state;

                if (sessionID != null) {
                    accountState.m_confirmedSessionId = sessionID;
                }
                App.instance().accountsLiveData().jasAccountStates().setValue(accountStates); // sending accountState update
            }
            break;
        }
    }

    /** animations of processing request, hiding confirm / reject buttons**/
    private void startWaiting() {
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(requestToLoginTextView, "alpha", 1.0f, 0.0f);
        anim1.setDuration(300);

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(waitingTextView, "alpha", 0.0f, 1.0f);
        anim2.setDuration(300);

        anim1.start();
        anim2.start();

        confirmRejectProgressBar.setVisibility(View.VISIBLE);

        ObjectAnimator anim3 = ObjectAnimator.ofFloat(confirmButton, "alpha", 1.0f, 0.0f);
        anim3.setDuration(150);

        ObjectAnimator anim4 = ObjectAnimator.ofFloat(rejectButton, "alpha", 1.0f, 0.0f);
        anim4.setDuration(150);

        anim3.start();
        anim4.start();

        confirmButton.setEnabled(false);
        rejectButton.setEnabled(false);

        // The bottom line appears here only for a confirm; onReject shows it when the answer
        // arrives.
        if (login == UserResponse.CONFIRM) {
            waitingBottomTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the TOTP loop first, since it would otherwise re-enable the buttons when the window
     * ends, then starts the auto-close countdown.
     */
    private void onConfirm() {
        confirmRejectProgressBar.setVisibility(View.INVISIBLE);

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(waitingTextView, "alpha", 1.0f, 0.0f);
        anim1.setDuration(300);

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(successTextView, "alpha", 0.0f, 1.0f);
        anim2.setDuration(300);

        anim1.start();
        anim2.start();

        mHandler.removeCallbacks(mCheckLastLiveDate);
        mCheckStatusHandler.post(mCheckStatusRunnable);

        successConfirmImageView.setVisibility(View.VISIBLE);
    }

    private void onReject() {
        confirmRejectProgressBar.setVisibility(View.INVISIBLE);

        successTextView.setText("Отклонено");

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(waitingTextView, "alpha", 1.0f, 0.0f);
        anim1.setDuration(300);

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(successTextView, "alpha", 0.0f, 1.0f);
        anim2.setDuration(300);

        anim1.start();
        anim2.start();

        mHandler.removeCallbacks(mCheckLastLiveDate);
        waitingBottomTextView.setVisibility(View.VISIBLE);
        mCheckStatusHandler.post(mCheckStatusRunnable);

        successRejectImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Created with the no-argument constructor on the main thread, so both loops run on the UI
     * thread and may touch views.
     */
    Handler mCheckStatusHandler = new Handler();

    /**
     * Ticks once a second: it shows 3, 2, 1 and, on the tick where the counter is 0, clears the
     * app flag and dismisses. Dismissal allows state loss because the tick can fire after the
     * state is saved.
     */
    private final Runnable mCheckStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (buttonCountdownCounter == 0) {
                waitingBottomTextView.setText(getResources().
                        getQuantityString(R.plurals.autoCloseAfter_seconds, buttonCountdownCounter, buttonCountdownCounter));
                App.instance().m_isConfirmDialogOpen = false;
                try{
                    dismissAllowingStateLoss();
                } catch (Exception ex) {}
            }

            waitingBottomTextView.setText(getResources().
                    getQuantityString(R.plurals.autoCloseAfter_seconds, buttonCountdownCounter, buttonCountdownCounter));
            buttonCountdownCounter--;

            // Reschedules itself; the loop is removed in onDestroyView.
            mCheckStatusHandler.postDelayed(this, 1000);
        }
    };

    Handler mHandler = new Handler();

    /**
     * Seconds before auto-close; reset to 3 in onDismiss.
     */
    int buttonCountdownCounter = 3;

    /**
     * Runs every second while the dialog is shown and blocks both buttons while the last used TOTP
     * code's window is still open. Example: period 30, current time 100 s gives window 3 and a
     * next boundary of 120; an issue time of 90 or 95 lies inside [90, 120), so the countdown
     * is 20 s; an issue time of 85 gives 0.
     */
    private final Runnable mCheckLastLiveDate = new Runnable() {

        @Override
        public void run() {

            long countdown = 0;
            // Without jas data, OTP settings or a stored start date, the countdown stays 0 and the
            // buttons stay enabled.
            if (m_account.jas != null && m_account.otp != null && m_account.jas.totpStartLiveDate != null) {
                long issueTime = m_account.jas.totpStartLiveDate.getTime() / 1000;
                long currentTime =  (new Date().getTime()/ 1000);


                // Read from the account's otp.t settings; window numbers come from integer
                // division of epoch seconds.
                long period = m_account.otp.t.period;
                long timeWindow = currentTime / period;

                long roundedCurrentTime = (timeWindow + 1) * period;

                if (issueTime < roundedCurrentTime && issueTime >= (roundedCurrentTime - period)) {
                    countdown = roundedCurrentTime - currentTime; // time before next generated keys
                }
                // else issueTime from other generation time window - return 0
            }

            // countdown will be 0 after previous window and n seconds before next window
            if (countdown > 0 ) {
                // Disabling and dimming are applied only on the first positive tick; later ticks
                // update just the text.
                if (!m_isCountdownVisible) {
                    countdownTimerTextView.setVisibility(View.VISIBLE);
                    confirmButton.setEnabled(false);
                    rejectButton.setEnabled(false);

                    confirmButton.setAlpha(0.4f);
                    rejectButton.setAlpha(0.4f);

                    m_isCountdownVisible = true;
                }

                countdownTimerTextView.setText(
                        getResources().getQuantityString(R.plurals.useless_otp_wait, (int)countdown, (int)countdown));
            } else if (m_isCountdownVisible) {
                countdownTimerTextView.setVisibility(View.INVISIBLE);

                confirmButton.setEnabled(true);
                rejectButton.setEnabled(true);

                confirmButton.setAlpha(1f);
                rejectButton.setAlpha(1f);

                m_isCountdownVisible = false;
            }

            // Repeats until onConfirm, onReject or onDestroyView removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog  = getDialog();
        if (dialog != null) {
            // Width is set here because the window only gets its final layout once the dialog is
            // shown; otherwise it keeps its default size.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        App.instance().m_isConfirmDialogOpen = false;
        // Restores the auto-close countdown so a later run starts again from 3.
        buttonCountdownCounter = 3;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Republishes the unchanged state list after one second on the main thread, so every
        // remaining observer of jasAccountStates reads the entries this dialog edited in place.
        new Handler().postDelayed(() -> {
            App.instance().accountsLiveData().jasAccountStates().setValue(App.instance().accountsLiveData().jasAccountStates().getValue());
        }, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops both loops so no tick touches views after they are destroyed.
        mCheckStatusHandler.removeCallbacks(mCheckStatusRunnable);
        mHandler.removeCallbacks(mCheckLastLiveDate);
    }
}
