/*
 * Binds the add_acc_fab_layout layout to four typed fields: a FrameLayout root holding two
 * floating action buttons, named for QR and manual adding, each paired with a CardView. The
 * inflate methods inflate the layout and hand the root to bind. bind looks up the four children in
 * order and builds the binding only if all are found; otherwise it throws a NullPointerException
 * naming the first one missing.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.valvaria.a2fa.R;

public final class AddAccFabLayoutBinding implements ViewBinding {
  /**
   * The private root is returned by getRoot as a FrameLayout; bind casts the passed view to this
   * type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CardView addManuallyCardView;

  @NonNull
  public final FloatingActionButton addManuallyFab;

  @NonNull
  public final CardView addQrCardView;

  @NonNull
  public final FloatingActionButton addQrFab;

  private AddAccFabLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull CardView addManuallyCardView, @NonNull FloatingActionButton addManuallyFab,
      @NonNull CardView addQrCardView, @NonNull FloatingActionButton addQrFab) {
    this.rootView = rootView;
    this.addManuallyCardView = addManuallyCardView;
    this.addManuallyFab = addManuallyFab;
    this.addQrCardView = addQrCardView;
    this.addQrFab = addQrFab;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddAccFabLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddAccFabLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The root is attached below by addView when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.add_acc_fab_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddAccFabLayoutBinding bind(@NonNull View rootView) {
    // Name of the view being looked up, reported if it is missing
    String missingView;
    missingId: {
      missingView = "addManuallyCardView";
      // Error names use camelCase field names while the ids use underscores, so a missing
      // add_manually_cardView is reported as addManuallyCardView.
      CardView addManuallyCardView = rootView.findViewById(R.id.add_manually_cardView);
      if (addManuallyCardView == null) {
        break missingId;
      }

      missingView = "addManuallyFab";
      FloatingActionButton addManuallyFab = rootView.findViewById(R.id.add_manually_fab);
      if (addManuallyFab == null) {
        break missingId;
      }

      missingView = "addQrCardView";
      CardView addQrCardView = rootView.findViewById(R.id.add_qr_cardView);
      if (addQrCardView == null) {
        break missingId;
      }

      missingView = "addQrFab";
      FloatingActionButton addQrFab = rootView.findViewById(R.id.add_qr_fab);
      if (addQrFab == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; a root that is not a FrameLayout raises
      // ClassCastException here.
      return new AddAccFabLayoutBinding((FrameLayout) rootView, addManuallyCardView, addManuallyFab,
          addQrCardView, addQrFab);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingView));
  }
}
