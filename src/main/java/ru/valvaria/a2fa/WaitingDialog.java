/*
 * Shows at most one tracked, non-cancelable waiting dialog at a time, held in the static
 * m_currentInstance. startWaiting dismisses the current dialog, passes type and optional message
 * as fragment arguments and shows a new one, which onCreateDialog builds from those arguments.
 * stopWaiting and onDismiss clear the static reference. DELAYED starts transparent and a posted
 * Runnable darkens it after one second, unless onDismiss removes that Runnable first.
 */
package ru.valvaria.a2fa;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.valvaria.a2fa.tools.A2FAActivityObserver;

public class WaitingDialog extends DialogFragment {
    public enum Type {
        STANDARD, //popup what bloks current activity/fragment and show waiting message
        INVISIBLE,
        DELAYED   //transparent at first, grayed after 1 second
    }

    /**
     * Dialog shown most recently through startWaiting; null when none is tracked, which isWaiting
     * reports.
     */
    private static WaitingDialog m_currentInstance = null;
    private Type m_type = Type.STANDARD;
    /**
     * m_makeGrayed and m_handler are set only for DELAYED, so onDismiss can cancel the pending
     * darkening.
     */
    private Runnable m_makeGrayed = null;
    private Handler  m_handler = null;

    //показать
    public static void startWaiting(AppCompatActivity activity) {
        startWaiting(activity.getSupportFragmentManager(), Type.STANDARD, null);
    }

    public static void startWaiting(AppCompatActivity activity, String message) {
        startWaiting(activity.getSupportFragmentManager(), Type.STANDARD, message);
    }

    public static void startWaiting(AppCompatActivity activity, Type type) {
        startWaiting(activity.getSupportFragmentManager(), type, null);
    }

    public static void startWaiting(Fragment activity) {
        startWaiting(activity.getParentFragmentManager(), Type.STANDARD, null);
    }

    public static void startWaiting(Fragment activity, String message) {
        startWaiting(activity.getParentFragmentManager(), Type.STANDARD, message);
    }

    public static void startWaiting(Fragment activity, Type type) {
        startWaiting(activity.getParentFragmentManager(), type, null);
    }

    /**
     * The message is stored only for STANDARD; other types drop it.
     */
    private static void startWaiting(FragmentManager fragmentManager, Type type, String message) {
        // Dismisses the previous dialog first, so only the newest one is tracked.
        stopWaiting();

        Bundle bundle = new Bundle();
        bundle.putString("type", type.name());
        if (type == Type.STANDARD) {
            if (message != null) {
                bundle.putString("text", message);
            }
        }

        m_currentInstance = newInstance();
        m_currentInstance.setArguments(bundle);

        // show commits the fragment transaction asynchronously, so the dialog appears after this
        // returns, though isWaiting is already true.
        m_currentInstance.show(fragmentManager, "WaitingDialog");
    }

    //убрать
    public static void stopWaiting() {
        // Does nothing when no dialog is tracked, so repeated calls are harmless.
        if (m_currentInstance == null) return;
        m_currentInstance.dismiss();
        m_currentInstance = null;
    }

    public static boolean isWaiting() {
        return m_currentInstance != null;
    }

    private static WaitingDialog newInstance() {
        return new WaitingDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Type and text come from the fragment arguments, which the system keeps when it recreates
        // the fragment; without a type, m_type stays STANDARD.
        Bundle bundle = getArguments();

        String text = null;
        if (bundle != null) {
            String typeStr = bundle.getString("type");
            if (typeStr != null) {
                m_type = Type.valueOf(typeStr);
            }

            if (m_type == Type.STANDARD) {
                text = bundle.getString("text");
            }
        }

        AlertDialog.Builder builder;
        if (m_type == Type.INVISIBLE) {
            int styleId = android.R.style.Theme_Translucent;
            builder = new AlertDialog.Builder(requireContext(), styleId);
        }
        else {
            builder = new AlertDialog.Builder(requireContext());
        }

        // A STANDARD dialog without a message gets no custom view.
        if (m_type == Type.STANDARD) {
            if (text != null) {
                LayoutInflater  inflater = requireActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_waiting, null);
                TextView textView = view.findViewById(R.id.textWaiting);
                textView.setText(text);
                builder.setView(view);
            }
        }

        // Being non-cancelable, outside taps and Back do not dismiss it; only a dismiss call
        // closes it.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);

        // Back is intercepted instead: on release, when not cancelled, the whole task moves to the
        // background while the dialog stays up; other keys fall through.
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.moveTaskToBack(true);
                }
                return true;
            }

            return false;
        });

        AlertDialog dialog = builder.create();

        // DELAYED starts transparent with no dim, and the posted makeGrayed darkens it after 1000
        // ms unless onDismiss cancels it first.
        if (m_type == Type.DELAYED) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setDimAmount(0);
            }

            // A Handler made this way binds to the current thread's looper, the main thread that
            // creates the dialog.
            m_handler = new Handler();
            m_makeGrayed = () -> makeGrayed();
            m_handler.postDelayed(m_makeGrayed, 1000);
        }

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (m_handler != null) {
            m_handler.removeCallbacks(m_makeGrayed);
        }

        // Clears the static reference only when it still points to this dialog, so dismissing an
        // older dialog does not forget a newer one.
        if (m_currentInstance == this) {
            m_currentInstance = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Observes the host activity; when the observer fires and this dialog is not the tracked
        // one, such as a fragment the system recreated, it dismisses itself.
        requireActivity().getLifecycle().addObserver(new A2FAActivityObserver(() -> {
            if (m_currentInstance != this) {
                dismiss();
            }
        }));
    }

    private void makeGrayed() {
        // The dialog may be gone when the delayed Runnable runs, in which case nothing changes.
        if (getDialog() == null) return;
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
            getDialog().getWindow().setDimAmount(0.5f);
        }
    }
}
