/*
 * Shows the stored accounts and lets the user add, select, reorder and delete them. Data comes
 * from App's accountsLiveData: the accounts stream feeds loadAccounts, which fills AccountsAdapter
 * and switches between the list and the empty-state card, while added-account and
 * confirmation-state streams go to accountAdded and onAccountStates. While the fragment is
 * resumed, a Handler reposts updateAccountsAdapter every 500 ms so rows refresh. The add button
 * opens a two-action menu that launches QrScanActivity, and a returned ticket is routed into
 * navigation. fabStatus must stay in step with expandFabMenu and hideFabMenu, because each shifts
 * margins relative to their current values.
 */
package ru.valvaria.a2fa;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.Objects;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.Error;

public class AccountListFragment extends BaseFragment
		 implements AccountsAdapter.Listener, BackPressedListener
{
	/**
	 * Key under which the delete-confirmation dialog posts its result; onAccountDelete listens for
	 * it on the child fragment manager.
	 */
	public final static String REQUEST_KEY_DELETE_ACCOUNT = "deleteAccountRequestKey";

	/**
	 * Empty-state card shown instead of the list when there are no accounts; set to null again in
	 * onDestroyView.
	 */
	View cardAddAccount = null;
	RecyclerView listAccounts;
	FrameLayout layoutRoot;

	/**
	 * Delete action from the options menu, captured in onCreateOptionsMenu and made visible only
	 * while an account is selected.
	 */
	MenuItem menuItemAccountDelete;

	CardView addQrCardView,
			addManuallyCardView;
	FloatingActionButton addFab,
			addQrFab,
			addManuallyFab;

	/**
	 * True while the add menu is expanded. Every handler flips it right after calling
	 * expandFabMenu or hideFabMenu, so each margin shift is paired with its reverse.
	 */
	boolean fabStatus = false;
	/**
	 * Loaded in onCreateView. addShowFab and addHideFab also carry listeners that restyle the main
	 * add button.
	 */
	Animation addQrShowFab,
			addQrHideFab,
			addManuallyShowFab,
			addManuallyHideFab,
			addQrShowText,
			addQrHideText,
			addManuallyShowText,
			addManuallyHideText,
			addShowFab,
			addHideFab;

	/**
	 * Last confirmation dialog opened by showConfirmFragment; onPause dismisses it if it is
	 * resumed.
	 */
	private ConfirmDialogFragment confirmDialogFragment;

	/**
	 * Last list received. loadAccounts compares by reference, so re-delivery of the same list
	 * object is ignored.
	 */
	private List<Account> m_accounts = null;
	private AccountsAdapter m_accountsAdapter;
	private ItemTouchHelper m_touchHelper;

	/**
	 * Display density, used by getMarginAnimator to turn its dp target into pixels.
	 */
	private float m_density = 0;

	/**
	 * Runs the periodic adapter refresh. The runnable is stored once because removeCallbacks
	 * matches the exact instance that was posted.
	 */
	private Handler m_updateHandler;
	private Runnable m_updateAccountsAdapterRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Created per fragment instance rather than per view, so it keeps its state when the view
		// is recreated.
		m_accountsAdapter = new AccountsAdapter(this);

		// These observers use the fragment as lifecycle owner, so they stay registered from
		// creation to destruction instead of following the view.
		App.instance().accountsLiveData()
				.accounts()
				.observe(this, this::loadAccounts);

		// Observers this fragment already has on the added-account stream are removed first, so
		// accountAdded is attached only once.
		App.instance().accountsLiveData()
			.addedAccount()
			.removeObservers(this);
		App.instance().accountsLiveData()
				.addedAccount()
				.observe(this, this::accountAdded);

		m_updateHandler = new Handler();
		// A method reference creates a new Runnable on each evaluation, so the single stored
		// instance is what lets later removeCallbacks calls cancel it.
		m_updateAccountsAdapterRunnable = this::updateAccountsAdapter;

		// Warn once on first start about unstable MIUI 12.5 builds
		if (App.instance().isFirstStart()) {
			if (Build.MANUFACTURER.contains("Xiaomi")) {
				if (Build.VERSION.INCREMENTAL.startsWith("V12.5")) {
					char[] xiaomiVersionChar = Build.VERSION.INCREMENTAL.toCharArray();
					// The first-start flag is cleared and the dialog shown only when the
					// manufacturer, the version prefix and the character at index 6 all match.
					if ("1234".contains(String.copyValueOf(new char[] { xiaomiVersionChar[6] }))) {
						App.instance().putNotFirstStartPrefs();
						new AlertDialog.Builder(requireContext())
								.setMessage(R.string.notStableVersionMiui)
								.setPositiveButton("Ok", (dialog, which) -> {
								}).create().show();
					}
				}
			}
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_account_list, container, false);

		// The title is cleared because onAccountSelect later sets it to the selected account's
		// name.
		restoreToolbarState();
		((Toolbar) requireActivity().findViewById(R.id.toolbar)).setTitle("");

		layoutRoot = view.findViewById(R.id.layoutRoot);
		listAccounts = view.findViewById(R.id.listAccounts);
		cardAddAccount = view.findViewById(R.id.cardAddAccount);

		listAccounts.setLayoutManager(new LinearLayoutManager(requireActivity()));

		DividerItemDecoration itemDecoration = new DividerItemDecoration(listAccounts.getContext(), DividerItemDecoration.VERTICAL);
		listAccounts.addItemDecoration(itemDecoration);

		// Tapping the list collapses an open add menu.
		listAccounts.setOnClickListener(v -> {
			if (fabStatus) {
				hideFabMenu();
				fabStatus = !fabStatus;
			}
		});

		addQrCardView = view.findViewById(R.id.add_qr_cardView);
		addManuallyCardView = view.findViewById(R.id.add_manually_cardView);

		addQrFab = view.findViewById(R.id.add_qr_fab);
		// Both sub-buttons start invisible and unclickable; expandFabMenu makes them clickable and
		// plays their show animations.
		addQrFab.setVisibility(View.INVISIBLE);
		addManuallyFab = view.findViewById(R.id.add_manually_fab);
		addManuallyFab.setVisibility(View.INVISIBLE);

		addFab = view.findViewById(R.id.fab_add);

		addQrShowFab = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.add_qr_show_fab);
		addQrHideFab = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.add_qr_hide_fab);

		addManuallyShowFab = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.add_manually_show_fab);
		addManuallyHideFab = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.add_manually_hide_fab);

		addQrShowText = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.add_qr_show_text);
		addQrHideText = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.add_qr_hide_text);

		addManuallyShowText = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.add_manually_show_text);
		addManuallyHideText = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.add_manually_hide_text);

		addShowFab = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.add_show_fab);
		addHideFab = AnimationUtils.loadAnimation(requireActivity().getApplicationContext(), R.anim.add_hide_fab);

		// Each of the four sub-controls first collapses the menu if it is open, then starts its
		// add flow. The card and the button for the same action behave identically.
		addQrCardView.setOnClickListener(v -> {
			if (fabStatus) {
				hideFabMenu();
				fabStatus = !fabStatus;
			}
			onScanQr();
		});
		addQrCardView.setClickable(false);
		addQrFab.setOnClickListener(v -> {
			if (fabStatus) {
				hideFabMenu();
				fabStatus = !fabStatus;
			}
			onScanQr();
		});
		addQrFab.setClickable(false);

		addManuallyCardView.setOnClickListener(v -> {
			if (fabStatus) {
				hideFabMenu();
				fabStatus = !fabStatus;
			}
			onManuallyAdd();
		});
		addManuallyCardView.setClickable(false);
		addManuallyFab.setOnClickListener(v -> {
			if (fabStatus) {
				hideFabMenu();
				fabStatus = !fabStatus;
			}
			onManuallyAdd();
		});
		addManuallyFab.setClickable(false);

		setAddAnimationListeners();

		view.findViewById(R.id.fab_add).setOnClickListener(v -> {
			if(!fabStatus) {
				expandFabMenu();
			} else {
				hideFabMenu();
			}
			fabStatus = !fabStatus;
		});

		m_density = getResources().getDisplayMetrics().density;

		listAccounts.setAdapter(m_accountsAdapter);

		// The value is read directly because loadAccounts returns early when the list object is
		// unchanged. After a view is recreated, the explicit showAccountsList call below is what
		// sets visibility on the new views.
		List<Account> accounts = App.instance().accountsLiveData().accounts().getValue();
		// The helper wraps the adapter but is attached to the list only during reordering, through
		// onDragAttach.
		m_touchHelper = new ItemTouchHelper(new ItemTouchHelperCallback(m_accountsAdapter){
			@Override
			public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
				// The drag has ended. The new order is saved before the base class resets the row.
				if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
					m_accountsAdapter.saveNewPosition();
				}
				super.onSelectedChanged(viewHolder, actionState);
			}
		});

		showAccountsList((accounts != null && !accounts.isEmpty()));
		loadAccounts(accounts);

		// Unlike the streams observed in onCreate, this observer follows the view's lifecycle, so
		// it is dropped with each view and added again with the next one.
		App.instance()
				.accountsLiveData()
				.jasAccountStates()
				.observe(getViewLifecycleOwner(), this::onAccountStates);

		return view;
	}

	/**
	 * Both add paths open QrScanActivity and differ only in the add-type extra. m_avoidDoubleClick
	 * is set here and cleared in the result callback.
	 */
	private void onManuallyAdd() {
		App.instance().m_avoidDoubleClick = true;
		Intent intent = new Intent(requireActivity(), QrScanActivity.class);
		intent.putExtra(QrScanActivity.ADD_TYPE_ARG_KEY, QrScanActivity.ADD_TYPE_MANUALLY);
		qrScanLauncher.launch(intent);
	}

	private void onScanQr()
	{
		App.instance().m_avoidDoubleClick = true;
		Intent intent = new Intent(requireActivity(), QrScanActivity.class);
		intent.putExtra(QrScanActivity.ADD_TYPE_ARG_KEY, QrScanActivity.ADD_TYPE_QR);
		qrScanLauncher.launch(intent);
	}

	/**
	 * Registered as a field initializer because the library requires registerForActivityResult to
	 * be called before the fragment is created.
	 */
	private final ActivityResultLauncher<Intent> qrScanLauncher = this.registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				App.instance().m_avoidDoubleClick = false;
				// Only RESULT_JAS_TICKET counts as a scanned ticket. RESULT_OK and RESULT_CANCELED
				// both fall through here.
				if(result.getResultCode() != QrScanActivity.RESULT_JAS_TICKET)
					return;

				// ticket stays null when no data comes back or when parsing yields null, and then
				// nothing navigates. For example, pinLen 4 leads to the PIN entry screen, while
				// pinLen 0 goes straight to activation.
				JasAccountTicket ticket = null;
				if(result.getData() != null)
					ticket = JasAccountTicket.fromString(result.getData().getStringExtra("jasAccountTicket"));

				Bundle args = EnterJasTicketPinFragment.makeArgs(ticket);
				if(ticket != null) {
					if (ticket.pinLen > 0) {
						NavHostFragment.findNavController(this)
								.navigate(R.id.action_fragmentAccountList_to_enterJasTicketPinFragment, args);
					} else {
						NavHostFragment.findNavController(this)
								.navigate(R.id.action_fragmentAccountList_to_activateJasAccountTicketFragment, args);
					}
				}
			});

	/**
	 * On expand, the main button is rotated when the animation starts; at the end its background
	 * turns white and the plus icon is recoloured. On collapse, the rotation is reset and the
	 * accent colour and a white icon are restored.
	 */
	private void setAddAnimationListeners() {
		addShowFab.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				addFab.setRotation(45f);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Background tinting is used from API 21; older devices tint a wrapped copy of the
				// icon instead. Both paths then apply a colour filter to the background.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					addFab.getBackground().setTint(0xFFFFFFFF);
				} else {
					Drawable wrapDrawable = DrawableCompat.wrap(addFab.getDrawable());
					DrawableCompat.setTint(wrapDrawable, Color.parseColor("#FFFFFF"));
				}
				addFab.getBackground().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);

				Drawable currentDrawable = ResourcesCompat
						.getDrawable(getResources(),
								R.drawable.ic_add,
								App.instance().getTheme());
				// If the icon resource can't be loaded, only the background has changed and the
				// old icon stays.
				if (currentDrawable == null) return;

				Drawable.ConstantState constantState = currentDrawable.getConstantState();

				// A fresh drawable from the constant state is mutated so the colour filter doesn't
				// affect other users of the same resource.
				Drawable newDrawable = Objects.requireNonNull(constantState).newDrawable();
				newDrawable.mutate().setColorFilter(Color.parseColor("#006EB0"), PorterDuff.Mode.SRC_ATOP);
				addFab.setImageDrawable(newDrawable);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		addHideFab.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				addFab.setRotation(0f);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					addFab.getBackground()
							.setTint(ResourcesCompat
									.getColor(getResources(),
										R.color.colorAccountActionActive,
												App.instance().getTheme()));
				} else {
					Drawable wrapDrawable = DrawableCompat.wrap(addFab.getDrawable());
					DrawableCompat.setTint(wrapDrawable, ResourcesCompat.getColor(getResources(), R.color.colorAccountActionActive, App.instance().getTheme()));
				}
				addFab.getBackground()
						.setColorFilter(ResourcesCompat
								.getColor(getResources(),
										R.color.colorAccountActionActive,
										App.instance().getTheme()), PorterDuff.Mode.SRC_ATOP);

						Drawable currentDrawable = ResourcesCompat
								.getDrawable(getResources(),
										R.drawable.ic_add,
										App.instance().getTheme());

				if(currentDrawable == null) return;

				Drawable.ConstantState constantState = currentDrawable.getConstantState();

				Drawable newDrawable = Objects.requireNonNull(constantState).newDrawable();
				newDrawable.mutate().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
				addFab.setImageDrawable(newDrawable);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Margins grow by multiples of the sub-button size. With 56 px buttons, the QR pair rises by
	 * (int)(56*2.7)=151 px, the manual pair by (int)(56*1.4)=78 px, and each label's right margin
	 * grows by (int)(56*1.3)=72 px.
	 */
	private void expandFabMenu() {
		FrameLayout.LayoutParams qrParams = (FrameLayout.LayoutParams) addQrCardView.getLayoutParams();
		qrParams.bottomMargin += (int) (addQrFab.getHeight() * 2.7);
		qrParams.rightMargin += (int) (addQrFab.getWidth() * 1.3);

		addQrCardView.setAlpha(1);
		addQrCardView.setLayoutParams(qrParams);
		addQrCardView.setClickable(true);

		FrameLayout.LayoutParams qrFabParams = (FrameLayout.LayoutParams) addQrFab.getLayoutParams();
		qrFabParams.bottomMargin += (int) (addQrFab.getHeight() * 2.7);
		addQrFab.setLayoutParams(qrFabParams);
		addQrFab.setClickable(true);

		FrameLayout.LayoutParams manParams = (FrameLayout.LayoutParams) addManuallyCardView.getLayoutParams();
		manParams.bottomMargin += (int) (addManuallyFab.getHeight() * 1.4);
		manParams.rightMargin += (int) (addManuallyFab.getWidth() * 1.3);

		addManuallyCardView.setLayoutParams(manParams);
		addManuallyCardView.setAlpha(1);
		addManuallyCardView.setClickable(true);

		FrameLayout.LayoutParams manFabParams = (FrameLayout.LayoutParams) addManuallyFab.getLayoutParams();
		manFabParams.bottomMargin += (int) (addManuallyFab.getHeight() * 1.4);
		addManuallyFab.setLayoutParams(manFabParams);
		addManuallyFab.setClickable(true);

		addQrFab.startAnimation(addQrShowFab);
		addManuallyFab.startAnimation(addManuallyShowFab);

		addQrCardView.startAnimation(addQrShowText);
		addManuallyCardView.startAnimation(addManuallyShowText);

		addFab.startAnimation(addShowFab);
	}

	/**
	 * Subtracts exactly what expandFabMenu added. The two cancel out only if the button sizes are
	 * unchanged between the calls.
	 */
	private void hideFabMenu() {
		FrameLayout.LayoutParams qrParams = (FrameLayout.LayoutParams) addQrCardView.getLayoutParams();
		qrParams.bottomMargin -= (int) (addQrFab.getHeight() * 2.7);
		qrParams.rightMargin -= (int) (addQrFab.getWidth() * 1.3);

		addQrCardView.setLayoutParams(qrParams);
		addQrCardView.setClickable(false);

		FrameLayout.LayoutParams qrFabParams = (FrameLayout.LayoutParams) addQrFab.getLayoutParams();
		qrFabParams.bottomMargin -= (int) (addQrFab.getHeight() * 2.7);
		addQrFab.setLayoutParams(qrFabParams);
		addQrFab.setClickable(false);

		FrameLayout.LayoutParams manParams = (FrameLayout.LayoutParams) addManuallyCardView.getLayoutParams();
		manParams.bottomMargin -= (int) (addManuallyFab.getHeight() * 1.4);
		manParams.rightMargin -= (int) (addManuallyFab.getWidth() * 1.3);

		addManuallyCardView.setLayoutParams(manParams);
		addManuallyCardView.setClickable(false);

		FrameLayout.LayoutParams manFabParams = (FrameLayout.LayoutParams) addManuallyFab.getLayoutParams();
		manFabParams.bottomMargin -= (int) (addManuallyFab.getHeight() * 1.4);

		addManuallyFab.setLayoutParams(manFabParams);
		addManuallyFab.setClickable(false);

		addQrFab.startAnimation(addQrHideFab);
		addManuallyFab.startAnimation(addManuallyHideFab);

		addQrCardView.startAnimation(addQrHideText);
		addManuallyCardView.startAnimation(addManuallyHideText);

		addFab.startAnimation(addHideFab);
	}

	public void onDestroyView()
	{
		super.onDestroyView();
		// Stops the refresh loop along with the view. cardAddAccount is then nulled, so
		// showAccountsList skips it in the show branch.
		m_updateHandler.removeCallbacks(m_updateAccountsAdapterRunnable);
		cardAddAccount = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_account_list, menu);
		menuItemAccountDelete = menu.findItem(R.id.action_account_delete);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if(item.getItemId() == R.id.action_account_delete) {
			onAccountDelete();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		// Dismisses the confirmation dialog only while it is resumed, then stops polling until
		// onResume.
		super.onPause();
		if (confirmDialogFragment != null)
			if (confirmDialogFragment.isResumed())
				confirmDialogFragment.dismiss();
		m_updateHandler.removeCallbacks(m_updateAccountsAdapterRunnable);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Removing before posting keeps at most one refresh chain pending, even if onResume and
		// loadAccounts both post.
		m_updateHandler.removeCallbacks(m_updateAccountsAdapterRunnable);
		m_updateHandler.post(m_updateAccountsAdapterRunnable);
	}

	private void loadAccounts(List<Account> accounts)
	{
		// Reference equality: a new list object with equal contents still reloads, while the same
		// object is skipped.
		if (m_accounts == accounts)
			return;

		m_accounts = accounts;

		showAccountsList((m_accounts != null && !m_accounts.isEmpty()));

		// Current confirmation states are passed along with the accounts so rows can show them
		// right away.
		if (m_accounts != null)
			m_accountsAdapter.setItems(m_accounts, App.instance().accountsLiveData().jasAccountStates().getValue());
		else
			m_accountsAdapter.setItems(null, null);

		m_updateHandler.removeCallbacks(m_updateAccountsAdapterRunnable);
		m_updateHandler.post(m_updateAccountsAdapterRunnable);
	}

	private void accountAdded(Long accountId) {
		// A null id means there is nothing pending, so the whole list is redrawn instead.
		if(accountId == null) {
			m_accountsAdapter.notifyDataSetChanged();
			return;
		}

		// Clearing the value keeps a later re-delivery from handling the same id twice. It also
		// notifies this observer again with null, which takes the first branch.
		App.instance().accountsLiveData().addedAccount().setValue(null);
		m_accountsAdapter.accountAdded(accountId);
	}

	private void showAccountsList(boolean show)
	{
		((MainActivity) requireActivity()).setCreateBackupVisibility(show);
		if (show) {
			if (cardAddAccount != null)
				cardAddAccount.setVisibility(View.GONE);
			listAccounts.setVisibility(View.VISIBLE);
		} else {
			listAccounts.setVisibility(View.GONE);
			cardAddAccount.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Picks at most one account whose confirmation dialog to open, then passes all states to the
	 * adapter. For example, with A and B available and pending push id B, A is passed over and B
	 * opens with the stored reject choice. With push id C, which is not in the list, the loop ends
	 * and B, the last available account, opens without a choice.
	 */
	private void onAccountStates(List<AccountsLiveData.JasAccountState> states) {
		if (states == null)
			return;

		long confirmAccountID = -1;
		boolean hasAvailable = false;
		for (AccountsLiveData.JasAccountState state : states) {
			// Once any confirmation dialog is open, every state is skipped, so no second dialog is
			// stacked.
			if (state.m_confirmState != AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE || App.instance().m_isConfirmDialogOpen)
				continue;
			hasAvailable = true;
			confirmAccountID = state.m_accountId;
			long pushAccountID = App.instance().pushProcessingInfo().getPushAccountID();
			if (pushAccountID == state.m_accountId) {
				Boolean confirmReject = App.instance().pushProcessingInfo().getConfirmReject();
				// Push info is cleared before showing, so the same push is not reused on the next
				// state update.
				App.instance().pushProcessingInfo().put(-1, null);
				showConfirmFragment(pushAccountID, confirmReject);
				hasAvailable = false;
				break;
			} else if (pushAccountID == -1) {
				showConfirmFragment(state.m_accountId, null);
				hasAvailable = false;
				break;
			}
		}

		if (hasAvailable)
			showConfirmFragment(confirmAccountID, null);

		m_accountsAdapter.setAccountStates(states);
	}

	@Override
	public void onAccountSelect(Account account) {
		// A null account means the selection was cleared, so the toolbar returns to its normal
		// state.
		if (account == null) {
			menuItemAccountDelete.setVisible(false);
			requireActivity().setTitle("");
			restoreToolbarState();
		} else {
			menuItemAccountDelete.setVisible(true);
			requireActivity().setTitle(account.name);
			// The toolbar back button leaves selection mode the same way onBackPressed does: it
			// stops dragging, hides the reorder icons and clears the selection.
			enableBackToolbarButton(view -> {
				onDragDetach();
				closeReorderIcons();
				m_accountsAdapter.clearSelectedAccount();
			});
		}
	}

	@Override
	public boolean onBackPressed() {
		if (m_accountsAdapter.getSelectedAccount() != null) {
			onDragDetach();
			closeReorderIcons();
			m_accountsAdapter.clearSelectedAccount();
			return true;
		} else {
			// Back is consumed in both cases. With no selection, finishAffinity closes this
			// activity and the ones below it in the task.
			requireActivity().finishAffinity();
			return true;
		}
	}

	private void onAccountDelete() {
		final Account account = m_accountsAdapter.getSelectedAccount();
		if (account == null)
			return;

		App.instance().m_avoidDoubleClick = true;
		DialogFragment dialog = ConfirmDeleteAccountDialog.newInstance(account.id);
		dialog.show(getChildFragmentManager(), dialog.getClass().getName());

		// Registering the same key again replaces the previous listener, so repeated deletes don't
		// stack handlers. The 0 default is treated as no result.
		getChildFragmentManager().setFragmentResultListener(REQUEST_KEY_DELETE_ACCOUNT, this, (requestKey, result) -> {
			if (requestKey.equals(REQUEST_KEY_DELETE_ACCOUNT)) {
				long id = result.getLong(ConfirmDeleteAccountDialog.ARG_ACCOUNT_ID, 0);
				if(id == 0) return;

				deleteAccount(id);

				onDragDetach();
				closeReorderIcons();
			}
		});
	}

	private void deleteAccount(long id) {
		App.instance()
				.accountsLiveData()
				.remove(id, RH.error(e -> {
					Error.showToast(Error.builder()
							.setMessageID(R.string.errorSaveData)
							.build(e));
				}));
	}

	private void updateAccountsAdapter()
	{
		m_accountsAdapter.updateItems();
		// Reposts itself every 500 ms until onPause or onDestroyView removes the pending callback.
		m_updateHandler.postDelayed(m_updateAccountsAdapterRunnable, 500);
	}

	public void showConfirmFragment(long accountId, Boolean isReject) {
		// The global flag makes onAccountStates skip every state until it is cleared again.
		App.instance().m_isConfirmDialogOpen = true;
		App.instance().pushProcessingInfo().put(-1, null);
		confirmDialogFragment = new ConfirmDialogFragment();
		confirmDialogFragment.setArguments(ConfirmDialogFragment.makeArgs(accountId, isReject));
		confirmDialogFragment.show(getParentFragmentManager(),"confirm_request");
	}

	private Animator getMarginAnimator(FrameLayout.LayoutParams params, int start, int end) {
		// The start value is in pixels and the end value is in dp. At density 2.0, an end of -40
		// becomes -80 px, and the right margin moves there over 250 ms with a layout pass on each
		// frame.
		ValueAnimator valueAnimator = ValueAnimator.ofInt(start, (int)(end * m_density));
		valueAnimator.addUpdateListener(animation -> {
			params.rightMargin = (Integer) animation.getAnimatedValue();
			listAccounts.requestLayout();
		});
		valueAnimator.setDuration(250);
		return valueAnimator;
	}

	@Override
	public void showReorderIcons() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listAccounts.getLayoutParams();

		getMarginAnimator(params, params.rightMargin, 0).start();
	}

	@Override
	public void closeReorderIcons() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) listAccounts.getLayoutParams();

		// Pulls the list's right edge 40 dp past its parent; showReorderIcons animates the margin
		// back to 0.
		getMarginAnimator(params, params.rightMargin, -40).start();
	}

	@Override
	public void onDragAttach() {
		m_touchHelper.attachToRecyclerView(listAccounts);
	}

	@Override
	public void onDragDetach() { m_touchHelper.attachToRecyclerView(null); }

	@Override
	public void onStartDrag(@NonNull RecyclerView.ViewHolder viewHolder) {
		m_touchHelper.startDrag(viewHolder);
	}

	/**
	 * Shows the given text in a modal dialog whose only button just closes it.
	 */
	public void showErrorWindow(String e) {
		new AlertDialog.Builder(requireActivity())
				.setMessage(e)
				.setTitle("Ошибка")
				.setPositiveButton("Ок", (dialogInterface, i) -> {
				})
				.create()
				.show();
	}
}
