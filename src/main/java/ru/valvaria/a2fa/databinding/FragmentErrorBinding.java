/*
 * Holds typed references to the root FrameLayout of the fragment_error layout and to its seven
 * required children: one ImageView, two ScrollViews and four TextViews. inflate loads the layout
 * and passes the root to bind, which looks up each child by id in field order and builds an
 * instance only when none is missing; the first absent child ends binding with a
 * NullPointerException that names it.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

public final class FragmentErrorBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imageError;

  @NonNull
  public final ScrollView layoutDetails;

  @NonNull
  public final ScrollView layoutSubMessage;

  @NonNull
  public final TextView textDetails;

  @NonNull
  public final TextView textDetailsLink;

  @NonNull
  public final TextView textError;

  @NonNull
  public final TextView textSubMessage;

  /**
   * Private; bind is the only caller and passes views it has checked for null.
   */
  private FragmentErrorBinding(@NonNull FrameLayout rootView, @NonNull ImageView imageError,
      @NonNull ScrollView layoutDetails, @NonNull ScrollView layoutSubMessage,
      @NonNull TextView textDetails, @NonNull TextView textDetailsLink, @NonNull TextView textError,
      @NonNull TextView textSubMessage) {
    this.rootView = rootView;
    this.imageError = imageError;
    this.layoutDetails = layoutDetails;
    this.layoutSubMessage = layoutSubMessage;
    this.textDetails = textDetails;
    this.textDetailsLink = textDetailsLink;
    this.textError = textError;
    this.textSubMessage = textSubMessage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentErrorBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout's own root, which bind casts to FrameLayout;
    // attaching, when asked for, happens separately through addView.
    View root = inflater.inflate(R.layout.fragment_error, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentErrorBinding bind(@NonNull View rootView) {
    // Leaves the block with the name of the first required view that is missing.
    String missingId;
    missingId: {
      missingId = "imageError";
      // findViewById matches rootView itself or any descendant; a view of another class under this
      // id throws ClassCastException at the assignment.
      ImageView imageError = rootView.findViewById(R.id.imageError);
      if (imageError == null) {
        break missingId;
      }

      missingId = "layoutDetails";
      ScrollView layoutDetails = rootView.findViewById(R.id.layoutDetails);
      if (layoutDetails == null) {
        break missingId;
      }

      missingId = "layoutSubMessage";
      ScrollView layoutSubMessage = rootView.findViewById(R.id.layoutSubMessage);
      if (layoutSubMessage == null) {
        break missingId;
      }

      missingId = "textDetails";
      TextView textDetails = rootView.findViewById(R.id.textDetails);
      if (textDetails == null) {
        break missingId;
      }

      missingId = "textDetailsLink";
      TextView textDetailsLink = rootView.findViewById(R.id.textDetailsLink);
      if (textDetailsLink == null) {
        break missingId;
      }

      // If textError alone is absent, the first five lookups succeed and the message ends with
      // textError.
      missingId = "textError";
      TextView textError = rootView.findViewById(R.id.textError);
      if (textError == null) {
        break missingId;
      }

      missingId = "textSubMessage";
      TextView textSubMessage = rootView.findViewById(R.id.textSubMessage);
      if (textSubMessage == null) {
        break missingId;
      }

      // The cast needs a FrameLayout root; other root types throw ClassCastException here.
      return new FragmentErrorBinding((FrameLayout) rootView, imageError, layoutDetails,
          layoutSubMessage, textDetails, textDetailsLink, textError, textSubMessage);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
