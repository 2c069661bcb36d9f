// Stand-in for the maker's com.pi.general library (not served): a DialogFragment that shows the
// AlertDialog its caller configured through getDialogBuilder.
package com.pi.general;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SimpleDialogFragment extends DialogFragment {
    private static final String ARG_CANCELABLE = "cancelable";
    private static final String ARG_CANCEL_ON_TOUCH_OUTSIDE = "cancelOnTouchOutside";

    private AlertDialog.Builder builder;

    public static SimpleDialogFragment newInstance(boolean cancelable, boolean cancelOnTouchOutside) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_CANCELABLE, cancelable);
        args.putBoolean(ARG_CANCEL_ON_TOUCH_OUTSIDE, cancelOnTouchOutside);
        fragment.setArguments(args);
        return fragment;
    }

    public AlertDialog.Builder getDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
        return builder;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            setCancelable(args.getBoolean(ARG_CANCELABLE, true));
        }
        if (builder == null) {
            // Recreated by the framework, which keeps no builder.
            builder = new AlertDialog.Builder(requireContext());
        }
        AlertDialog dialog = builder.create();
        if (args != null) {
            dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCEL_ON_TOUCH_OUTSIDE, true));
        }
        return dialog;
    }
}
