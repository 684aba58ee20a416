/*
 * Lets the user pick which devices with the thermal feature act as receivers, and returns their
 * ids on demand through getSelectedIds. A loader started in onActivityCreated fetches all devices.
 * The callback built in onCreate filters them, seeds the selection from saved or preselected ids,
 * and hands the list to the adapter. The selection lives in mSelectedDevices as row positions. The
 * load callback, each row's switch listener and getSelectedIds all share that list, and
 * getSelectedIds maps the positions back to ids. onSaveInstanceState stores those ids so a
 * recreated screen can select them again.
 */
package com.sollevia.chacondio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.List;

public class ThermalSelectReceiversFragment extends Fragment {

    private static String ARG_SELECTED_IDS = "ARG_SELECTED_IDS";
    private static String STATE_SELECTED_IDS = "STATE_SELECTED_IDS";

    private DevicesAdapter mDevicesAdapter;
    private Button mOk;
    private RecyclerView mReceivers;

    /**
     * Positions into the adapter's device list, in the order they were selected. They only mean
     * something against the list the adapter currently holds, so getSelectedIds turns them into
     * ids before anything leaves the fragment.
     */
    private ArrayList<Integer> mSelectedDevices;
    /** The ids saved before the screen was recreated; null on a first start. */
    private ArrayList<String> mRestoredIds;
    private EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;

    /**
     * Contract for the fragment that receives the chosen ids; newInstance only accepts a target
     * fragment that implements it.
     */
    public interface ReceiversSelected {
        void onReceiversSelected(List<String> ids);
    }

    /**
     * The intersection bound makes the compiler check that the target is a Fragment implementing
     * ReceiversSelected. A null selectedIds leaves the argument key unset, so the later lookup
     * yields null and nothing is preselected. Otherwise the ids are copied into an ArrayList, the
     * list type the bundle stores.
     */
    public static <T extends Fragment & ReceiversSelected> ThermalSelectReceiversFragment newInstance(T targetFragment, List<String> selectedIds) {

        ThermalSelectReceiversFragment fragment = new ThermalSelectReceiversFragment();
        fragment.setTargetFragment(targetFragment, 0);

        Bundle arguments = new Bundle();
        if(selectedIds != null) {
            ArrayList<String> selectedIdsArrayList = new ArrayList<String>(selectedIds);
            arguments.putStringArrayList(ARG_SELECTED_IDS, selectedIdsArrayList);
        }
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty and is filled only once the first device list arrives, since positions
        // cannot be worked out before the list exists.
        mSelectedDevices = new ArrayList<>();
        if (savedInstanceState != null) {
            mRestoredIds = savedInstanceState.getStringArrayList(STATE_SELECTED_IDS);
        }
        mDevicesAdapter = new DevicesAdapter(getActivity());
        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> loader, Response<List<Device>> response) {
                super.onLoadFinished(loader, response);
                // Only a response with data and an error code of 0 updates the list; any other
                // response leaves the current rows and selection untouched.
                if (response.data != null && response.error == 0) {
                    List<Device> data = new ArrayList<>();
                    for (Device device : response.data) {
                        // Only thermal-capable devices become rows, so positions count within this
                        // filtered list, not within the full response.
                        if (device.hasFeature(Device.Feature.THERMAL)) {
                            data.add(device);
                        }
                    }
                    // The first list selects the saved ids (none are saved before a list came),
                    // else the preselected ones; a list delivered again keeps the choices.
                    if (mDevicesAdapter.getDevices() == null) {
                        // An empty saved list falls back to the arguments. Example: rows [A, B, C]
                        // and ids [C, A] give positions [0, 2], and ids with no matching row
                        // select nothing.
                        List<String> ids = mRestoredIds != null && !mRestoredIds.isEmpty() ? mRestoredIds
                                : getArguments().getStringArrayList(ARG_SELECTED_IDS);
                        for (int i = 0; ids != null && i < data.size(); i++)
                            if (ids.contains(data.get(i).getId())) mSelectedDevices.add(i);
                    }
                    mDevicesAdapter.setDevices(data);
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Ids rather than positions are saved, so they are matched again against whatever filtered
        // list the next load delivers.
        ArrayList<String > selectedIds = getSelectedIds();
        outState.putStringArrayList(STATE_SELECTED_IDS, selectedIds);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = new Bundle();
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        // Loader id 0 carries the device request under ARG_CALLABLE. A result delivered again to
        // this instance finds the adapter already holding a list, and the current selection is
        // kept.
        getLoaderManager().initLoader(0, args, mDevicesLoaderCallbacks);
    }

    /**
     * Maps each stored position to its device id in selection order, so toggling row 2 and then
     * row 0 yields [id of row 2, id of row 0]. Positions are only added once a list is set, so
     * before loading this returns an empty list.
     */
    public ArrayList<String> getSelectedIds() {
        ArrayList<String> selectedIds = new ArrayList<>();
        for(int i = 0; i < mSelectedDevices.size(); i++) {
            selectedIds.add(mDevicesAdapter.getDevices().get(mSelectedDevices.get(i)).getId());
        }
        return selectedIds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_receiver, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.devices_list);
        recyclerView.setAdapter(mDevicesAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        return view;
    }

    /**
     * Shows one named switch per filtered device and reads and writes the fragment's
     * mSelectedDevices directly rather than keeping a selection of its own.
     */
    private class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

        private List<Device> mDevices;
        private LayoutInflater mInflater;

        public DevicesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void setDevices(List<Device> devices) {
            mDevices = devices;
            notifyDataSetChanged();
        }

        public List<Device> getDevices() {
            return mDevices;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = mInflater.inflate(R.layout.item_device_switch, viewGroup, false);
            final ViewHolder holder = new ViewHolder(view);
            // Attached once per holder, the listener looks up the position at toggle time because
            // a recycled holder shows different rows over its life.
            holder.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Selection is tracked by the adapter position of the toggled row
                    Integer position = holder.getAdapterPosition();
                    // NO_POSITION means the holder has no current row; returning keeps that value
                    // out of the selection.
                    if(position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if(b) {
                        if(!mSelectedDevices.contains(position))
                            mSelectedDevices.add(position);
                    }
                    else {
                        // position is a boxed Integer, so this calls remove(Object) and drops the
                        // matching value; with an int it would remove whatever sits at that index
                        // instead.
                        mSelectedDevices.remove(position);
                    }
                }
            });
            return holder;
        }

        /**
         * Binding sets the switch from mSelectedDevices. The switch listener fires on that change,
         * but the state already matches the list, so its add or remove leaves the list as it was.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            Device device = mDevices.get(position);
            viewHolder.name.setText(device.getName());

            // The row shows the selection, whatever row the holder showed before; preselected ids
            // entered mSelectedDevices with the first list.
            viewHolder.theSwitch.setChecked(mSelectedDevices.contains(position));

            int initialHeight = viewHolder.container.getHeight();
            int finalHeight = viewHolder.container.getMeasuredHeight();
        }

        @Override
        public int getItemCount() {
            // Reports no rows while the list is still null, before the first successful load.
            return mDevices != null ? mDevices.size() : 0;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout container;
            private TextView name;
            private SwitchCompat theSwitch;

            public ViewHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.container);
                name = (TextView) itemView.findViewById(R.id.device_name);
                theSwitch = (SwitchCompat) itemView.findViewById(R.id.device_switch);
            }
        }
    }
}
