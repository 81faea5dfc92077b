/*
 * Base activity that owns the toolbar's navigation button and an optional start drawer. At a
 * fragment's request it switches between a back arrow with that fragment's listener, an empty
 * navigation slot, and a menu icon that opens the drawer. m_drawerEnabled marks the menu-icon
 * state: leaving that state locks the drawer closed, and entering it unlocks the drawer.
 * setToolbar must run before fragments call the Listener methods, since those methods use
 * m_toolbar directly. A back press first closes the drawer and then gives the visible navigation
 * fragment a chance to consume it.
 */
package ru.valvaria.a2fa;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

public class BaseAppCompatActivity extends AppCompatActivity implements BaseFragment.Listener, DrawerLayout.DrawerListener {
    protected DrawerLayout m_drawerLayout;
    protected Toolbar m_toolbar;
    private View.OnClickListener m_backButtonListener;

    private boolean m_drawerEnabled;

    public BaseAppCompatActivity() {
        m_drawerLayout = null;
        m_backButtonListener = null;
        m_drawerEnabled = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in setDrawerLayout so the layout stops calling into this
        // activity once it is destroyed.
        if (m_drawerLayout != null) {
            m_drawerLayout.removeDrawerListener(this);
        }
    }

    // NOTE: DrawerLayout.DrawerListener

    @Override
    public void onDrawerSlide(@NonNull View v, float x) {}

    @Override
    public void onDrawerOpened(@NonNull View v) {}

    @Override
    public void onDrawerClosed(@NonNull View v) {}

    @Override
    public void onDrawerStateChanged(int state) {
        // A settling drawer that is not yet open is treated as one that is starting to open, so
        // onDrawerOpening fires before the drawer is fully shown. m_drawerLayout is non-null here
        // because only setDrawerLayout registers this listener.
        if (state == DrawerLayout.STATE_SETTLING && !m_drawerLayout.isDrawerOpen(GravityCompat.START)) {
            onDrawerOpening(m_drawerLayout);
        }
    }

    public void onDrawerOpening(@NonNull View v) {}

    // NOTE: ACTIVITY

    protected void setToolbar(Toolbar toolbar) {
        m_toolbar = toolbar;
        m_toolbar.setTitleTextAppearance(this, R.style.MontserratBoldStyle);
        setSupportActionBar(m_toolbar);
    }

    protected void setDrawerLayout(DrawerLayout drawerLayout) {
        // Unregisters from the previous layout before switching, so only the current drawer
        // reports to this activity; passing null simply detaches.
        if (m_drawerLayout != null) {
            m_drawerLayout.removeDrawerListener(this);
        }

        m_drawerLayout = drawerLayout;
        if (m_drawerLayout != null) {
            m_drawerLayout.addDrawerListener(this);
        }
    }

    protected boolean closeDrawer() {
        if (m_drawerLayout != null && m_drawerLayout.isDrawerOpen(GravityCompat.START)) {
            m_drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (closeDrawer()) {
            return;
        }

        Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if (navHostFragment != null) {
            // Only the first child of the nav host is asked; if it is a BackPressedListener and
            // returns true, handling stops here.
            Fragment currentFragment = navHostFragment.getChildFragmentManager().getFragments().get(0);
            if (currentFragment instanceof BackPressedListener) {
                if (((BackPressedListener)currentFragment).onBackPressed()) {
                    return;
                }
            }
        }

        super.onBackPressed();
    }

    // NOTE: FRAGMENT

    @Override
    public void enableBackToolbarButton(View.OnClickListener listener) {
        // No-op
        if (m_backButtonListener == listener) {
            return;
        }

        // The back icon is set only when the slot was empty or showed the menu icon; swapping one
        // back listener for another keeps the icon that is already there.
        if (m_backButtonListener == null || m_drawerEnabled) {
            m_toolbar.setNavigationIcon(R.drawable.ic_back);
        }

        m_backButtonListener = listener;
        m_toolbar.setNavigationOnClickListener(m_backButtonListener);
        // Leaving the menu state locks the drawer closed, so it cannot be swiped open behind a
        // back arrow.
        if (m_drawerLayout != null && m_drawerEnabled) {
            m_drawerEnabled = false;
            m_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void clearBackToolbarButton() {
        // No-op
        if (m_backButtonListener == null && !m_drawerEnabled) {
            return;
        }

        m_backButtonListener = null;
        m_toolbar.setNavigationIcon(null);
        m_toolbar.setNavigationOnClickListener(null);
        if (m_drawerLayout != null && m_drawerEnabled) {
            m_drawerEnabled = false;
            m_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void restoreToolbarState() {
        // With no drawer there is no menu state to restore, so the call falls back to an empty
        // navigation slot.
        if (m_drawerLayout != null) {
            if (m_drawerEnabled) {
                return;
            }

            m_drawerEnabled = true;
            m_backButtonListener = null;
            m_toolbar.setNavigationIcon(R.drawable.ic_menu);
            m_toolbar.setNavigationOnClickListener(view -> m_drawerLayout.openDrawer(GravityCompat.START));
            m_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            clearBackToolbarButton();
        }
    }
}
