/*
 * Shows an error described by an Error.Info read from the arguments: a message plus either a
 * sub-message or details hidden behind a link. If the info is present and not fatal, the toolbar
 * back button first tries the info's own navigation target and otherwise pops the back stack. If
 * the info is fatal or missing, the toolbar button is cleared. System back goes through
 * onBackPressed, which uses the same target lookup.
 */
package ru.valvaria.a2fa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import ru.valvaria.a2fa.tools.Error;

public class ErrorFragment extends BaseFragment implements BackPressedListener
{
	private Error.Info errorInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_error, container, false);

		errorInfo = Error.Info.fromBundle(getArguments());
		// Missing info is treated like a fatal error: no toolbar back.
		boolean enableBack = (errorInfo != null && !errorInfo.fatal);
		if (errorInfo != null)
		{
			if (errorInfo.message != null)
				((TextView) root.findViewById(R.id.textError)).setText(errorInfo.message);

			// A sub-message takes precedence; details are offered only when there is no
			// sub-message.
			if (errorInfo.subMessage != null)
			{
				((TextView) root.findViewById(R.id.textSubMessage)).setText(errorInfo.subMessage);
				root.findViewById(R.id.layoutSubMessage).setVisibility(View.VISIBLE);
			}
			else if (errorInfo.details != null)
			{
				((TextView) root.findViewById(R.id.textDetails)).setText(errorInfo.details);
				TextView textLink = root.findViewById(R.id.textDetailsLink);
				textLink.setVisibility(View.VISIBLE);
				// The link reveals the details once and then hides itself.
				textLink.setOnClickListener((v) ->
				{
					textLink.setVisibility(View.GONE);
					root.findViewById(R.id.layoutDetails).setVisibility(View.VISIBLE);
				});
			}
		}

		if (enableBack)
		{
			enableBackToolbarButton((v) ->
			{
				if (!navigateInfo())
				{
					NavController navController = NavHostFragment.findNavController(this);
					navController.popBackStack();
				}
			});
		}
		else
		{
			clearBackToolbarButton();
		}

		return root;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Cleared so navigateInfo returns false after the view is gone.
		errorInfo = null;
	}

	@Override
	public boolean onBackPressed()
	{
		// Returns true only when the info's target was navigated to; false reports back as not
		// handled.
		return navigateInfo();
	}

	private boolean navigateInfo()
	{
		// A navResId of -1 marks an info with no target destination.
		if (errorInfo != null && errorInfo.navResId != -1)
		{
			NavController navController = NavHostFragment.findNavController(this);
			navController.navigate(errorInfo.navResId, errorInfo.navArgs);
			return true;
		}
		else return false;
	}
}
