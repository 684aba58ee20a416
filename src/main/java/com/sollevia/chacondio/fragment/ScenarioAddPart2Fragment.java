/*
 * Shows the triggers attached to a scenario as swipeable rows and lets the user add, edit or
 * delete them before saving. onCreateView builds the schedule and weather rows from the scenario's
 * own fields, while onActivityCreated starts a loader that fetches every device and builds one
 * device row when any device points its low or high trigger at this scenario. Adding and editing
 * both launch child activities, and onActivityResult takes back the updated scenario and creates
 * the row for a newly configured type. Swiping a row open reveals a trash icon that clears that
 * trigger, and Save pushes the scenario to the server and finishes the activity on success.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.ScenarioAddTriggerActivity;
import com.sollevia.chacondio.activity.ScenarioTriggerActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.List;

public class ScenarioAddPart2Fragment extends Fragment {

    /**
     * Intent extra keys that ScenarioAddTriggerFragment reads from its host activity's intent to
     * hide the buttons for trigger types this scenario already has.
     */
    public static final String ARG_HAS_SCHEDULE = "ARG_HAS_SCHEDULE";
    public static final String ARG_HAS_WEATHER = "ARG_HAS_WEATHER";
    public static final String ARG_HAS_DEVICES = "ARG_HAS_DEVICES";

    /**
     * One request code serves both adding and editing; onActivityResult tells results apart only
     * by the returned trigger type.
     */
    private static final int RC_SCENARIO_TRIGGER = 0;

    /**
     * Loader id reused by every loadDevices call, so restartLoader replaces the previous load
     * instead of starting a second one.
     */
    private static final int LOAD_DEVICES_ID = 0;

    private Button mSave;

    private SwipeLayout mTriggerSchedule;
    private SwipeLayout mTriggerWeather;
    private SwipeLayout mTriggerDevices;
    protected Button mNewTrigger;

    private LinearLayout mTriggers;

    /**
     * Working copy of the scenario: replaced whole by each successful child result, changed in
     * place by schedule and weather deletions, and sent as it stands on Save.
     */
    private ScenarioDetail mScenarioDetail;

    /**
     * Each flag turns false while its row is swiped open and true again once it closes, so swiping
     * to reach the trash icon does not also open the trigger editor.
     */
    private boolean canClickSchedule;
    private boolean canClickWeather;
    private boolean canClickDevices;

    /**
     * Holds only devices whose low or high trigger points at this scenario. It is rebuilt on each
     * successful load, stays null until then, and is what a device deletion iterates over.
     */
    private List<Device> mDevices;

    /**
     * Counters for the batch of device updates started by one device deletion; the row is removed
     * only once achieved reaches the target.
     */
    private int mTasksToAchieve;
    private int mTasksAchieved;

    /**
     * Stores the scenario under "ARG_SCENARIO", which onCreate reads back.
     */
    public static ScenarioAddPart2Fragment newInstance(ScenarioDetail scenario) {
        ScenarioAddPart2Fragment fragment = new ScenarioAddPart2Fragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("ARG_SCENARIO", scenario);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScenarioDetail = getArguments().getParcelable("ARG_SCENARIO");
        canClickSchedule = true;
        canClickWeather = true;
        canClickDevices = true;

        // The manager is created here, but its onStart and onStop calls are made in onCreateView
        // and onDestroyView.
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

        // Built once and reused by every loadDevices call, including reloads after a device
        // trigger is added.
        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> response, Response<List<Device>> data) {
                super.onLoadFinished(response, data);
                // A failed response, or one with a nonzero error, leaves mDevices and the device
                // row as they were.
                if (data.data != null && data.error == 0) {
                    mDevices = new ArrayList<>();
                    boolean first = true;
                    for (Device device : data.data) {
                        // A device matches when either side references this scenario; for example,
                        // low id 5 and high id 0 match scenario 5.
                        if (device.getTriggerLowScenarioId() == mScenarioDetail.getId() || device.getTriggerHighScenarioId() == mScenarioDetail.getId()) {
                            // Only the first match creates the row, so one device row stands for
                            // all matching devices.
                            if (first) {
                                // If the scenario also has days and active weather,
                                // displaySchedule and displayWeather have built those rows, so
                                // with this one all three types are in use and the add button is
                                // hidden.
                                if (mScenarioDetail.hasDays() && mScenarioDetail.getWeather() != ScenarioDetail.Weather.OFF) {
                                    mNewTrigger.setVisibility(View.GONE);
                                }
                                mTriggerDevices = createTriggerTextView(R.string.trigger_type_device_label);
                                mTriggerDevices.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(canClickDevices) {
                                            // false marks an existing trigger being edited;
                                            // ScenarioAddTriggerFragment passes true for a new
                                            // one.
                                            Intent intent = ScenarioTriggerActivity.newIntent(getActivity(), mScenarioDetail, ScenarioAddTriggerFragment.EXTRA_TRIGGER_DEVICES, false);
                                            startActivityForResult(intent, RC_SCENARIO_TRIGGER);
                                        }
                                    }
                                });
                                first = false;
                            }
                            mDevices.add(device);
                        }
                    }
                }
            }
        };
    }

    protected AsyncTaskManager mAsyncTaskManager;

    protected EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView has set mTriggers and mNewTrigger, which the
        // callback uses.
        loadDevices();
    }

    /**
     * Passes the devices request to the loader as "ARG_CALLABLE"; restarting refetches the whole
     * list.
     */
    private void loadDevices() {
        Bundle arguments = new Bundle();
        arguments.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        getLoaderManager().restartLoader(LOAD_DEVICES_ID, arguments, mDevicesLoaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scenario_edit_part2, container, false);

        mTriggers = (LinearLayout) view.findViewById(R.id.triggers);
        // Rows are appended in call order, so schedule precedes weather and the device row arrives
        // later from the loader.
        displaySchedule();
        displayWeather();
        mNewTrigger = (Button) view.findViewById(R.id.btn_new_trigger);
        mNewTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ScenarioAddTriggerActivity.newIntent(getActivity(), mScenarioDetail);
                // Tells the picker which types already have a row, so it hides those choices.
                intent.putExtra(ARG_HAS_SCHEDULE, mTriggerSchedule != null);
                intent.putExtra(ARG_HAS_WEATHER, mTriggerWeather != null);
                intent.putExtra(ARG_HAS_DEVICES, mTriggerDevices != null);
                startActivityForResult(intent, RC_SCENARIO_TRIGGER);
            }
        });

        mSave = (Button) view.findViewById(R.id.save);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A schedule with days but no time enabled is rejected here before any request is
                // sent.
                if (mScenarioDetail.hasDays() && !mScenarioDetail.isTimeEnabled()) {
                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.scenario_add_schedule_time_not_configured);
                } else {
                    // Sends the scenario as currently held, including any schedule or weather
                    // trigger cleared with the trash icon.
                    mAsyncTaskManager.newTask(EasylinkProvider.updateScenario(mScenarioDetail),
                            new AsyncTaskManager.OnPostExecute<Void>() {
                                @Override
                                public void onPostExecute(Response<Void> result) {
                                    if (result != null && result.error == 0) {
                                        // RESULT_OK lets the host activity's caller know the
                                        // scenario was saved.
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    } else {
                                        ScenarioAddFragment.createErrorDialog(getActivity(), R.string.easylink_connection_error);
                                    }
                                }
                            });
                }
            }
        });

        // Paired with the onStop call in onDestroyView.
        mAsyncTaskManager.onStart(getActivity());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The child returns the whole updated scenario, which replaces the local copy for new
            // and edited triggers alike.
            mScenarioDetail = data.getParcelableExtra("ARG_SCENARIO");
            // A missing type counts as schedule.
            int triggerType = data.getIntExtra(ScenarioAddTriggerFragment.EXTRA_TRIGGER_TYPE, ScenarioAddTriggerFragment.EXTRA_TRIGGER_SCHEDULE);
            // A row is built only if none exists for that type; an edit of an existing row keeps
            // the row and just takes the new scenario. Device rows come from a reload because they
            // depend on which devices reference the scenario.
            if (triggerType == ScenarioAddTriggerFragment.EXTRA_TRIGGER_DEVICES && mTriggerDevices == null) {
                loadDevices();
            } else if (triggerType == ScenarioAddTriggerFragment.EXTRA_TRIGGER_SCHEDULE && mTriggerSchedule == null) {
                displaySchedule();
            } else if (triggerType == ScenarioAddTriggerFragment.EXTRA_TRIGGER_WEATHER && mTriggerWeather == null) {
                displayWeather();
            }
            // Three rows means schedule, weather and devices are all present, leaving no type to
            // add.
            if(mTriggers.getChildCount() > 2) {
                mNewTrigger.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a row with the label resId on top and a red trash panel revealed by dragging from the
     * left, appends it to mTriggers and returns it. resId also picks which canClick flag the swipe
     * toggles and which deletion branch the trash icon runs.
     */
    private SwipeLayout createTriggerTextView(final int resId) {
        final SwipeLayout swipeLayout = new SwipeLayout(getActivity());

        swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Drag From Left
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                // Opening this row disables its click until onClose re-enables it.
                if(resId == R.string.schedule) {
                    canClickSchedule = false;
                } else if(resId == R.string.weather) {
                    canClickWeather = false;
                } else if(resId == R.string.trigger_type_device_label) {
                    canClickDevices = false;
                }
            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Closing the row makes it clickable again.
                if(resId == R.string.schedule) {
                    canClickSchedule = true;
                } else if(resId == R.string.weather) {
                    canClickWeather = true;
                } else if(resId == R.string.trigger_type_device_label) {
                    canClickDevices = true;
                }
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });

        LinearLayout bottomView = new LinearLayout(getActivity());
        bottomView.setOrientation(LinearLayout.HORIZONTAL);
        bottomView.setBackgroundColor(0xFFFF0000);
        bottomView.setId(R.id.bottom_wrapper);
        bottomView.setWeightSum(1);
        // Panel 160dp wide; pxFromDp converts it, e.g. 160dp at density 2.0 gives 320px.
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(pxFromDp(160), ViewGroup.LayoutParams.MATCH_PARENT);
        bottomView.setLayoutParams(bottomParams);
        bottomView.setGravity(Gravity.CENTER);

        ImageView iv = new ImageView(getActivity());
        iv.setImageResource(R.drawable.trash);
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(pxFromDp(30), pxFromDp(30));
        ivParams.weight = 1;
        ivParams.gravity = Gravity.CENTER;
        iv.setLayoutParams(ivParams);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Device triggers live on the devices, so deletion clears each matched device's
                // trigger and sends an update per device instead of waiting for Save.
                if (resId == R.string.trigger_type_device_label) {
                    int deviceNumber = mDevices.size();
                    // delete from device
                    mTasksToAchieve = deviceNumber;
                    mTasksAchieved = 0;
                    for (int i = 0; i < deviceNumber; i++) {
                        final Device device = mDevices.get(i);
                        // Only the side pointing at this scenario is cleared, setting its action
                        // and value to 0; a device may have both sides cleared.
                        if (device.getTriggerLowScenarioId() == mScenarioDetail.getId()) {
                            device.setTriggerLowAction(0);
                            device.setTriggerLowValue(0);
                        }
                        if (device.getTriggerHighScenarioId() == mScenarioDetail.getId()) {
                            device.setTriggerHighAction(0);
                            device.setTriggerHighValue(0);
                        }
                        Log.i("SLR", "trying to update device " + device.getId());
                        // One request per matched device, all started without waiting for earlier
                        // ones.
                        mAsyncTaskManager.newTask(EasylinkProvider.updateDevice(device),
                                new AsyncTaskManager.OnPostExecute<Void>() {
                                    @Override
                                    public void onPostExecute(Response<Void> result) {
                                        if (result != null && result.error == 0) {
                                            mTasksAchieved++;
                                            Log.i("SLR", "Device updated " + mTasksAchieved + "/" + mTasksToAchieve);
                                            // With 3 devices the row goes after the third success;
                                            // a failed request shows an error and is not counted,
                                            // so the row stays.
                                            if (mTasksAchieved >= mTasksToAchieve) {
                                                // delete from view
                                                Log.i("SLR", "Cooooool");
                                                mTriggers.removeView(mTriggerDevices);
                                                mTriggerDevices = null;
                                                // Fewer than three rows means at least one type is
                                                // free again.
                                                if(mTriggers.getChildCount() < 3) {
                                                    mNewTrigger.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        } else {
                                            Log.i("SLR", "request failed");
                                            ScenarioAddFragment.createErrorDialog(getActivity(), R.string.easylink_connection_error);
                                        }
                                    }
                                });
                    }
                } else {
                    // Schedule and weather deletions change only the local scenario and reach the
                    // server on Save.
                    if (resId == R.string.schedule) {
                        // Toggles each set day, leaving no days so displaySchedule would no longer
                        // build this row.
                        for (ScenarioDetail.Day day : ScenarioDetail.Day.values()) {
                            if (mScenarioDetail.hasDay(day)) {
                                mScenarioDetail.toggleDay(day);
                            }
                        }
                        mScenarioDetail.setTimeEnabled(false);
                        mTriggers.removeView(mTriggerSchedule);
                        mTriggerSchedule = null;
                    } else if (resId == R.string.weather) {
                        mScenarioDetail.setWeather(ScenarioDetail.Weather.OFF);
                        // Both weather value slots are zeroed along with turning weather off.
                        mScenarioDetail.setWeatherValue(0, (byte) 0);
                        mScenarioDetail.setWeatherValue(1, (byte) 0);
                        mTriggers.removeView(mTriggerWeather);
                        mTriggerWeather = null;
                    }

                    if(mTriggers.getChildCount() < 3) {
                        mNewTrigger.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        bottomView.addView(iv);

        swipeLayout.addView(bottomView);
        // Registers bottomView as the panel shown when dragging from the left edge.
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, bottomView);

        LinearLayout topView = new LinearLayout(getActivity());
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pxFromDp(50));
        topParams.gravity = Gravity.CENTER;
        topView.setLayoutParams(topParams);
        topView.setGravity(Gravity.CENTER_VERTICAL);

        TextView txtTrigger = new TextView(getActivity());
        txtTrigger.setText(resId);
        txtTrigger.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        // Width 0 with weight 1 lets the label fill the row's width.
        TableLayout.LayoutParams txtParams = new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        txtTrigger.setLayoutParams(txtParams);
        txtTrigger.setGravity(Gravity.CENTER_VERTICAL);
        topView.addView(txtTrigger);

        swipeLayout.addView(topView);

        mTriggers.addView(swipeLayout);

        return swipeLayout;
    }

    /**
     * Converts dp to pixels with the current display density.
     */
    private int pxFromDp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
    }

    /**
     * Builds the row only when the scenario has days; otherwise mTriggerSchedule is left
     * unchanged.
     */
    private void displaySchedule() {
        if (mScenarioDetail.hasDays()) {
            mTriggerSchedule = createTriggerTextView(R.string.schedule);
            mTriggerSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(canClickSchedule) {
                        Intent intent = ScenarioTriggerActivity.newIntent(getActivity(), mScenarioDetail, ScenarioAddTriggerFragment.EXTRA_TRIGGER_SCHEDULE, false);
                        startActivityForResult(intent, RC_SCENARIO_TRIGGER);
                    }
                }
            });
        }
    }

    private void displayWeather() {
        // Builds the row only when weather is not OFF; otherwise mTriggerWeather is left
        // unchanged.
        if (mScenarioDetail.getWeather() != ScenarioDetail.Weather.OFF) {
            mTriggerWeather = createTriggerTextView(R.string.weather);
            mTriggerWeather.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(canClickWeather) {
                        Intent intent = ScenarioTriggerActivity.newIntent(getActivity(), mScenarioDetail, ScenarioAddTriggerFragment.EXTRA_TRIGGER_WEATHER, false);
                        startActivityForResult(intent, RC_SCENARIO_TRIGGER);
                    }
                }
            });
        }
    }
}
