/*
 * Holds typed references to the root ConstraintLayout of the fragment_set_app_pin layout and its
 * seventeen required children: ten digit buttons, a backspace ImageButton, a Guideline, a
 * TableLayoutMaxHalfHeight, three TextViews and a LinearLayout. The inflate overloads load the
 * layout and hand its root to bind, which finds each child by id in field order and builds the
 * instance only when all are present. The first missing child ends binding with a
 * NullPointerException naming its field, and a root that is not a ConstraintLayout fails the cast,
 * so layout and class must change together.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

public final class FragmentSetAppPinBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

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

  /**
   * Guideline is a ConstraintLayout helper view; it is required like the others, so removing it
   * from the layout makes bind throw.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final TableLayoutMaxHalfHeight tableEnterPin;

  @NonNull
  public final TextView textPinCode;

  @NonNull
  public final TextView textSetupAppPin;

  /**
   * Looked up under the resource id textSetupAppPin_layout, whose spelling differs from this field
   * name.
   */
  @NonNull
  public final LinearLayout textSetupAppPinLayout;

  @NonNull
  public final TextView textSetupAppPinSub;

  /**
   * Private; only bind constructs, after checking each view for null.
   */
  private FragmentSetAppPinBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonPin0, @NonNull Button buttonPin1, @NonNull Button buttonPin2,
      @NonNull Button buttonPin3, @NonNull Button buttonPin4, @NonNull Button buttonPin5,
      @NonNull Button buttonPin6, @NonNull Button buttonPin7, @NonNull Button buttonPin8,
      @NonNull Button buttonPin9, @NonNull ImageButton buttonPinBackSpace,
      @NonNull Guideline guideline, @NonNull TableLayoutMaxHalfHeight tableEnterPin,
      @NonNull TextView textPinCode, @NonNull TextView textSetupAppPin,
      @NonNull LinearLayout textSetupAppPinLayout, @NonNull TextView textSetupAppPinSub) {
    this.rootView = rootView;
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
    this.tableEnterPin = tableEnterPin;
    this.textPinCode = textPinCode;
    this.textSetupAppPin = textSetupAppPin;
    this.textSetupAppPinLayout = textSetupAppPinLayout;
    this.textSetupAppPinSub = textSetupAppPinSub;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSetAppPinBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSetAppPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so LayoutInflater returns the layout's root rather than parent;
    // parent, if given, still supplies layout params for that root.
    View root = inflater.inflate(R.layout.fragment_set_app_pin, parent, false);
    // With attachToParent true, parent must be non-null because addView is called on it unchecked.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSetAppPinBinding bind(@NonNull View rootView) {
    // Leaves the block with the name of the first required view that is missing.
    String missingId;
    missingId: {
      missingId = "buttonPin0";
      // findViewById matches rootView itself or any descendant; a view of another class under this
      // id throws ClassCastException at the assignment instead of breaking.
      Button buttonPin0 = rootView.findViewById(R.id.buttonPin0);
      if (buttonPin0 == null) {
        break missingId;
      }

      missingId = "buttonPin1";
      Button buttonPin1 = rootView.findViewById(R.id.buttonPin1);
      if (buttonPin1 == null) {
        break missingId;
      }

      missingId = "buttonPin2";
      Button buttonPin2 = rootView.findViewById(R.id.buttonPin2);
      if (buttonPin2 == null) {
        break missingId;
      }

      missingId = "buttonPin3";
      Button buttonPin3 = rootView.findViewById(R.id.buttonPin3);
      if (buttonPin3 == null) {
        break missingId;
      }

      missingId = "buttonPin4";
      Button buttonPin4 = rootView.findViewById(R.id.buttonPin4);
      if (buttonPin4 == null) {
        break missingId;
      }

      missingId = "buttonPin5";
      Button buttonPin5 = rootView.findViewById(R.id.buttonPin5);
      if (buttonPin5 == null) {
        break missingId;
      }

      missingId = "buttonPin6";
      Button buttonPin6 = rootView.findViewById(R.id.buttonPin6);
      if (buttonPin6 == null) {
        break missingId;
      }

      missingId = "buttonPin7";
      Button buttonPin7 = rootView.findViewById(R.id.buttonPin7);
      if (buttonPin7 == null) {
        break missingId;
      }

      missingId = "buttonPin8";
      Button buttonPin8 = rootView.findViewById(R.id.buttonPin8);
      if (buttonPin8 == null) {
        break missingId;
      }

      missingId = "buttonPin9";
      Button buttonPin9 = rootView.findViewById(R.id.buttonPin9);
      if (buttonPin9 == null) {
        break missingId;
      }

      missingId = "buttonPinBackSpace";
      ImageButton buttonPinBackSpace = rootView.findViewById(R.id.buttonPinBackSpace);
      if (buttonPinBackSpace == null) {
        break missingId;
      }

      missingId = "guideline";
      // A tree without a guideline view stops here after the eleven button checks pass, and the
      // message names guideline.
      Guideline guideline = rootView.findViewById(R.id.guideline);
      if (guideline == null) {
        break missingId;
      }

      missingId = "tableEnterPin";
      TableLayoutMaxHalfHeight tableEnterPin = rootView.findViewById(R.id.tableEnterPin);
      if (tableEnterPin == null) {
        break missingId;
      }

      missingId = "textPinCode";
      TextView textPinCode = rootView.findViewById(R.id.textPinCode);
      if (textPinCode == null) {
        break missingId;
      }

      missingId = "textSetupAppPin";
      TextView textSetupAppPin = rootView.findViewById(R.id.textSetupAppPin);
      if (textSetupAppPin == null) {
        break missingId;
      }

      missingId = "textSetupAppPinLayout";
      // The message uses the field name, so a miss here reports textSetupAppPinLayout, not the
      // resource id textSetupAppPin_layout.
      LinearLayout textSetupAppPinLayout = rootView.findViewById(R.id.textSetupAppPin_layout);
      if (textSetupAppPinLayout == null) {
        break missingId;
      }

      missingId = "textSetupAppPinSub";
      TextView textSetupAppPinSub = rootView.findViewById(R.id.textSetupAppPinSub);
      if (textSetupAppPinSub == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root; any other root type throws ClassCastException
      // even when every child was found.
      return new FragmentSetAppPinBinding((ConstraintLayout) rootView, buttonPin0, buttonPin1,
          buttonPin2, buttonPin3, buttonPin4, buttonPin5, buttonPin6, buttonPin7, buttonPin8,
          buttonPin9, buttonPinBackSpace, guideline, tableEnterPin, textPinCode, textSetupAppPin,
          textSetupAppPinLayout, textSetupAppPinSub);
    }
    // Reached only by a break, so missingId holds the name assigned just before the failed lookup.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
