/*
 * Binds the dialog_waiting layout, whose FrameLayout root holds one required TextView,
 * textWaiting. inflate builds the tree without attaching it and passes the root to bind, which
 * looks the text view up and throws a NullPointerException naming it if it is absent.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

public final class DialogWaitingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView textWaiting;

  private DialogWaitingBinding(@NonNull FrameLayout rootView, @NonNull TextView textWaiting) {
    this.rootView = rootView;
    this.textWaiting = textWaiting;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWaitingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWaitingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the FrameLayout root itself, which bind casts.
    // The optional addView afterwards needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_waiting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWaitingBinding bind(@NonNull View rootView) {
    // Each lookup records the field name reported when that view is missing.
    String idName;
    missingId: {
      idName = "textWaiting";
      TextView textWaiting = (TextView) rootView.findViewById(R.id.textWaiting);
      if (textWaiting == null) {
        break missingId;
      }

      // The root is cast unchecked, so a view that is not a FrameLayout fails here with
      // ClassCastException.
      return new DialogWaitingBinding((FrameLayout) rootView, textWaiting);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(idName));
  }
}
