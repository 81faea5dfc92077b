/*
 * Binds the fragment_account_list layout: a FrameLayout root, an add button, an inner FrameLayout
 * and a RecyclerView. inflate builds the tree unattached unless asked and passes its root to bind.
 * bind looks the three views up in order and throws at the first missing one, so a returned
 * binding has no null fields.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.valvaria.a2fa.R;

public final class FragmentAccountListBinding implements ViewBinding {
  /**
   * This is the view the binding was built from, while layoutRoot is found by id among rootView
   * and its descendants. The two can be the same view if the root carries that id.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final FrameLayout layoutRoot;

  @NonNull
  public final RecyclerView listAccounts;

  private FragmentAccountListBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton fabAdd, @NonNull FrameLayout layoutRoot,
      @NonNull RecyclerView listAccounts) {
    this.rootView = rootView;
    this.fabAdd = fabAdd;
    this.layoutRoot = layoutRoot;
    this.listAccounts = listAccounts;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccountListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccountListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root, not parent. Attaching is left to
    // addView below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_account_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccountListBinding bind(@NonNull View rootView) {
    // Each lookup records the field name reported when that view is missing.
    String idName;
    missingId: {
      idName = "fabAdd";
      // The error text uses the field name fabAdd, not the resource id fab_add, so a failure
      // message has to be traced back through this mapping.
      FloatingActionButton fabAdd = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
      if (fabAdd == null) {
        break missingId;
      }

      idName = "layoutRoot";
      FrameLayout layoutRoot = (FrameLayout) rootView.findViewById(R.id.layoutRoot);
      if (layoutRoot == null) {
        break missingId;
      }

      idName = "listAccounts";
      RecyclerView listAccounts = (RecyclerView) rootView.findViewById(R.id.listAccounts);
      if (listAccounts == null) {
        break missingId;
      }

      // The root cast requires a FrameLayout; any other root type fails here with
      // ClassCastException.
      return new FragmentAccountListBinding((FrameLayout) rootView, fabAdd, layoutRoot,
          listAccounts);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(idName));
  }
}
