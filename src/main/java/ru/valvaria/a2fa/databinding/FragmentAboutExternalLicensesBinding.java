/*
 * Binds the fragment_about_external_licenses layout, a ScrollView root containing one required
 * TextView, text3dSoftFragment. Both inflate overloads produce the tree and go through bind. bind
 * finds the text view or throws a NullPointerException naming it, and it casts the root to
 * ScrollView without a check.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

public final class FragmentAboutExternalLicensesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView text3dSoftFragment;

  private FragmentAboutExternalLicensesBinding(@NonNull ScrollView rootView,
      @NonNull TextView text3dSoftFragment) {
    this.rootView = rootView;
    this.text3dSoftFragment = text3dSoftFragment;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAboutExternalLicensesBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAboutExternalLicensesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the ScrollView root rather than parent, which bind
    // needs. The addView below requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_about_external_licenses, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAboutExternalLicensesBinding bind(@NonNull View rootView) {
    // Each lookup records the field name reported when that view is missing.
    String idName;
    // With a single lookup, the labeled block only separates the success return from the throw
    // below.
    missingId: {
      idName = "text3dSoftFragment";
      TextView text3dSoftFragment = (TextView) rootView.findViewById(R.id.text3dSoftFragment);
      if (text3dSoftFragment == null) {
        break missingId;
      }

      return new FragmentAboutExternalLicensesBinding((ScrollView) rootView, text3dSoftFragment);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(idName));
  }
}
