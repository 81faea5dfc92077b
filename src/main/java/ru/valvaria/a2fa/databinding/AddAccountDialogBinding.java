/*
 * Binds the add_account_dialog layout to seven typed fields: a text input with its
 * TextInputLayout, a back button, a toolbar view, a status text, a LinearLayout and a submit text.
 * Both inflate methods end in bind, which checks each child in a fixed order and only then runs
 * the private constructor. The first child not found stops the lookups and raises a
 * NullPointerException naming its field. The root must be a ConstraintLayout, which getRoot
 * returns.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.valvaria.a2fa.R;

/**
 * View binding for the add account dialog layout.
 */
public final class AddAccountDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText accountTicketEditText;

  @NonNull
  public final TextInputLayout accountTicketInputLayout;

  @NonNull
  public final ImageButton addManuallyBackButton;

  /**
   * Typed as plain View, so this field offers no toolbar-specific methods; callers must cast it
   * themselves if the element is a more specific class.
   */
  @NonNull
  public final View addManuallyToolbar;

  @NonNull
  public final TextView detectionStateTextView;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final TextView textSubmitAccount;

  /**
   * Only bind calls this, passing views already checked for null, so each public field is non-null
   * for the life of the binding.
   */
  private AddAccountDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText accountTicketEditText,
      @NonNull TextInputLayout accountTicketInputLayout,
      @NonNull ImageButton addManuallyBackButton, @NonNull View addManuallyToolbar,
      @NonNull TextView detectionStateTextView, @NonNull LinearLayout linearLayout,
      @NonNull TextView textSubmitAccount) {
    this.rootView = rootView;
    this.accountTicketEditText = accountTicketEditText;
    this.accountTicketInputLayout = accountTicketInputLayout;
    this.addManuallyBackButton = addManuallyBackButton;
    this.addManuallyToolbar = addManuallyToolbar;
    this.detectionStateTextView = detectionStateTextView;
    this.linearLayout = linearLayout;
    this.textSubmitAccount = textSubmitAccount;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddAccountDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached; the
    // caller places getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddAccountDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params; attaching happens below, and attachToParent true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.add_account_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddAccountDialogBinding bind(@NonNull View rootView) {
    // Name of the view being looked up, reported if it is missing
    String missingView;
    // The labeled block lets each failed lookup jump past the constructor call to the throw below,
    // with missingView still set to that view's name.
    missingId: {
      missingView = "accountTicketEditText";
      // Lookup order decides which name is reported when several views are absent. If both the
      // edit text and the input layout are missing, only accountTicketEditText is named.
      TextInputEditText accountTicketEditText = rootView.findViewById(R.id.account_ticket_editText);
      if (accountTicketEditText == null) {
        break missingId;
      }

      missingView = "accountTicketInputLayout";
      TextInputLayout accountTicketInputLayout = rootView.findViewById(R.id.account_ticket_inputLayout);
      if (accountTicketInputLayout == null) {
        break missingId;
      }

      missingView = "addManuallyBackButton";
      ImageButton addManuallyBackButton = rootView.findViewById(R.id.add_manually_backButton);
      if (addManuallyBackButton == null) {
        break missingId;
      }

      missingView = "addManuallyToolbar";
      // Declared as View, this lookup accepts any element with this id, so it cannot fail with
      // ClassCastException.
      View addManuallyToolbar = rootView.findViewById(R.id.add_manually_toolbar);
      if (addManuallyToolbar == null) {
        break missingId;
      }

      missingView = "detectionStateTextView";
      TextView detectionStateTextView = rootView.findViewById(R.id.detection_state_textView);
      if (detectionStateTextView == null) {
        break missingId;
      }

      missingView = "linearLayout";
      LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout);
      if (linearLayout == null) {
        break missingId;
      }

      missingView = "textSubmitAccount";
      TextView textSubmitAccount = rootView.findViewById(R.id.textSubmitAccount);
      if (textSubmitAccount == null) {
        break missingId;
      }

      // The cast to ConstraintLayout throws ClassCastException if rootView is another layout type.
      return new AddAccountDialogBinding((ConstraintLayout) rootView, accountTicketEditText,
          accountTicketInputLayout, addManuallyBackButton, addManuallyToolbar,
          detectionStateTextView, linearLayout, textSubmitAccount);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingView));
  }
}
