/*
 * Runs a form for editing one scenario: a name field plus two lists, one for controllable devices
 * and one for thermostats, where each row has a spinner of commands. onCreate builds three loader
 * callbacks and the two adapters. onActivityCreated then starts the scenario detail, device and
 * thermostat loads together, and a shared counter hides the progress indicator once all three have
 * reported. Every spinner choice, and every change to the name, is written into the single shared
 * mScenarioDetail, and the Save button is enabled or disabled as actions are added or removed.
 * Each list's height is set to its row count times a fixed row height, so the rows are laid out
 * without scrolling inside the list.
 */
package com.sollevia.chacondio.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.interfaces.ProgressInterface;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScenarioMasterEditFragment extends Fragment {

    /**
     * Key for the integer scenario id in the fragment arguments; onActivityCreated reads it with
     * getInt, so a missing key loads id 0.
     */
    protected static final String ARG_SCENARIO_ID = "ARG_SCENARIO_ID";
    private static final String STATE_SCENARIO_DETAIL = "STATE_SCENARIO_DETAIL";
    /**
     * Fixed height of one list row; both adapters multiply it by their item count, so 4 rows give
     * a list 256dp tall.
     */
    private static final int DEVICE_ITEM_HEIGHT_DP = 64;
    /**
     * The three loader ids share one LoaderManager and must stay distinct, because initLoader with
     * an id already in use returns the existing loader.
     */
    private static final int LOAD_DETAIL_ID = 0;
    protected AsyncTaskManager mAsyncTaskManager;
    private static final int LOAD_DEVICES_ID = 1;
    private static final int LOAD_THERMOSTATS_ID = 2;
    protected Button mDelete;
    /**
     * The scenario being edited; spinner listeners, the name watcher and both adapters read and
     * write this one object, and hasDevice counts its actions across both lists.
     */
    protected ScenarioDetail mScenarioDetail;
    private EasyLinkLoaderCallback<ScenarioDetail> mScenarioLoaderCallbacks;
    protected EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;
    protected List<Device> mDevicesEmitter;
    protected Button mSave;
    private RecyclerView mReceivers;
    private DevicesAdapter mDevicesAdapter;
    private RecyclerView mThermostats;
    private ThermostatsAdapter mThermostatsAdapter;
    private EditText mName;
    private EasyLinkLoaderCallback<List<Thermostat>> mThermostatsLoaderCallbacks;
    /**
     * Loads still outstanding; onActivityCreated sets it to 3 and each loader callback decrements
     * it once through loadingOver.
     */
    private int mLoadingCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

        // On success the loaded detail replaces the empty placeholder and the form is refilled; on
        // failure a connection error dialog is shown, and its button finishes the host activity.
        mScenarioLoaderCallbacks = new EasyLinkLoaderCallback<ScenarioDetail>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<ScenarioDetail>> loader, Response<ScenarioDetail> data) {
                super.onLoadFinished(loader, data);
                // A null response or a nonzero error code counts as failure.
                if (data != null && data.error == 0) {
                    mScenarioDetail = data.data;
                    updateUI();
                } else {
                    ThermostatsFragment.showConnectionErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                }
                // Runs on both branches so that a failed load still counts toward hiding the
                // progress indicator.
                loadingOver();
            }
        };

        mDevicesAdapter = new DevicesAdapter(getActivity());
        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> loader, Response<List<Device>> data) {
                super.onLoadFinished(loader, data);
                // On failure the adapter keeps its previous list, but the counter is still
                // decremented below.
                if (data != null && data.data != null && data.error == 0) {
                    List<Device> devices = new ArrayList<>();
                    // Rebuilt on each successful load; a device can end up in the visible list, in
                    // this one, in both or in neither.
                    mDevicesEmitter = new ArrayList<>();
                    for (Device device : data.data) {
                        // Only devices whose type has a command group are shown, because
                        // onBindViewHolder builds the spinner from that group's user commands.
                        if (device.getType().getCommandGroup() != null) {
                            devices.add(device);
                        }
                        // Device models that can act as emitters
                        switch (device.getModel().getId()) {
                            // Each listed model id falls through to the single add; any other id
                            // matches no case and is skipped.
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            case 9:
                            case 17:
                            case 67:
                                mDevicesEmitter.add(device);
                        }
                    }
                    // setDevices also resizes the list to the new count before notifying.
                    mDevicesAdapter.setDevices(devices);
                }
                loadingOver();
            }
        };

        mThermostatsAdapter = new ThermostatsAdapter(getActivity());
        mThermostatsLoaderCallbacks = new EasyLinkLoaderCallback<List<Thermostat>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Thermostat>>> loader, Response<List<Thermostat>> data) {
                super.onLoadFinished(loader, data);
                // Same success check as the devices load; on failure the thermostat list stays as
                // it was.
                if (data != null && data.data != null && data.error == 0) {
                    ArrayList<Thermostat> thermostatList = new ArrayList<>();
                    for (Thermostat thermostat : data.data) {
                        // Thermostats that do not report isUsed get no row, so no action can be
                        // set for them here.
                        if (thermostat.isUsed()) {
                            thermostatList.add(thermostat);
                        }
                    }
                    mThermostatsAdapter.setDevices(thermostatList);
                }
                loadingOver();
            }
        };

    }

    /**
     * Counts down completed loads and hides progress when the count reaches zero, for example 3,
     * 2, 1, then 0 on the third callback. The <= test still hides if a callback arrives after the
     * count is spent. The host activity must implement ProgressInterface or the cast throws.
     */
    private void loadingOver() {
        --mLoadingCount;
        if (mLoadingCount <= 0) {
            ((ProgressInterface) getActivity()).hideProgress();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        ((ProgressInterface) getActivity()).showProgress();
        // Set before any loader starts, because initLoader calls onLoadFinished at once when a
        // loader with that id already has data, and loadingOver must see the full count.
        mLoadingCount = 3;
        super.onActivityCreated(savedInstanceState);

        // An empty detail gives listeners and adapters a non-null target until the loaded one
        // replaces it in onLoadFinished.
        mScenarioDetail = new ScenarioDetail();

        // Each loader receives the provider call it should run under ARG_CALLABLE; the scenario
        // call is built from the id in the fragment arguments.
        Bundle args = new Bundle();
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getScenario(getArguments().getInt(ARG_SCENARIO_ID)));
        getLoaderManager().initLoader(LOAD_DETAIL_ID, args, mScenarioLoaderCallbacks);

        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        getLoaderManager().initLoader(LOAD_DEVICES_ID, args, mDevicesLoaderCallbacks);

        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getThermostats());
        getLoaderManager().initLoader(LOAD_THERMOSTATS_ID, args, mThermostatsLoaderCallbacks);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Puts the current edits, including the name and any unsaved actions, into the saved state
        // under STATE_SCENARIO_DETAIL.
        outState.putParcelable(STATE_SCENARIO_DETAIL, mScenarioDetail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs after onCreate, so the adapters attached below already exist.
        View root = inflater.inflate(R.layout.fragment_scenario_edit, container, false);

        mReceivers = (RecyclerView) root.findViewById(R.id.devices_list);
        mReceivers.setAdapter(mDevicesAdapter);
        mReceivers.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // With nested scrolling off, the enclosing scroll container handles scrolling; the adapter
        // sets the list's height to fit all its rows.
        mReceivers.setNestedScrollingEnabled(false);

        mThermostats = (RecyclerView) root.findViewById(R.id.thermostats_list);
        mThermostats.setAdapter(mThermostatsAdapter);
        mThermostats.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Paired with onStop in onDestroyView, so the task manager follows the view's lifetime
        // rather than the fragment's.
        mAsyncTaskManager.onStart(getActivity());

        mName = (EditText) root.findViewById(R.id.scenario_name);
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the setText in updateUI, copies the whole text into the
                // scenario name.
                mScenarioDetail.setName(s.toString());
            }
        });

        mName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean retval = false;
                // Only the key-down of Enter is handled: it hides the soft keyboard and returns
                // true to consume the event, so the field never receives the Enter. Every other
                // key returns false and passes through.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
                    retval = true;
                }
                return retval;
            }
        });

        mSave = (Button) root.findViewById(R.id.save);
        // Save starts disabled; only choosing a command in a spinner, or binding a row that has a
        // stored action, enables it.
        mSave.setEnabled(false);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mAsyncTaskManager.onStop(getActivity());
    }

    /**
     * Called after the scenario detail loads: it enables delete and the name field, shows the
     * loaded name, and rebinds any rows already present so their spinners pick up the stored
     * actions. Lists that are still empty bind later, when their own loader calls setDevices.
     */
    protected void updateUI() {
        mDelete.setEnabled(true);
        mName.setEnabled(true);
        mName.setText(mScenarioDetail.getName());

        int count = mDevicesAdapter.getItemCount();
        if (count > 0) mDevicesAdapter.notifyDataSetChanged();

        if (mThermostatsAdapter.getItemCount() > 0) mThermostatsAdapter.notifyDataSetChanged();
    }

    /**
     * True when the scenario holds at least one action; device and thermostat actions share one
     * list, so an action from either keeps Save enabled.
     */
    private boolean hasDevice() {
        return mScenarioDetail.getActions().size() > 0;
    }

    /**
     * Scales dp by display density and truncates to int; for example 192dp at density 1.5 gives
     * 288px, and at 2.625 gives 504px.
     */
    private int pxFromDp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getActivity().getResources().getDisplayMetrics());
    }

    // Thermostats have no device id, so scenario actions use a synthetic one
    public static String fakeThermostatDeviceID(int id) {
        // The parentheses make 901 + id an integer sum before the string concatenation, so id 5
        // gives the prefix followed by 906 rather than 9015.
        return "FFFFFFE" + (901 + id);
    }

    /**
     * Lists controllable devices with one command spinner per row; each choice edits the shared
     * scenario's actions, keyed by the device id.
     */
    private class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {
        private List<Device> mDevices;

        /**
         * Starts at -1 so the first getItemCount call always sets the list height, even when there
         * are zero items.
         */
        private int mOldCount = -1;
        private LayoutInflater mInflater;

        public DevicesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void setDevices(List<Device> devices) {
            mDevices = devices;
            // Height is rows times 64dp, so 3 devices give 192dp and the whole list shows without
            // scrolling inside itself.
            mReceivers.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pxFromDp(getItemCount() * DEVICE_ITEM_HEIGHT_DP)));
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = mInflater.inflate(R.layout.item_device_action, viewGroup, false);
            final ViewHolder holder = new ViewHolder(view);
            // The listener is attached once per holder and reused across rebinds, so it reads the
            // row's current position when the event fires instead of capturing a device.
            holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    int apos = holder.getAdapterPosition();
                    // A holder that is not bound to a position reports -1 and is ignored.
                    if (apos > -1) {
                        Device device = mDevices.get(apos);
                        Device.Command command = (Device.Command) holder.spinner.getSelectedItem();
                        // A real command enables Save and records an action for this device; the
                        // NULL entry removes the device's action and disables Save once no action
                        // remains in either list.
                        if (command != Device.Command.NULL) {
                            mSave.setEnabled(true);
                            ScenarioDetail.Action action = ScenarioDetail.Action.create(device.getId(), command);
                            mScenarioDetail.addAction(action);
                        } else {
                            mScenarioDetail.removeAction(device.getId());
                            if (!hasDevice()) {
                                mSave.setEnabled(false);
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Clears this device's action without changing the Save button.
                    int apos = holder.getAdapterPosition();
                    if (apos > -1) {
                        Device device = mDevices.get(apos);
                        mScenarioDetail.removeAction(device.getId());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            Device device = mDevices.get(i);
            ScenarioDetail.Action action;
            // Without a detail, the row is shown as having no action.
            if (mScenarioDetail != null) {
                action = mScenarioDetail.getActionForDevice(device);
            } else {
                action = null;
            }
            viewHolder.name.setText(device.getName());
            // The command group is non-null here because the devices loader admits only devices
            // that have one.
            List<Device.Command> commands = Arrays.asList(device.getType().getCommandGroup().getUserCommands());
            viewHolder.adapter.setCommands(commands);
            if (action != null) {
                // An identity comparison finds the spinner entry equal to the stored command; a
                // match also enables Save, so a loaded scenario that has actions can be saved
                // without new edits.
                for (int idx = 0; idx < commands.size(); ++idx) {
                    if (commands.get(idx) == action.getCommand()) {
                        viewHolder.spinner.setSelection(idx);
                        mSave.setEnabled(true);
                    }
                }
            } else {
                // With no stored action the first entry is chosen, so a recycled holder does not
                // keep the previous device's selection.
                viewHolder.spinner.setSelection(0);
            }
            // Recomputes the list height on every bind, using the same rows times 64dp formula as
            // setDevices.
            mReceivers.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pxFromDp(getItemCount() * DEVICE_ITEM_HEIGHT_DP)));
        }

        @Override
        public int getItemCount() {
            int size = mDevices != null ? mDevices.size() : 0;
            // A changed count resizes the list; an unchanged count skips the layout update.
            if (size != mOldCount) {
                mOldCount = size;
                mReceivers.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pxFromDp(size * DEVICE_ITEM_HEIGHT_DP)));
            }
            return size;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private TextView name;
            private Spinner spinner;
            /**
             * Each holder owns its own command adapter, so rows for different device types show
             * different command lists.
             */
            private ActionsAdapter adapter = new ActionsAdapter();

            public ViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.device_name);
                spinner = (Spinner) itemView.findViewById(R.id.actions_spinner);
                spinner.setAdapter(adapter);
            }
        }

        /**
         * Spinner adapter over one row's commands; an unset list reports zero entries.
         */
        class ActionsAdapter extends BaseAdapter {
            private List<Device.Command> mCommands;

            public void setCommands(List<Device.Command> commands) {
                mCommands = commands;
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
                // Every entry reports id 0; the listeners read the choice through getSelectedItem,
                // not through ids.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Device.Command command = getItem(position);
                if (convertView == null) {
                    convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                    // The TextView is kept as the view's tag, so reused views skip findViewById.
                    convertView.setTag(convertView.findViewById(android.R.id.text1));
                }
                TextView text = (TextView) convertView.getTag();
                // The label is resolved with the activity as context.
                text.setText(command.getLabel(getActivity()));
                return convertView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Same as getView except that it inflates the platform drop-down row layout for
                // the open list.
                Device.Command command = getItem(position);
                if (convertView == null) {
                    convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                    convertView.setTag(convertView.findViewById(android.R.id.text1));
                }
                TextView text = (TextView) convertView.getTag();
                text.setText(command.getLabel(getActivity()));
                return convertView;
            }
        }
    }
    
    /**
     * Works like DevicesAdapter, but actions are keyed by the synthetic id from
     * fakeThermostatDeviceID, and every row offers the same fixed set of modes.
     */
    private class ThermostatsAdapter extends RecyclerView.Adapter<ThermostatsAdapter.ViewHolder> {
        private List<Thermostat> mDevices;

        /**
         * Starts at -1 so the first getItemCount call always sets the thermostat list height.
         */
        private int mOldCount = -1;
        private LayoutInflater mInflater;

        public ThermostatsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void setDevices(List<Thermostat> devices) {
            mDevices = devices;
            mThermostats.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pxFromDp(getItemCount() * DEVICE_ITEM_HEIGHT_DP)));
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = mInflater.inflate(R.layout.item_device_action, viewGroup, false);
            final ViewHolder holder = new ViewHolder(view);
            holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    int apos = holder.getAdapterPosition();
                    if (apos > -1) {
                        Thermostat thermostat = mDevices.get(apos);
                        Device.Command command = (Device.Command) holder.spinner.getSelectedItem();
                        if (command != Device.Command.NULL) {
                            mSave.setEnabled(true);
                            // Add and remove both use the synthetic id, so it must match the key
                            // that onBindViewHolder looks up.
                            ScenarioDetail.Action action = ScenarioDetail.Action.create(fakeThermostatDeviceID(thermostat.getId()), command);
                            mScenarioDetail.addAction(action);
                        } else {
                            mScenarioDetail.removeAction(fakeThermostatDeviceID(thermostat.getId()));
                            if (!hasDevice()) {
                                mSave.setEnabled(false);
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    int apos = holder.getAdapterPosition();
                    if (apos > -1) {
                        Thermostat thermostat = mDevices.get(apos);
                        // Clears this thermostat's action without changing the Save button.
                        mScenarioDetail.removeAction(fakeThermostatDeviceID(thermostat.getId()));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            Thermostat thermostat = mDevices.get(i);
            // Relies on mScenarioDetail being non-null, which onActivityCreated guarantees by
            // setting a placeholder before any loader starts.
            ScenarioDetail.Action action = mScenarioDetail.getActionForDevice(fakeThermostatDeviceID(thermostat.getId()));
            viewHolder.name.setText(thermostat.getName());

            // NULL comes first, so index 0 means no action and the reset in the else branch shows
            // the row as unset.
            List<Device.Command> commands = Arrays.asList(Device.Command.NULL, Device.Command.TH_MODE_OFF, Device.Command.TH_MODE_HOLIDAY, Device.Command.TH_MODE_ECO, Device.Command.TH_MODE_COMFORT, Device.Command.TH_MODE_AUTO);
            viewHolder.adapter.setCommands(commands);
            if (action != null) {
                for (int idx = 0; idx < commands.size(); ++idx) {
                    // As with devices, a stored mode found in the list is selected and enables
                    // Save.
                    if (commands.get(idx) == action.getCommand()) {
                        viewHolder.spinner.setSelection(idx);
                        mSave.setEnabled(true);
                    }
                }
            } else {
                viewHolder.spinner.setSelection(0);
            }
            // Recomputes the thermostat list height on every bind.
            mThermostats.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pxFromDp(getItemCount() * DEVICE_ITEM_HEIGHT_DP)));
        }

        @Override
        public int getItemCount() {
            int size = mDevices != null ? mDevices.size() : 0;
            // A changed count resizes the thermostat list; an unchanged count skips the layout
            // update.
            if (size != mOldCount) {
                mOldCount = size;
                mThermostats.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pxFromDp(size * DEVICE_ITEM_HEIGHT_DP)));
            }
            return size;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private TextView name;
            private Spinner spinner;
            /**
             * Each row's spinner gets its own command adapter, even though every thermostat row
             * holds the same list.
             */
            private ActionsAdapter adapter = new ActionsAdapter();

            public ViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.device_name);
                spinner = (Spinner) itemView.findViewById(R.id.actions_spinner);
                spinner.setAdapter(adapter);
            }
        }

        /**
         * Same as the devices' ActionsAdapter, inflating through ThermostatsAdapter's inflater.
         */
        class ActionsAdapter extends BaseAdapter {
            private List<Device.Command> mCommands;

            public void setCommands(List<Device.Command> commands) {
                mCommands = commands;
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
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Device.Command command = getItem(position);
                if (convertView == null) {
                    convertView = mInflater.inflate(android.R.layout.simple_spinner_item, parent, false);
                    // The TextView is kept as the tag so reused views skip the lookup.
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
