/*
 * Runs two-step PIN setup: the user types a four-digit PIN, then types it again to confirm. A
 * single set of keypad handlers serves both steps, switching on m_confirmPin, and updateCode
 * redraws the dot row from whichever string is active. When the confirmation is full, savePin
 * either stores the PIN through the accounts data and notifies the host activity, or resets both
 * steps after a mismatch. The host activity must implement Listener and be a SetAppPinActivity,
 * because both are cast from the context or activity.
 */
package ru.valvaria.a2fa.AppLock;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.BaseFragment;
import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.A2FAActivityObserver;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

public class SetAppPinFragment extends BaseFragment
{
	public interface Listener
	{
		int getTypeMode();

		void onAppPinSaved();
	}
	
	final private static char CHAR_FILL = '\u25CF';		// ● - Заполненный кружок
	final private static char CHAR_EMPTY = '\u25CB';	// ○ - Пустой кружок

	/**
	 * Set in onAttach and cleared in onDetach, so the save callback notifies only while a host is
	 * attached.
	 */
	private SetAppPinFragment.Listener m_listener = null;

	private final int m_pinLen = 4;
	private String m_pin;
	private String m_pinConfirmation;
	private TextView textPinCode;
	private TextView textSetupAppPinSub;

	private boolean m_confirmPin = false;

	/**
	 * Stays empty until onCreateView sets it to a single space, so the dots are separated only
	 * once the view exists.
	 */
	private String STRING_SPACE = "";

	@Override
	public void onStart()
	{
		super.onStart();

		AccountsLiveData liveData = App.instance().accountsLiveData();
		// The back button is offered only when a PIN already exists and the activity is in change
		// mode; creating a first PIN has no way back.
		if(liveData.isAppPinSet())
		{
			requireActivity().getLifecycle().addObserver(new A2FAActivityObserver(() -> {
				if(((SetAppPinActivity)requireActivity()).m_type == SetAppPinActivity.TYPE_CHANGE_PIN)
					enableBackToolbarButton((view) -> requireActivity().finish());
			}));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_set_app_pin, container, false);
		
		TextView textSetupAppPin = v.findViewById(R.id.textSetupAppPin);
		textSetupAppPinSub = v.findViewById(R.id.textSetupAppPinSub);
		if(((SetAppPinActivity)requireActivity()).m_type == SetAppPinActivity.TYPE_CHANGE_PIN)
			textSetupAppPin.setText(R.string.textChangingAppPin);
		else
		{
			textSetupAppPin.setText(R.string.textSetupAppPin);
			// On first setup the toolbar back button is removed, so the user cannot leave without
			// creating a PIN.
			clearBackToolbarButton();
			textSetupAppPinSub.setText(R.string.textCreateAppPin);
		}

		// Entry state is reset on every view creation, so a recreated view always starts from the
		// first step.
		m_pin = "";
		m_pinConfirmation = "";
		m_confirmPin = false;
		
		textPinCode = v.findViewById(R.id.textPinCode);

		((TableLayoutMaxHalfHeight)v.findViewById(R.id.tableEnterPin)).init(getActivity());

		// Each digit button's resource entry name ends with its digit, which onPinButton reads
		// back.
		v.findViewById(R.id.buttonPin0).setOnClickListener((view) -> onPinButton(view));
		v.findViewById(R.id.buttonPin1).setOnClickListener((view) -> onPinButton(view));
		v.findViewById(R.id.buttonPin2).setOnClickListener((view) -> onPinButton(view));
		v.findViewById(R.id.buttonPin3).setOnClickListener((view) -> onPinButton(view));
		v.findViewById(R.id.buttonPin4).setOnClickListener((view) -> onPinButton(view));
		v.findViewById(R.id.buttonPin5).setOnClickListener((view) -> onPinButton(view));
		v.findViewById(R.id.buttonPin6).setOnClickListener((view) -> onPinButton(view));
		v.findViewById(R.id.buttonPin7).setOnClickListener((view) -> onPinButton(view));
		v.findViewById(R.id.buttonPin8).setOnClickListener((view) -> onPinButton(view));
		v.findViewById(R.id.buttonPin9).setOnClickListener((view) -> onPinButton(view));
		v.findViewById(R.id.buttonPinBackSpace).setOnClickListener((view) -> onBackSpace(view));

		STRING_SPACE = " ";

		updateCode();
		return v;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		if(!(context instanceof SetAppPinFragment.Listener))
			throw new RuntimeException(context + " must implement SetAppPinFragment.Listener");

		m_listener = (SetAppPinFragment.Listener)context;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		m_listener = null;
	}

