/*
 * Shows a dialog that lets the user rename the room passed to newInstance. The room travels in the
 * fragment arguments and is read back in onCreate, so onCreateDialog can prefill the text field
 * with the current name. Pressing Save writes the edited name into the room and runs
 * EasylinkProvider.updateRoom through the target fragment's AsyncTaskManager. When the response
 * error code is zero, a local ACTION_REFRESH_ROOMS broadcast is sent so listeners can reload
 * rooms. A target fragment must be set with setTargetFragment before the dialog is shown, or Save
 * fails.
 */
package com.sollevia.chacondio.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.alertdialogpro.AlertDialogPro;
import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

public class EditRoomDialogFragment extends DialogFragment{

    private static final String ARG_ROOM = "ARG_ROOM";
    private Room mRoom;
    private EditText mRoomName;

    /**
     * The room is stored as a Parcelable argument instead of a constructor field, so the framework
     * can restore it when it recreates the fragment.
     */
    public static EditRoomDialogFragment newInstance(Room room) {
        EditRoomDialogFragment instance = new EditRoomDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ROOM, room);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only set by newInstance, so creating the fragment another way leaves
        // getArguments() null and this line throws.
        mRoom  = getArguments().getParcelable(ARG_ROOM);
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

        // A null parent is passed because the dialog builder attaches the view itself through
        // setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_room, null);

        mRoomName = (EditText) view.findViewById(R.id.room_name);
        mRoomName.setText(mRoom.getName());

        return new AlertDialogPro.Builder(getActivity())
                .setTitle(R.string.action_edit_room)
                .setView(view)
                .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is changed on the local Room before the request runs, so mRoom
                        // keeps the new name even if the update later fails.
                        mRoom.setName(mRoomName.getText().toString());
                        // The target fragment must implement
                        // AsyncTaskManager.AsyncTaskManagerHolder, or this cast throws when Save
                        // is pressed.
                        AsyncTaskManager taskManager = ((AsyncTaskManager.AsyncTaskManagerHolder)getTargetFragment()).getAsyncTaskManager();
                        taskManager.newTask(EasylinkProvider.updateRoom(mRoom), new AsyncTaskManager.OnPostExecute<Void>() {
                            @Override
                            public void onPostExecute(Response<Void> response) {
                                // Only error code 0 counts as success; any other code sends no
                                // refresh broadcast and shows nothing to the user.
                                if (response.error == 0) {
                                    LocalBroadcastManager.getInstance(mRoomName.getContext())
                                            .sendBroadcast(new Intent("ACTION_REFRESH_ROOMS"));
                                }
                            }
                        });
                    }
                })
                .create();
    }
}
