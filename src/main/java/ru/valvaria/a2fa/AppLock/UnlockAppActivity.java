/*
 * Shows the lock screen that must be passed before the app is used again. The screen is unlocked
 * with a PIN of the stored length or, where allowed, with the system biometric prompt. Digits fill
 * m_pin; once it reaches the stored length, updateCode calls checkPin, which checks the PIN
 * through the accounts data. A success finishes the activity. A failure clears the entry and calls
 * applyAppPinInfo with the returned state, which can replace the keypad with a countdown driven by
 * a Handler ticking waitUnlockPin. applyAppPinInfo also decides whether the biometric button is
 * shown. When the system biometric state has changed, m_systemBiometricChanged keeps biometrics
 * off until a correct PIN is entered.
 */
package ru.valvaria.a2fa.AppLock;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Date;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

public class UnlockAppActivity extends AppCompatActivity
{
	final private static char CHAR_FILL = '\u25CF';		// ● - Заполненный кружок
	final private static char CHAR_EMPTY = '\u25CB';	// ○ - Пустой кружок

	private int m_pinLen = 0;
	private String m_pin;
	private TextView textPinCode;
	private View layoutEnterPin;
	private boolean m_unlocked = false;
	/**
	 * Latest lockout and biometric state: it is loaded in onCreate, replaced after each failed
	 * check, and its times are cleared in place once they have passed.
	 */
	private AccountsLiveData.AppPinInfo m_appPinInfo = null;
	private boolean m_waitUnlockPin = false;
	private long m_waitUnlockPinSeconds = 0;
	private Handler m_waitUnlockPinHandler = null;
	private Runnable m_waitUnlockPinRunnable = null;
	/**
	 * Once set, biometrics stay off for the rest of this screen unless a correct PIN clears the
	 * flag.
	 */
	private boolean m_systemBiometricChanged = false;
	private boolean m_biometricButtonEnabled = false;
	private AlertDialog m_alertDialog = null;
	private boolean m_showBiometric;

	private String STRING_SPACE = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Passing null instead of the saved bundle means no saved state is restored when the
		// activity is recreated.
		super.onCreate(null);

		Window w = getWindow();
		// FLAG_SECURE keeps the lock screen out of screenshots and the recent-apps preview.
		w.setFlags(
			WindowManager.LayoutParams.FLAG_SECURE,
			WindowManager.LayoutParams.FLAG_SECURE
		);

		setContentView(R.layout.activity_unlock_app);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitleTextAppearance(this, R.style.MontserratBoldStyle);
		setSupportActionBar(toolbar);

		// Callers can pass false in this extra to stop the biometric button and prompt from
		// appearing.
		m_showBiometric = getIntent().getBooleanExtra("Show biometric", true);

		m_pinLen = App.instance().accountsLiveData().appPinLen();

		m_pin = "";
		m_unlocked = false;
		m_systemBiometricChanged = false;
		
		textPinCode = findViewById(R.id.textPinCode);
		layoutEnterPin = findViewById(R.id.layoutEnterPin);
		textWaitUnlockPin = findViewById(R.id.textWaitUnlockPin);

		((TableLayoutMaxHalfHeight)findViewById(R.id.tableEnterPin)).init(this);
		
		findViewById(R.id.buttonPin0).setOnClickListener((view) -> onPinButton(view));
		findViewById(R.id.buttonPin1).setOnClickListener((view) -> onPinButton(view));
		findViewById(R.id.buttonPin2).setOnClickListener((view) -> onPinButton(view));
		findViewById(R.id.buttonPin3).setOnClickListener((view) -> onPinButton(view));
		findViewById(R.id.buttonPin4).setOnClickListener((view) -> onPinButton(view));
		findViewById(R.id.buttonPin5).setOnClickListener((view) -> onPinButton(view));
		findViewById(R.id.buttonPin6).setOnClickListener((view) -> onPinButton(view));
		findViewById(R.id.buttonPin7).setOnClickListener((view) -> onPinButton(view));
		findViewById(R.id.buttonPin8).setOnClickListener((view) -> onPinButton(view));
		findViewById(R.id.buttonPin9).setOnClickListener((view) -> onPinButton(view));
		
