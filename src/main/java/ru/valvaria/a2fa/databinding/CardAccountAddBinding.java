/*
 * Binds the card_account_add layout to typed fields: a ConstraintLayout root containing another
 * ConstraintLayout, a LinearLayout and a Guideline. The inflate methods and bind follow one path:
 * inflate the layout, then look up the three children in order. The binding is built only if all
 * three exist; otherwise bind throws a NullPointerException naming the first missing field.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

public final class CardAccountAddBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout found by id under the root. findViewById also matches rootView itself, so
   * this may be the root if it carries the cardAddAccount id.
   */
  @NonNull
  public final ConstraintLayout cardAddAccount;

  @NonNull
  public final LinearLayout cardAddAccountContent;

  /**
   * The Guideline is bound like any other child and must exist in the layout, or bind fails.
   */
  @NonNull
  public final Guideline guideline2;

  private CardAccountAddBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout cardAddAccount, @NonNull LinearLayout cardAddAccountContent,
      @NonNull Guideline guideline2) {
    this.rootView = rootView;
    this.cardAddAccount = cardAddAccount;
    this.cardAddAccountContent = cardAddAccountContent;
    this.guideline2 = guideline2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardAccountAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardAccountAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand below, so the returned view is the layout root; attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.card_account_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardAccountAddBinding bind(@NonNull View rootView) {
    // Name of the view being looked up, reported if it is missing
    String missingView;
    missingId: {
      missingView = "cardAddAccount";
      ConstraintLayout cardAddAccount = rootView.findViewById(R.id.cardAddAccount);
      if (cardAddAccount == null) {
        break missingId;
      }

      missingView = "cardAddAccountContent";
      LinearLayout cardAddAccountContent = rootView.findViewById(R.id.cardAddAccountContent);
      if (cardAddAccountContent == null) {
        break missingId;
      }

      missingView = "guideline2";
      Guideline guideline2 = rootView.findViewById(R.id.guideline2);
      if (guideline2 == null) {
        break missingId;
      }

      // Reached after all three lookups succeed; the root must be a ConstraintLayout or this cast
      // throws.
      return new CardAccountAddBinding((ConstraintLayout) rootView, cardAddAccount,
          cardAddAccountContent, guideline2);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingView));
  }
}
