/*
 * Gives typed access to the fragment_create_backup layout: a RelativeLayout root with two password
 * fields, each paired with its TextInputLayout, plus a done control and a scroll view. The inflate
 * overloads build the tree, attaching it only when asked, and delegate to bind. bind looks up six
 * views in order and throws a NullPointerException naming the first missing field, so a returned
 * binding has every field set.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.valvaria.a2fa.R;

public final class FragmentCreateBackupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each edit text and its TextInputLayout are found separately by their own ids; bind does not
   * check that one sits inside the other.
   */
  @NonNull
  public final TextInputEditText confirmPasswordTextInputEditText;

  @NonNull
  public final TextInputLayout confirmPasswordTextInputLayout;

  /**
   * Typed as TextView, so the cast accepts any TextView subclass in the layout and callers see
   * only TextView methods.
   */
  @NonNull
  public final TextView createBackupDoneButton;

  @NonNull
  public final ScrollView createBackupScrollView;

  @NonNull
  public final TextInputEditText createPasswordTextInputEditText;

  @NonNull
  public final TextInputLayout createPasswordTextInputLayout;

  /**
   * Private; only bind calls it, and only after all six views were found.
   */
  private FragmentCreateBackupBinding(@NonNull RelativeLayout rootView,
      @NonNull TextInputEditText confirmPasswordTextInputEditText,
      @NonNull TextInputLayout confirmPasswordTextInputLayout,
      @NonNull TextView createBackupDoneButton, @NonNull ScrollView createBackupScrollView,
      @NonNull TextInputEditText createPasswordTextInputEditText,
      @NonNull TextInputLayout createPasswordTextInputLayout) {
    this.rootView = rootView;
    this.confirmPasswordTextInputEditText = confirmPasswordTextInputEditText;
    this.confirmPasswordTextInputLayout = confirmPasswordTextInputLayout;
    this.createBackupDoneButton = createBackupDoneButton;
    this.createBackupScrollView = createBackupScrollView;
    this.createPasswordTextInputEditText = createPasswordTextInputEditText;
    this.createPasswordTextInputLayout = createPasswordTextInputLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCreateBackupBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreateBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the RelativeLayout root rather than parent.
    // Attaching is done by addView below, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_create_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCreateBackupBinding bind(@NonNull View rootView) {
    // Each lookup records the field name reported when that view is missing.
    String idName;
    // For example, if createPasswordTextInputEditText is missing, the first four lookups succeed,
    // the exception names that field, and createPasswordTextInputLayout is never looked up.
    missingId: {
      idName = "confirmPasswordTextInputEditText";
      TextInputEditText confirmPasswordTextInputEditText = (TextInputEditText) rootView.findViewById(R.id.confirmPasswordTextInputEditText);
      if (confirmPasswordTextInputEditText == null) {
        break missingId;
      }

      idName = "confirmPasswordTextInputLayout";
      TextInputLayout confirmPasswordTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.confirmPasswordTextInputLayout);
      if (confirmPasswordTextInputLayout == null) {
        break missingId;
      }

      idName = "createBackupDoneButton";
      // This id and the scroll view's id are snake_case, while the password views' ids match their
      // field names; the error text always uses the field name.
      TextView createBackupDoneButton = (TextView) rootView.findViewById(R.id.create_backup_done_button);
      if (createBackupDoneButton == null) {
        break missingId;
      }

      idName = "createBackupScrollView";
      ScrollView createBackupScrollView = (ScrollView) rootView.findViewById(R.id.create_backup_scrollView);
      if (createBackupScrollView == null) {
        break missingId;
      }

      idName = "createPasswordTextInputEditText";
      TextInputEditText createPasswordTextInputEditText = (TextInputEditText) rootView.findViewById(R.id.createPasswordTextInputEditText);
      if (createPasswordTextInputEditText == null) {
        break missingId;
      }

      idName = "createPasswordTextInputLayout";
      TextInputLayout createPasswordTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.createPasswordTextInputLayout);
      if (createPasswordTextInputLayout == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if bind receives a view other than a
      // RelativeLayout.
      return new FragmentCreateBackupBinding((RelativeLayout) rootView,
          confirmPasswordTextInputEditText, confirmPasswordTextInputLayout, createBackupDoneButton,
          createBackupScrollView, createPasswordTextInputEditText, createPasswordTextInputLayout);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(idName));
  }
}
