/*
 * Shows a confirmation dialog with two buttons. Its positive button clears the cloud and refresh
 * tokens both in preferences and in the provider's static fields, then starts the login screen and
 * finishes the host activity. The negative button passes a null listener, so it only dismisses the
 * dialog.
 */
package com.sollevia.chacondio.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.LoginActivity;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.helper.PreferencesHelper;

/**
 * Asks before logging out; logging out forgets the cloud tokens and goes to the login screen.
 */
public class LogoutConfirmationDialogFragment extends DialogFragment {

    private static final String TAG = "LogoutConfirmationDialogFragment";

    /**
     * Callers go through this rather than the constructor, so the dialog is always shown under the
     * same fixed tag.
     */
    public static void showNewInstance(FragmentManager fragmentManager) {
        new LogoutConfirmationDialogFragment().show(fragmentManager, TAG);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.action_logout)
                .setMessage(R.string.logout_confirmation)
                .setPositiveButton(R.string.action_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Preferences and the provider's in-memory fields are cleared together, so
                        // neither copy of either token outlives the logout.
                        PreferencesHelper.setCloudToken(getActivity(), null);
                        PreferencesHelper.setRefreshToken(getActivity(), null);
                        EasylinkProvider.accessToken = null;
                        EasylinkProvider.refreshToken = null;
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        // Finishing the host after starting the login activity takes it off the
                        // back stack, so Back from the login screen does not return to it.
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
