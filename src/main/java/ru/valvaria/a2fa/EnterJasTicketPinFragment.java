/*
 * Collects the numeric PIN for a JAS account ticket, which arrives in the arguments as a string.
 * It shows typed digits and hollow placeholders, and hands the ticket and PIN to the activation
 * screen once the PIN reaches the ticket's length. When the view is created it parses the ticket,
 * empties the PIN, wires the keypad and draws the placeholders. Unless the arguments disable it,
 * it also asks the HTTP client to send the PIN by SMS behind a waiting dialog; if that request
 * fails, it moves to the error screen. The digit and backspace handlers edit m_pin and then call
 * updateCode, which both redraws and triggers the navigation.
 */
package ru.valvaria.a2fa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import ru.valvaria.a2fa.data.JasAccountTicket;
import ru.valvaria.a2fa.rh.RH;
import ru.valvaria.a2fa.tools.Error;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

public class EnterJasTicketPinFragment extends BaseFragment
{
	private JasAccountTicket m_ticket;
	/**
	 * Digits typed so far; onPinButton never lets it grow past m_ticket.pinLen.
	 */
	private String m_pin;
	private TextView textPinCode;

	/**
	 * Shown for each position that has no digit yet.
	 */
	private static final char CHAR_EMPTY = '\u25CB';
	private static final String STRING_SPACE = " ";

	/**
	 * Same as the two-argument form with the SMS request left enabled.
	 */
	@Nullable public static Bundle makeArgs(@NonNull JasAccountTicket jasAccountTicket)
	{
		return makeArgs(jasAccountTicket, false);
	}

	@Nullable public static Bundle makeArgs(@NonNull JasAccountTicket jasAccountTicket, boolean disableRequestPin)
	{
		Bundle args = new Bundle();
		// The ticket is carried as its string form and parsed back with
		// JasAccountTicket.fromString in onCreateView.
		args.putString("jasAccountTicket", jasAccountTicket.toString());
		args.putBoolean("disableRequestPin", disableRequestPin);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_enter_jas_ticket_pin, container, false);
		enableBackToolbarButton(v ->
		{
			NavController navController = NavHostFragment.findNavController(EnterJasTicketPinFragment.this);
			navController.popBackStack();
		});

		Bundle args = getArguments();
		if (args != null)
			m_ticket = JasAccountTicket.fromString(args.getString("jasAccountTicket"));

		// Reset on every view creation, so a recreated view starts with no digits.
		m_pin = "";

		textPinCode = root.findViewById(R.id.textPinCode);

		TableLayoutMaxHalfHeight tableLayout = root.findViewById(R.id.tableEnterPin);
		tableLayout.init(getActivity());

		// All ten digit buttons share one handler, which reads the digit from the button's
		// resource name, so these ids must end in their digit.
		root.findViewById(R.id.buttonPin0).setOnClickListener(v -> onPinButton(v));
		root.findViewById(R.id.buttonPin1).setOnClickListener(v -> onPinButton(v));
		root.findViewById(R.id.buttonPin2).setOnClickListener(v -> onPinButton(v));
		root.findViewById(R.id.buttonPin3).setOnClickListener(v -> onPinButton(v));
		root.findViewById(R.id.buttonPin4).setOnClickListener(v -> onPinButton(v));
		root.findViewById(R.id.buttonPin5).setOnClickListener(v -> onPinButton(v));
		root.findViewById(R.id.buttonPin6).setOnClickListener(v -> onPinButton(v));
		root.findViewById(R.id.buttonPin7).setOnClickListener(v -> onPinButton(v));
		root.findViewById(R.id.buttonPin8).setOnClickListener(v -> onPinButton(v));
		root.findViewById(R.id.buttonPin9).setOnClickListener(v -> onPinButton(v));
		root.findViewById(R.id.buttonPinBackSpace).setOnClickListener(v -> onBackSpace(v));

		updateCode();

		boolean disableRequestPin = (args != null && args.getBoolean("disableRequestPin", false));
		if (!disableRequestPin)
		{
			WaitingDialog.startWaiting(this, getString(R.string.textSendingJasTicketPinRequest));

			// On success only the waiting dialog is closed and entry continues; on failure the
			// error screen gets the PIN-request message together with the error.
			App.instance().httpClient().sendPINBySMS(null, m_ticket, RH.live(this, RH.consumer
			(
				(res) ->
				{
					WaitingDialog.stopWaiting();
				},
				(err) ->
				{
					WaitingDialog.stopWaiting();

					NavController navController = NavHostFragment.findNavController(this);
					navController.navigate(R.id.action_enterJasTicketPinFragment_to_fragmentError, Error.info
					(
						Error.builder()
							.setMessageID(R.string.errorRequestPinCode)
							.build(err)
					).toBundle());
				}
			)));
		}

		return root;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	private void onPinButton(View view)
	{
		// Extra presses are ignored once the PIN is full, e.g. with pinLen 4 and "1234" entered a
		// fifth digit is dropped.
		if (m_pin.length() >= m_ticket.pinLen)
			return;

		// the digit is the last character of the button's id name
		String idName = getResources().getResourceEntryName(view.getId());
		// For example, the id name buttonPin7 yields '7'.
		char pinChar = idName.charAt(idName.length() - 1);
		m_pin += pinChar;

		updateCode();
	}

	private void onBackSpace(View view)
	{
		// Backspace on an empty PIN does nothing.
		if (m_pin.length() == 0)
			return;

		m_pin = m_pin.substring(0, m_pin.length() - 1);

		updateCode();
	}

	private void updateCode()
	{
		StringBuilder sb = new StringBuilder();

		// pin code chars
		int i = 0;
		// Digits are joined by single spaces, and i carries over so the next loop fills only the
		// remaining positions; with pinLen 4 and m_pin "12" the text becomes "1 2 ○ ○".
		for ( ; i != m_pin.length(); ++i)
		{
			if (sb.length() > 0)
				sb.append(STRING_SPACE);

			sb.append(m_pin.charAt(i));
		}

		// empty chars
		for ( ; i < m_ticket.pinLen; ++i)
		{
			// space
			if (sb.length() > 0)
				sb.append(STRING_SPACE);

			// char
			sb.append(CHAR_EMPTY);
		}

		textPinCode.setText(sb.toString());

		// The move to activation happens inside updateCode, so it fires on the press that adds the
		// last digit.
		if (m_pin.length() == m_ticket.pinLen)
		{
			Bundle args = ActivateJasAccountTicketFragment.makeArgs(m_ticket, m_pin);
			NavController navController = NavHostFragment.findNavController(this);
			navController.navigate(R.id.action_enterJasTicketPinFragment_to_activateJasAccountTicketFragment, args);
		}
	}
}
