/*
 * Holds typed references to the views of the card_account layout so callers reach them as fields
 * instead of repeated lookups. The constructor is private, so instances come only from bind,
 * either directly or through an inflate overload that builds the view tree and hands its root to
 * bind. bind looks up eleven child views by id in a fixed order and stops at the first one that is
 * absent, throwing a NullPointerException that names it. A returned binding therefore has every
 * field set, and its root must be a LinearLayout because bind casts it without checking.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

public final class CardAccountBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageAccountAction;

  @NonNull
  public final LinearLayout layoutAction;

  @NonNull
  public final LinearLayout layoutCardAccount;

  @NonNull
  public final LinearLayout layoutOtp;

  @NonNull
  public final ConstraintLayout progressBarOtpLayout;

  @NonNull
  public final ProgressBar progressBarOtpStatus;

  @NonNull
  public final ImageView reorderIcon;

  @NonNull
  public final TextView textAccountIssuer;

  @NonNull
  public final TextView textAccountUser;

  @NonNull
  public final TextView textOtpCode;

  @NonNull
  public final TextView textOtpStatus;

  /**
   * Private so that a binding can only be built by bind after every lookup has succeeded; it
   * stores the arguments without checking them.
   */
  private CardAccountBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageAccountAction,
      @NonNull LinearLayout layoutAction, @NonNull LinearLayout layoutCardAccount,
      @NonNull LinearLayout layoutOtp, @NonNull ConstraintLayout progressBarOtpLayout,
      @NonNull ProgressBar progressBarOtpStatus, @NonNull ImageView reorderIcon,
      @NonNull TextView textAccountIssuer, @NonNull TextView textAccountUser,
      @NonNull TextView textOtpCode, @NonNull TextView textOtpStatus) {
    this.rootView = rootView;
    this.imageAccountAction = imageAccountAction;
    this.layoutAction = layoutAction;
    this.layoutCardAccount = layoutCardAccount;
    this.layoutOtp = layoutOtp;
    this.progressBarOtpLayout = progressBarOtpLayout;
    this.progressBarOtpStatus = progressBarOtpStatus;
    this.reorderIcon = reorderIcon;
    this.textAccountIssuer = textAccountIssuer;
    this.textAccountUser = textAccountUser;
    this.textOtpCode = textOtpCode;
    this.textOtpStatus = textOtpStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than parent, which is the
    // view bind expects. Attaching is done separately below and only when asked, so parent must be
    // non-null in that case.
    View root = inflater.inflate(R.layout.card_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardAccountBinding bind(@NonNull View rootView) {
    // Each lookup records the field name reported when that view is missing.
    String idName;
    // The labeled block lets every failed lookup jump straight to the throw below and skip the
    // rest. For example, if layoutOtp is missing, the three earlier views are found, the message
    // ends in layoutOtp, and progressBarOtpLayout and later views are never looked up.
    missingId: {
      idName = "imageAccountAction";
      // findViewById searches rootView and its descendants; the cast expects this id to be
      // declared on an ImageView and throws ClassCastException otherwise.
      ImageView imageAccountAction = (ImageView) rootView.findViewById(R.id.imageAccountAction);
      if (imageAccountAction == null) {
        break missingId;
      }

      idName = "layoutAction";
      LinearLayout layoutAction = (LinearLayout) rootView.findViewById(R.id.layoutAction);
      if (layoutAction == null) {
        break missingId;
      }

      idName = "layoutCardAccount";
      LinearLayout layoutCardAccount = (LinearLayout) rootView.findViewById(R.id.layoutCardAccount);
      if (layoutCardAccount == null) {
        break missingId;
      }

      idName = "layoutOtp";
      LinearLayout layoutOtp = (LinearLayout) rootView.findViewById(R.id.layoutOtp);
      if (layoutOtp == null) {
        break missingId;
      }

      idName = "progressBarOtpLayout";
      ConstraintLayout progressBarOtpLayout = (ConstraintLayout) rootView.findViewById(R.id.progressBarOtpLayout);
      if (progressBarOtpLayout == null) {
        break missingId;
      }

      idName = "progressBarOtpStatus";
      ProgressBar progressBarOtpStatus = (ProgressBar) rootView.findViewById(R.id.progressBarOtpStatus);
      if (progressBarOtpStatus == null) {
        break missingId;
      }

      idName = "reorderIcon";
      ImageView reorderIcon = (ImageView) rootView.findViewById(R.id.reorderIcon);
      if (reorderIcon == null) {
        break missingId;
      }

      idName = "textAccountIssuer";
      TextView textAccountIssuer = (TextView) rootView.findViewById(R.id.textAccountIssuer);
      if (textAccountIssuer == null) {
        break missingId;
      }

      idName = "textAccountUser";
      TextView textAccountUser = (TextView) rootView.findViewById(R.id.textAccountUser);
      if (textAccountUser == null) {
        break missingId;
      }

      idName = "textOtpCode";
      TextView textOtpCode = (TextView) rootView.findViewById(R.id.textOtpCode);
      if (textOtpCode == null) {
        break missingId;
      }

      idName = "textOtpStatus";
      TextView textOtpStatus = (TextView) rootView.findViewById(R.id.textOtpStatus);
      if (textOtpStatus == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the root cast throws ClassCastException if
      // bind is given a view of another type.
      return new CardAccountBinding((LinearLayout) rootView, imageAccountAction, layoutAction,
          layoutCardAccount, layoutOtp, progressBarOtpLayout, progressBarOtpStatus, reorderIcon,
          textAccountIssuer, textAccountUser, textOtpCode, textOtpStatus);
    }
    // Only reachable by break, so idName holds the field name of the first view not found.
    throw new NullPointerException("Missing required view with ID: ".concat(idName));
  }
}
