/*
 * Lists the rooms that a loader fetches through an EasyLinkLoaderCallback, kept in mRooms, the
 * list that backs the adapter. A tap replaces the container with a StatusFragment for that room
 * and adds the change to the back stack. A long tap opens an edit dialog, and the add menu item
 * opens an add dialog with the next free id; both dialogs target this fragment. A local broadcast
 * with action ACTION_REFRESH_ROOMS, received only between onStart and onStop, restarts the loader.
 * The fragment also owns an AsyncTaskManager on its child fragment manager and forwards start and
 * stop to it.
 */
package com.sollevia.chacondio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The box's rooms: add and rename them, and open one to see its devices.
 */
public class RoomsFragment extends Fragment implements AsyncTaskManager.AsyncTaskManagerHolder {

    private static final int ROOMS_LOADER_ID = 0;
    private static final String TAG_ROOM_DIALOG = "TAG_ROOM_DIALOG";

    private AsyncTaskManager mAsyncTaskManager;
    private ArrayAdapter<Room> mAdapter;
    /**
     * The adapter wraps this same list object, so it is changed in place and followed by
     * notifyDataSetChanged, never replaced.
     */
    private final List<Room> mRooms = new ArrayList<>();

    private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing true restarts the loader, which drops any cached result and fetches the
            // rooms again.
            loadRooms(true);
        }
    };

    private EasyLinkLoaderCallback<List<Room>> mRoomsCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Built in onCreate, not in onCreateView, so it lasts as long as the fragment rather than
        // its view, and it exists before onStart uses it.
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_rooms, container, false);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mRooms);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, StatusFragment.newInstance(StatusFragment.makeArgs(mRooms.get(position))))
                        .addToBackStack(null)
                        .commit();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Edit and add dialogs share one tag, so findFragmentByTag would return whichever
                // of them was shown last.
                EditRoomDialogFragment dialog = EditRoomDialogFragment.newInstance(mRooms.get(position));
                dialog.setTargetFragment(RoomsFragment.this, 0);
                dialog.show(getFragmentManager(), TAG_ROOM_DIALOG);
                return true;
            }
        });
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callback needs the activity, so it is built here. It must exist before loadRooms
        // passes it to the loader manager.
        mRoomsCallback = new EasyLinkLoaderCallback<List<Room>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Room>>> loader, Response<List<Room>> response) {
                super.onLoadFinished(loader, response);
                // Only a response with error 0 and non-null data replaces the list. On an error or
                // a null response, the rooms already shown stay on screen.
                if (response != null && response.error == 0 && response.data != null) {
                    mRooms.clear();
                    mRooms.addAll(response.data);
                    mAdapter.notifyDataSetChanged();
                }
            }
        };
        // initLoader reuses an existing loader with this id and ignores the new args. After
        // recreation, the cached result is therefore delivered instead of fetching again.
        loadRooms(false);
    }

    private void loadRooms(boolean reload) {
        Bundle args = new Bundle();
        // A fresh callable is put into the args on each call; it reaches the loader only when a
        // new loader is created.
        args.putParcelable(EasyLinkLoaderCallback.ARG_CALLABLE, EasylinkProvider.getRooms());
        if (reload) {
            getLoaderManager().restartLoader(ROOMS_LOADER_ID, args, mRoomsCallback);
        } else {
            getLoaderManager().initLoader(ROOMS_LOADER_ID, args, mRoomsCallback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mAsyncTaskManager.onStart(getActivity());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver,
                new IntentFilter("ACTION_REFRESH_ROOMS"));
    }

    @Override
    public void onStop() {
        // Teardown runs in the reverse order of onStart, so no refresh broadcast arrives after the
        // task manager has stopped.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
        mAsyncTaskManager.onStop(getActivity());
        super.onStop();
    }

    @Override
    public AsyncTaskManager getAsyncTaskManager() {
        return mAsyncTaskManager;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.rooms, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_room) {
            // A new room takes the id after the highest one.
            int newRoomId = 1;
            for (Room room : mRooms) {
                newRoomId = Math.max(newRoomId, room.getId() + 1);
            }
            AddRoomDialogFragment dialog = AddRoomDialogFragment.newInstance(newRoomId);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), TAG_ROOM_DIALOG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
