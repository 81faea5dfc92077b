/*
 * Shows a list of account cards in a RecyclerView, with OTP codes and countdowns, push labels and
 * mobile-confirmation status icons. Each Item keeps the model state for one account in an
 * ItemData; each call to updateItems recomputes that state and refreshes the visible holder. Each
 * AccountViewHolder keeps its own ItemData copy of what it last drew, so it redraws only the
 * fields that differ. The selected position is shared by the adapter and its holders: it drives
 * background colours, drag start and the choice between copying a code and toggling selection.
 * After a drag, onItemMove reorders m_items in memory and saveNewPosition persists that order.
 */
package ru.valvaria.a2fa;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.otp.HotpGenerator;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.otp.OtpGenerator;
import ru.valvaria.a2fa.otp.TotpGenerator;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.Error;

/**
 * Adapter for the account list that also takes drag moves through ItemTouchHelperAdapter; it
 * reports selection, drag and confirm events back through Listener.
 */
public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountViewHolder>
        implements ItemTouchHelperAdapter {
    /**
     * getItemViewType returns only this value, so every card uses the same layout.
     */
    private static final int TYPE_ACCOUNT = 0;
    /**
     * Milliseconds (3 s) that a newly added account stays highlighted; Item.update checks it.
     */
    private static final long m_addedAccountDuration = 3 * 1000;

    private final Listener m_listener;
    /**
     * Item order equals adapter position; onItemMove reorders this list in place and
     * saveNewPosition persists that order.
     */
    private final List<Item> m_items = new ArrayList<>();
    /**
     * Set only while attached, so updateViewHolder does nothing before attach or after detach.
     */
    private RecyclerView m_list = null;
    /**
     * Adapter index of the selected card, or NO_POSITION. While set, drags are allowed and
     * clicking a code toggles selection instead of copying the code.
     */
    private int m_selectedPosition = RecyclerView.NO_POSITION;

    /**
     * Callbacks to the screen that hosts the list; onAccountSelect(null) means the selection was
     * cleared.
     */
    public interface Listener {
        void onAccountSelect(final Account account);
        void closeReorderIcons();
        void showReorderIcons();
        void onDragDetach();
        void onDragAttach();
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
        void showConfirmFragment(long accountId, Boolean auto);
        void showErrorWindow(String message);
    }

    public AccountsAdapter(final Listener listener) {
        m_listener = listener;
    }


    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves the item by adjacent swaps so the items in between shift one step. Example: from 1
        // to 3 swaps (1,2) then (2,3), so the item at 1 ends at 3 and the items at 2 and 3 move to
        // 1 and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(m_items, i, i + 1);
            }
            // The selection follows the moved item. A selection inside the shifted range moves one
            // step back: a selection at 2 becomes 1 in the example above.
            if (m_selectedPosition == fromPosition) {
                m_selectedPosition = toPosition;
            } else if (m_selectedPosition > fromPosition && m_selectedPosition <= toPosition) {
                --m_selectedPosition;
            }
        } else {
            // Moving upward works the same way in reverse, and the shifted items move one step
            // forward.
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(m_items, i, i - 1);
            }

            if (m_selectedPosition == fromPosition) {
                m_selectedPosition = toPosition;
            } else if (m_selectedPosition < fromPosition && m_selectedPosition >= toPosition) {
                ++m_selectedPosition;
            }
        }
        // After the move, every holder in the range is refreshed because updateSelection compares
        // each holder's adapter position with m_selectedPosition. Without this, a highlight could
        // stay on the wrong card.
        notifyItemMoved(fromPosition, toPosition);
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i <= toPosition; ++i) {
                updateViewHolder(i);
            }
        } else {
            for (int i = fromPosition; i >= toPosition; --i) {
                updateViewHolder(i);
            }
        }
    }




    @NonNull
    @Override
    public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_account, parent, false);
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AccountViewHolder holder, int position) {
        holder.bindItem(m_items.get(position));
    }

    @Override
    public int getItemCount() {
        return m_items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        return TYPE_ACCOUNT;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        m_list = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        if (m_list == recyclerView) {
            m_list = null;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull AccountViewHolder holder) {
        // Refreshes a holder as it comes back on screen, so it shows item changes that
        // updateViewHolder skipped while it was not laid out.
        holder.update();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull AccountViewHolder holder) {
    }

    @Override
    public void onViewRecycled(@NonNull AccountViewHolder holder) {
    }

    /**
     * Replaces the whole list. Any selection is cleared and reported as null because the old
     * positions no longer mean anything. Each account takes the first state whose id matches;
     * otherwise it gets NONE and no error. A null accounts list gives an empty adapter.
     */
    public void setItems(final List<Account> accounts,
                         final List<AccountsLiveData.JasAccountState> states) {
        m_items.clear();
        if (m_selectedPosition != RecyclerView.NO_POSITION) {
            m_selectedPosition = RecyclerView.NO_POSITION;
            m_listener.onAccountSelect(null);
        }

        if (accounts != null) {
            for (int i = 0; i != accounts.size(); ++i) {
                final Account account = accounts.get(i);
                AccountsLiveData.JasAccountState.ConfirmState confirmState =
                        AccountsLiveData.JasAccountState.ConfirmState.NONE;
                Error.Info errorBody = null;
                if (states != null) {
                    for (final AccountsLiveData.JasAccountState state : states) {
                        if (state.m_accountId == account.id) {
                            confirmState = state.m_confirmState;
                            errorBody = state.m_errorBody;
                            break;
                        }
                    }
                }
                m_items.add(new Item(account, confirmState, errorBody));
            }
        }
        // Rebinds every visible card, which resets each holder's ItemData through bindItem.
        notifyDataSetChanged();
    }

    /**
     * Updates the confirm state and error of items whose id appears in states. Items with no match
     * keep their old values. states must not be null. Visible holders are pushed directly, without
     * notifying the adapter.
     */
    public void setAccountStates(final List<AccountsLiveData.JasAccountState> states) {
        for (int i = 0; i != m_items.size(); ++i) {
            final Item item = m_items.get(i);
            for (final AccountsLiveData.JasAccountState state : states) {
                if (state.m_accountId == item.m_account.id) {
                    item.m_data.m_confirmState = state.m_confirmState;
                    item.m_data.error = state.m_errorBody;
                    updateViewHolder(i);
                    break;
                }
            }
        }
    }

    /**
     * Recomputes each item's OTP and highlight state and refreshes only holders whose item reports
     * a change. TOTP countdowns and highlight expiry advance only when this is called.
     */
    public void updateItems() {
        for (int i = 0; i != m_items.size(); ++i) {
            m_items.get(i).update(i);
        }
    }

    @Nullable
    public Account getSelectedAccount() {
        // Reads the item at the stored index, so the index must stay valid. setItems resets it for
        // that reason.
        return m_selectedPosition == RecyclerView.NO_POSITION ?
                null : m_items.get(m_selectedPosition).m_account;
    }

    /**
     * Repaints the previously selected card before telling the listener, so its selected
     * background is removed.
     */
    public void clearSelectedAccount() {
        if (m_selectedPosition != RecyclerView.NO_POSITION) {
            final int oldPosition = m_selectedPosition;
            m_selectedPosition = RecyclerView.NO_POSITION;
            updateViewHolder(oldPosition);
            m_listener.onAccountSelect(null);
        }
    }

    /**
     * With fewer than two items the call is ignored. Otherwise the matching item is stamped with
     * the current time, which restarts its 3 s highlight on a repeated call, then it is
     * highlighted once and scrolled into view. Unknown ids do nothing.
     */
    public void accountAdded(final long accountID) {
        if (m_items.size() < 2) {
            return;
        }
        for (int i = 0; i != m_items.size(); ++i) {
            final Item item = m_items.get(i);
            if (item.m_account.id != accountID) {
                continue;
            }
            item.m_accountAddDate = new Date();
            if (!item.m_data.m_accountAdded) {
                item.m_data.m_accountAdded = true;
                updateViewHolder(i);
            }
            if (m_list != null) {
                m_list.scrollToPosition(i);
            }
            break;
        }
    }

    /**
     * Reaches only holders that are currently laid out. Off-screen positions find no holder and
     * pick up their state later through bindItem and onViewAttachedToWindow.
     */
    private void updateViewHolder(int position) {
        if (m_list == null) {
            return;
        }
        final RecyclerView.ViewHolder holder = m_list.findViewHolderForAdapterPosition(position);
        if (holder instanceof AccountViewHolder) {
            ((AccountViewHolder) holder).update();
        }
    }

    /**
     * Collects the accounts in their current display order and saves them; a failed save shows an
     * error toast instead of throwing.
     */
    public void saveNewPosition() {
        final ArrayList<Account> accountsToSave = new ArrayList<>();

        for (int i=0; i < m_items.size(); i++) {
            accountsToSave.add(m_items.get(i).m_account);
        }

        try {
            App.instance().accountsLiveData().saveNewPositions(accountsToSave);
        } catch (Exception e) {
            Error.showToast(Error.builder().setMessageID(R.string.errorSaveData).build(e));
        }
    }


    /**
     * One copy lives in each Item as the model and one in each holder as what is on screen. The
     * holder redraws a field only when the two differ. A value of -1 in the TOTP seconds means
     * there is no code.
     */
    static class ItemData {
        AccountsLiveData.JasAccountState.ConfirmState m_confirmState;
        boolean m_accountAdded = false;
        private Error.Info error = null;
        private TotpGenerator.Code m_totpCode = null;
        private long m_totpLiveSeconds = -1;
        private long m_totpEndSeconds = -1;
        private String m_hotpCode = null;
        private boolean m_hotpGenerateEnabled = false;
    }

    /**
     * Per-account model: the account, its OTP generator (null when Otp.create gives none) and the
     * time its add highlight started.
     */
    private class Item {
        final Account m_account;
        private final ItemData m_data = new ItemData();
        private OtpGenerator m_otp;
        private Date m_accountAddDate = null;
        private Item(final Account account,
                     AccountsLiveData.JasAccountState.ConfirmState confirmState, Error.Info error) {
            m_account = account;
            m_data.error = error;
            m_data.m_confirmState = confirmState;
            m_otp = Otp.create(m_account);
        }

        /**
         * Returns nothing itself, but refreshes the holder at position when the OTP state or the
         * highlight changed.
         */
        public void update(int position) {
            boolean needUpdateView = false;
            if (m_account.type == BaseAccount.Type.OTP && m_otp != null) {
                if (m_otp.totp() != null) {
                    // updateTotp always returns true, so TOTP cards are refreshed on every
                    // updateItems call and their countdown text stays current.
                    needUpdateView = updateTotp(m_otp.totp());
                } else if (m_otp.hotp() != null) {
                    needUpdateView = updateHotp();
                }
            }

            // Expires the add highlight. Example: added at t and updated at t+3.5 s gives an
            // interval of 3500 > 3000, so the highlight is cleared and the card repaints.
            if (m_accountAddDate != null) {
                long interval = (new Date()).getTime() - m_accountAddDate.getTime();
                if (interval > m_addedAccountDuration) {
                    m_accountAddDate = null;
                    if (m_data.m_accountAdded) {
                        m_data.m_accountAdded = false;
                        needUpdateView = true;
                    }
                }
            }

            if (needUpdateView) {
                updateViewHolder(position);
            }
        }

        /**
         * Keeps the cached code until its liveDate, in whole seconds, is not after now; then it
         * generates a new one. A generation failure leaves no code, which sets both second counts
         * to -1 and makes the holder show dashes. Example: liveDate at second 1000 and now at 985
         * gives 15 live seconds and an end second of 1000.
         */
        private boolean updateTotp(final TotpGenerator otp) {
            final Date now = new Date();
            final long nowSeconds = now.getTime() / 1000L;
            TotpGenerator.Code totpCode = m_data.m_totpCode;
            if (totpCode != null) {
                if ((totpCode.liveDate.getTime() / 1000L - nowSeconds) <= 0) {
                    totpCode = null;
                }
            }
            if (totpCode == null) {
                try {
                    totpCode = otp.generate(now);
                } catch (Exception e) {
                }
            }
            m_data.m_totpCode = totpCode;
            if (m_data.m_totpCode != null) {
                final long endSeconds = m_data.m_totpCode.liveDate.getTime() / 1000L;
                m_data.m_totpLiveSeconds = endSeconds - nowSeconds;
                m_data.m_totpEndSeconds = endSeconds;
            } else {
                m_data.m_totpLiveSeconds = -1;
                m_data.m_totpEndSeconds = -1;
            }
            return true;
        }

        /**
         * Enables HOTP generation once REGENERATE_DELAY_SECONDS have passed since the stored
         * generation date. With no OTP data the difference is the full epoch seconds, so
         * generation is enabled. It returns true only when the flag flips, so an unchanged HOTP
         * card is not redrawn.
         */
        private boolean updateHotp() {
            Date now = new Date();
            long diff = now.getTime() / 1000L -
                    (m_account.otp != null ? m_account.otp.h.date.getTime() / 1000L : 0L);
            boolean generateEnabled = diff >= HotpGenerator.REGENERATE_DELAY_SECONDS;
            if (m_data.m_hotpGenerateEnabled != generateEnabled) {
                m_data.m_hotpGenerateEnabled = generateEnabled;
                return true;
            }
            return false;
        }

        /**
         * Runs only for OTP accounts with a HOTP generator whose regenerate delay has passed. A
         * failed generation shows a toast and changes nothing else.
         */
        private void generateHotpCode(final int position) {
            if (m_account.type != BaseAccount.Type.OTP) {
                return;
            }
            final HotpGenerator otp = m_otp != null ? m_otp.hotp() : null;
            if (otp == null) {
                return;
            }
            if (!m_data.m_hotpGenerateEnabled) {
                return;
            }

            try {
                m_data.m_hotpCode = otp.generateNew();
            }
            catch (Exception ex) {
                Error.showToast(Error.builder().setMessageID(R.string.errorGenerateOtpCode).build());
                return;
            }

            if (m_account.otp != null) {
                m_account.otp.h.counter = otp.counter();
            }
            m_account.otp.h.date = new Date();
            // Persists the new counter and date; a save failure is reported by toast through the
            // RH error handler.
            App.instance().accountsLiveData().setHotpCounter(
                    m_account.id, m_account.otp.h.counter, m_account.otp.h.date,
                    RH.error(Error.builder().setMessageID(R.string.errorSaveData)
                            .buildConsumerAdapter(Error::showToast)));
            // The button is disabled straight away. The next updateHotp sees the date just stored,
            // so it stays disabled until the delay passes.
            m_data.m_hotpGenerateEnabled = false;
            updateViewHolder(position);
        }

        /**
         * TOTP copies the cached code and HOTP copies the last generated code. Nothing is copied
         * before a code exists or when no clipboard service is available.
         */
        private void copyOtpCodeToClipboard() {
            if (m_account.type != BaseAccount.Type.OTP) {
                return;
            }
            if (m_otp == null) {
                return;
            }
            String code = null;
            if (m_otp.totp() != null) {
                code = m_data.m_totpCode != null ? m_data.m_totpCode.code : null;
            } else if (m_otp.hotp() != null) {
                code = m_data.m_hotpCode;
            }
            if (code == null) {
                return;
            }
            final ClipboardManager clipboardManager = (ClipboardManager)App.instance()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                return;
            }
            clipboardManager.setPrimaryClip(ClipData.newPlainText("OTP code", code));
            App.instance().showInfoToast(R.string.messageCopiedToClipboard);
        }
    }

    /**
     * Card view: its own m_data and m_selected record what is currently drawn, and ViewData holds
     * the countdown animator.
     */
    class AccountViewHolder extends RecyclerView.ViewHolder {
        private Item m_item = null;
        private ItemData m_data = null;
        private boolean m_selected = false;
        private final TextView textOtpCode;
        private final TextView textOtpStatus;
        private final TextView textAccountIssuer;
        private final TextView textAccountUser;
        private final ImageView imageAccountAction;
        private final ProgressBar progressBarOtpStatus;
        private final ConstraintLayout progressBarOtpLayout;
        private ViewData m_viewData = null;

        AccountViewHolder(View view) {
            super(view);
            final View layoutOtp = view.findViewById(R.id.layoutOtp);
            final View layoutAction = view.findViewById(R.id.layoutAction);
            textOtpCode = view.findViewById(R.id.textOtpCode);
            textOtpStatus = view.findViewById(R.id.textOtpStatus);
            textAccountIssuer = view.findViewById(R.id.textAccountIssuer);
            textAccountUser = view.findViewById(R.id.textAccountUser);
            imageAccountAction = view.findViewById(R.id.imageAccountAction);
            progressBarOtpStatus = view.findViewById(R.id.progressBarOtpStatus);
            progressBarOtpLayout = view.findViewById(R.id.progressBarOtpLayout);
            final ImageView reorderIcon = view.findViewById(R.id.reorderIcon);

            // OTP taps go to generateHotpCode, which returns early for non-HOTP generators. MOBILE
            // taps open the confirm screen when AVAILABLE, or show the stored error message when
            // AVAILABLE_ERROR.
            layoutAction.setOnClickListener(clickView -> {
                if (m_item.m_account.type == BaseAccount.Type.OTP ) {
                    m_item.generateHotpCode(getAdapterPosition());
                }

                if (m_item.m_account.type == BaseAccount.Type.MOBILE) {
                    if (m_item.m_data.m_confirmState.equals(AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE)) {
                        m_listener.showConfirmFragment(m_item.m_account.id, null);
                    } else if (m_item.m_data.m_confirmState.equals(AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE_ERROR)){
                        if (m_item.m_data.error != null)
                            m_listener.showErrorWindow(m_item.m_data.error.message);
                    }
                }

            });
            // Drag starts on touch-down only while some card is selected. Returning false lets
            // other handling of the touch continue.
            reorderIcon.setOnTouchListener((v, event) -> {
                if (m_selectedPosition != RecyclerView.NO_POSITION) {
                    if ( event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
                        m_listener.onStartDrag(this);
                    }
                }
                return false;
            });

            // Without a selection a tap copies the code. In selection mode, tapping the selected
            // card leaves reorder mode, and tapping another card moves the selection and repaints
            // the old card.
            layoutOtp.setOnClickListener(clickView -> {
                if (m_selectedPosition == RecyclerView.NO_POSITION) {
                    m_item.copyOtpCodeToClipboard();
                    return;
                }

                final int position = getAdapterPosition();
                if (m_selectedPosition == position) {
                    m_selectedPosition = RecyclerView.NO_POSITION;
                    m_listener.onDragDetach();
                    m_listener.closeReorderIcons();
                    update();
                    m_listener.onAccountSelect(null);
                } else {
                    final int oldPosition = m_selectedPosition;
                    m_selectedPosition = position;
                    updateViewHolder(oldPosition);
                    update();
                    m_listener.onAccountSelect(m_item.m_account);
                }
            });
            // A long press on the selected card leaves reorder mode. On any other card it selects
            // that card and shows the reorder icons and drag handling. It returns true so no click
            // follows.
            layoutOtp.setOnLongClickListener(clickView -> {
                final int position = getAdapterPosition();
                if (m_selectedPosition == position) {
                    m_selectedPosition = RecyclerView.NO_POSITION;
                    m_listener.onDragDetach();
                    m_listener.closeReorderIcons();
                    update();
                    m_listener.onAccountSelect(null);
                } else {
                    final int oldPosition = m_selectedPosition;
                    m_selectedPosition = position;
                    if (oldPosition != RecyclerView.NO_POSITION) {
                        updateViewHolder(oldPosition);
                    }
                    m_listener.showReorderIcons();
                    m_listener.onDragAttach();
                    update();
                    m_listener.onAccountSelect(m_item.m_account);
                }
                return true;
            });
        }

        /**
         * A fresh ItemData makes every compared field differ from the item's, so the next update
         * redraws everything. m_accountAdded and m_selected are carried over because they describe
         * the background already painted on itemView.
         */
        void bindItem(final Item item) {
            m_item = item;

            final ItemData oldData = m_data;
            m_data = new ItemData();
            if (oldData != null) {
                m_data.m_accountAdded = oldData.m_accountAdded;
            }
            // Stops the old animator so it no longer drives the progress bar after the holder
            // shows another item.
            if (m_viewData != null && m_viewData.m_progressAnimation != null) {
                m_viewData.m_progressAnimation.cancel();
                m_viewData.m_progressAnimation = null;
            }
            m_viewData = new ViewData();
            textAccountIssuer.setText(item.m_account.issuer);
            textAccountUser.setText(item.m_account.name);
            // OTP and MOBILE cards need a generator; without one they take the error branch below.
            // PUSH and other types always pass this check.
            if ((m_item.m_account.type != BaseAccount.Type.OTP &&
                    m_item.m_account.type != BaseAccount.Type.MOBILE) || item.m_otp != null) {
                if (m_item.m_account.type == BaseAccount.Type.OTP) {
                    // Shows a row of dashes as long as the code until the first update supplies a
                    // code.
                    char[] code = new char[m_item.m_otp.digits()];
                    Arrays.fill(code, '-');
                    textOtpCode.setText(new String(code));
                    if (item.m_otp.totp() != null) {
                        imageAccountAction.setVisibility(View.GONE);
                        textOtpStatus.setText("");
                        // Progress uses a 0–300 scale. updateTotp maps live seconds over the
                        // period onto it: a period of 30 with 15 seconds left gives 150.
                        progressBarOtpStatus.setMax(300);
                        progressBarOtpStatus.setProgress(0);
                        progressBarOtpLayout.setVisibility(View.VISIBLE);
                    } else if (item.m_otp.hotp() != null) {
                        imageAccountAction.setImageResource(R.drawable.ic_refresh);
                        imageAccountAction.setColorFilter(App.instance().getResources().getColor(R.color.colorAccountActionInactive),
                                PorterDuff.Mode.SRC_IN);
                        imageAccountAction.setVisibility(View.VISIBLE);
                        progressBarOtpLayout.setVisibility(View.GONE);
                        textOtpStatus.setText(String.valueOf((int)m_item.m_otp.hotp().counter()));
                    }
                } else if (m_item.m_account.type == BaseAccount.Type.PUSH) {
                    imageAccountAction.setImageResource(R.drawable.ic_notification);
                    imageAccountAction.clearColorFilter();
                    imageAccountAction.setVisibility(View.VISIBLE);
                    progressBarOtpLayout.setVisibility(View.GONE);
                    textOtpCode.setText(R.string.push_text);
                    textOtpStatus.setText("");
                } else if (m_item.m_account.type == BaseAccount.Type.MOBILE) {
                    imageAccountAction.setImageResource(R.drawable.ic_status);
                    imageAccountAction.clearColorFilter();
                    imageAccountAction.setVisibility(View.VISIBLE);
                    progressBarOtpLayout.setVisibility(View.GONE);
                    textOtpCode.setText(R.string.push_auth_text);
                    textOtpStatus.setText("");
                    // Records the drawn confirm state so updateMobile can detect the next change.
                    m_data.m_confirmState = m_item.m_data.m_confirmState;
                    m_data.error = m_item.m_data.error;
                    updateMobileConfirmState(m_item.m_data.m_confirmState);
                }
            } else {
                textOtpCode.setText("");
                textOtpStatus.setText("");
                imageAccountAction.setImageResource(R.drawable.ic_error);
                imageAccountAction.clearColorFilter();
                imageAccountAction.setVisibility(View.VISIBLE);
                progressBarOtpLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Refreshes the selection background first, then only the parts that belong to the account
         * type.
         */
        void update() {
            updateSelection();
            if (m_item.m_account.type == BaseAccount.Type.OTP) {
                if (m_item.m_otp == null) {
                    return;
                }
                if (m_item.m_otp.totp() != null) {
                    updateTotp();
                }
                else if (m_item.m_otp.hotp() != null) {
                    updateHotp();
                }
            } else if (m_item.m_account.type == BaseAccount.Type.MOBILE) {
                updateMobile();
            }
        }

        /**
         * Background priority is selected, then added, then default. Each branch repaints only
         * when its own flag changed since the last draw.
         */
        private void updateSelection() {
            final boolean selected = getAdapterPosition() == m_selectedPosition;
            final boolean added = m_item.m_data.m_accountAdded;
            if (m_selected != selected) {
                m_selected = selected;
                itemView.setBackgroundColor(
                        App.instance().getResources().getColor(selected ? R.color.colorAccountSelected :
                                (added ? R.color.colorAccountAdded : R.color.colorAccountDefault)));
            }
            if (m_data.m_accountAdded != added) {
                m_data.m_accountAdded = added;
                if (!selected) {
                    itemView.setBackgroundColor(
                            App.instance().getResources().getColor(added ?
                                    R.color.colorAccountAdded : R.color.colorAccountDefault));
                }
            }
        }

        private void updateTotp() {
            // Compared by reference: Item keeps the same Code object until it regenerates, so the
            // text changes only for a new code.
            if (m_data.m_totpCode != m_item.m_data.m_totpCode) {
                m_data.m_totpCode = m_item.m_data.m_totpCode;
                if (m_data.m_totpCode == null) {
                    char[] code = new char[m_item.m_otp.digits()];
                    Arrays.fill(code, '-');
                    textOtpCode.setText(new String(code));
                } else {
                    textOtpCode.setText(m_data.m_totpCode.code);
                }
            }
            if (m_data.m_totpLiveSeconds != m_item.m_data.m_totpLiveSeconds) {
                m_data.m_totpLiveSeconds = m_item.m_data.m_totpLiveSeconds;
                textOtpStatus.setText(m_data.m_totpLiveSeconds == -1 ? "" :
                        Long.toString(m_data.m_totpLiveSeconds));
            }
            // The end second changes only when a new code arrives or the code is lost. The
            // animation restarts from the current fraction down to 0 over the remaining seconds.
            // Example: 20 s left of a 30 s period sets progress to 200 and animates for 20000 ms.
            if (m_data.m_totpEndSeconds != m_item.m_data.m_totpEndSeconds) {
                m_data.m_totpEndSeconds = m_item.m_data.m_totpEndSeconds;
                if (m_data.m_totpEndSeconds == -1) {
                    if (m_viewData.m_progressAnimation != null) {
                        m_viewData.m_progressAnimation.cancel();
                        m_viewData.m_progressAnimation = null;
                        progressBarOtpStatus.setProgress(0);
                    }
                } else {
                    if (m_item.m_account.otp != null) {
                        progressBarOtpStatus.setProgress((int)((float)m_data.m_totpLiveSeconds / m_item.m_account.otp.t.period * 300f));
                    }
                    if (m_viewData.m_progressAnimation == null) {
                        m_viewData.m_progressAnimation = ObjectAnimator.ofInt(
                                progressBarOtpStatus, "progress",
                                progressBarOtpStatus.getProgress(), 0);
                        m_viewData.m_progressAnimation.setInterpolator(new LinearInterpolator());
                    } else {
                        m_viewData.m_progressAnimation.cancel();
                        m_viewData.m_progressAnimation.setIntValues(
                                progressBarOtpStatus.getProgress(), 0);
                    }
                    m_viewData.m_progressAnimation.setDuration(m_data.m_totpLiveSeconds * 1000L);
                    m_viewData.m_progressAnimation.start();
                }
            }
        }

        /**
         * Shows dashes and no counter until a code is generated, then the code and current
         * counter. The action icon tint follows whether generation is enabled.
         */
        private void updateHotp() {
            if (!Objects.equals(m_data.m_hotpCode, m_item.m_data.m_hotpCode)) {
                m_data.m_hotpCode = m_item.m_data.m_hotpCode;
                if (m_data.m_hotpCode == null) {
                    char[] code = new char[m_item.m_otp.digits()];
                    Arrays.fill(code, '-');
                    textOtpCode.setText(new String(code));
                    textOtpStatus.setText("");
                } else {
                    textOtpCode.setText(m_data.m_hotpCode);
                    textOtpStatus.setText(String.valueOf((int)m_item.m_otp.hotp().counter()));
                }
            }
            if (m_data.m_hotpGenerateEnabled != m_item.m_data.m_hotpGenerateEnabled) {
                m_data.m_hotpGenerateEnabled = m_item.m_data.m_hotpGenerateEnabled;
                imageAccountAction.setColorFilter(App.instance().getResources().getColor(
                        m_data.m_hotpGenerateEnabled ? R.color.colorAccountActionActive :
                                R.color.colorAccountActionInactive), PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * Redraws when the state changed or whenever an error is present, so a replaced error is
         * also picked up.
         */
        private void updateMobile() {
            if (m_data.m_confirmState != m_item.m_data.m_confirmState ||
                    m_data.error != null) {
                m_data.m_confirmState = m_item.m_data.m_confirmState;
                m_data.error = m_item.m_data.error;
                updateMobileConfirmState(m_item.m_data.m_confirmState);
            }
        }

        /**
         * NONE, null and UNAVAILABLE use the inactive tint and AVAILABLE the active one. UPDATING
         * and CONFIRM_PROGRESS use fixed ARGB colours, and every other state uses a red tint.
         */
        private void updateMobileConfirmState(AccountsLiveData.JasAccountState.ConfirmState confirmState) {
            int iconTint;
            if (confirmState == null || confirmState == AccountsLiveData.JasAccountState.ConfirmState.NONE) {
                iconTint = App.instance().getResources().getColor(R.color.colorAccountActionInactive);
            } else if (confirmState == AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE) {
                iconTint = App.instance().getResources().getColor(R.color.colorAccountActionActive);
            }
            else if (confirmState == AccountsLiveData.JasAccountState.ConfirmState.UNAVAILABLE) {
                iconTint = App.instance().getResources().getColor(R.color.colorAccountActionInactive);
            }
            else if (confirmState == AccountsLiveData.JasAccountState.ConfirmState.UPDATING) {
                iconTint = Color.argb(255, 221,221,221);
            }
            else if (confirmState == AccountsLiveData.JasAccountState.ConfirmState.CONFIRM_PROGRESS) {
                iconTint = Color.argb(255, 170,170,255);
            }
            else {
                iconTint = Color.argb(255, 248,0,0);
            }

            imageAccountAction.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        /**
         * Holds the countdown animator so it can be reused, retargeted or cancelled across updates
         * and rebinds.
         */
        private class ViewData {
            ObjectAnimator m_progressAnimation = null;
        }
    }
}
