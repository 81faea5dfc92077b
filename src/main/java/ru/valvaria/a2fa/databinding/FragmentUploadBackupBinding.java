/*
 * Holds typed references to the root RelativeLayout of the fragment_upload_backup layout and its
 * five required children: a TextInputEditText, a TextInputLayout and three TextViews. inflate
 * loads the layout and passes the root to bind, which finds each child by id in field order and
 * either returns a filled instance or throws a NullPointerException naming the first absent field.
 * Three resource ids are snake_case while the field names are camelCase, so the lookups in bind
 * are what tie ids to fields.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.valvaria.a2fa.R;

public final class FragmentUploadBackupBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextInputEditText inputPasswordTextInputEditText;

  @NonNull
  public final TextInputLayout inputPasswordTextInputLayout;

  @NonNull
  public final TextView recoveryHeader;

  @NonNull
  public final TextView uploadBackupDoneButton;

  @NonNull
  public final TextView uploadBackupInstructionTextView;

  /**
   * Private; bind passes only views it has checked for null.
   */
  private FragmentUploadBackupBinding(@NonNull RelativeLayout rootView,
      @NonNull TextInputEditText inputPasswordTextInputEditText,
      @NonNull TextInputLayout inputPasswordTextInputLayout, @NonNull TextView recoveryHeader,
      @NonNull TextView uploadBackupDoneButton,
      @NonNull TextView uploadBackupInstructionTextView) {
    this.rootView = rootView;
    this.inputPasswordTextInputEditText = inputPasswordTextInputEditText;
    this.inputPasswordTextInputLayout = inputPasswordTextInputLayout;
    this.recoveryHeader = recoveryHeader;
    this.uploadBackupDoneButton = uploadBackupDoneButton;
    this.uploadBackupInstructionTextView = uploadBackupInstructionTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUploadBackupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUploadBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout's root for bind; when attachToParent
    // is true, the parent must be non-null for addView.
    View root = inflater.inflate(R.layout.fragment_upload_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUploadBackupBinding bind(@NonNull View rootView) {
    // Leaves the block with the name of the first required view that is missing.
    String missingId;
    missingId: {
      missingId = "inputPasswordTextInputEditText";
      // findViewById also matches rootView itself; a view of another class under this id throws
      // ClassCastException here rather than breaking.
      TextInputEditText inputPasswordTextInputEditText =
          rootView.findViewById(R.id.inputPasswordTextInputEditText);
      if (inputPasswordTextInputEditText == null) {
        break missingId;
      }

      missingId = "inputPasswordTextInputLayout";
      TextInputLayout inputPasswordTextInputLayout =
          rootView.findViewById(R.id.inputPasswordTextInputLayout);
      if (inputPasswordTextInputLayout == null) {
        break missingId;
      }

      missingId = "recoveryHeader";
      // Resource id recovery_header, but a miss reports the field name: "Missing required view
      // with ID: recoveryHeader".
      TextView recoveryHeader = rootView.findViewById(R.id.recovery_header);
      if (recoveryHeader == null) {
        break missingId;
      }

      missingId = "uploadBackupDoneButton";
      TextView uploadBackupDoneButton = rootView.findViewById(R.id.upload_backup_done_button);
      if (uploadBackupDoneButton == null) {
        break missingId;
      }

      missingId = "uploadBackupInstructionTextView";
      TextView uploadBackupInstructionTextView =
          rootView.findViewById(R.id.upload_backup_instruction_textView);
      if (uploadBackupInstructionTextView == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root.
      return new FragmentUploadBackupBinding((RelativeLayout) rootView,
          inputPasswordTextInputEditText, inputPasswordTextInputLayout, recoveryHeader,
          uploadBackupDoneButton, uploadBackupInstructionTextView);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
