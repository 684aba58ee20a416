/*
 * Shows a dialog that asks for a room name. On Save it builds a Room from the id given to
 * newInstance and the typed name, then runs EasylinkProvider.addRoom through the AsyncTaskManager
 * of the target fragment. When the response reports error 0, a local ACTION_REFRESH_ROOMS
 * broadcast goes out so receivers can reload the rooms.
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

public class AddRoomDialogFragment extends DialogFragment {

    private static final String ARG_NEW_ROOM_ID = "ARG_NEW_ROOM_ID";

    private EditText mRoomName;

    private int mNewRoomId;

    /**
     * The id travels in the arguments bundle so it survives recreation of the fragment; onCreate
     * reads it back into mNewRoomId.
     */
    public static AddRoomDialogFragment newInstance(int newRoomId) {
        AddRoomDialogFragment frag = new AddRoomDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NEW_ROOM_ID, newRoomId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNewRoomId = getArguments().getInt(ARG_NEW_ROOM_ID);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog builder, not a container, hosts the view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_add_room, null);
        mRoomName = (EditText) view.findViewById(R.id.room_name);
        return new AlertDialogPro.Builder(getActivity())
                .setTitle(R.string.action_add_room)
                .setView(view)
                .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Room room = new Room();
                        room.setId(mNewRoomId);
                        room.setName(mRoomName.getText().toString());
                        ((AsyncTaskManager.AsyncTaskManagerHolder) getTargetFragment()).getAsyncTaskManager().newTask(EasylinkProvider.addRoom(room), new AsyncTaskManager.OnPostExecute<Void>() {
                            @Override
                            public void onPostExecute(Response<Void> response) {
                                // Any nonzero error sends no broadcast, so the room list is left
                                // as it was.
                                if (response.error == 0)
                                    LocalBroadcastManager.getInstance(mRoomName.getContext()).sendBroadcast(new Intent("ACTION_REFRESH_ROOMS"));
                            }
                        });
                    }
                })
                .create();
    }
}
