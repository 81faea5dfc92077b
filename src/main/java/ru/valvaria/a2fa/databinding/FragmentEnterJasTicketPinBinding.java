/*
 * Holds typed references to the root LinearLayout of the fragment_enter_jas_ticket_pin layout and
 * to its thirteen required children: ten digit buttons, a backspace ImageButton, a
 * TableLayoutMaxHalfHeight and a TextView. Both inflate overloads load the layout and pass its
 * root to bind, which is the only caller of the private constructor. bind finds every child by
 * resource id and returns an instance only when all are present; otherwise it throws a
 * NullPointerException naming the first absent one. The fields are final, so an instance stays
 * tied to one inflated view tree.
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
import androidx.viewbinding.ViewBinding;

import ru.valvaria.a2fa.R;
import ru.valvaria.a2fa.tools.TableLayoutMaxHalfHeight;

public final class FragmentEnterJasTicketPinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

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
  public final TableLayoutMaxHalfHeight tableEnterPin;

  @NonNull
  public final TextView textPinCode;

  /**
   * Private so every instance comes from bind, which has already checked each argument for null.
   */
  private FragmentEnterJasTicketPinBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonPin0, @NonNull Button buttonPin1, @NonNull Button buttonPin2,
      @NonNull Button buttonPin3, @NonNull Button buttonPin4, @NonNull Button buttonPin5,
      @NonNull Button buttonPin6, @NonNull Button buttonPin7, @NonNull Button buttonPin8,
      @NonNull Button buttonPin9, @NonNull ImageButton buttonPinBackSpace,
      @NonNull TableLayoutMaxHalfHeight tableEnterPin, @NonNull TextView textPinCode) {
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
    this.tableEnterPin = tableEnterPin;
    this.textPinCode = textPinCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEnterJasTicketPinBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEnterJasTicketPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: with true, LayoutInflater would return the parent rather
    // than the layout's root, which bind needs; the parent still supplies the root's layout
    // params.
    View root = inflater.inflate(R.layout.fragment_enter_jas_ticket_pin, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since addView is called on it
      // with no check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEnterJasTicketPinBinding bind(@NonNull View rootView) {
    // Leaves the block with the name of the first required view that is missing.
    String missingId;
    missingId: {
      missingId = "buttonPin0";
      // findViewById searches rootView itself and its descendants; a view of another class under
      // this id throws ClassCastException at the assignment instead of breaking.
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

      missingId = "tableEnterPin";
      TableLayoutMaxHalfHeight tableEnterPin = rootView.findViewById(R.id.tableEnterPin);
      if (tableEnterPin == null) {
        break missingId;
      }

      missingId = "textPinCode";
      // For example, a tree lacking only textPinCode passes the twelve earlier checks, breaks here
      // and throws "Missing required view with ID: textPinCode".
      TextView textPinCode = rootView.findViewById(R.id.textPinCode);
      if (textPinCode == null) {
        break missingId;
      }

      // The cast needs the layout root to be a LinearLayout; another root type throws
      // ClassCastException even after every lookup succeeded.
      return new FragmentEnterJasTicketPinBinding((LinearLayout) rootView, buttonPin0, buttonPin1,
          buttonPin2, buttonPin3, buttonPin4, buttonPin5, buttonPin6, buttonPin7, buttonPin8,
          buttonPin9, buttonPinBackSpace, tableEnterPin, textPinCode);
    }
    // Reached only by a break, so missingId holds the name set just before the failed lookup.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
