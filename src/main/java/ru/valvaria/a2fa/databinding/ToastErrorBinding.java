/*
 * Binds the toast_error layout's root LinearLayout and its four required children, one ImageView,
 * one LinearLayout and two TextViews, through inflate and bind; bind returns an instance only if
 * every child is found and otherwise throws a NullPointerException naming the first missing one.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

public final class ToastErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageToastError;

  /**
   * findViewById matches the view it is called on too, so if the layout root carries this id, this
   * field and rootView refer to the same LinearLayout.
   */
  @NonNull
  public final LinearLayout layoutErrorToast;

  @NonNull
  public final TextView textToastError;

  @NonNull
  public final TextView textToastErrorTitle;

  /**
   * Private; only bind constructs.
   */
  private ToastErrorBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageToastError,
      @NonNull LinearLayout layoutErrorToast, @NonNull TextView textToastError,
      @NonNull TextView textToastErrorTitle) {
    this.rootView = rootView;
    this.imageToastError = imageToastError;
    this.layoutErrorToast = layoutErrorToast;
    this.textToastError = textToastError;
    this.textToastErrorTitle = textToastErrorTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the layout's own root, which bind casts to LinearLayout; a true
    // attachToParent then needs a non-null parent.
    View root = inflater.inflate(R.layout.toast_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastErrorBinding bind(@NonNull View rootView) {
    // Leaves the block with the name of the first required view that is missing.
    String missingId;
    missingId: {
      missingId = "imageToastError";
      ImageView imageToastError = rootView.findViewById(R.id.imageToastError);
      if (imageToastError == null) {
        break missingId;
      }

      missingId = "layoutErrorToast";
      LinearLayout layoutErrorToast = rootView.findViewById(R.id.layoutErrorToast);
      if (layoutErrorToast == null) {
        break missingId;
      }

      missingId = "textToastError";
      // For example, a tree missing only textToastError passes the two earlier checks and throws
      // naming textToastError.
      TextView textToastError = rootView.findViewById(R.id.textToastError);
      if (textToastError == null) {
        break missingId;
      }

      missingId = "textToastErrorTitle";
      TextView textToastErrorTitle = rootView.findViewById(R.id.textToastErrorTitle);
      if (textToastErrorTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here after all four lookups
      // pass.
      return new ToastErrorBinding((LinearLayout) rootView, imageToastError, layoutErrorToast,
          textToastError, textToastErrorTitle);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
