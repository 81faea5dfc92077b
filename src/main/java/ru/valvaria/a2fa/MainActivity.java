/*
 * Runs the app's main screen: it blocks screenshots, builds the drawer and loads the account data.
 * It then either locks with the app PIN, offers a backup restore, or starts PIN creation. Once
 * unlocked, it observes the account list and runs one polling loop per server address of MOBILE
 * accounts on a main-thread Handler; each loop's responses update a single shared list of
 * JasAccountState objects, which is republished through live data. A pending VIEW or SEND intent
 * waits in m_currentIntent until the app is initialized, started and unlocked, and is then turned
 * into an OTP account or routed to the ticket screens.
 */
package ru.valvaria.a2fa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.core.view.GravityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import ru.valvaria.a2fa.AppLock.AppLock;
import ru.valvaria.a2fa.AppLock.SetAppPinActivity;
import ru.valvaria.a2fa.backup.screens.CreateBackupActivity;
import ru.valvaria.a2fa.backup.screens.UploadBackupActivity;
import ru.valvaria.a2fa.backup.tools.Rom;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.data.BaseAccount;
import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.http.HttpClient;
import ru.valvaria.a2fa.http.HttpClient.GetRemovedTokensResult;
import ru.valvaria.a2fa.http.HttpClient.NotificationDeviceToken;
import ru.valvaria.a2fa.otp.Otp;
import ru.valvaria.a2fa.otp.Otp.RequestType;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.rh.ResHandler;
import ru.valvaria.a2fa.tools.Error;
import ru.valvaria.a2fa.tools.IdenticalAccountException;

/**
 * Drawer clicks arrive in onNavigationItemSelected, and onDrawerOpening refreshes the biometric
 * switch each time the drawer opens.
 */
public class MainActivity extends BaseAppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{

    /**
     * Kept so the biometric switch can be reached later, in onDrawerOpening and in the biometric
     * prompt callback.
     */
    private NavigationView navigationView;

    /**
     * Guard for initializeOkUnlocked, which is reached from onStart, from the PIN-creation result
     * and possibly more than once. initialize resets it, so the unlocked setup runs once per
     * initialization.
     */
    private boolean m_initializedUnlocked = false;
    /**
     * Set by initializeFail. onStop then calls finishAffinity, so after a fatal load error the
     * task ends once it leaves the foreground, and the next launch starts the load again.
     */
    private boolean m_initializationFailed = false;
    /**
     * The list object loadAccounts last handled; a call with the same reference returns early. The
     * polling callbacks also read it to map a tokenUID back to an account id. It is cleared in
     * onDestroy.
     */
    private List<Account> m_accounts = null;

    /**
     * Account most recently parsed from an otpauth URL, so that showRewriteDialog can save it
     * again when the first save reports an IdenticalAccountException.
     */
    Account putAccount = null;

    /**
     * Created in onCreate on the main thread, so every polling runnable and its rescheduling run
     * on the main looper. onDestroy and loadAccounts remove pending runnables from it.
     */
    private Handler m_updateHandler;

    /**
     * True until the first loadAccounts pass that gets past its early return. Removed-token data
     * is collected only while it is true, so the removed-tokens query runs at most once per
     * activity instance.
     */
    private boolean m_removeFlag = true;

    /**
     * Keyed by jas address, and replaced as a whole by loadAccounts whenever it detects a change.
     */
    Map<String, JasAccountRemovedInfo> m_jasAccountRemovedInfo = new HashMap();
    /**
     * Keyed by jas address. An entry carried over from an earlier pass keeps its scheduled
     * runnable, so an unchanged loop is not restarted.
     */
    Map<String, JasAccountUpdateInfo> m_jasAccountUpdateInfo = new HashMap();

    /**
     * One state per MOBILE account under polling. The same list object is mutated in place and
     * passed to setValue each time, so observers always get this instance.
     */
    private final List<AccountsLiveData.JasAccountState> m_jasAccountStates = new ArrayList<>();