	private void changeAppPinSubText(final int resId)
	{
		// Cancels any running fade first, so a quick switch between prompts does not leave two
		// fades competing.
		textSetupAppPinSub.clearAnimation();
		textSetupAppPinSub
			.animate()
			.alpha(0f)
			.setDuration(250)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation)
				{
					super.onAnimationEnd(animation);
					textSetupAppPinSub.setText(resId);
					textSetupAppPinSub
						.animate()
						.alpha(1f)
						.setDuration(250)
						.setListener(null);
				}
			});
	}
	
	private void updateCode()
	{
		int i;
		StringBuilder sb = new StringBuilder();	
		
		// Shows only the active step, e.g. two confirmation digits give "● ● ○ ○" even when the
		// first PIN is full.
		String pin = m_confirmPin ? m_pinConfirmation : m_pin;
		
		for(i=0; i!=pin.length(); i++)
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
	}
	
	private void onPinButton(View view)
	{
		String id = getResources().getResourceEntryName(view.getId());
		// For the entry name "buttonPin7" this yields '7'.
		char c = id.charAt(id.length() - 1);
		
		if(m_confirmPin)
		{
			m_pinConfirmation += c;			
			// The dot row is redrawn before saving, so the fourth dot shows while the save runs.
			updateCode();
			
			if(m_pinConfirmation.length() == m_pinLen)
				savePin();
		}
		else
		{
			m_pin += c;
			
			if(m_pin.length() == m_pinLen)
			{
				// After the fourth digit, the redraw below already shows the empty confirmation
				// row with four hollow dots.
				m_confirmPin = true;
				changeAppPinSubText(R.string.textConfirmAppPin);
			}
			
			updateCode();
		}
	}

	private void onBackSpace(View view)
	{
		if(m_confirmPin)
		{
			// Backspace on an empty confirmation returns to the first step and drops that PIN's
			// last digit. m_pin is full here, so the substring cannot fail.
			if(m_pinConfirmation.length() == 0)
			{
				m_confirmPin = false;
				m_pin = m_pin.substring(0, m_pin.length() - 1);
				changeAppPinSubText(R.string.textCreateAppPin);
			}
			else
				m_pinConfirmation = m_pinConfirmation.substring(0, m_pinConfirmation.length() - 1);
		}
		else
		{
			if(m_pin.length() == 0)
				return;

			m_pin = m_pin.substring(0, m_pin.length() - 1);
		}

		updateCode();
	}

	private void savePin()
	{
		// Only a matching confirmation is stored; the save reports back through the success or
		// error branch.
		if(m_pin.equals(m_pinConfirmation))
			App.instance().accountsLiveData().setAppPin(m_pin, RH.live(this, RH.consumer((r) -> {

				if(m_listener != null)
					m_listener.onAppPinSaved();

			}, (e) ->
				NavHostFragment.findNavController(this).navigate(
					R.id.action_fragmentSetAppPin_to_fragmentError,
					ru.valvaria.a2fa.tools.Error.info(
						ru.valvaria.a2fa.tools.Error.builder()
							.setMessageID(R.string.errorSaveData)
							.build(e)
					).toBundle()
				)
			)));
		else
		{
			ru.valvaria.a2fa.tools.Error.showToast(new Exception(getString(R.string.errorAppPinConfirmNotEqual)));
			
			// A mismatch discards both entries and restarts at the first step.
			m_pin = "";
			m_pinConfirmation = "";
			m_confirmPin = false;
			changeAppPinSubText(R.string.textCreateAppPin);
			
			updateCode();
		}		
	}	
}
