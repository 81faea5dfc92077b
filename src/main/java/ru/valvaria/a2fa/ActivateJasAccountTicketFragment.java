/*
 * Activates a JAS account ticket passed in the fragment arguments and saves the resulting account.
 * onCreateView restores the ticket and an optional PIN, then sends the activation request while a
 * waiting dialog is shown. On success, the returned otp URI is parsed into an Account, tagged
 * MOBILE or OTP, and put into the accounts store. Failures navigate to the error fragment. An
 * identical-account conflict instead opens a dialog, and the put is repeated with the chosen
 * overwrite or duplicate solution.
 */
package ru.valvaria.a2fa;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.fragment.NavHostFragment;

import java.util.concurrent.atomic.AtomicReference;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.http.HttpClient;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.rh.ResHandler;
import ru.valvaria.a2fa.tools.Error;
import ru.valvaria.a2fa.tools.IdenticalAccountException;

public class ActivateJasAccountTicketFragment extends BaseFragment {
    JasAccountTicket m_ticket;

    /**
     * Stays null when the caller gave no PIN. Its presence also decides whether the error screen
     * offers a route back to PIN entry.
     */
    String m_pin = null;

    Account putAccount =  null;


    /**
     * The ticket travels as its toString form, which onCreateView turns back into an object
     * through JasAccountTicket.fromString. The pin key is left out for a null pin, so reading it
     * back yields null.
     */
    public static Bundle makeArgs(JasAccountTicket jasAccountTicket, String pin) {
        Bundle args = new Bundle();
        args.putString("jasAccountTicket", jasAccountTicket.toString());
        if (pin != null) {
            args.putString("pin", pin);
        }
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activate_jas_account_ticket, container, false);

        clearBackToolbarButton();

        // get args
        Bundle args = getArguments();
        if (args != null) {
            m_ticket = JasAccountTicket.fromString(args.getString("jasAccountTicket"));
            m_pin = args.getString("pin");
        }

        // Runs on every onCreateView, so each recreation of the view sends a new activation
        // request.
        activateTicket();