    /**
     * Result of the PIN-creation screen launched from initializeOk or from uploadBackupLauncher.
     */
    private final ActivityResultLauncher<Intent> setAppPinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result ->
            {
                // Any result other than RESULT_OK, such as backing out of PIN creation, ends every
                // activity in the task.
                if (result.getResultCode() != Activity.RESULT_OK)
                {
                    finishAffinity();
                    return;
                }

                App.instance().appLock().enable(false);
                // onStart runs this setup only when the lock reports unlocked, so after a fresh
                // PIN it is triggered here. If onStart already ran it, the m_initializedUnlocked
                // guard makes this call a no-op.
                initializeOkUnlocked();

                Intent i = result.getData();
                // The PIN screen can ask for biometrics in its result. Passing true shows the
                // biometric prompt, and nothing happens if biometrics are already enabled.
                if (i != null && i.getBooleanExtra("enableBiometric", false))
                {
                    onAppPinBiometric(true);
                }
            }
    );

    /**
     * Launched by initializeOk when no PIN is set and either a backup exists or Rom.isEmui() is
     * true.
     */
    private final ActivityResultLauncher<Intent> uploadBackupLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result ->
            {
                // Leaving the backup screen without a result falls back to the lock, or to PIN
                // creation when no PIN exists yet. Other result codes do nothing here.
                if (result.getResultCode() == Activity.RESULT_CANCELED)
                {
                    if(App.instance().accountsLiveData().isAppPinSet())
                    {
                        App.instance().appLock().enable(true);
                    }
                    else
                    {
                        Intent i = new Intent(this, SetAppPinActivity.class);
                        setAppPinLauncher.launch(i);
                    }

                }
            }
    );

    /**
     * Polling state for one jas address: the ids of its MOBILE accounts and their tokenUIDs.
     * loadAccounts compares both sets with a fresh build to decide whether the loop must restart.
     */
    private static class JasAccountUpdateInfo
    {
        private JasAccountUpdateInfo(String jasAddress)
        {
            this.jasAddress = jasAddress;
        }

        /**
         * Handler of the request currently in flight. Every stop path closes it and cancels the
         * request by its tag.
         */
        ResHandler<HttpClient.UpdateTokensResult> getAvailableTokensResHandler = null;
        /**
         * Null means no loop is scheduled for the address. loadAccounts then marks the accounts
         * UPDATING and posts a new runnable from updateAvailableTokens.
         */
        Runnable updateGetAvailableTokensRunnable = null;

        final String jasAddress;
        /**
         * Sets drop tokenUIDs shared by several accounts, and Set.equals compares contents
         * regardless of insertion order.
         */
        TreeSet<String> tokenUIDs = new TreeSet<>();
        TreeSet<Long> accountIDs = new TreeSet<>();
    }

    /**
     * Tokens of every account at one address that has jas data, of any type, not only MOBILE. They
     * are sent once to the removed-tokens query.
     */
    private static class JasAccountRemovedInfo
    {
        private JasAccountRemovedInfo(String jasAddress)
        {
            this.jasAddress = jasAddress;
        }

        ResHandler<HttpClient.GetRemovedTokensResult> getRemovedTokensResultResHandler = null;

        final String jasAddress;
        TreeSet<String> tokenUIDs = new TreeSet<>();
    }

    /**
     * Intent waiting to be processed, set from onCreate and onNewIntent. processCurrentIntent
     * clears it only after all its preconditions pass, so an intent that arrives while locked is
     * kept for a later call.
     */
    private Intent m_currentIntent = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Passing null instead of the saved state means fragments and navigation are not restored
        // from an earlier instance; initialize rebuilds the screen from the loaded data.
        super.onCreate( null );

        //запрещаем скриншоты
        Window w = getWindow();
        // FLAG_SECURE also hides the window content in the recent-apps view.
        w.setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );

        setContentView( R.layout.activity_main );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setToolbar( toolbar );

        setDrawerLayout( findViewById( R.id.drawer_layout ) );

        navigationView = findViewById( R.id.nav_view );
        navigationView.setNavigationItemSelectedListener( this );
        // The switch is the action view of the drawer menu item, not a separate view in the
        // layout.
        final CompoundButton actionAppPinBiometric =
                (CompoundButton)navigationView.
                        getMenu().
                        findItem( R.id.action_app_pin_biometric )
                        .getActionView();

        // Calling setChecked in code also fires this listener when the value changes.
        // onAppPinBiometric returns early when the value already matches the lock state, so those
        // calls do not loop.
        actionAppPinBiometric.setOnCheckedChangeListener( ( buttonView, isChecked ) -> onAppPinBiometric( isChecked ) );

        m_updateHandler = new Handler();

        m_currentIntent = getIntent();

        // Called from onCreate only; no state from a saved bundle reaches it.
        initialize();
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        m_currentIntent = intent;

        // With false, the intent is handled now only if the activity is already STARTED; otherwise
        // onStart handles it later with start set to true.
        processCurrentIntent( false );

        super.onNewIntent( intent );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops each polling loop: it drops the pending runnable, closes the handler and cancels
        // the request. The tag uses the same "getAvailableTokens." plus address format as
        // updateAvailableTokens.
        for (Map.Entry<String, JasAccountUpdateInfo> entry : m_jasAccountUpdateInfo.entrySet() )
        {
            String jasAddress = entry.getKey();
            JasAccountUpdateInfo d = entry.getValue();

            m_updateHandler.removeCallbacks( d.updateGetAvailableTokensRunnable );

            RH.close( d.getAvailableTokensResHandler );
            App.instance().httpClient().cancelRequest( "getAvailableTokens." + jasAddress );
        }

        m_jasAccountUpdateInfo.clear();

        // Emptying and republishing the shared list keeps observers from holding states of loops
        // that no longer run. Nothing is published when it is already empty.
        if ( !m_jasAccountStates.isEmpty() )
        {
            m_jasAccountStates.clear();
            App.instance().accountsLiveData().jasAccountStates().setValue( m_jasAccountStates );
        }

        // Without this, a later loadAccounts with the same list reference would return early and
        // no loops would start.
        m_accounts = null;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Covers a return to the foreground after unlocking. On a first launch the lock is not yet
        // unlocked here, so the setup waits for the PIN result.
        if( App.instance().appLock().isUnlocked() )
            initializeOkUnlocked();

        App.instance().appSwitchedToForeground();

        // Inside onStart the lifecycle may not report STARTED yet, so true skips that check.
        processCurrentIntent( true );
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        App.instance().appSwitchedToBackground();
        // Only a fatal initialization error closes the task here; otherwise the activity simply
        // stops.
        if( m_initializationFailed )
            finishAffinity();
    }

    @Override
    public void onDrawerOpening ( View drawerView )
    {
        MenuItem appPinBiometricMenuItem = navigationView.
                getMenu().
                findItem( R.id.action_app_pin_biometric );

        // The item is shown when biometrics work or when hardware exists but nothing is enrolled,
        // because the prompt is shown with PROMPT_SETUP_BIOMETRIC. Any other code hides the item.
        int bioAuthReason = App.instance().appLock().getCanAuthenticate();
        if( bioAuthReason == BiometricManager.BIOMETRIC_SUCCESS ||
            bioAuthReason == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
          )
        {
            ( (CompoundButton)appPinBiometricMenuItem.getActionView() ).
                    setChecked( App.instance().appLock().isBiometricEnabled() == AppLock.BiometricState.Enabled );
            appPinBiometricMenuItem.setVisible( true );
        }
        else
            appPinBiometricMenuItem.setVisible( false );
    }

    //initialization

    private void initialize()
    {
        // The lock is turned off and the unlocked-setup guard reset before loading. initializeOk
        // enables the lock again once it sees that a PIN exists.
        App.instance().appLock().disable();
        m_initializedUnlocked = false;

        // If the App object was already initialized, as when the activity is recreated in a live
        // process, nothing is loaded. initializeOk does not read its list argument, so null is
        // passed.
        if( App.instance().isInitialized() )
            initializeOk( null );
        else
        {
            // The invisible waiting dialog stays until initializeOk or initializeFail stops it.
            WaitingDialog.startWaiting( MainActivity.this, WaitingDialog.Type.INVISIBLE );
            // Success is routed to initializeOk and failure to initializeFail. A consumer that
            // shows an errorLoadData toast is built from Error.builder and handed to the loader as
            // well.
            App.instance().accountsLiveData().initialize
                (
                    RH.barrier
                    (
                        RH.live( this, RH.consumer( this::initializeOk, this::initializeFail) ),
                        RH.error
                        (
                            Error.builder()
                                .setTitleID( R.string.app_name )
                                .setMessageID(R.string.errorLoadData ).buildConsumerAdapter( Error::showToast )
                        )
                    )
                );
        }
    }

    /**
     * Chooses the screen that follows the load. With a PIN set, the lock is enabled; without one,
     * the restore screen or the PIN-creation screen opens, and either result leads back to
     * initializeOkUnlocked.
     */
    private void initializeOk( List<Account> accounts )
    {
        WaitingDialog.stopWaiting();
        App.instance().setInitialized();

        if ( App.instance().accountsLiveData().isAppPinSet() )
            App.instance().appLock().enable( true );
        else if( !App.instance().accountsLiveData().isAppPinSet() )
        {
            // && binds tighter than ||, so this reads (store present and backup exists) or
            // Rom.isEmui(). Example: with no backup store but isEmui true, the restore screen
            // still opens.
            if(App.instance().backupStore() != null && App.instance().backupStore().isBackupExist() || Rom.isEmui() )
            {
                Intent i = new Intent( this, UploadBackupActivity.class );
                uploadBackupLauncher.launch( i );
            }
            else
            {
                Intent i = new Intent( this, SetAppPinActivity.class );
                setAppPinLauncher.launch( i );
            }
        }
    }

    /**
     * Runs once per initialization, after unlocking. It registers the observers, starts polling
     * through loadAccounts, shows the account list and handles any pending intent.
     */
    private void initializeOkUnlocked()
    {
        if( m_initializedUnlocked )
            return;

        m_initializedUnlocked = true;

        // Removing earlier observers first keeps a repeated setup from registering loadAccounts
        // twice on the same lifecycle owner.
        App.instance().accountsLiveData().accounts().removeObservers( this );

        App.instance().accountsLiveData().accounts().observe( this,  this::loadAccounts );

        // Publishes the shared state list even when it is empty, so observers get the instance
        // that loadAccounts later mutates.
        App.instance().accountsLiveData().jasAccountStates().setValue( m_jasAccountStates );

        // Called directly as well as through the observer. When the observer then delivers the
        // same list, the reference check in loadAccounts skips it.
        loadAccounts( App.instance().accountsLiveData().accounts().getValue() );

        // Replaces whatever screen was shown during locking or loading with the account list.
        Navigation.findNavController( this, R.id.nav_host_fragment ).navigate( R.id.action_to_fragmentAccountList );

        App.instance().accountsLiveData().jasAccountStates().removeObservers( this );
        App.instance().accountsLiveData().jasAccountStates().observe( this, this::logAccountStates );

        processCurrentIntent( false );
    }

    private void initializeFail( Exception e )
    {
        WaitingDialog.stopWaiting();
        // The fatal error screen receives the error as a bundle built from Error.info. Because
        // m_initializationFailed is set, onStop then ends the task.
        Navigation.findNavController( this, R.id.nav_host_fragment )
                .navigate( R.id.action_to_fragmentErrorFatal, Error.info
                        (
                                Error.builder()
                                        .setMessageID( R.string.errorLoadData )
                                        .setFatal()
                                        .build( e )
                        ).toBundle()
                );

        m_initializationFailed = true;
    }

    /**
     * Parses the pending intent into an OTP account or a jas ticket. It does nothing until the app
     * is initialized, the activity is started (unless start is true) and the lock is unlocked.
     */
    private void processCurrentIntent( boolean start )
    {
        if( !App.instance().isInitialized() )
            return;

        if( !start && !getLifecycle().getCurrentState().isAtLeast( Lifecycle.State.STARTED ) )
            return;

        if( !App.instance().appLock().isUnlocked() )
            return;

        Intent i = m_currentIntent;
        if( i == null )
            return;

        // Cleared before parsing, so an intent that fails to parse is not retried on the next
        // onStart.
        m_currentIntent = null;

        String action = i.getAction();
        if( action == null )
            return;

        if(action.equals("Main"))
        {
            // -1 is the default when the extra is absent, and it is stored as well.
            long pushId = i.getLongExtra("pushAccountID", -1L);
            App.instance().pushProcessingInfo().put( pushId, null );
        }

        // VIEW takes the data URI, SEND takes the text of the first clip item or else EXTRA_TEXT.
        // Any other action, "Main" included, ends at the null check below.
        String url = Intent.ACTION_VIEW.equals( action ) ? i.getDataString() : null;

        if( Intent.ACTION_SEND.equals( action ) )
        {
            // A sender may give the text only as EXTRA_TEXT, or styled.
            CharSequence text = i.getClipData() != null ? i.getClipData().getItemAt( 0 ).getText() : i.getCharSequenceExtra( Intent.EXTRA_TEXT );
            url = text != null ? text.toString() : null;
        }

        if( url == null )
            return;

        // Every failure along the three branches ends in e and is shown on one error screen with
        // errorActivateAccount.
        RequestType requestType = Otp.requestTypeFromUrl( url );
        Exception e = null;
        if( requestType == RequestType.OTPAUTH )
        {
            Account a = null;

            try
            {
                a = Otp.accountFromUrl( url );
            }
            catch( Exception e1 )
            {
                e = e1;
            }

            if( e == null )
            {
                // The parsed account is always stored as type OTP. It is kept in putAccount so the
                // rewrite dialog can retry the same object.
                a.type = BaseAccount.Type.OTP;
                putAccount = a;
                // The first save uses UNKNOWN. A failure, including an identical-account conflict,
                // goes to onSaveResult, and a success posts the new id to addedAccount.
                App.instance().accountsLiveData().put(
                                                a, BaseAccount.IdenticalTokensSolution.UNKNOWN,
                                                (accountId, e1 ) ->
                                                {
                                                    if( e1 != null )
                                                        onSaveResult( accountId, e1 );
                                                    else //add account to addedAccount
                                                        App.instance().accountsLiveData().addedAccount().postValue( accountId );
                                                }
                                              );

                // Navigation happens at once and does not wait for the save callback.
                Navigation.findNavController( this, R.id.nav_host_fragment ).navigate( R.id.action_to_fragmentAccountList );
            }
        }
        else if( requestType == RequestType.JAS_ACCOUNT_TICKET )
        {
            JasAccountTicket ticket = null;
            try
            {
                ticket = Otp.jasAccountTicketFromUrl( url );
            }
            catch( Exception e1 )
            {
                e = e1;
            }

            if( e == null )
            {
                // Both screens get the same arguments. A ticket with pinLen above 0 first asks for
                // its PIN; a ticket with pinLen 0 goes straight to activation.
                Bundle b = EnterJasTicketPinFragment.makeArgs( ticket );

                if(ticket.pinLen > 0)
                {
                    Navigation.findNavController( this, R.id.nav_host_fragment ).
                            navigate( R.id.action_to_enterJasTicketPinFragment, b );
                }
                else
                {
                    Navigation.findNavController( this, R.id.nav_host_fragment ).
                            navigate( R.id.action_to_activateJasAccountTicketFragment, b );
                }
            }

        }
        else
            e = new Otp.UnsupportedFormatException( "Unknown scheme" );

        // One error screen for parse failures of either type and for unknown schemes.
        if( e != null )
            Navigation.findNavController(this, R.id.nav_host_fragment)
                    .navigate( R.id.action_to_fragmentError, Error.info
                            (
                                    Error.builder()
                                        .setMessageID( R.string.errorActivateAccount )
                                        .build( e )
                            ).toBundle()
                    );
    }

    /**
     * An IdenticalAccountException opens the overwrite-or-duplicate dialog for putAccount, and any
     * other error shows an errorSaveData toast. A success posts the id, as the inline callback in
     * processCurrentIntent does.
     */
    private void onSaveResult( Long accountId, Exception e)
    {
        if ( e != null )
        {
            if (e instanceof IdenticalAccountException)
                showRewriteDialog(putAccount);
            else
                Error.showToast(
                        Error.builder()
                                .setMessageID(R.string.errorSaveData)
                                .build( e )
                                );
        }
        else
            App.instance().accountsLiveData().addedAccount().postValue( accountId );
    }

    private void showRewriteDialog( Account account )
    {
        // The button lambdas can only capture effectively final locals, so the choice is stored in
        // an AtomicReference that the dismiss listener reads.
        AtomicReference<BaseAccount.IdenticalTokensSolution> ret =
                new AtomicReference<>( BaseAccount.IdenticalTokensSolution.UNKNOWN );

        // The dialog cannot be cancelled, so it is closed by one of the two buttons. Each button
        // closes it after setting the choice; the dismiss listener then saves again with that
        // choice. Example: "duplicate" sets DUPLICATE, and the dismiss calls put(account,
        // DUPLICATE). That result goes back to onSaveResult.
        AlertDialog dialog = new AlertDialog.Builder( this )
                .setMessage( R.string.overwriteOrDuplicateAccount )
                .setCancelable( false )
                .setNegativeButton( R.string.overwrite,
                        ( d, which ) -> ret.set( BaseAccount.IdenticalTokensSolution.OVERWRITE )
                )
                .setNeutralButton( R.string.duplicate,
                        ( d, which ) -> ret.set( BaseAccount.IdenticalTokensSolution.DUPLICATE )
                )
                .setOnDismissListener( d ->
                   App.instance().accountsLiveData().put
                   (
                        account,
                        ret.get(),
                        ( accountId, e ) -> onSaveResult( accountId, e )
                   )
                )
            .create();

        dialog.show();
    }

    /**
     * Debug output of each state's account id and confirm state under the tag ACC_STATES, called
     * for every value the shared list publishes.
     */
    private void logAccountStates( List<AccountsLiveData.JasAccountState> l )
    {
        if( l == null )
            return;

        Log.d( "ACC_STATES", "-------------------------------------------------" );

        for( AccountsLiveData.JasAccountState s : l )
        {
            Log.d( "ACC_STATES", "id: " + s.m_accountId );
            Log.d( "ACC_STATES", "  state: " + s.m_confirmState );
        }

        Log.d( "ACC_STATES", "-------------------------------------------------" );
    }

    //running

    private void loadAccounts(List< Account > accounts)
    {
        // Rebuilds the per-address polling plan from the account list. Loops are kept, restarted
        // or stopped as their address and sets change, states are added or removed to match, and
        // the result is published.
        if( !App.instance().isInitialized() )
            return;

        if( accounts == null )
            return;

        // The same reference means the same list was already handled, for example after the direct
        // call in initializeOkUnlocked.
        if( m_accounts == accounts )
            return;

        m_accounts = accounts;

        Map<String, JasAccountRemovedInfo> removedInfo = new HashMap<>();
        Map<String, JasAccountUpdateInfo> updateInfo = new HashMap<>();

        for( Account a : m_accounts )
        {
            // Example: A (MOBILE, address X, t1), B (OTP, X, t2) and C (MOBILE, Y, t3) give
            // removedInfo X:{t1,t2} and Y:{t3}, and updateInfo X:{A},{t1} and Y:{C},{t3}.
            if( a.jas != null && a.jas.address != null && a.jas.tokenUID != null )
            {
                if( m_removeFlag )
                {
                    JasAccountRemovedInfo d = removedInfo.get( a.jas.address );
                    if( d == null )
                    {
                        d = new JasAccountRemovedInfo( a.jas.address );
                        removedInfo.put( a.jas.address, d );
                    }

                    d.tokenUIDs.add( a.jas.tokenUID );
                }

                // Only MOBILE accounts get a polling loop and a JasAccountState.
                if( a.type == BaseAccount.Type.MOBILE )
                {
                    JasAccountUpdateInfo d = updateInfo.get( a.jas.address );
                    if( d == null )
                    {
                        d = new JasAccountUpdateInfo( a.jas.address );
                        updateInfo.put( a.jas.address, d );
                    }

                    d.accountIDs.add( a.id );
                    d.tokenUIDs.add( a.jas.tokenUID );
                }

            }
        }

        // Set by any change in the address set or its contents, or by pending removed-token data.
        // If nothing changed, the method returns before replacing any map.
        boolean updateAccountStates = false;

        //останавливаем потоки, которые больше не нужны
        for (Map.Entry<String, JasAccountUpdateInfo> entry : m_jasAccountUpdateInfo.entrySet() )
        {
            String jasAddress = entry.getKey();
            JasAccountUpdateInfo d = entry.getValue();
            JasAccountUpdateInfo newD = updateInfo.get( jasAddress );
            // An address that is gone has its loop stopped. An address whose ids or tokenUIDs
            // changed is stopped as well, and the fresh entry with a null runnable restarts it
            // below. An unchanged address keeps its old entry, still running, in updateInfo.
            if( newD == null )
            {
                m_updateHandler.removeCallbacks( d.updateGetAvailableTokensRunnable );
                d.updateGetAvailableTokensRunnable = null;
                RH.close( d.getAvailableTokensResHandler );
                d.getAvailableTokensResHandler = null;
                App.instance().httpClient().cancelRequest( "getAvailableTokens." + jasAddress );

                updateAccountStates = true;
            }
            else if( !d.accountIDs.equals( newD.accountIDs ) || !d.tokenUIDs.equals( newD.tokenUIDs ) )
            {
                m_updateHandler.removeCallbacks( d.updateGetAvailableTokensRunnable );
                d.updateGetAvailableTokensRunnable = null;
                RH.close( d.getAvailableTokensResHandler );
                d.getAvailableTokensResHandler = null;
                String tag = "getAvailableTokens." + jasAddress;
                App.instance().httpClient().cancelRequest( tag );

                updateAccountStates = true;
            }
            else
                updateInfo.put( jasAddress, d );
        }

        // A new address is a change even when no existing loop changed.
        if( !updateAccountStates )
        {
            for (Map.Entry<String, JasAccountUpdateInfo> newEntry : updateInfo.entrySet() )
            {
                String jasAddress = newEntry.getKey();
                if( !m_jasAccountUpdateInfo.containsKey( jasAddress ) )
                    updateAccountStates = true;
            }
        }

        // removedInfo is only filled while m_removeFlag is true, so this forces the first pass
        // through even with no polling changes.
        if( !updateAccountStates && !removedInfo.isEmpty() )
            updateAccountStates = true;

        if( !updateAccountStates )
            return;

        // From here the fresh maps are authoritative, and entries with a null runnable are the
        // loops that need starting.
        m_jasAccountUpdateInfo = updateInfo;
        m_jasAccountRemovedInfo = removedInfo;

        boolean needAccountStatesSet = false;
        //удаляем или добавляем состояние счета
        for( int i = 0; i != m_jasAccountStates.size(); i++ )
        {
            // Removes each state whose account id is in no loop's account set.
            AccountsLiveData.JasAccountState s = m_jasAccountStates.get( i );

            boolean found = false;
            for (JasAccountUpdateInfo d : m_jasAccountUpdateInfo.values() )
            {
                if( d.accountIDs.contains( s.m_accountId ) )
                {
                    found = true;
                    break;
                }
            }

            if( !found )
            {
                // Stepping back one index re-checks the element that moved into position i after
                // the removal.
                m_jasAccountStates.remove( i );
                i--;
                needAccountStatesSet = true;
            }
        }

        // Adds a state for each polled account id that has none yet.
        for (JasAccountUpdateInfo d : m_jasAccountUpdateInfo.values() )
        {
            for ( Long accountId : d.accountIDs )
            {
                boolean found = false;
                for( int i = 0; i != m_jasAccountStates.size(); i++ )
                    if( m_jasAccountStates.get( i ).m_accountId == accountId )
                    {
                        found = true;
                        break;
                    }

                if( !found )
                {
                    AccountsLiveData.JasAccountState s = new AccountsLiveData.JasAccountState( accountId );

                    m_jasAccountStates.add( s );
                    needAccountStatesSet = true;
                }
            }

            // Accounts of loops that are about to start are shown as UPDATING until their first
            // response. setConfirmState returning true means the state actually changed.
            if( d.updateGetAvailableTokensRunnable == null )
            {
                for ( Long accountId : d.accountIDs )
                {
                    for( int i = 0; i != m_jasAccountStates.size(); i++ )
                    {
                        AccountsLiveData.JasAccountState s = m_jasAccountStates.get( i );
                        if( s.m_accountId == accountId )
                        {
                            if ( s.setConfirmState( AccountsLiveData.JasAccountState.ConfirmState.UPDATING ) )
                                needAccountStatesSet = true;
                            break;
                        }
                    }
                }
            }
        }

        // Sends the removed-tokens query for each address once, then clears the flag so later
        // passes skip both collection and query.
        if( m_removeFlag )
        {
            for (Map.Entry<String, JasAccountRemovedInfo> entry : m_jasAccountRemovedInfo.entrySet() )
            {
                JasAccountRemovedInfo d = entry.getValue();

                updateGetRemovedTokens( d );
            }

            m_removeFlag = false;
        }

        // Starts loops that have no runnable. post runs each soon on the main looper, and each run
        // then reschedules itself.
        for (Map.Entry<String, JasAccountUpdateInfo> entry : m_jasAccountUpdateInfo.entrySet() )
        {
            JasAccountUpdateInfo d = entry.getValue();

            if( d.updateGetAvailableTokensRunnable == null )
            {
                d.updateGetAvailableTokensRunnable = updateAvailableTokens( d );
                m_updateHandler.post( d.updateGetAvailableTokensRunnable );
            }
        }

        // Published only when a state was added, removed or changed, so unchanged passes do not
        // wake observers.
        if( needAccountStatesSet )
            App.instance().accountsLiveData().jasAccountStates().setValue( m_jasAccountStates );
    }

    /**
     * Asks one address which of its tokenUIDs were removed. The handler acts only on a successful
     * response.
     */
    private void updateGetRemovedTokens( JasAccountRemovedInfo d )
    {
        final String tag = "getRemovedTokens." + d.jasAddress;

        d.getRemovedTokensResultResHandler = RH.live( this,
                ( o, ex ) ->
                {
                    if( ex == null )
                    {
                        // Matches against the account list current at response time, not the list
                        // from the request. Any account whose jas tokenUID matches a returned
                        // token is removed, whatever its address, and a failed removal shows an
                        // errorSaveData toast.
                        List<Account> accounts = App.instance().accountsLiveData().accounts().getValue();
                        if( accounts != null )
                        {
                            for( Account a : accounts )
                            {
                                for(GetRemovedTokensResult.Token t : o.body.tokens)
                                {
                                    if(a.jas != null && t.tokenUID.equals(a.jas.tokenUID))
                                    {
                                        App.instance().accountsLiveData().remove(
                                                a.id,
                                                RH.error( e1 -> Error.showToast(
                                                        Error.builder()
                                                                .setMessageID(R.string.errorSaveData)
                                                                .build( e1 )
                                                )));
                                    }
                                }
                            }
                        }
                    }
                }
            );

        App.instance().httpClient().getRemovedTokens(
                tag,
                d.jasAddress,
                new ArrayList<>( d.tokenUIDs ),
                d.getRemovedTokensResultResHandler
         );
    }

    /**
     * Builds the polling loop for one address. Each run sends one request, and its callback
     * reschedules the same runnable: after GET_AVAILABLE_TOKENS_DEFAULT_TIMEOUT on error, or at
     * nextRequestTime on success.
     */
    private Runnable updateAvailableTokens( JasAccountUpdateInfo d )
    {
        return () ->
        {
            // The language is "ru" whenever the default language contains "ru", otherwise "en".
            // getOffset gives the zone's offset now in milliseconds, and dividing by 1000 gives
            // seconds: UTC+3 gives 10800000 / 1000 = 10800.
            Account.PushInfo pushInfo = new Account.PushInfo(
                    App.instance().pushProcessingInfo().getNewPushToken(),
                    Locale.getDefault().getLanguage().contains( "ru" ) ? "ru" : "en",
                    TimeZone.getDefault().getOffset( System.currentTimeMillis() ) / 1000,
                    BuildConfig.VERSION_NAME );

            // Same tag format as the cancellations in loadAccounts and onDestroy, so a stop can
            // cancel the request in flight.
            final String tag = "getAvailableTokens." + d.jasAddress;

            // Each run creates a new handler and stores it on d, so the stop paths close the
            // handler of the latest request.
            d.getAvailableTokensResHandler = RH.live( this,
                    ( result, ex ) ->
                    {
                        // On a request error, each of this loop's account states becomes
                        // AVAILABLE_ERROR with the error info, except one in CONFIRM_PROGRESS,
                        // which is left as it is.
                        if( ex != null )
                        {
                            boolean needAccountStatesSet = false;
                            for( Long accountId : d.accountIDs )
                            {
                                for( int i = 0; i != m_jasAccountStates.size(); i++ )
                                {
                                    AccountsLiveData.JasAccountState s = m_jasAccountStates.get(i);
                                    if( s.m_accountId == accountId )
                                    {
                                        if( s.m_confirmState != AccountsLiveData.JasAccountState.ConfirmState.CONFIRM_PROGRESS )
                                            if ( s.setConfirmState( AccountsLiveData.JasAccountState.ConfirmState.AVAILABLE_ERROR,
                                                                    Error.info( ex )
                                                         ) )
                                                needAccountStatesSet = true;
                                        break;
                                    }
                                }
                            }

                            if ( needAccountStatesSet )
                                App.instance().accountsLiveData().jasAccountStates().setValue( m_jasAccountStates );

                            // Retries after the fixed default timeout, whatever the error was.
                            m_updateHandler.postDelayed(d.updateGetAvailableTokensRunnable, HttpClient.GET_AVAILABLE_TOKENS_DEFAULT_TIMEOUT);
                        }
                        else
                        {
                            // On success, each tokenUID is matched to a server token and to its
                            // MOBILE account, and that account's state is updated.
                            boolean updateAccountStates = false;

                            for( String tokenUID : d.tokenUIDs )
                            {
                                //get sessionId, metadata, time by tokenUID from server
                                String sessionId = null;
                                String metadata = null;
                                long time = 0;
                                for( HttpClient.UpdateTokensResult.Token token : result.body.availableTokens)
                                {
                                    if( token.tokenUID.equals( tokenUID ) )
                                    {
                                        sessionId = token.sessionID;
                                        metadata = token.metadata;

                                        time = token.time;

                                        break;
                                    }
                                }

                                // 0 stands for no matching MOBILE account, and in that case no
                                // state is touched.
                                long accountId = 0;
                                for( Account account : m_accounts )
                                    if( account.type == BaseAccount.Type.MOBILE && account.jas != null &&
                                        tokenUID.equals( account.jas.tokenUID ) )
                                    {
                                        accountId = account.id;
                                        break;
                                    }

                                if( accountId != 0 )
                                    for( int i = 0; i != m_jasAccountStates.size(); i++ )
                                    {
                                        AccountsLiveData.JasAccountState s = m_jasAccountStates.get(i);
                                        if( s.m_accountId == accountId )
                                        {
                                            // The error body is cleared on every success, even for
                                            // a state whose confirm state stays unchanged.
                                            s.m_errorBody = null;

                                            // A confirmation in progress keeps its state.
                                            // Otherwise a server session that equals the confirmed
                                            // session gives UNAVAILABLE, and a different one gives
                                            // setAvailable. Example: confirmed "s1" and server
                                            // "s1" give UNAVAILABLE; server "s2" gives
                                            // setAvailable with s2, its metadata and time. No
                                            // server session also gives UNAVAILABLE.
                                            if( s.m_confirmState == AccountsLiveData.JasAccountState.ConfirmState.CONFIRM_PROGRESS )
                                                ;
                                            else if( sessionId != null )
                                            {
                                                if ( s.m_confirmedSessionId != null && s.m_confirmedSessionId.equals( sessionId ) )
                                                {
                                                    if ( s.setConfirmState( AccountsLiveData.JasAccountState.ConfirmState.UNAVAILABLE ) )
                                                        updateAccountStates = true;
                                                }
                                                else
                                                    if ( s.setAvailable( sessionId, metadata, time ) )
                                                            updateAccountStates = true;
                                            }
                                            else
                                            {
                                                if ( s.setConfirmState( AccountsLiveData.JasAccountState.ConfirmState.UNAVAILABLE ) )
                                                    updateAccountStates = true;
                                            }

                                            break;
                                        }
                                    }

                                // обновляем push-данные для аккаунтов из notificationDeviceTokens
                                if( result.body.notificationDeviceTokens != null)
                                    for( String t : result.body.notificationDeviceTokens )
                                    {
                                        // Matching accounts get the pushInfo built at the start of
                                        // this run and are saved. A successful save does nothing
                                        // more, and a failure shows an errorSaveData toast.
                                        List<Account> accounts = App.instance().accountsLiveData().accounts().getValue();
                                        if( accounts != null )
                                            for( Account a : accounts )
                                                if( a.jas != null && t.equals( a.jas.tokenUID ) )
                                                {
                                                    a.pushInfo = pushInfo;
                                                    App.instance().accountsLiveData().put( a,
                                                            RH.mt( RH.consumer(
                                                                    (Long x) -> { },
                                                                    (e) -> Error.showToast
                                                                            (
                                                                                    Error.builder().setMessageID( R.string.errorSaveData )
                                                                                            .build( e )
                                                                            )
                                                            ))
                                                    );
                                                }
                                    }
                            }

                            if( updateAccountStates )
                                App.instance().accountsLiveData().jasAccountStates().setValue( m_jasAccountStates );

                            // nextRequestTime is compared with the current epoch milliseconds.
                            // Example: a next time 30000 ms ahead gives postDelayed of 30000; a
                            // time now or in the past posts the next run at once.
                            long interval = result.nextRequestTime - new Date().getTime();
                            if( interval > 0 )
                                m_updateHandler.postDelayed( d.updateGetAvailableTokensRunnable, interval );
                            else
                                m_updateHandler.post( d.updateGetAvailableTokensRunnable );
                        }
                    });

            // Push registration is sent only when a push token exists. It then covers MOBILE
            // accounts at this address, compared without case, whose pushInfoNeedUpdate accepts
            // the new info; otherwise the list stays empty.
            List<NotificationDeviceToken> accountTokens = new ArrayList<>();
            List<Account> accounts = App.instance().accountsLiveData().accounts().getValue();
            if( accounts != null && pushInfo.pushId != null )
            {
                for( Account a : accounts )
                    if( a.jas != null &&
                        a.type == BaseAccount.Type.MOBILE &&
                        a.jas.address.compareToIgnoreCase( d.jasAddress ) == 0 &&
                        a.pushInfoNeedUpdate( pushInfo )
                      )
                    {
                        NotificationDeviceToken nt = new NotificationDeviceToken(a.jas.tokenUID,
                                pushInfo.pushId, pushInfo.language, pushInfo.timeZoneOffset, a.jas.authkey, pushInfo.version);
                        accountTokens.add( nt );
                    }
            }

            // Sent after the handler is stored, so the handler passed here is the one the stop
            // paths close.
            App.instance().httpClient().updateTokens( tag,
                    d.jasAddress,
                    new ArrayList<>( d.tokenUIDs ),
                    accountTokens,
                    d.getAvailableTokensResHandler
                );
        };
    }

    @Override
    public boolean onNavigationItemSelected( @NonNull MenuItem item )
    {
        // The drawer closes for every item. Returning false means NavigationView does not mark the
        // item as selected.
        m_drawerLayout.closeDrawer( GravityCompat.START );

        if( item.getItemId() == R.id.action_change_app_pin )
            onChangeAppPin();
        else if( item.getItemId() == R.id.action_app_pin_biometric )
            onAppPinBiometric( null );
        else if( item.getItemId() == R.id.action_about )
            startActivity( new Intent( this, AboutActivity.class ) );
        else if( item.getItemId() == R.id.create_backup )
        {
            // Both backup screens need a backup store; without one, the extStorageNotAvailable
            // toast appears instead.
            if ( App.instance().backupStore() != null )
            {
                startActivity( new Intent( this, CreateBackupActivity.class ));
                App.instance().appLock().enable( true, false );
            }
            else
                App.instance().showInfoToast( R.string.extStorageNotAvailable );
        }
        else if( item.getItemId() == R.id.upload_backup )
        {
            if ( App.instance().backupStore() != null )
                startActivity( new Intent( this, UploadBackupActivity.class ));
            else
                App.instance().showInfoToast( R.string.extStorageNotAvailable );
        }

        return false;
    }

    public void setCreateBackupVisibility( boolean visible )
    {
        navigationView.getMenu().findItem( R.id.create_backup ).setVisible( false );
        navigationView.getMenu().findItem( R.id.upload_backup ).setVisible( false );
    }

    /**
     * Opens the PIN screen in change mode. It is started without a result callback, so its outcome
     * does not reach this activity.
     */
    private void onChangeAppPin()
    {
        Intent i = new Intent( this, SetAppPinActivity.class );
        i.putExtra( SetAppPinActivity.TYPE, SetAppPinActivity.TYPE_CHANGE_PIN );
        startActivity( i );
    }

    /**
     * true or false sets biometric unlock and null toggles it. Asking for the value it already has
     * does nothing, which also stops setChecked calls from looping back here.
     */
    private void onAppPinBiometric( Boolean on)
    {
        boolean isEnabled = App.instance().appLock().isBiometricEnabled() == AppLock.BiometricState.Enabled;
        if(on == null)
            on = !isEnabled;

        if( on == isEnabled )
            return;

        if( !on ) //если выключаем, то просто выключаем и ничего не спрашиваем
        {
            App.instance().appLock().disableBiometricPrompt();
            return;
        }

        // Enabling needs a successful prompt, and PROMPT_SETUP_BIOMETRIC allows it to start even
        // when nothing is enrolled yet.
        App.instance().appLock().showBiometricPrompt(
                this,
                getString( R.string.confirmAppPinBiometric ),
                null,
                getString( android.R.string.cancel ),
                AppLock.PROMPT_SHOW_ERROR | AppLock.PROMPT_SETUP_BIOMETRIC,
                RH.live( this, (r, ex) ->
                        {
                            // An error or an explicit false result unchecks the switch, whose
                            // listener calls back with false and returns early. Any other result,
                            // including a null result with no error, closes the drawer.
                            if(ex != null || (r != null && !r))
                                ((CompoundButton) navigationView.
                                        getMenu().findItem( R.id.action_app_pin_biometric )
                                        .getActionView())
                                        .setChecked( false );
                            else
                                closeDrawer();
                        } )
        );
    }

}
