/*
 * Binds the backup-creation screen layout, keeping its CoordinatorLayout root and toolbar. Views
 * come from bind, reached directly or through either inflate overload, which checks that the
 * toolbar exists before constructing the binding and throws otherwise.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

/**
 * A class containing and caching references to included views to remove the need for calls to
 * {@link View#findViewById(int)}.
 */
@SuppressWarnings("unchecked")
public final class ActivityCreateBackupBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityCreateBackupBinding(@NonNull CoordinatorLayout rootView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreateBackupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the returned root is detached and layout params
    // from a parent are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreateBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_create_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreateBackupBinding bind(@NonNull View rootView) {
    // Reports the first missing view by its field name.
    String missingName;
    // The labeled block lets each failed lookup jump straight to the throw with missingName
    // already set; here only the toolbar is checked.
    missingId: {
      missingName = "toolbar";
      Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a CoordinatorLayout.
      return new ActivityCreateBackupBinding((CoordinatorLayout) rootView, toolbar);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}
