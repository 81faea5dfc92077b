/*
 * Binds the activity_upload_backup layout, whose root is a CoordinatorLayout, to two typed fields:
 * a skip button and a toolbar. Inflation and an existing root both lead to bind, which looks up
 * the two views and throws if either is absent.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

public final class ActivityUploadBackupBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button skipBtn;

  @NonNull
  public final Toolbar toolbar;

  private ActivityUploadBackupBinding(@NonNull CoordinatorLayout rootView, @NonNull Button skipBtn,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.skipBtn = skipBtn;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUploadBackupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUploadBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the explicit addView below, so the returned root is the layout itself;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_upload_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUploadBackupBinding bind(@NonNull View rootView) {
    // Name of the view being looked up, reported if it is missing
    String missingView;
    missingId: {
      missingView = "skipBtn";
      // The field is named skipBtn while the id is skip_btn, and the error text reports the field
      // name, for example "Missing required view with ID: skipBtn".
      Button skipBtn = rootView.findViewById(R.id.skip_btn);
      if (skipBtn == null) {
        break missingId;
      }

      missingView = "toolbar";
      Toolbar toolbar = rootView.findViewById(R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      // This cast throws ClassCastException if rootView is not a CoordinatorLayout.
      return new ActivityUploadBackupBinding((CoordinatorLayout) rootView, skipBtn, toolbar);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingView));
  }
}
