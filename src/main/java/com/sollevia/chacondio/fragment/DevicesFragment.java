/*
 * Lists every device in a drag-and-drop list, sorted and then numbered by position once loaded.
 * The sort menu action toggles drag mode. Leaving that mode, from the menu or the back key, sends
 * one updateDevice call for each device whose position no longer matches its stored order. Those
 * calls run together as one VectorCallable in a retained headless UpdateOrderingFragment while a
 * modal progress dialog is shown. When the task finishes, the worker dismisses the dialog through
 * its target fragment and then removes itself.
 */
package com.sollevia.chacondio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mobeta.android.dslv.DragSortListView;
import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DevicesFragment extends Fragment {

    private static final String TAG_UPDATING_ORDER = "TAG_UPDATING_ORDER";
    private static final String TAG_DIALOG_UPDATING_ORDER = "TAG_DIALOG_UPDATING_ORDER";

    private EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;
    private DragSortListView mListView;
    private DeviceAdapter mAdapter;
    /**
     * The adapter wraps this same list, so drag moves reorder it and saveOrder reads the new
     * positions from it.
     */
    private ArrayList<Device> mDevices;
    /**
     * True while drag mode is on: drag handles show and dragging is enabled.
     */
    private boolean mSorting;

    public DevicesFragment() {
    }

    public static DevicesFragment newInstance() {
        return new DevicesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {
                super.onLoadFinished(responseLoader, response);
                if (response.data != null && response.error == 0) {
                    // Sorts by Device's natural order, then renumbers orders 0..n-1 so saveOrder
                    // only sees differences for devices that were moved; three devices get orders
                    // 0, 1, 2 whatever they held before.
                    Collections.sort(response.data);
                    mDevices = new ArrayList<Device>(response.data);
                    for (int i = 0; i < mDevices.size(); i++) mDevices.get(i).setOrder(i);
                    // A new adapter on each load, wrapping the new mDevices.
                    mAdapter = new DeviceAdapter(getActivity(), R.layout.item_device, android.R.id.text1, mDevices);
                    mListView.setAdapter(mAdapter);
                }
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle deviceLoaderArgs = new Bundle();
        deviceLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        getLoaderManager().initLoader(0, deviceLoaderArgs, mDevicesLoaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_devices, container, false);
        mListView = (DragSortListView) rootView.findViewById(R.id.list);
        mListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // A drop onto its own position changes nothing; moving index 0 to 2 in [A, B, C]
                // removes A to give [B, C], then inserts at 2 to give [B, C, A].
                if (from != to) {
                    Device item = mAdapter.getItem(from);
                    mAdapter.remove(item);
                    mAdapter.insert(item, to);
                }
            }
        });
        return rootView;
    }

    /**
     * Returns true when the press was used to leave sort mode, so the caller can skip its default
     * back handling.
     */
    public boolean onBackPressed() {
        boolean res = false;
        if (mSorting) {
            toggleSorting();
            res = true;
        }
        return res;
    }

    private void toggleSorting() {
        // Nothing to sort until the device list has loaded.
        if (mAdapter == null) return;
        // Saving happens before the flag flips, while mSorting still marks the end of a drag
        // session; notifyDataSetChanged then redraws rows so the handles appear or vanish.
        if (mSorting) saveOrder();
        mSorting = !mSorting;
        mListView.setDragEnabled(mSorting);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * After [A, B, C] with orders 0, 1, 2 is dragged to [B, C, A], all three differ, giving three
     * updateDevice calls; if nothing moved, no dialog or worker is created.
     */
    private void saveOrder() {
        List<EasylinkProvider.Callable<Void>> callables = new ArrayList<EasylinkProvider.Callable<Void>>();
        for (int i = 0; i < mDevices.size(); i++) {
            Device d = mDevices.get(i);
            if (d.getOrder() != i) {
                d.setOrder(i);
                callables.add(EasylinkProvider.updateDevice(d));
            }
        }
        if (callables.size() > 0) {
            EasylinkProvider.Callable callable = new EasylinkProvider.VectorCallable<Void>(callables);
            ModalProgressDialogFragment dialog = ModalProgressDialogFragment.newInstance(R.string.updating_order);
            UpdateOrderingFragment orderingFragment = UpdateOrderingFragment.newInstance(callable);
            // Links the worker to the dialog so its completion callback can dismiss it.
            orderingFragment.setTargetFragment(dialog, 0);
            dialog.show(getFragmentManager(), TAG_DIALOG_UPDATING_ORDER);
            getFragmentManager().beginTransaction()
                    .add(orderingFragment, TAG_UPDATING_ORDER)
                    .commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.devices, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_sort: {
                toggleSorting();
                res = true;
                break;
            }
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    /**
     * Retained across configuration changes, so the running update outlives activity recreation.
     */
    public static class UpdateOrderingFragment extends Fragment {

        private static final String ARG_CALLABLE = "ARG_CALLABLE";
        private AsyncTaskManager mAsyncTaskManager;
        private EasylinkProvider.Callable callable;

        public UpdateOrderingFragment() {
        }

        public static UpdateOrderingFragment newInstance(EasylinkProvider.Callable callable) {
            Bundle args = new Bundle();
            args.putParcelable(ARG_CALLABLE, callable);
            UpdateOrderingFragment fragment = new UpdateOrderingFragment();
            fragment.setArguments(args);
            fragment.setRetainInstance(true);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Created and started here because, with retention, onCreate runs once and the task is
            // queued only once.
            mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
            mAsyncTaskManager.onStart(getActivity());
            callable = getArguments().getParcelable(ARG_CALLABLE);
            mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<List<Void>>() {
                @Override
                public void onPostExecute(Response<List<Void>> result) {
                    ((ModalProgressDialogFragment) getTargetFragment()).dismissAllowingStateLoss();
                    getFragmentManager().beginTransaction()
                            .remove(UpdateOrderingFragment.this)
                            .commitAllowingStateLoss();
                }
            });
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Calls onStart again with the current activity when the view is rebuilt after
            // recreation.
            mAsyncTaskManager.onStart(getActivity());
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onDestroy() {
            mAsyncTaskManager.onStop(getActivity());
            super.onDestroy();
        }
    }


    private class DeviceAdapter extends ArrayAdapter<Device> {
        private List<Device> items;
        final int INVALID_ID = -1;

        public DeviceAdapter(Context context, int resource, int textViewResourceId, List<Device> objects) {
            super(context, resource, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The item layout must contain drag_handle; it is shown only in sort mode.
            view.findViewById(R.id.drag_handle).setVisibility(mSorting ? View.VISIBLE : View.GONE);
            return view;
        }

        @Override
        public long getItemId(int position) {
            // Positions outside the list give INVALID_ID; others use the hash of the device id
            // string.
            if (position < 0 || position >= items.size()) {
                return INVALID_ID;
            }
            Device item = getItem(position);
            return item.getId().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
