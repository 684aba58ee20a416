/*
 * Builds an indeterminate progress dialog whose message is a string resource id stored in the
 * fragment arguments. Because newInstance marks it non-cancelable, Back and taps outside do not
 * close it.
 */
package com.sollevia.chacondio.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog that the user cannot dismiss; its owner dismisses it.
 */
public class ModalProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    public static ModalProgressDialogFragment newInstance(int stringResId) {
        ModalProgressDialogFragment fragment = new ModalProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, stringResId);
        fragment.setArguments(args);
        // This is set on the DialogFragment rather than on the dialog, so it also holds after the
        // fragment is recreated.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // The id is read from the arguments and not from a field, so the message survives
        // recreation after a configuration change.
        dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE)));
        return dialog;
    }
}
