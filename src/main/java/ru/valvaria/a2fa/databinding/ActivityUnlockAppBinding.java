/*
 * Binds the views of the activity_unlock_app layout to typed final fields: a PIN keypad with digit
 * buttons 0 to 9, a backspace button, a biometric button, several texts and a toolbar. Callers
 * either inflate the layout through one of the two inflate methods or pass an already inflated
 * root to bind. Both paths end in bind, which looks up each child by id and then calls the private
 * constructor. Every field is final and non-null, so a binding exists only when every listed view
 * was found; otherwise bind throws. The fields are references into the view tree and hold no other
 * state.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

public final class ActivityUnlockAppBinding implements ViewBinding {
  /**
   * The root of the inflated tree is kept private and exposed only through getRoot, whose return
   * type is narrowed to CoordinatorLayout so callers get that type without a cast.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageButton buttonBiometric;

  @NonNull
  public final Button buttonEmpty;

  @NonNull
  public final Button buttonPin0;

  @NonNull
  public final Button buttonPin1;

  @NonNull
  public final Button buttonPin2;

  @NonNull
  public final Button buttonPin3;

  @NonNull
  public final Button buttonPin4;

  @NonNull
  public final Button buttonPin5;

  @NonNull
  public final Button buttonPin6;

  @NonNull
  public final Button buttonPin7;

  @NonNull
  public final Button buttonPin8;

  @NonNull
  public final Button buttonPin9;

  @NonNull
  public final ImageButton buttonPinBackSpace;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final LinearLayout layoutEnterPin;

  /**
   * Found by id like the other children. findViewById also checks the view it is called on, so
   * this can be the same object as rootView when the root carries the layoutRoot id.
   */
  @NonNull
  public final CoordinatorLayout layoutRoot;

  @NonNull
  public final TextView rememberPasswordPinCode;

  /**
   * Typed as the app's TableLayoutMaxHalfHeight, so the layout element with this id must be that
   * class or a subclass for the assignment in bind to succeed.
   */
  @NonNull
  public final TableLayoutMaxHalfHeight tableEnterPin;

  @NonNull
  public final TextView textPinCode;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textWaitUnlockPin;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, which passes each view after checking that it is
   * non-null; the constructor only stores references and does no lookups.
   */
  private ActivityUnlockAppBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageButton buttonBiometric, @NonNull Button buttonEmpty,
      @NonNull Button buttonPin0, @NonNull Button buttonPin1, @NonNull Button buttonPin2,
      @NonNull Button buttonPin3, @NonNull Button buttonPin4, @NonNull Button buttonPin5,
      @NonNull Button buttonPin6, @NonNull Button buttonPin7, @NonNull Button buttonPin8,
      @NonNull Button buttonPin9, @NonNull ImageButton buttonPinBackSpace,
      @NonNull Guideline guideline, @NonNull LinearLayout layoutEnterPin,
      @NonNull CoordinatorLayout layoutRoot, @NonNull TextView rememberPasswordPinCode,
      @NonNull TableLayoutMaxHalfHeight tableEnterPin, @NonNull TextView textPinCode,
      @NonNull TextView textView, @NonNull TextView textWaitUnlockPin, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonBiometric = buttonBiometric;
    this.buttonEmpty = buttonEmpty;
    this.buttonPin0 = buttonPin0;
    this.buttonPin1 = buttonPin1;
    this.buttonPin2 = buttonPin2;
    this.buttonPin3 = buttonPin3;
    this.buttonPin4 = buttonPin4;
    this.buttonPin5 = buttonPin5;
    this.buttonPin6 = buttonPin6;
    this.buttonPin7 = buttonPin7;
    this.buttonPin8 = buttonPin8;
    this.buttonPin9 = buttonPin9;
    this.buttonPinBackSpace = buttonPinBackSpace;
    this.guideline = guideline;
    this.layoutEnterPin = layoutEnterPin;
    this.layoutRoot = layoutRoot;
    this.rememberPasswordPinCode = rememberPasswordPinCode;
    this.tableEnterPin = tableEnterPin;
    this.textPinCode = textPinCode;
    this.textView = textView;
    this.textWaitUnlockPin = textWaitUnlockPin;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUnlockAppBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere; the caller must place getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUnlockAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // always false here and is done by hand below, so the returned view is the inflated layout and
    // not the parent.
    View root = inflater.inflate(R.layout.activity_unlock_app, parent, false);
    // With attachToParent true, the parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate methods end here, so a view absent from the inflated layout surfaces as the
    // NullPointerException thrown by bind.
    return bind(root);
  }

  /**
   * rootView must be the root of this layout and a CoordinatorLayout, or the cast in the final
   * return throws ClassCastException.
   */
  @NonNull
  public static ActivityUnlockAppBinding bind(@NonNull View rootView) {
    // Name of the view being looked up, reported if it is missing
    String missingView;
    // Children are looked up in a fixed order inside this labeled block. The first lookup that
    // returns null breaks out of the block, which skips the constructor and reaches the throw
    // after it.
    missingId: {
      // missingView is set before each lookup so that, after a break, it still names the view that
      // failed. For example, if buttonPin3 is absent, the message ends in buttonPin3, and the
      // lookups from buttonPin4 onward never run.
      missingView = "buttonBiometric";
      // findViewById returns the found view cast to the declared type. A view with this id but
      // another class therefore fails with ClassCastException rather than at the null check.
      ImageButton buttonBiometric = rootView.findViewById(R.id.buttonBiometric);
      if (buttonBiometric == null) {
        break missingId;
      }

      missingView = "buttonEmpty";
      Button buttonEmpty = rootView.findViewById(R.id.buttonEmpty);
      if (buttonEmpty == null) {
        break missingId;
      }

      missingView = "buttonPin0";
      Button buttonPin0 = rootView.findViewById(R.id.buttonPin0);
      if (buttonPin0 == null) {
        break missingId;
      }

      missingView = "buttonPin1";
      Button buttonPin1 = rootView.findViewById(R.id.buttonPin1);
      if (buttonPin1 == null) {
        break missingId;
      }

      missingView = "buttonPin2";
      Button buttonPin2 = rootView.findViewById(R.id.buttonPin2);
      if (buttonPin2 == null) {
        break missingId;
      }

      missingView = "buttonPin3";
      Button buttonPin3 = rootView.findViewById(R.id.buttonPin3);
      if (buttonPin3 == null) {
        break missingId;
      }

      missingView = "buttonPin4";
      Button buttonPin4 = rootView.findViewById(R.id.buttonPin4);
      if (buttonPin4 == null) {
        break missingId;
      }

      missingView = "buttonPin5";
      Button buttonPin5 = rootView.findViewById(R.id.buttonPin5);
      if (buttonPin5 == null) {
        break missingId;
      }

      missingView = "buttonPin6";
      Button buttonPin6 = rootView.findViewById(R.id.buttonPin6);
      if (buttonPin6 == null) {
        break missingId;
      }

      missingView = "buttonPin7";
      Button buttonPin7 = rootView.findViewById(R.id.buttonPin7);
      if (buttonPin7 == null) {
        break missingId;
      }

      missingView = "buttonPin8";
      Button buttonPin8 = rootView.findViewById(R.id.buttonPin8);
      if (buttonPin8 == null) {
        break missingId;
      }

      missingView = "buttonPin9";
      Button buttonPin9 = rootView.findViewById(R.id.buttonPin9);
      if (buttonPin9 == null) {
        break missingId;
      }

      missingView = "buttonPinBackSpace";
      ImageButton buttonPinBackSpace = rootView.findViewById(R.id.buttonPinBackSpace);
      if (buttonPinBackSpace == null) {
        break missingId;
      }

      missingView = "guideline";
      Guideline guideline = rootView.findViewById(R.id.guideline);
      if (guideline == null) {
        break missingId;
      }

      missingView = "layoutEnterPin";
      LinearLayout layoutEnterPin = rootView.findViewById(R.id.layoutEnterPin);
      if (layoutEnterPin == null) {
        break missingId;
      }

      missingView = "layoutRoot";
      CoordinatorLayout layoutRoot = rootView.findViewById(R.id.layoutRoot);
      if (layoutRoot == null) {
        break missingId;
      }

      missingView = "rememberPasswordPinCode";
      TextView rememberPasswordPinCode = rootView.findViewById(R.id.rememberPasswordPinCode);
      if (rememberPasswordPinCode == null) {
        break missingId;
      }

      missingView = "tableEnterPin";
      TableLayoutMaxHalfHeight tableEnterPin = rootView.findViewById(R.id.tableEnterPin);
      if (tableEnterPin == null) {
        break missingId;
      }

      missingView = "textPinCode";
      TextView textPinCode = rootView.findViewById(R.id.textPinCode);
      if (textPinCode == null) {
        break missingId;
      }

      missingView = "textView";
      TextView textView = rootView.findViewById(R.id.textView);
      if (textView == null) {
        break missingId;
      }

      missingView = "textWaitUnlockPin";
      TextView textWaitUnlockPin = rootView.findViewById(R.id.textWaitUnlockPin);
      if (textWaitUnlockPin == null) {
        break missingId;
      }

      missingView = "toolbar";
      Toolbar toolbar = rootView.findViewById(R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all 22 lookups returned non-null; the cast assumes the root view is a
      // CoordinatorLayout.
      return new ActivityUnlockAppBinding((CoordinatorLayout) rootView, buttonBiometric,
          buttonEmpty, buttonPin0, buttonPin1, buttonPin2, buttonPin3, buttonPin4, buttonPin5,
          buttonPin6, buttonPin7, buttonPin8, buttonPin9, buttonPinBackSpace, guideline,
          layoutEnterPin, layoutRoot, rememberPasswordPinCode, tableEnterPin, textPinCode, textView,
          textWaitUnlockPin, toolbar);
    }
    // The message carries the field name, not the resource id name, for example "Missing required
    // view with ID: toolbar". The two names coincide in this class but differ elsewhere, such as
    // skipBtn versus skip_btn.
    throw new NullPointerException("Missing required view with ID: ".concat(missingView));
  }
}
