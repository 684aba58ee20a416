/*
 * Lets the user choose one command per device for the scenario being edited. In onActivityCreated
 * a loader fetches the device list. Its callback keeps only devices whose type has a command group
 * and hands them to the RecyclerView adapter. Each row shows a spinner of that device's user
 * commands. A spinner choice writes straight into the ScenarioDetail read from the arguments: a
 * real command adds an action for the device, and Command.NULL removes it. Save only pops the back
 * stack and writes nothing of its own.
 */
package com.sollevia.chacondio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScenarioSelectActionsFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the scenario and onCreate reads it back.
     */
    private static final String ARG_SCENARIO_DETAILS = "ARG_SCENARIO_DETAILS";

    /**
     * Puts the scenario in the arguments bundle so the framework can hand it back to onCreate when
     * it recreates the fragment.
     */
    public static ScenarioSelectActionsFragment newInstance(ScenarioDetail scenario) {
        ScenarioSelectActionsFragment f = new ScenarioSelectActionsFragment();
        Bundle b = new Bundle();
        b.putParcelable(ARG_SCENARIO_DETAILS, scenario);
        f.setArguments(b);
        return f;
    }

    /**
     * Scenario under edit; spinner listeners add and remove actions on it, and onBindViewHolder
     * reads it to restore each row's selection.
     */
    private ScenarioDetail mScenarioDetail;

    private EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;
    private DevicesAdapter mDevicesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance; a fragment built any other way has no arguments
        // bundle here.
        mScenarioDetail = getArguments().getParcelable(ARG_SCENARIO_DETAILS);

        // Created before any view exists so that onCreateView can attach it and the loader
        // callback can fill it, whichever comes first.
        mDevicesAdapter = new DevicesAdapter(getActivity());

        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> loader, Response<List<Device>> response) {
                super.onLoadFinished(loader, response);
                // Only a response with data and error code 0 replaces the list; otherwise the
                // adapter keeps what it had, which before the first load means zero rows.
                if (response.data != null && response.error == 0) {
                    List<Device> devices = new ArrayList<>();
                    for(Device d : response.data) {
                        // Dropping devices without a command group is what lets onBindViewHolder
                        // call getCommandGroup() without a null check.
                        if(d.getType().getCommandGroup() != null) {
                            devices.add(d);
                        }
                    }
                    mDevicesAdapter.setDevices(devices);
                }
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = new Bundle();
        // The loader gets the call to run under "ARG_CALLABLE"; initLoader with id 0 reuses an
        // existing loader of that id, for example after a configuration change, instead of
        // starting a new fetch.
        arguments.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        getLoaderManager().initLoader(0, arguments, mDevicesLoaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scenario_select_actions, container, false);

        RecyclerView devicesRV = (RecyclerView) v.findViewById(R.id.devices_list);
        devicesRV.setAdapter(mDevicesAdapter);
        devicesRV.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        Button save = (Button) v.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Actions were already applied by the spinner listeners as the user picked them,
                // so saving only closes this screen.
                getFragmentManager().popBackStack();
            }
        });

        return v;
    }

    /**
     * Rows bind devices from mDevices by position; each holder owns its own spinner adapter filled
     * per bind.
     */
    private class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

        private List<Device> mDevices;
        private LayoutInflater mInflater;

        public DevicesAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
        }

        /**
         * Keeps the given list itself, not a copy, and rebinds every row.
         */
        public void setDevices(List<Device> devices) {
            this.mDevices = devices;
            notifyDataSetChanged();
        }

        @Override
        public DevicesAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View v = mInflater.inflate(R.layout.item_device_action, viewGroup, false);
            final ViewHolder holder = new ViewHolder(v);
            // Installed once per holder; it looks up the holder's position at event time, so a
            // recycled holder acts on the device it is currently bound to.
            holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A holder not bound to a current row (the list was just reset) has no device.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Device device = mDevices.get(holder.getAdapterPosition());
                    // The selected item is the Device.Command that ActionsAdapter.getItem returns
                    // for the chosen position.
                    Device.Command command = (Device.Command) holder.spinner.getSelectedItem();

                    // Command.NULL serves as the "no action" entry, so choosing it clears any
                    // action stored for this device.
                    if(command != Device.Command.NULL) {
                        ScenarioDetail.Action action = ScenarioDetail.Action.create(device.getId(), command);
                        mScenarioDetail.addAction(action);
                    } else {
                        mScenarioDetail.removeAction(device.getId());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With no selection the device's action is removed, the same as choosing
                    // Command.NULL.
                    Device device = mDevices.get(holder.getAdapterPosition());
                    mScenarioDetail.removeAction(device.getId());
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            Device device = mDevices.get(i);
            // A null action means the device has no command in the scenario yet.
            ScenarioDetail.Action action = mScenarioDetail.getActionForDevice(device);

            viewHolder.name.setText(device.getName());

            // Never null here, because the load callback kept only devices with a command group.
            List<Device.Command> commands = Arrays.asList(device.getType().getCommandGroup().getUserCommands());

            // Commands must be set before setSelection so that positions refer to this device's
            // list, not the list a recycled holder showed before.
            viewHolder.adapter.setCommands(commands);
            if(action != null) {
                // Linear search without break: with commands [NULL, ON, OFF] and a stored OFF,
                // selection becomes 2; if the stored command is absent, the spinner keeps whatever
                // it showed before.
                for(int t = 0; t < commands.size(); t++) {
                    if(commands.get(t) == action.getCommand()) {
                        viewHolder.spinner.setSelection(t);
                    }
                }
            } else {
                // Resetting to position 0 is needed because holders are recycled and would
                // otherwise show the previous device's choice.
                viewHolder.spinner.setSelection(0);
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until the loader delivers its first good response.
            return mDevices != null ? mDevices.size() : 0;
        }

        /**
         * Caches the row's views and its spinner adapter so binding does no lookups.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView name;
            private Spinner spinner;
            private ActionsAdapter adapter;

            public ViewHolder(View itemView) {
                super(itemView);
                adapter = new ActionsAdapter();
                name = (TextView) itemView.findViewById(R.id.device_name);
                spinner = (Spinner) itemView.findViewById(R.id.actions_spinner);
                spinner.setAdapter(adapter);
            }
        }

        /**
         * Spinner adapter over one device's command list; both the closed view and the drop-down
         * show command.getLabel(...).
         */
        class ActionsAdapter extends BaseAdapter {

            private List<Device.Command> mCommands;

            public void setCommands(List<Device.Command> commands) {
                this.mCommands = commands;
                notifyDataSetChanged();
            }

            @Override
            public int getCount() {
                return mCommands != null ? mCommands.size() : 0;
            }

            @Override
            public Device.Command getItem(int position) {
                return mCommands.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every id is 0; the listeners work from positions and the selected item, never
                // from ids.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Device.Command command = getItem(position);
                if (convertView == null) {
                    convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                    // The TextView is cached in the view's tag so a reused convertView skips
                    // findViewById.
                    convertView.setTag(convertView.findViewById(android.R.id.text1));
                }

                TextView text = (TextView) convertView.getTag();
                text.setText(command.getLabel(getActivity()));

                return convertView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                Device.Command command = getItem(position);
                if (convertView == null) {
                    // Same as getView but with the platform's drop-down row layout.
                    convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                    convertView.setTag(convertView.findViewById(android.R.id.text1));
                }

                TextView text = (TextView) convertView.getTag();
                text.setText(command.getLabel(getActivity()));

                return convertView;
            }
        }
    }
}
