/*
 * Gives typed access to the fragment_about layout, a LinearLayout root holding three buttons and a
 * build-version TextView. The inflate overloads create the view tree and delegate to bind, which
 * is also the entry point when the tree already exists. bind checks the four views in field order
 * and throws at the first missing one, so every public field of a returned binding is set.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

public final class FragmentAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button button3dPartySoftware;

  @NonNull
  public final Button buttonLicenseAgreement;

  @NonNull
  public final Button buttonPrivatePolicy;

  @NonNull
  public final TextView textBuildVersion;

  private FragmentAboutBinding(@NonNull LinearLayout rootView,
      @NonNull Button button3dPartySoftware, @NonNull Button buttonLicenseAgreement,
      @NonNull Button buttonPrivatePolicy, @NonNull TextView textBuildVersion) {
    this.rootView = rootView;
    this.button3dPartySoftware = button3dPartySoftware;
    this.buttonLicenseAgreement = buttonLicenseAgreement;
    this.buttonPrivatePolicy = buttonPrivatePolicy;
    this.textBuildVersion = textBuildVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the inflated root gets no layout params from any container
    // and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the returned view is the LinearLayout root, not parent.
    // Attaching happens below only when requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAboutBinding bind(@NonNull View rootView) {
    // Each lookup records the field name reported when that view is missing.
    String idName;
    // If buttonPrivatePolicy is absent, the two buttons before it are found, the exception names
    // buttonPrivatePolicy, and textBuildVersion is never looked up.
    missingId: {
      idName = "button3dPartySoftware";
      Button button3dPartySoftware = (Button) rootView.findViewById(R.id.button3dPartySoftware);
      if (button3dPartySoftware == null) {
        break missingId;
      }

      idName = "buttonLicenseAgreement";
      Button buttonLicenseAgreement = (Button) rootView.findViewById(R.id.buttonLicenseAgreement);
      if (buttonLicenseAgreement == null) {
        break missingId;
      }

      idName = "buttonPrivatePolicy";
      Button buttonPrivatePolicy = (Button) rootView.findViewById(R.id.buttonPrivatePolicy);
      if (buttonPrivatePolicy == null) {
        break missingId;
      }

      idName = "textBuildVersion";
      TextView textBuildVersion = (TextView) rootView.findViewById(R.id.textBuildVersion);
      if (textBuildVersion == null) {
        break missingId;
      }

      // Casting the root assumes bind received the layout's own LinearLayout root; any other view
      // type throws ClassCastException here.
      return new FragmentAboutBinding((LinearLayout) rootView, button3dPartySoftware,
          buttonLicenseAgreement, buttonPrivatePolicy, textBuildVersion);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(idName));
  }
}