		findViewById(R.id.buttonPinBackSpace).setOnClickListener((view) -> onBackSpace(view));

		// Spacing is used only for PINs of up to six digits, so longer PINs are drawn as
		// "●●●○○○○○" to fit the row.
		if(m_pinLen<=6)
			STRING_SPACE = " ";

		updateCode();
		
		m_waitUnlockPinRunnable = () -> waitUnlockPin();

		m_biometricButtonEnabled = false;

		// применяем информацию о блокировке ввода пин-кода и настройки биометрии
		m_appPinInfo = App.instance().accountsLiveData().appPinInfo();
		applyAppPinInfo();

		// The prompt opens on its own only when biometrics are usable, no attempt has failed, and
		// the caller allowed it.
		if(m_biometricButtonEnabled && m_showBiometric)
		{
			// показываем диалог биометрии
			showBiometricPrompt(false);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The dialog is dismissed so its window is not left attached to the destroyed activity.
		if(m_alertDialog != null)
		{
			m_alertDialog.dismiss();
			m_alertDialog = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The countdown stops ticking while the screen is paused.
		if(m_waitUnlockPinHandler != null)
			m_waitUnlockPinHandler.removeCallbacks(m_waitUnlockPinRunnable);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(m_waitUnlockPinHandler != null)
		{
			// Removing the callback before posting it keeps only one tick chain running, and it
			// refreshes the countdown at once on return.
			m_waitUnlockPinHandler.removeCallbacks(m_waitUnlockPinRunnable);
			m_waitUnlockPinHandler.post(m_waitUnlockPinRunnable);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Without an unlock, back closes this activity and every activity below it in the task, so
		// the app cannot be reached behind the lock.
		if(!m_unlocked)
			finishAffinity();
		else
			super.onBackPressed();
	}

	public boolean isUnlocked()
	{
		return m_unlocked;
	}

	private void onPinButton(View view)
	{
		// Extra taps after the PIN is full are ignored while the check is in progress.
		if(m_pin.length() >= m_pinLen)
			return;
		
		String id = getResources().getResourceEntryName(view.getId());
		char c = id.charAt(id.length() - 1);
		
		m_pin += c;
		updateCode();
	}
	
	private void onBackSpace(View view)
	{
		if(m_pin.length() == 0)
			return;
		
		m_pin = m_pin.substring(0, m_pin.length() - 1);
		updateCode();
	}
	
	private TextView textWaitUnlockPin;
	
	private void onBiometric(View view)
	{
		showBiometricPrompt(true);
	}
	
	private void updateCode()
	{
		int i;
		StringBuilder sb = new StringBuilder();				
		
		for(i=0; i!=m_pin.length(); i++)
		{
			if(sb.length() > 0)
				sb.append(STRING_SPACE);
			sb.append(CHAR_FILL);
		}
		
		for(; i<m_pinLen; i++)
		{
			if(sb.length() > 0)
				sb.append(STRING_SPACE);
			sb.append(CHAR_EMPTY);
		}
		
		textPinCode.setText(sb.toString());

		// The check starts as soon as the last digit is drawn; backspace cannot start it because
		// it only shortens the PIN.
		if(m_pin.length() == m_pinLen)
			checkPin();
	}
	
	private void checkPin()
	{
		App.instance().accountsLiveData().checkPin(m_pin, RH.live(this, RH.consumer((pinInfo) -> {

			if(pinInfo.ok)
			{
				// A correct PIN after a system biometric change turns the biometric prompt back
				// on, on API 23 and above. Any failure doing so is ignored, so the unlock still
				// goes ahead.
				if(m_systemBiometricChanged)
				{
					m_systemBiometricChanged = false;
					try
					{
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							App.instance().appLock().enableBiometricPrompt();
					}
					catch(Exception e)
					{
					}
				}
				
				unlock();
			}
			else
			{
				m_pin = "";
				updateCode();
				
				m_appPinInfo = pinInfo;
				// The toast appears only when this failure did not start a countdown, because the
				// countdown text already explains the refusal.
				if(!applyAppPinInfo())
					App.instance().showInfoToast(R.string.invalidAppPin);
			}
			
		}, (e) -> {

			m_pin = "";
			updateCode();

			ru.valvaria.a2fa.tools.Error.showToast(
				ru.valvaria.a2fa.tools.Error.builder()
					.setTitleID(R.string.errorCheckAppPin)
					.build(e)
			);

		})));
	}
	
	private void unlock()
	{
		m_unlocked = true;
		finish();
	}

	/**
	 * применяет обновленную информацию о состоянии блокировки ввода пин-кода
	 */
	private boolean applyAppPinInfo()
	{
		Date now = new Date();
		boolean updated = false;

		// A lockout time that has already passed counts as no lockout.
		if((m_appPinInfo.unlockTime != null) && (now.after(m_appPinInfo.unlockTime)))
			m_appPinInfo.unlockTime = null;

		if(m_appPinInfo.unlockTime != null)
		{
			// блокировка есть, но таймер ещё не включен
			if(!m_waitUnlockPin)
			{
				m_waitUnlockPin = true;
				// Whole seconds are truncated, and the display adds one; for example, 29.4 s left
				// gives 29, shown as 30.
				m_waitUnlockPinSeconds = (m_appPinInfo.unlockTime.getTime() - now.getTime())/1000;

				textWaitUnlockPin.setText(
					getResources().getQuantityString(R.plurals.waitUnlockPin_failCount, m_appPinInfo.failedCount, m_appPinInfo.failedCount) +
					" " +
					getResources().getQuantityString(R.plurals.waitUnlockPin_seconds, (int)m_waitUnlockPinSeconds+1, m_waitUnlockPinSeconds+1)
				);
				
				layoutEnterPin.setVisibility(View.GONE);
				textWaitUnlockPin.setVisibility(View.VISIBLE);
				
				// A new Handler starts the tick chain; a non-null handler also tells onPause and
				// onResume that a countdown is running.
				m_waitUnlockPinHandler = new Handler();
				m_waitUnlockPinHandler.post(m_waitUnlockPinRunnable);
				
				// True only when a countdown has just started, which is what checkPin uses to
				// decide on the toast.
				updated = true;
			}
		}
		else
		{
			// если была блокировка, то возвращаем в нормальный режим и останавливаем таймер
			if(m_waitUnlockPin)
			{
				m_waitUnlockPin = false;
				
				textWaitUnlockPin.setVisibility(View.GONE);
				layoutEnterPin.setVisibility(View.VISIBLE);
				
				if(m_waitUnlockPinHandler != null)
				{
					m_waitUnlockPinHandler.removeCallbacks(m_waitUnlockPinRunnable);
					m_waitUnlockPinHandler = null;
				}
			}
		}

		if(!m_systemBiometricChanged)
		{
			// Below API 23 the state is null and falls through to disabling the button.
			AppLock.BiometricState biometricState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? App.instance().appLock().isBiometricEnabled() : null;

			if(biometricState == AppLock.BiometricState.SystemChanged)
			{
				m_systemBiometricChanged = true;
				enableBiometricButton(false);
				showBiometricSystemChangedAlert();
			}
			else if(biometricState == AppLock.BiometricState.Enabled)
				enableBiometricButton((m_appPinInfo.failedCount == 0));
			else
				enableBiometricButton(false);
		}

		return updated;
	}

	/**
	 * вызывается таймером для обновления времени блокировки ввода пин-кода
	 */
	private void waitUnlockPin()
	{
		// Ticking ends here by calling applyAppPinInfo, which restores the keypad and drops the
		// handler without posting again.
		if(m_appPinInfo.unlockTime == null)
		{
			applyAppPinInfo();
			return;
		}

		Date now = new Date();
		
		if(now.after(m_appPinInfo.unlockTime))
		{
			m_appPinInfo.unlockTime = null;
			applyAppPinInfo();
			return;
		}

		// находим текущий оставшийся интервал
		long seconds = (m_appPinInfo.unlockTime.getTime() - now.getTime()) / 1000;

		// обновляем текст только при смене количества оставшихся секунд
		if(seconds != m_waitUnlockPinSeconds)
		{
			m_waitUnlockPinSeconds = seconds;

			textWaitUnlockPin.setText(
				getResources().getQuantityString(R.plurals.waitUnlockPin_failCount, m_appPinInfo.failedCount, m_appPinInfo.failedCount) +
				" " +
				getResources().getQuantityString(R.plurals.waitUnlockPin_seconds, (int)m_waitUnlockPinSeconds+1, m_waitUnlockPinSeconds+1)
			);
		}

		// Ticking every half second keeps the shown count at most half a second behind.
		m_waitUnlockPinHandler.postDelayed(m_waitUnlockPinRunnable, 500);
	}

	private void enableBiometricButton(boolean enable)
	{
		// A system biometric change overrides every request to show the button.
		if(m_systemBiometricChanged)
			enable = false;
		
		// onCreate starts this flag at false, so an initial request to disable changes nothing.
		if(m_biometricButtonEnabled == enable)
			return;
		
		m_biometricButtonEnabled = enable;

		Button buttonEmpty = findViewById(R.id.buttonEmpty);
		ImageButton buttonBiometric = findViewById(R.id.buttonBiometric);
		
		// When the caller disallowed biometrics, the placeholder stays visible even though the
		// flag is true.
		if(m_biometricButtonEnabled && m_showBiometric)
		{
			buttonEmpty.setVisibility(View.GONE);
			buttonBiometric.setVisibility(View.VISIBLE);
			buttonBiometric.setOnClickListener((view) -> onBiometric(view));
		}
		else
		{
			buttonBiometric.setVisibility(View.GONE);
			buttonBiometric.setOnClickListener(null);
			buttonEmpty.setVisibility(View.VISIBLE);
		}
	}
	
	private void showBiometricSystemChangedAlert()
	{
		if(m_alertDialog != null)
		{
			AlertDialog dialog = m_alertDialog;
			// The field is cleared before dismissing, so the old dialog's dismiss listener sees no
			// match and cannot clear the new one.
			m_alertDialog = null;
			dialog.dismiss();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(R.string.alertBiometricChanged);
		builder.setPositiveButton(getString(android.R.string.ok), (dialog, id) -> dialog.dismiss());
		builder.setOnDismissListener((dialog) -> {
			if(dialog == m_alertDialog)
				m_alertDialog = null;
		});
		
		m_alertDialog = builder.create();
		m_alertDialog.show();	
	}	

	private void showBiometricPrompt(boolean startByUser)
	{
		// Without a recorded entry time, now is used, so the prompt is allowed.
		if(m_appPinInfo.enterTime == null)
			m_appPinInfo.enterTime = new Date(System.currentTimeMillis());
		// если с последнего ввода пин-кода прошло больше трёх суток, вместо биометрии показываем напоминание
		if (System.currentTimeMillis() > m_appPinInfo.enterTime.getTime() + 3 * 24 * 3600 * 1000){
			findViewById(R.id.rememberPasswordPinCode).setVisibility(View.VISIBLE);
		} else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				App.instance().appLock().showBiometricPrompt(
					this,
					getString(R.string.unlockAppPinBiometric),
					null,
					getString(R.string.buttonAppPinBiometricUsePin),
					startByUser ? AppLock.PROMPT_SHOW_ERROR : 0,
					RH.live(this, (result, error) -> {

						// An invalidated biometric key is handled like a detected system change,
						// but the alert is shown only once.
						if (error instanceof KeyPermanentlyInvalidatedException)
						{
							if (!m_systemBiometricChanged)
							{
								m_systemBiometricChanged = true;
								enableBiometricButton(false);
								showBiometricSystemChangedAlert();
							}
						}
						if((result != null) && result)
							unlock();
					}));
		}
	}

}
