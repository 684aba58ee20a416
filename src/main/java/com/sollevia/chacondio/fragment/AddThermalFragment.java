/*
 * Edits a new or existing thermostat on a first setup screen: a name, a type (NORMAL or PILOT),
 * the receiver devices and, for NORMAL, one sensor. A loader fetches all devices, and the result
 * fills the sensor radio group and the receiver list of DevicesAdapter, whose switches record
 * selected row positions in mSelectedDevices. Name edits and type taps write straight into
 * mThermostat, which is saved across recreation together with the selected receiver ids. Continue
 * validates the input, copies receivers and sensor into mThermostat and opens
 * AddThermalPart2Activity; an OK result from it finishes the host activity with OK.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.AddThermalPart2Activity;
import com.sollevia.chacondio.activity.ThermostatAdvancedSettingsActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.List;

public class AddThermalFragment extends Fragment {

    private static final String ARG_NEW_THERMAL_ID = "ARG_NEW_THERMAL_ID";
    private static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";
    private static final String ARG_RECEIVERS = "ARG_RECEIVERS";

    /**
     * Keys for saved state; receivers are kept as device ids rather than row positions, because
     * positions only mean something against one particular device list.
     */
    private static final String STATE_THERMAL = "STATE_THERMAL";
    private static final String STATE_SELECTED_IDS = "STATE_SELECTED_IDS";

    /**
     * Request codes told apart in onActivityResult; only RESULT_OK results are acted on.
     */
    private static final int REQUEST_CONTINUE = 0;
    private static final int REQUEST_ADVANCED_SETTINGS = 1;

    private AsyncTaskManager mAsyncTaskManager;
    private Thermostat mThermostat;

    private LinearLayout mPilotTypeContainer;
    private TextView mPilotType;
    private LinearLayout mClassicTypeContainer;
    private TextView mClassicType;
    private Button mContinue;
    private EditText mName;
    private TextView mAdvancedSettings;
    private TextView mTitleReceiver;
    private TextView mTitleSensor;
    private RadioGroup mSensor;
    private RecyclerView mReceivers;

    /**
     * Row positions, in mDevicesAdapter's current list, of the receivers switched on;
     * getSelectedIds maps them back to device ids.
     */
    private ArrayList<Integer> mSelectedDevices;
    /** The receiver ids saved before the screen was recreated; null on a first start. */
    private ArrayList<String> mRestoredIds;
    /**
     * Sensor devices in the order of their radio buttons, so a button's view id is its index here.
     */
    private ArrayList<Device> mSensors;

    private DevicesAdapter mDevicesAdapter;
    private boolean mIsNew;
    private EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;
    private Thermostat.Type mOldType;

    /**
     * receivers holds device ids whose switches get disabled unless the thermostat already has
     * them; newThermalId is used only when thermostat is null.
     */
    public static AddThermalFragment newInstance(int newThermalId, Thermostat thermostat, ArrayList<CharSequence> receivers) {
        AddThermalFragment frag = new AddThermalFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NEW_THERMAL_ID, newThermalId);
        args.putParcelable(ARG_THERMOSTAT, thermostat);
        args.putCharSequenceArrayList(ARG_RECEIVERS, receivers);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
        mSelectedDevices = new ArrayList<>();
        mDevicesAdapter = new DevicesAdapter(getActivity());

        // A response with null data or a nonzero error is ignored, leaving the sensors and
        // receivers shown before.
        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> loader, Response<List<Device>> response) {
                super.onLoadFinished(loader, response);
                if (response.data != null && response.error == 0) {
                    List<Device> devices = new ArrayList<Device>();
                    mSensors = new ArrayList<>();
                    // A list delivered again replaces the sensor choices instead of adding to them.
                    mSensor.removeAllViews();
                    int i = 0;
                    for (Device device : response.data) {
                        // Devices with model id 8 become sensor choices; the same device also
                        // enters the receiver list if it has the THERMAL feature.
                        switch (device.getModel().getId())
                        {
                            case 8:
                                RadioButton rb = new RadioButton(getActivity());
                                // The button id is the index the device gets in mSensors, so
                                // Continue can look up the chosen sensor from
                                // getCheckedRadioButtonId.
                                rb.setId(i++);
                                rb.setText(device.getName());
                                // Preselects the thermostat's current sensor, matched by device
                                // id.
                                if(mThermostat.getSensor()!= null && mThermostat.getSensor().equals(device.getId())) {
                                    rb.setChecked(true);
                                }
                                mSensor.addView(rb);
                                mSensors.add(device);
                                break;
                        }

                        if (device.hasFeature(Device.Feature.THERMAL))
                            devices.add(device);
                    }
                    // The first list selects the saved receivers (none are saved before a list
                    // came), else the thermostat's own; a list delivered again keeps the choices.
                    if (mDevicesAdapter.getDevices() == null) {
                        List<String> ids = mRestoredIds != null && !mRestoredIds.isEmpty() ? mRestoredIds : mThermostat.getReceivers();
                        for (int k = 0; k < devices.size(); k++)
                            if (ids.contains(devices.get(k).getId())) mSelectedDevices.add(k);
                    }
                    // setDevices sizes the list at 50dp per row and redraws it, so the switches
                    // pick up the selection set just above.
                    mDevicesAdapter.setDevices(devices);
                }
            }
        };

        // A missing thermostat argument means creation, also after a restart. A fresh Thermostat
        // then takes the id passed in.
        mIsNew = getArguments().getParcelable(ARG_THERMOSTAT) == null;
        // On a first start the thermostat comes from the arguments; after recreation the saved
        // copy is used, keeping unsaved edits such as the name and type.
        if (savedInstanceState == null) {
            if (mIsNew) {
                mThermostat = new Thermostat();
                mThermostat.setId(getArguments().getInt(ARG_NEW_THERMAL_ID));
            } else
                mThermostat = getArguments().getParcelable(ARG_THERMOSTAT);
        } else {
            mThermostat = savedInstanceState.getParcelable(STATE_THERMAL);
            mRestoredIds = savedInstanceState.getStringArrayList(STATE_SELECTED_IDS);
        }

        // Compared on Continue to tell AddThermalPart2Activity whether the type changed; the
        // thermostat given (none for a new one), also after a restart.
        mOldType = mIsNew ? null : ((Thermostat) getArguments().getParcelable(ARG_THERMOSTAT)).getType(); //Store the type just before its modification

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving ids lets the first list delivered after recreation reselect receivers by matching
        // ids rather than relying on row order.
        outState.putParcelable(STATE_THERMAL, mThermostat);
        ArrayList<String> selectedThermalIds = getSelectedIds();
        outState.putStringArrayList(STATE_SELECTED_IDS, selectedThermalIds);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle argument = new Bundle();
        argument.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        // initLoader reconnects to a loader already holding id 0 across recreation instead of
        // starting a new one, and delivers its result to mDevicesLoaderCallbacks.
        getLoaderManager().initLoader(0, argument, mDevicesLoaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Paired with onStop in onDestroyView, so the manager is bound only while this view
        // exists.
        mAsyncTaskManager.onStart(getActivity());
        View v = inflater.inflate(R.layout.fragment_add_thermal, container, false);

        mName = (EditText) v.findViewById(R.id.thermal_name);
        mName.setText(mThermostat.getName());
        // Keeps mThermostat's name in step with the field, so validation and saved state read the
        // thermostat rather than the view.
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mThermostat.setName(s.toString());
            }
        });

        mName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter on key down hides the keyboard; returning true consumes the key, so
                // no new line or editor action follows.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        mSensor = (RadioGroup) v.findViewById(R.id.sensors);
        mContinue = (Button) v.findViewById(R.id.btn_continue);
        mContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean typeChanged = false;
                // Rejects null, empty and whitespace-only names; three spaces, for instance, leave
                // an empty string once whitespace is removed.
                if (mThermostat.getName() == null || mThermostat.getName().isEmpty() || mThermostat.getName().replaceAll("\\s+", "").isEmpty()) {
                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.heater_add_error_name_empty);
                }  else if (mThermostat.getName().length() > 25 || mThermostat.getName().matches(".*[!@#$%^&*=“'].*") || mThermostat.getName().matches(".* .* .* .*") ) {
                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.heater_add_error_name_incorrect);
                } else if (mThermostat.getType() == null) {
                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.heater_add_error_no_typ_selected);
                } else if (getSelectedIds().size() < 1) {
                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.heater_add_error_no_device_selected);
                } else if(mThermostat.getType() == Thermostat.Type.NORMAL &&  mSensor.getCheckedRadioButtonId() == -1) {
                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.heated_add_error_no_sensor_selected);
                } else {
                    // Receivers are written to the thermostat only once every check has passed.
                    mThermostat.setReceivers(getSelectedIds());

                    if(mThermostat.getType() == Thermostat.Type.NORMAL)
                    {
                        int checkedId = mSensor.getCheckedRadioButtonId();
                        // -1 means no button is checked; the checks above already catch that, and
                        // this branch stops before the next screen opens.
                        if(checkedId > -1)
                        {
                            mThermostat.setSensor(mSensors.get(checkedId).getId());
                        }
                        else
                        {
                            ScenarioAddFragment.createErrorDialog(getActivity(), R.string.heated_add_error_no_sensor_selected);
                            return;
                        }
                    }

                    // True only for an existing thermostat whose type differs from the one passed
                    // in, e.g. PILOT switched to NORMAL; a new thermostat always reports false.
                    typeChanged = (mOldType == mThermostat.getType() || mOldType == null) ? false : true;
                    startActivityForResult(AddThermalPart2Activity.newIntent(getActivity(), mThermostat, typeChanged, mIsNew), REQUEST_CONTINUE);
                }
            }
        });

        mReceivers = (RecyclerView) v.findViewById(R.id.devices_list);
        mReceivers.setAdapter(mDevicesAdapter);
        mReceivers.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        mClassicTypeContainer = (LinearLayout) v.findViewById(R.id.classic_type_container);
        // Shows the check mark for a type that was already set, before any tap.
        if (mThermostat.getType() == Thermostat.Type.NORMAL)
            addCheck(mClassicTypeContainer);
        mClassicType = (TextView) v.findViewById(R.id.heating_classic_type);
        mClassicType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each type tap stores the type, clears the other container's mark and adds its
                // own.
                selectType(Thermostat.Type.NORMAL);
                removeCheck(mPilotTypeContainer);
                addCheck(mClassicTypeContainer);
            }
        });

        mPilotTypeContainer = (LinearLayout) v.findViewById(R.id.pilot_type_container);
        mPilotType = (TextView) v.findViewById(R.id.heating_pilot_type);
        if (mThermostat.getType() == Thermostat.Type.PILOT)
            addCheck(mPilotTypeContainer);
        mPilotType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectType(Thermostat.Type.PILOT);
                removeCheck(mClassicTypeContainer);
                addCheck(mPilotTypeContainer);
            }
        });

        mTitleReceiver = (TextView) v.findViewById(R.id.heater_title);
        mTitleSensor = (TextView) v.findViewById(R.id.sensor_title);
        mAdvancedSettings = (TextView) v.findViewById(R.id.advanced_settings);
        mAdvancedSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings screen starts from the current mThermostat; an OK result replaces
                // it in onActivityResult.
                startActivityForResult(ThermostatAdvancedSettingsActivity.newIntent(getActivity(), mThermostat), REQUEST_ADVANCED_SETTINGS);
            }
        });

        // Reapplies the visibility rules for a type that came from the arguments or saved state.
        if (mThermostat.getType() != null) {
            selectType(mThermostat.getType());
        }
        return v;
    }

    /**
     * A container that already has two children is taken as showing the mark, so repeated taps add
     * nothing; the 30dp mark goes in at index 0 and the label after it gets a 5dp gap.
     */
    private void addCheck(LinearLayout container) {
        if (container.getChildCount() != 2) {
            ImageView check = new ImageView(getActivity());
            check.setImageResource(R.drawable.whitecheckmark);
            check.setLayoutParams(new ViewGroup.LayoutParams(pxFromDp(30), pxFromDp(30)));
            container.getChildAt(0).setPadding(pxFromDp(5), 0, 0, 0);
            container.addView(check, 0);
        }
    }

    /**
     * Removes the mark at index 0 and pads the label by 35dp, the mark's 30dp plus the 5dp gap, so
     * the label keeps its place.
     */
    private void removeCheck(LinearLayout container) {
        if (container.getChildCount() >= 2) {
            container.removeViewAt(0);
            container.getChildAt(0).setPadding(pxFromDp(35), 0, 0, 0);
        }
    }

    /**
     * Turns each stored position into its device id from the adapter's current list, in the order
     * the switches were turned on.
     */
    public ArrayList<String> getSelectedIds() {
        ArrayList<String> selectedIds = new ArrayList<>();
        for (int i = 0; i < mSelectedDevices.size(); i++) {
            selectedIds.add(mDevicesAdapter.getDevices().get(mSelectedDevices.get(i)).getId());
        }
        return selectedIds;
    }

    @Override
    public void onDestroyView() {
        mAsyncTaskManager.onStop(getActivity());
        super.onDestroyView();
    }

    /**
     * For example, 50dp on a screen of density 2.0 gives 100px; the cast drops any fraction.
     */
    public int pxFromDp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CONTINUE:
                    // Part 2 ended with OK, so this screen closes too and passes OK on to its
                    // caller.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    break;
                case REQUEST_ADVANCED_SETTINGS:
                    // Uses the edited thermostat returned under ARG_THERMOSTAT as the working copy
                    // from now on.
                    mThermostat = data.getParcelableExtra(ARG_THERMOSTAT);
                    break;
            }
        }
    }

    private void selectType(Thermostat.Type type) {
        // The first type choice reveals advanced settings and the receivers; the sensor group and
        // its title appear only for NORMAL.
        mAdvancedSettings.setVisibility(View.VISIBLE);
        mTitleReceiver.setVisibility(View.VISIBLE);
        mReceivers.setVisibility(View.VISIBLE);
        mSensor.setVisibility(type == Thermostat.Type.NORMAL ? View.VISIBLE : View.GONE);
        mTitleSensor.setVisibility(type == Thermostat.Type.NORMAL ? View.VISIBLE : View.GONE);
        mThermostat.setType(type);
    }

    private class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private List<Device> mDevices;
        private int mOldCount;

        public DevicesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mOldCount = 0;
        }

        /**
         * Sets the list height to 50dp per row, e.g. 4 devices give 200dp, then redraws every row.
         */
        public void setDevices(List<Device> devices) {
            this.mDevices = devices;
            mReceivers.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pxFromDp((getItemCount()) * 50)));
            notifyDataSetChanged();
        }

        public List<Device> getDevices() {
            return mDevices;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View view = mInflater.inflate(R.layout.item_device_switch2, viewGroup, false);
            final ViewHolder holder = new ViewHolder(view);
            holder.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // An Integer object makes remove() delete by value, not by index: unchecking
                    // row 2 removes the entry 2 wherever it sits in the list.
                    final Integer pos = new Integer(holder.getAdapterPosition());
                    if (b) {
                        // The contains check keeps a position from being stored twice when a
                        // switch is turned on again.
                        if (!mSelectedDevices.contains(pos))
                            mSelectedDevices.add(pos);
                    } else
                        mSelectedDevices.remove(pos);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            final Device device = mDevices.get(i);
            viewHolder.name.setText(device.getName());
            // A recycled holder shows this row's selection and starts enabled.
            viewHolder.theSwitch.setChecked(mSelectedDevices.contains(i));
            viewHolder.theSwitch.setEnabled(true);
            ArrayList<CharSequence> receivers = getArguments().getCharSequenceArrayList(ARG_RECEIVERS);
            boolean wasSelected = false;
            List<String> thermostatSelectedReceivers = mThermostat.getReceivers();
            int j = 0;
            // Devices already among the thermostat's receivers keep an enabled switch.
            for (j=0; j < thermostatSelectedReceivers.size() ; j++)
            {
                if(thermostatSelectedReceivers.get(j).equals(device.getId()))
                {
                    // Receivers already on the thermostat entered mSelectedDevices with the first list.
                    wasSelected = true;
                }
            }

            if(!wasSelected)
            {
                // Any other device whose id is in the receivers argument gets a disabled switch,
                // so it cannot be toggled here.
                for (j=0; j < receivers.size() ; j++)
                {
                    if(receivers.get(j).equals(device.getId()))
                    {
                        viewHolder.theSwitch.setEnabled(false);
                    }
                }
            }

            // Resizes the list on every bind, at the same 50dp per row as setDevices.
            mReceivers.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pxFromDp((getItemCount()) * 50)));
            // The list becomes visible once a type is set, matching what selectType does.
            if (mThermostat.getType() != null)
            {
                mReceivers.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public int getItemCount() {
            // Sets the list height only when the count changes; mOldCount remembers the last
            // count, so repeated calls with the same size leave the layout alone.
            int ret = mDevices != null ? mDevices.size() : 0;
            if (ret != mOldCount) {
                mOldCount = ret;
                mReceivers.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pxFromDp(ret * 50)));
            }
            return ret;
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
