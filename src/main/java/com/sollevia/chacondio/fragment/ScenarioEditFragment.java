/*
 * Edits an existing scenario on top of ScenarioMasterEditFragment, wiring a save button that
 * validates the name and a delete button. Save hands mScenarioDetail to ScenarioAddPart2Activity,
 * and an OK result from there finishes the host with RESULT_OK. Delete first clears, on each
 * device in mDevicesEmitter, every trigger pointing at this scenario, sends one update per
 * affected device, counts successful replies, and deletes the scenario once the count reaches the
 * number of updates. A successful delete returns RESULT_OK with EXTRA_FROM_DELETE set, which
 * ScenarioDetailsFragment reads.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.ScenarioAddPart2Activity;
import com.sollevia.chacondio.activity.ScenarioDetailsActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

import java.util.ArrayList;
import java.util.List;

public class ScenarioEditFragment extends ScenarioMasterEditFragment {

    /**
     * Number of device updates a delete waits for; reset together with mTasksAchieved on each
     * delete click.
     */
    private int mTasksToAchieve;
    private int mTasksAchieved;

    public static ScenarioEditFragment newInstance(int scenarioId) {
        final ScenarioEditFragment fragment = new ScenarioEditFragment();
        final Bundle args = new Bundle();
        // Same key string the details fragment uses for its scenario id.
        args.putInt("ARG_SCENARIO_ID", scenarioId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        // INFLATE THE VIEW
        final View root = super.onCreateView(inflater, container, savedInstanceState);

        // GET THE VIEWS
        mSave = (Button) root.findViewById(R.id.save);

        // CHECK THE NAME AND GO TO THE NEXT STEP
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Rejects a null, empty or whitespace-only name; for example "   " becomes "" once
                // all whitespace is removed.
                if (mScenarioDetail.getName() == null || mScenarioDetail.getName().isEmpty() || mScenarioDetail.getName().replaceAll("\\s+", "").isEmpty()) {
                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.scenario_add_error_name_empty);
                } else if (mScenarioDetail.getName().length() > 25 || mScenarioDetail.getName().matches(".*[!@#$%^&*=“'].*") || mScenarioDetail.getName().matches(".* .* .* .*")) {
                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.scenario_add_error_name_incorrect);
                } else {
                    // Request code 0; onActivityResult here does not check the code.
                    startActivityForResult(ScenarioAddPart2Activity.newIntent(getActivity(), mScenarioDetail), 0);
                }
            }
        });

        mDelete = (Button) root.findViewById(R.id.delete);

        // CLEAR THE DEVICE TRIGGERS USING THIS SCENARIO, THEN DELETE IT
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays unclickable until the delete finishes or a device update fails,
                // so a second click cannot start a parallel run.
                mDelete.setClickable(false);
                final int scenarioID = getArguments().getInt("ARG_SCENARIO_ID");
                List<Device> devices = devicesToUpdate(scenarioID);
                final int size = devices.size();
                mTasksToAchieve = size;
                // Example: two affected devices give a target of 2, and deletion starts on the
                // second successful reply.
                mTasksAchieved = 0;
                for (int i = 0; i < size; i++) {
                    final Device device = devices.get(i);
                    Log.i("SLR", "trying to update device " + device.getId());
                    mAsyncTaskManager.newTask(EasylinkProvider.updateDevice(device), new AsyncTaskManager.OnPostExecute<Void>() {
                        @Override
                        public void onPostExecute(final Response<Void> result) {
                            if(result != null && result.error == 0) {
                                mTasksAchieved++;
                                Log.i("SLR", "Device updated " + mTasksAchieved + "/" + mTasksToAchieve);

                                // A failed update never increments the count, so in that run the
                                // target is not reached and the scenario is not deleted; the
                                // button becomes clickable again so the whole sequence can be
                                // retried.
                                if(mTasksAchieved >= mTasksToAchieve){
                                    deleteScenario(scenarioID);
                                }

                            } else {
                                Log.i("SLR", "request failed");
                                ScenarioAddFragment.createErrorDialog(getActivity(), R.string.easylink_connection_error);
                                mDelete.setClickable(true);
                            }
                        }
                    });
                }
                // When no device refers to the scenario there is nothing to wait for, so deletion
                // starts at once.
                if(size == 0){
                    deleteScenario(scenarioID);
                }
            }
        });

        return root;
    }

    /**
     * Changes the matching devices in place, zeroing the action and value of each trigger, low or
     * high, that points at scenarioID; a device matching both triggers is added once.
     */
    private List<Device> devicesToUpdate(int scenarioID) {
        List<Device> devices = new ArrayList<>();

        final int size = mDevicesEmitter.size();
        for (int i = 0; i < size; i++) {
            Device device = mDevicesEmitter.get(i);
            if(device.getTriggerLowScenarioId() == scenarioID || device.getTriggerHighScenarioId() == scenarioID){
                if(device.getTriggerLowScenarioId() == scenarioID) {
                    device.setTriggerLowAction(0);
                    device.setTriggerLowValue(0);
                }
                if(device.getTriggerHighScenarioId() == scenarioID){
                    device.setTriggerHighAction(0);
                    device.setTriggerHighValue(0);
                }
                devices.add(device);
            }
        }

        return devices;
    }

    private void deleteScenario(int scenarioID) {
        Log.i("SLR", "Try to delete scenario");
        mAsyncTaskManager.newTask(EasylinkProvider.deleteScenario(scenarioID), new AsyncTaskManager.OnPostExecute<Void>() {
            @Override
            public void onPostExecute(final Response<Void> result) {
                if (result != null && result.error == 0) {
                    Log.i("SLR", "Scenario deleted !!!");
                    // The intent only carries the EXTRA_FROM_DELETE flag back as result data to
                    // the caller.
                    Intent backToScenarios = new Intent(getActivity().getBaseContext(), ScenarioDetailsActivity.class);
                    backToScenarios.putExtra("EXTRA_FROM_DELETE", true);
                    getActivity().setResult(Activity.RESULT_OK, backToScenarios);
                    getActivity().finish();
                } else {
                    Log.i("SLR", "request failed");
                    ScenarioAddFragment.createErrorDialog(getActivity(), R.string.easylink_connection_error);
                }
                // Re-enabled after both success and failure of the delete request.
                mDelete.setClickable(true);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, whatever its request code, finishes the host activity with RESULT_OK.
        if(resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
