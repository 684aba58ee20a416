/*
 * Wraps a platform TimePickerDialog in a DialogFragment, keeping the initial hours and minutes in
 * the arguments so they survive recreation. The listener is the target fragment, looked up each
 * time the dialog is created, so the caller must set a target before showing it.
 */
package com.sollevia.chacondio.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * A 24-hour time picker; the target fragment gets the picked time as a TimePickerDialog.OnTimeSetListener.
 */
public class TimePickerDialogFragment extends DialogFragment {

    public static final String TAG = "TimePickerDialogFragment";
    private static final String ARG_HOURS = "ARG_HOURS";
    private static final String ARG_MINUTES = "ARG_MINUTES";

    public static TimePickerDialogFragment newInstance(int hours, int minutes) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_HOURS, hours);
        args.putInt(ARG_MINUTES, minutes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A target that does not implement OnTimeSetListener throws ClassCastException here. With
        // no target set, the cast passes null, and no listener receives the picked time.
        return new TimePickerDialog(getActivity(), (TimePickerDialog.OnTimeSetListener) getTargetFragment(),
                getArguments().getInt(ARG_HOURS), getArguments().getInt(ARG_MINUTES), true);
    }
}
