/*
 * Binds the camera_view layout to a single child, cameraView, and keeps the root as a plain View.
 * Inflation hands the root to bind, which throws a NullPointerException naming cameraView when
 * that id is absent.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;

public final class CameraViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View cameraView;

  private CameraViewBinding(@NonNull View rootView, @NonNull View cameraView) {
    this.rootView = rootView;
    this.cameraView = cameraView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, because addView is called on it after
    // inflation.
    View root = inflater.inflate(R.layout.camera_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CameraViewBinding bind(@NonNull View rootView) {
    // Name of the view being looked up, reported if it is missing
    String missingView;
    missingId: {
      missingView = "cameraView";
      // findViewById also checks the view it is called on, so cameraView may be rootView itself
      // when the root carries this id.
      View cameraView = rootView.findViewById(R.id.cameraView);
      if (cameraView == null) {
        break missingId;
      }

      // There is no cast here: both fields are plain View, so any root type is accepted.
      return new CameraViewBinding(rootView, cameraView);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingView));
  }
}
