/*
 * Binds the QR scan screen: a ConstraintLayout root with a camera-switch button, five guidelines,
 * a detection-state frame and two text views. bind looks up all nine views in declaration order
 * and stops at the first one absent, throwing with its field name; only when all are found does it
 * build the binding. Both inflate overloads inflate activity_qr_scan and hand the root to bind, so
 * callers get either a complete binding or an exception.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.valvaria.a2fa.R;

/**
 * A class containing and caching references to included views to remove the need for calls to
 * {@link View#findViewById(int)}.
 */
@SuppressWarnings("unchecked")
public final class ActivityQrScanBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows the return type to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton changeCamera;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Guideline guideline1;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final Guideline guideline4;

  @NonNull
  public final Guideline guideline5;

  @NonNull
  public final FrameLayout layoutDetectionState;

  @NonNull
  public final TextView textDetectionState;

  @NonNull
  public final TextView textPointCamQR;

  private ActivityQrScanBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton changeCamera, @NonNull Guideline guideline,
      @NonNull Guideline guideline1, @NonNull Guideline guideline3, @NonNull Guideline guideline4,
      @NonNull Guideline guideline5, @NonNull FrameLayout layoutDetectionState,
      @NonNull TextView textDetectionState, @NonNull TextView textPointCamQR) {
    this.rootView = rootView;
    this.changeCamera = changeCamera;
    this.guideline = guideline;
    this.guideline1 = guideline1;
    this.guideline3 = guideline3;
    this.guideline4 = guideline4;
    this.guideline5 = guideline5;
    this.layoutDetectionState = layoutDetectionState;
    this.textDetectionState = textDetectionState;
    this.textPointCamQR = textPointCamQR;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the view detached with no parent, so the caller must add getRoot() to a window or
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params only; attaching happens below so that bind always
    // receives the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.activity_qr_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrScanBinding bind(@NonNull View rootView) {
    // Reports the first missing view by its field name.
    String missingName;
    // Each step records the field name first, then looks the view up; a null result breaks out of
    // the block to the throw with that name.
    missingId: {
      missingName = "changeCamera";
      FloatingActionButton changeCamera = (FloatingActionButton) rootView.findViewById(R.id.change_camera);
      if (changeCamera == null) {
        break missingId;
      }

      missingName = "guideline";
      Guideline guideline = (Guideline) rootView.findViewById(R.id.guideline);
      if (guideline == null) {
        break missingId;
      }

      missingName = "guideline1";
      Guideline guideline1 = (Guideline) rootView.findViewById(R.id.guideline1);
      if (guideline1 == null) {
        break missingId;
      }

      missingName = "guideline3";
      Guideline guideline3 = (Guideline) rootView.findViewById(R.id.guideline3);
      if (guideline3 == null) {
        break missingId;
      }

      missingName = "guideline4";
      Guideline guideline4 = (Guideline) rootView.findViewById(R.id.guideline4);
      if (guideline4 == null) {
        break missingId;
      }

      missingName = "guideline5";
      Guideline guideline5 = (Guideline) rootView.findViewById(R.id.guideline5);
      if (guideline5 == null) {
        break missingId;
      }

      // For example, a layout with every view except layoutDetectionState passes the first six
      // checks and throws here with "Missing required view with ID: layoutDetectionState".
      missingName = "layoutDetectionState";
      FrameLayout layoutDetectionState = (FrameLayout) rootView.findViewById(R.id.layoutDetectionState);
      if (layoutDetectionState == null) {
        break missingId;
      }

      missingName = "textDetectionState";
      TextView textDetectionState = (TextView) rootView.findViewById(R.id.textDetectionState);
      if (textDetectionState == null) {
        break missingId;
      }

      missingName = "textPointCamQR";
      TextView textPointCamQR = (TextView) rootView.findViewById(R.id.textPointCamQR);
      if (textPointCamQR == null) {
        break missingId;
      }

      // All nine lookups succeeded; the root is cast unchecked to ConstraintLayout, so a different
      // root type fails with ClassCastException.
      return new ActivityQrScanBinding((ConstraintLayout) rootView, changeCamera, guideline,
          guideline1, guideline3, guideline4, guideline5, layoutDetectionState, textDetectionState,
          textPointCamQR);
    }
    // The message carries the binding field name, such as changeCamera, rather than the resource
    // ID name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingName));
  }
}
