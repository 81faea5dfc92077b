/*
 * Wraps the fragment_activate_jas_account_ticket layout, which exposes no child views, so the
 * binding holds only its LinearLayout root. inflate creates the tree, and bind wraps the root
 * after an explicit null check.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

public final class FragmentActivateJasAccountTicketBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private FragmentActivateJasAccountTicketBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentActivateJasAccountTicketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentActivateJasAccountTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_activate_jas_account_ticket, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentActivateJasAccountTicketBinding bind(@NonNull View rootView) {
    // With no lookups there is no missing-view message; a null root is reported as rootView here
    // instead of failing later.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a LinearLayout.
    return new FragmentActivateJasAccountTicketBinding((LinearLayout) rootView);
  }
}
