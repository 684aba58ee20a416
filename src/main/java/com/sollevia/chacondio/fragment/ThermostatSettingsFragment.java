/*
 * Shows and edits the eco, holiday and comfort heating temperatures, then sends them back to the
 * box. onCreate builds the loader callback, the mode list and the task manager; onCreateView wires
 * one plus/minus pair and one label per mode; onActivityCreated starts the load of the heating
 * config group. Loaded values and button presses both go through updateTemperature into
 * mTemperatures, which is shared state indexed by mode value. Continue only acts after a
 * successful load, may ask for confirmation, then save posts the values and finishes the host
 * activity on success.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.provider.ConfigGroup;
import com.sollevia.chacondio.api.provider.ConfigKey;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets the user set the eco, holiday and comfort heating temperatures.
 */
public class ThermostatSettingsFragment extends Fragment {

    protected AsyncTaskManager mAsyncTaskManager;

    Button[] mPlusButtons;
    Button[] mLessButtons;
    TextView[] mTemperatureViews;
    /**
     * Indexed by ThermostatStatus.Mode value, not by position in mModes, so every mode value used
     * must be below 6.
     */
    private int[] mTemperatures;
    Button mContinue;
    /**
     * Set only after a successful load; until then Continue does nothing, so the zero defaults in
     * mTemperatures are never sent.
     */
    private boolean mTemperaturesInitialized;

    private EasyLinkLoaderCallback<Map<String, String>> mModesLoaderCallback;
    ThermostatStatus.Mode[] mModes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTemperatures = new int[6];
        mTemperaturesInitialized = false;
        mModesLoaderCallback = new EasyLinkLoaderCallback<Map<String, String>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<Map<String, String>>> loader, Response<Map<String, String>> data) {
                super.onLoadFinished(loader, data);
                // A failed or empty response leaves the labels unset and Continue inactive.
                if (data.data != null && data.error == 0) {
                    // The server keys are parsed as integers and pushed through updateTemperature,
                    // so both the array and the label change.
                    updateTemperature(ThermostatStatus.Mode.COMFORT.getValue(), Integer.parseInt(data.data.get("h_comfort")));
                    updateTemperature(ThermostatStatus.Mode.HOLIDAY.getValue(), Integer.parseInt(data.data.get("h_holiday")));
                    updateTemperature(ThermostatStatus.Mode.ECO.getValue(), Integer.parseInt(data.data.get("h_eco")));

                    mTemperaturesInitialized = true;
                }
            }
        };

        // Only these three modes get views and listeners; the other slots of the size-6 arrays
        // stay null.
        mModes = new ThermostatStatus.Mode[]{ThermostatStatus.Mode.ECO, ThermostatStatus.Mode.HOLIDAY, ThermostatStatus.Mode.COMFORT};

        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = new Bundle();
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getConfigGroup(ConfigGroup.HEATING));
        // Started here rather than in onCreate because onCreateView has already run, so the labels
        // that onLoadFinished writes to exist; loader id 0 is reused by initLoader if it already
        // exists.
        getLoaderManager().initLoader(0, args, mModesLoaderCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_thermostat_settings, container, false);

        mTemperatureViews = new TextView[6];
        mPlusButtons = new Button[6];
        mLessButtons = new Button[6];

        for (int i = 0; i < mModes.length; i++) {
            // Captured as final so each click listener keeps its own mode index.
            final int mode = mModes[i].getValue();

            // views are looked up by name, suffixed with the mode value
            mTemperatureViews[mode] = (TextView) root.findViewById(getResources().getIdentifier("temperature" + mode, "id", getContext().getPackageName()));

            mPlusButtons[mode] = (Button) root.findViewById(getResources().getIdentifier("btn_plus" + mode, "id", getContext().getPackageName()));
            mPlusButtons[mode].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No upper or lower limit is applied; each press moves the value by exactly
                    // one degree.
                    updateTemperature(mode, mTemperatures[mode] + 1);
                }
            });
            mLessButtons[mode] = (Button) root.findViewById(getResources().getIdentifier("btn_less" + mode, "id", getContext().getPackageName()));
            mLessButtons[mode].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateTemperature(mode, mTemperatures[mode] - 1);
                }
            });
        }

        mContinue = (Button) root.findViewById(R.id.btn_continue);
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is saved before the box's temperatures are known.
                if (!mTemperaturesInitialized) return;
                // A confirmation dialog appears when comfort exceeds eco by more than 3, e.g. 22 -
                // 18 = 4 asks first, while 21 - 18 = 3 saves at once; only OK saves, dismissing
                // the dialog saves nothing.
                if (mTemperatures[ThermostatStatus.Mode.COMFORT.getValue()] - mTemperatures[ThermostatStatus.Mode.ECO.getValue()] > 3) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.heater_setup_temp_alert_title);

                    // Converting dp to px keeps the message padding the same physical size on any
                    // screen density.
                    final int padding = pxFromDp(10);
                    TextView myMsg = new TextView(getActivity());
                    myMsg.setPadding(padding, padding, padding, padding);
                    myMsg.setText(R.string.heater_setup_temp_alert_text);
                    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);

                    builder.setView(myMsg);

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            save();
                        }
                    });

                    builder.show();
                } else {
                    save();
                }
            }
        });

        return root;
    }

    public int pxFromDp(int dp) {
        // The result is truncated to an int, e.g. 10 dp at density 2.0 gives 20 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
    }

    private void updateTemperature(int mode, int temp) {
        mTemperatures[mode] = temp;
        // Writes the array and the label together, e.g. 21 shows as "21°".
        mTemperatureViews[mode].setText(mTemperatures[mode] + "°");
    }

    private void save() {
        Map<ConfigKey, String> values = new HashMap<>();
        // Reads fixed array slots 2, 5 and 3 and sends them as strings under the eco, holiday and
        // comfort keys.
        values.put(ConfigKey.HEATING_ECO, "" + mTemperatures[2]);
        values.put(ConfigKey.HEATING_HOLIDAY, "" + mTemperatures[5]);
        values.put(ConfigKey.HEATING_CONFORT, "" + mTemperatures[3]);

        mAsyncTaskManager.newTask(EasylinkProvider.setConfigValues(values), new AsyncTaskManager.OnPostExecute<Void>() {
            @Override
            public void onPostExecute(Response<Void> result) {
                // On success the host activity ends with RESULT_OK; on a null or failed response
                // an error dialog is shown and the screen stays open.
                if (result != null && result.error == 0) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.easylink_connection_error);
                }
            }
        });
    }
}
