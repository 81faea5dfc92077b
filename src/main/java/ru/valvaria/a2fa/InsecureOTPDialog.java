/*
 * Shows a non-cancelable alert whose title and message come from the arguments, with an OK button
 * that stays disabled during a countdown. When the dialog is shown, the show listener grabs the
 * positive button, disables it and posts the countdown runnable, which reposts itself every second
 * through the shared handler. The runnable relabels the button each tick and finally enables it.
 * Dismissal is reported to the listener handed to newInstance.
 */
package ru.valvaria.a2fa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.MessageFormat;

public class InsecureOTPDialog extends DialogFragment
{
	@Override
	public void onDismiss(@NonNull DialogInterface dialogInterface)
	{
		// The listener is set only in newInstance; a dialog the system recreates has none.
		if (listener != null)
			listener.onDismiss();
		super.onDismiss(dialogInterface);
	}

	private Button okButton = null;
	/**
	 * Seconds left before OK is enabled; decremented by the runnable.
	 */
	private int buttonCountdownCounter = 5;
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that
	 * creates the dialog.
	 */
	private final Handler countDownEnableHandler = new Handler();
	/**
	 * Trace from 5: the first run sets 4 and shows "(5) OK", and so on until the run that sets 0
	 * shows "(1) OK". The next run finds 0, restores "OK", enables the button and does not repost,
	 * so the wait is five seconds.
	 */
	private final Runnable countDownEnableRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (buttonCountdownCounter == 0)
			{
				okButton.setText(android.R.string.ok);
				okButton.setEnabled(true);
				countDownEnableHandler.removeCallbacks(countDownEnableRunnable);
			}

			if (buttonCountdownCounter > 0)
			{
				--buttonCountdownCounter;
				okButton.setText(MessageFormat.format("({0}) OK", buttonCountdownCounter + 1));
				countDownEnableHandler.postDelayed(this, 1000);
			}
		}
	};

	public interface InsecureOTPListener
	{

		void onDismiss();

	}


	private static final String TITLE_ID = "title";
	private static final String MESSAGE_ID = "message";

	private InsecureOTPListener listener;

	public static InsecureOTPDialog newInstance(@Nullable String title, @Nullable String message, InsecureOTPListener listener)
	{
		Bundle bundle = new Bundle();
		bundle.putString(TITLE_ID, title);
		bundle.putString(MESSAGE_ID, message);
		InsecureOTPDialog insecureOTPDialog = new InsecureOTPDialog();
		insecureOTPDialog.listener = listener;
		insecureOTPDialog.setArguments(bundle);
		return insecureOTPDialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme);
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			builder.setTitle(arguments.getString(TITLE_ID));
			builder.setMessage(arguments.getString(MESSAGE_ID));
		}
		else dismiss();

		// the back key is swallowed so the dialog can only be closed with the OK button
		AlertDialog alertDialog = builder.setCancelable(false)
		.setPositiveButton(android.R.string.ok, (di, i) -> {})
		.setOnKeyListener((dialog, keyCode, event) -> {
			return keyCode == KeyEvent.KEYCODE_BACK;
		})
		.create();

		// The positive button exists only once the dialog is shown, so it is captured here rather
		// than right after create().
		alertDialog.setOnShowListener(dialogInterface -> {
			okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			okButton.setEnabled(false);

			countDownEnableHandler.post(countDownEnableRunnable);
		});
		// Together with setCancelable(false) and the key listener, this leaves the OK button as
		// the only way to close the dialog.
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
