/*
 * Shows a date picker that allows only dates from tomorrow onward and reports the chosen date to
 * its target fragment. newInstance stores a starting timestamp in the arguments only when it is
 * positive. onCreateDialog opens on that timestamp, or on tomorrow when none was stored. The
 * target fragment receives the date through a cast to DatePickerDialog.OnDateSetListener. Dismiss
 * and cancel events are forwarded to the target only when it implements the matching listener
 * interface.
 */
package com.sollevia.chacondio.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.sollevia.chacondio.R;

import java.util.Calendar;

public class FutureDatePickerDialogFragment extends DialogFragment {

	public static final String TAG = FutureDatePickerDialogFragment.class.getName();
    private static final String ARG_TIMESTAMP = "ARG_TIMESTAMP";

    public static FutureDatePickerDialogFragment newInstance() {
        // Zero means no starting date, so the picker opens on tomorrow.
        return newInstance(0);
    }

    public static FutureDatePickerDialogFragment newInstance(long timestamp) {
        FutureDatePickerDialogFragment instance = new FutureDatePickerDialogFragment();

        // A zero or negative timestamp leaves the arguments unset, so getArguments() is null in
        // onCreateDialog and the default date is used.
        if (timestamp > 0) {
            Bundle args = new Bundle();
            args.putLong(ARG_TIMESTAMP, timestamp);
            instance.setArguments(args);
        }

        return instance;
    }

	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

		// Computes tomorrow at local midnight: if it is now 15:30 on the 10th, the result is
		// 00:00:00.000 on the 11th. The time is cleared first so that the minimum date covers all
		// of tomorrow.
		Calendar firstDateInTheFuture = Calendar.getInstance();
		firstDateInTheFuture.set(Calendar.HOUR_OF_DAY, 0);
		firstDateInTheFuture.set(Calendar.MINUTE, 0);
		firstDateInTheFuture.set(Calendar.SECOND, 0);
		firstDateInTheFuture.set(Calendar.MILLISECOND, 0);
		firstDateInTheFuture.add(Calendar.DAY_OF_YEAR, 1);

        // Both names refer to the same Calendar. When a timestamp exists, selectedDate is replaced
        // by a new instance rather than changed, so firstDateInTheFuture still holds tomorrow for
        // setMinDate.
        Calendar selectedDate = firstDateInTheFuture;

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_TIMESTAMP)) {
            selectedDate = Calendar.getInstance();
            selectedDate.setTimeInMillis(args.getLong(ARG_TIMESTAMP));
        }

        int year = selectedDate.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is the form the DatePickerDialog constructor
        // expects.
        int monthOfYear = selectedDate.get(Calendar.MONTH);
        int dayOfMonth = selectedDate.get(Calendar.DAY_OF_MONTH);

		// A target fragment that does not implement OnDateSetListener makes this cast throw a
		// ClassCastException. A null target passes a null listener.
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.HeatingDialogTheme, (DatePickerDialog.OnDateSetListener) getTargetFragment(), year, monthOfYear, dayOfMonth);
        dialog.getDatePicker().setMinDate(firstDateInTheFuture.getTimeInMillis());

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	    super.onDismiss(dialog);
	    // instanceof is false for a null target, so nothing is forwarded when no target fragment
	    // is set.
	    if (getTargetFragment() instanceof DialogInterface.OnDismissListener) {
	        ((DialogInterface.OnDismissListener) getTargetFragment()).onDismiss(dialog);
	    }	    
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	    super.onCancel(dialog);
	    if (getTargetFragment() instanceof DialogInterface.OnCancelListener) {
	        ((DialogInterface.OnCancelListener) getTargetFragment()).onCancel(dialog);
	    }	  
	}

}
