/*
 * Start screen that clears the toolbar back button and reveals a loading text only if it is still
 * shown after 500 ms. The delayed callback is posted on a handler and removed when the view is
 * destroyed.
 */
package ru.valvaria.a2fa;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StartFragment extends BaseFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_start, container, false);
		clearBackToolbarButton();

		textLoading = root.findViewById(R.id.textLoading);

		// show the loading text only if startup takes longer than half a second
		m_handler = new Handler();
		m_showLoading = this::showLoading;
		m_handler.postDelayed(m_showLoading, 500);

		return root;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Removal keeps showLoading from touching a view that has already been destroyed.
		m_handler.removeCallbacks(m_showLoading);
	}

	private void showLoading()
	{
		textLoading.setVisibility(View.VISIBLE);
	}

	private TextView textLoading;

	private Runnable m_showLoading = null;
	private Handler m_handler = null;
}
