/*
 * Binds the app PIN screen layout, whose root is a FrameLayout containing a toolbar. The inflate
 * overloads inflate activity_set_app_pin and pass the root to bind, which returns a binding only
 * when the toolbar is found and otherwise throws NullPointerException naming it.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

/**
 * A class containing and caching references to included views to remove the need for calls to
 * {@link View#findViewById(int)}.
 */
@SuppressWarnings("unchecked")
public final class ActivitySetAppPinBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  private ActivitySetAppPinBinding(@NonNull FrameLayout rootView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetAppPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetAppPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_set_app_pin, parent, false);
    // With attachToParent true the parent must be non-null; the view is added after inflating so
    // bind gets the layout root, not the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetAppPinBinding bind(@NonNull View rootView) {
    // Reports the first missing view by its field name.
    String missingName;
    missingId: {
      missingName = "toolbar";
      Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout.
      return new ActivitySetAppPinBinding((FrameLayout) rootView, toolbar);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}