        return v;
    }

    private void activateTicket() {
        App.instance().httpClient()
                .activateJasTicket(null, m_ticket, m_pin,
                        beginActivateJasTicket());
    }

    private ResHandler<HttpClient.ActivateJasTicketResult> beginActivateJasTicket() {
        // The dialog is started before the request goes out; onActivateJasTicketOk and
        // onActivateJasTicketFail each stop it first.
        WaitingDialog.startWaiting(this, getString(R.string.textAccountActivating));
        // Success and failure reach the two consumers through RH.live bound to this fragment.
        // RH.error is paired with a toast built from errorActivateAccount.
        return RH.barrier(
                RH.live(this, RH.consumer(this::onActivateJasTicketOk, this::onActivateJasTicketFail)),
                RH.error(Error.builder()
                        .setMessageID(R.string.errorActivateAccount)
                        .buildConsumerAdapter(Error::showToast))
        );
    }

    private void onActivateJasTicketOk(HttpClient.ActivateJasTicketResult result) {
        WaitingDialog.stopWaiting();

        Account account = null;
        Error error = null;
        try {
            String uriString;
            // mobileotp is read first. Any exception from missing fields or from
            // Otp.accountFromUrl is turned into an errorActivateAccount error, leaving account
            // null.
            if (result.mobileotp != null) {
                uriString = result.mobileotp.otp;
            }
            else if (result.mobileauth != null) {
                uriString = result.mobileauth.otp;
            }
            else {
                throw new IllegalArgumentException("Field 'mobileotp' and 'mobileauth' is missing");
            }
            account = Otp.accountFromUrl(uriString);
        } catch (Exception ex) {
            error = Error.builder()
                    .setMessageID(R.string.errorActivateAccount)
                    .build(ex);
        }

        // account can only be null here if the try block threw, so error has already been built.
        if (account == null) {
            NavHostFragment.findNavController(this)
                    .navigate(R.id.action_activateJasAccountTicketFragment_to_fragmentError, Error.info(error).toBundle());
            return;
        }


        // mobileauth is tested first here, so a result carrying both fields takes its URI from
        // mobileotp but is typed MOBILE. The else branch always has mobileotp set, because the
        // earlier exception returned when both were null.
        if (result.mobileauth != null) {
            account.type = BaseAccount.Type.MOBILE;
            account.jas = new BaseAccount.Jas();
            account.jas.address = m_ticket.jasAddress;
            account.jas.tokenUID = result.mobileauth.tokenUID;
            account.jas.authkey = result.mobileauth.authkey;
        }
        else {
            account.type = BaseAccount.Type.OTP;
            // An OTP account gets JAS address and token details only when the server sent a
            // tokenUID; otherwise jas is not touched here.
            if (result.mobileotp.tokenUID != null) {
                account.jas = new BaseAccount.Jas();
                account.jas.address = m_ticket.jasAddress;
                account.jas.tokenUID = result.mobileotp.tokenUID;
            }
        }

        // Kept so showRewriteDialog can resubmit the same object after this first put reports an
        // identical account.
        putAccount = account;

        // UNKNOWN means no decision about identical tokens has been made yet. An
        // IdenticalAccountException from this put leads to the overwrite-or-duplicate dialog.
        App.instance().accountsLiveData()
                .put(account, BaseAccount.IdenticalTokensSolution.UNKNOWN,
                        RH.barrier(
                                RH.live(this, RH.consumer(this::onSaveAccountOk, this::onSaveAccountFail)),
                                RH.error(Error.builder()
                                        .setMessageID(R.string.errorSaveData)
                                        .buildConsumerAdapter(Error::showToast))
                        )
                );
    }

    private void onActivateJasTicketFail(Exception ex) {
        WaitingDialog.stopWaiting();

        Error.Info errInfo = Error.info(Error.builder()
                .setMessageID(R.string.errorActivateAccount)
                .build(ex));

        // Only PIN-based activations get an error-screen button leading back to PIN entry, rebuilt
        // from the same ticket with the flag set to true.
        if (m_pin != null) {
            errInfo.navResId = R.id.action_fragmentError_to_enterJasTicketPinFragment;
            errInfo.navArgs = EnterJasTicketPinFragment.makeArgs(m_ticket, true);
        }

        NavHostFragment.findNavController(this)
                .navigate(R.id.action_activateJasAccountTicketFragment_to_fragmentError, errInfo.toBundle());
    }

    /**
     * Posting the new id on addedAccount notifies observers of the accounts store before this
     * screen is popped.
     */
    private void onSaveAccountOk(Long accountId) {

        // вызываем обработчики события связанного с добавлением аккаунтов
        App.instance().accountsLiveData().addedAccount().postValue(accountId);

        // close self
        NavHostFragment.findNavController(this).popBackStack();
    }

    private void onSaveAccountFail(Exception ex) {
        // Only an identical-account conflict offers the user a choice; every other save failure
        // goes to the error screen with errorSaveData.
        if(ex instanceof IdenticalAccountException){
            showRewriteDialog(putAccount);
        }else {
            NavHostFragment.findNavController(this)
                    .navigate(R.id.action_activateJasAccountTicketFragment_to_fragmentError,
                            Error.info(Error.builder()
                                            .setMessageID(R.string.errorSaveData)
                                            .build(ex))
                                    .toBundle());
        }
    }

    private void showRewriteDialog(Account account) {
        // The AtomicReference lets the button lambdas record a choice that the dismiss listener
        // reads later. It starts as UNKNOWN.
        AtomicReference<BaseAccount.IdenticalTokensSolution> res = new AtomicReference<>(BaseAccount.IdenticalTokensSolution.UNKNOWN);

        // Because the dialog is not cancelable, it closes only through its buttons. Both buttons
        // dismiss it, and the dismiss listener then repeats the put with the recorded solution,
        // routing the outcome to the same save handlers.
        AlertDialog alertDialog = new AlertDialog.Builder(requireContext())
                .setMessage(R.string.overwriteOrDuplicateAccount)
                .setCancelable(false)
                .setNegativeButton(R.string.overwrite, (dialog, which) -> res.set(BaseAccount.IdenticalTokensSolution.OVERWRITE))
                .setNeutralButton(R.string.duplicate, (dialog, which) -> res.set(BaseAccount.IdenticalTokensSolution.DUPLICATE))
                .setOnDismissListener(dialog -> {
                    App.instance().accountsLiveData()
                            .put(account, res.get(),
                                RH.barrier(
                                    RH.live(this, RH.consumer(this::onSaveAccountOk, this::onSaveAccountFail)),
                                    RH.error(Error.builder()
                                            .setMessageID(R.string.errorSaveData)
                                            .buildConsumerAdapter(Error::showToast))
                                )
                    );
                })
                .create();
        alertDialog.show();
    }
}
