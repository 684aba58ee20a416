/*
 * Asks for the password of one box account in a dialog. showNewInstance tags the fragment with TAG
 * plus the account name and stores the account's ordinal in its arguments, and onCreateDialog
 * rebuilds the account from that ordinal. The OK button's listener is replaced once the dialog
 * shows. Each tap runs EasylinkProvider.login through an AsyncTaskManager whose lifecycle follows
 * this fragment's onStart and onStop.
 */
package com.sollevia.chacondio.api.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.AuthType;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

/**
 * Box login for one account: a wrong password keeps the dialog open; the right one closes it and
 * sends ACTION_LOGIN so that the loaders waiting for this account load again.
 */
public class UACDialogFragment extends DialogFragment {

    private static final String TAG = "UACDialogFragment";
    private static final String ARG_AUTH_TYPE = "ARG_AUTH_TYPE";

    private AsyncTaskManager mAsyncTaskManager;

    public static boolean isShown(AuthType authType, FragmentManager fragmentManager) {
        // A fragment with this account's tag means its dialog is already up. Other accounts use
        // other tags.
        return fragmentManager.findFragmentByTag(TAG + authType.name()) != null;
    }

    /** One dialog per account: several loaders can ask at once, and the first one shows it. */
    public static void showNewInstance(AuthType authType, FragmentManager fragmentManager) {
        if (isShown(authType, fragmentManager)) {
            return;
        }
        UACDialogFragment fragment = new UACDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_AUTH_TYPE, authType.ordinal());
        fragment.setArguments(args);
        fragment.show(fragmentManager, TAG + authType.name());
        // Running the transaction now makes the new fragment findable by tag at once, so a second
        // call right after this one sees it and returns.
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Results that arrive while the dialog is stopped are held by the manager and delivered
        // here.
        mAsyncTaskManager.onStart(getActivity());
    }

    @Override
    public void onStop() {
        mAsyncTaskManager.onStop(getActivity());
        super.onStop();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The ordinal round trip depends on AuthType keeping the order of its constants.
        final AuthType authType = AuthType.values()[getArguments().getInt(ARG_AUTH_TYPE)];
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_uac, null);
        final EditText password = (EditText) view.findViewById(R.id.password);
        final TextView error = (TextView) view.findViewById(R.id.login_error);
        // The OK listener is null here and set on the button in onShow, because a click handled
        // through the builder's listener dismisses the dialog, while a listener on the button
        // itself leaves it open after a wrong password.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(authType == AuthType.ADMIN ? R.string.uac_title_admin : R.string.uac_title_user)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton gives the button only once the dialog is showing, which is why this
                // runs in onShow.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the previous error before each attempt.
                        error.setText(null);
                        mAsyncTaskManager.newTask(EasylinkProvider.login(authType, password.getText().toString()),
                                new AsyncTaskManager.OnPostExecute<Void>() {
                                    @Override
                                    public void onPostExecute(Response<Void> result) {
                                        // Error 0 means the box took the password. Any other value
                                        // keeps the dialog open and shows the error text.
                                        if (result.error == 0) {
                                            Intent intent = new Intent("ACTION_LOGIN");
                                            intent.putExtra(ARG_AUTH_TYPE, authType.ordinal());
                                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                            // dismissAllowingStateLoss does not throw if the
                                            // host's state is already saved when the result
                                            // arrives.
                                            dismissAllowingStateLoss();
                                        } else {
                                            error.setText(R.string.uac_error);
                                        }
                                    }
                                });
                    }
                });
            }
        });
        return dialog;
    }
}
