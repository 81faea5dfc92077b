/*
 * Gives typed access to the fragment_confirm layout, a ConstraintLayout holding fifteen required
 * views for confirming or rejecting a request and showing its progress, details and outcome.
 * Bindings are created only by bind, which both inflate overloads call after building the tree.
 * bind resolves the views in a fixed order, mapping each snake_case resource id to a camelCase
 * field, and throws a NullPointerException naming the first field not found. A returned binding
 * therefore has no null fields.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.valvaria.a2fa.R;

public final class FragmentConfirmBinding implements ViewBinding {
  /**
   * Returned by getRoot with the ConstraintLayout type; headerConstraintLayout is a separate view
   * found by id inside it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton confirmButton;

  @NonNull
  public final ProgressBar confirmProgressBar;

  @NonNull
  public final TextView countdownTimerTextView;

  @NonNull
  public final TextView dateTextView;

  @NonNull
  public final ConstraintLayout headerConstraintLayout;

  @NonNull
  public final TextView metadataValueTextView;

  /**
   * Typed as ImageView, so callers get only ImageView and View methods, and clicks are attached
   * through the View listener API.
   */
  @NonNull
  public final ImageView rejectButton;

  @NonNull
  public final TextView requestToLoginTextView;

  @NonNull
  public final TextView resourceTextView;

  @NonNull
  public final ImageView successConfirmImageView;

  @NonNull
  public final ImageView successRejectImageView;

  @NonNull
  public final TextView successTextView;

  @NonNull
  public final TextView timeTextView;

  @NonNull
  public final TextView waitingBottomTextView;

  @NonNull
  public final TextView waitingTextView;

  /**
   * Private; bind is the only caller and passes each view only after checking that it is non-null.
   */
  private FragmentConfirmBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton confirmButton, @NonNull ProgressBar confirmProgressBar,
      @NonNull TextView countdownTimerTextView, @NonNull TextView dateTextView,
      @NonNull ConstraintLayout headerConstraintLayout, @NonNull TextView metadataValueTextView,
      @NonNull ImageView rejectButton, @NonNull TextView requestToLoginTextView,
      @NonNull TextView resourceTextView, @NonNull ImageView successConfirmImageView,
      @NonNull ImageView successRejectImageView, @NonNull TextView successTextView,
      @NonNull TextView timeTextView, @NonNull TextView waitingBottomTextView,
      @NonNull TextView waitingTextView) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.confirmProgressBar = confirmProgressBar;
    this.countdownTimerTextView = countdownTimerTextView;
    this.dateTextView = dateTextView;
    this.headerConstraintLayout = headerConstraintLayout;
    this.metadataValueTextView = metadataValueTextView;
    this.rejectButton = rejectButton;
    this.requestToLoginTextView = requestToLoginTextView;
    this.resourceTextView = resourceTextView;
    this.successConfirmImageView = successConfirmImageView;
    this.successRejectImageView = successRejectImageView;
    this.successTextView = successTextView;
    this.timeTextView = timeTextView;
    this.waitingBottomTextView = waitingBottomTextView;
    this.waitingTextView = waitingTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root gets no layout params from a container and is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the ConstraintLayout root itself. If it were true,
    // the result would be parent, and bind would search and wrap parent instead. The addView below
    // needs parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfirmBinding bind(@NonNull View rootView) {
    // Each lookup records the field name reported when that view is missing.
    String idName;
    // For example, if only waitingBottomTextView is absent, the thirteen earlier lookups succeed,
    // the message ends with waitingBottomTextView, and waitingTextView is never looked up.
    missingId: {
      idName = "confirmButton";
      // The message uses the field name confirmButton while the resource id is confirm_button;
      // every lookup here follows the same snake_case to camelCase mapping.
      FloatingActionButton confirmButton = (FloatingActionButton) rootView.findViewById(R.id.confirm_button);
      if (confirmButton == null) {
        break missingId;
      }

      idName = "confirmProgressBar";
      ProgressBar confirmProgressBar = (ProgressBar) rootView.findViewById(R.id.confirm_progressBar);
      if (confirmProgressBar == null) {
        break missingId;
      }

      idName = "countdownTimerTextView";
      TextView countdownTimerTextView = (TextView) rootView.findViewById(R.id.countdown_timer_textView);
      if (countdownTimerTextView == null) {
        break missingId;
      }

      idName = "dateTextView";
      TextView dateTextView = (TextView) rootView.findViewById(R.id.date_textView);
      if (dateTextView == null) {
        break missingId;
      }

      idName = "headerConstraintLayout";
      ConstraintLayout headerConstraintLayout = (ConstraintLayout) rootView.findViewById(R.id.header_constraintLayout);
      if (headerConstraintLayout == null) {
        break missingId;
      }

      idName = "metadataValueTextView";
      TextView metadataValueTextView = (TextView) rootView.findViewById(R.id.metadata_value_textView);
      if (metadataValueTextView == null) {
        break missingId;
      }

      idName = "rejectButton";
      ImageView rejectButton = (ImageView) rootView.findViewById(R.id.reject_button);
      if (rejectButton == null) {
        break missingId;
      }

      idName = "requestToLoginTextView";
      TextView requestToLoginTextView = (TextView) rootView.findViewById(R.id.request_to_login_textView);
      if (requestToLoginTextView == null) {
        break missingId;
      }

      idName = "resourceTextView";
      TextView resourceTextView = (TextView) rootView.findViewById(R.id.resource_textView);
      if (resourceTextView == null) {
        break missingId;
      }

      idName = "successConfirmImageView";
      ImageView successConfirmImageView = (ImageView) rootView.findViewById(R.id.success_confirm_imageView);
      if (successConfirmImageView == null) {
        break missingId;
      }

      idName = "successRejectImageView";
      ImageView successRejectImageView = (ImageView) rootView.findViewById(R.id.success_reject_imageView);
      if (successRejectImageView == null) {
        break missingId;
      }

      idName = "successTextView";
      TextView successTextView = (TextView) rootView.findViewById(R.id.success_textView);
      if (successTextView == null) {
        break missingId;
      }

      idName = "timeTextView";
      TextView timeTextView = (TextView) rootView.findViewById(R.id.time_textView);
      if (timeTextView == null) {
        break missingId;
      }

      idName = "waitingBottomTextView";
      TextView waitingBottomTextView = (TextView) rootView.findViewById(R.id.waiting_bottom_textView);
      if (waitingBottomTextView == null) {
        break missingId;
      }

      idName = "waitingTextView";
      TextView waitingTextView = (TextView) rootView.findViewById(R.id.waiting_textView);
      if (waitingTextView == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed; the root cast throws ClassCastException
      // unless bind was given a ConstraintLayout.
      return new FragmentConfirmBinding((ConstraintLayout) rootView, confirmButton,
          confirmProgressBar, countdownTimerTextView, dateTextView, headerConstraintLayout,
          metadataValueTextView, rejectButton, requestToLoginTextView, resourceTextView,
          successConfirmImageView, successRejectImageView, successTextView, timeTextView,
          waitingBottomTextView, waitingTextView);
    }
    // idName is assigned before every break, so the message names the exact lookup that returned
    // null.
    throw new NullPointerException("Missing required view with ID: ".concat(idName));
  }
}
