/*
 * Base fragment that remembers which toolbar navigation state it wants (a back button with its
 * listener, the drawer menu, or nothing) and forwards that request to its host activity through
 * Listener. Requests made while detached are only stored. onStart replays the stored choice, so
 * each fragment re-applies its own state to the shared toolbar whenever it starts.
 */
package ru.valvaria.a2fa;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    public interface Listener {
        void enableBackToolbarButton(View.OnClickListener listener);
        void clearBackToolbarButton();
        void restoreToolbarState();
    }

    /**
     * Set only when the host context implements Listener; otherwise requests are stored but never
     * forwarded.
     */
    private Listener m_listener;
    private View.OnClickListener m_backButtonListener;

    private boolean m_restoreToolbarEnabled;

    public BaseFragment() {
        m_listener = null;
        m_backButtonListener = null;
        m_restoreToolbarEnabled = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            m_listener = (Listener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_backButtonListener = null;
        // Reset together with the view, so a recreated view starts from the cleared state unless
        // it asks for something else again.
        m_restoreToolbarEnabled = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (m_listener == null) {
            return;
        }

        // A stored back listener takes priority over restore, and with neither one the toolbar is
        // cleared.
        if (m_backButtonListener != null) {
            m_listener.enableBackToolbarButton(m_backButtonListener);
        } else {
            if (m_restoreToolbarEnabled) {
                m_listener.restoreToolbarState();
            } else {
                m_listener.clearBackToolbarButton();
            }
        }
    }

    protected void enableBackToolbarButton(View.OnClickListener listener) {
        m_backButtonListener = listener;
        // Each request replaces the other two, so only the most recent choice is replayed in
        // onStart.
        m_restoreToolbarEnabled = false;

        if (m_listener == null) {
            return;
        }

        m_listener.enableBackToolbarButton(listener);
    }

    protected void clearBackToolbarButton() {
        m_backButtonListener = null;
        m_restoreToolbarEnabled = false;

        if (m_listener == null) {
            return;
        }

        m_listener.clearBackToolbarButton();
    }

    protected void restoreToolbarState() {
        m_restoreToolbarEnabled = true;
        m_backButtonListener = null;

        if (m_listener == null) {
            return;
        }

        m_listener.restoreToolbarState();
    }
}
