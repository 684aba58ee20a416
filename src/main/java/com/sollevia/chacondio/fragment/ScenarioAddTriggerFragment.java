/*
 * Lets the user pick which kind of trigger to add and passes the configured result back to its
 * caller. Each button opens ScenarioTriggerActivity for one type marked as new, and the buttons
 * for types already present, flagged by ScenarioAddPart2Fragment in the host activity's intent,
 * are hidden. When that editor returns RESULT_OK, onActivityResult forwards the scenario and
 * trigger type and finishes the activity.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.ScenarioTriggerActivity;
import com.sollevia.chacondio.api.model.ScenarioDetail;

public class ScenarioAddTriggerFragment extends Fragment {

    /**
     * Extra keys and trigger type codes shared with ScenarioAddPart2Fragment, which reads the type
     * from the result to decide which row to build.
     */
    public static final String EXTRA_TRIGGER_TYPE = "EXTRA_TRIGGER_TYPE";
    public static final String EXTRA_IS_NEW = "EXTRA_IS_NEW";
    public static final int EXTRA_TRIGGER_SCHEDULE = 0;
    public static final int EXTRA_TRIGGER_WEATHER = 1;
    public static final int EXTRA_TRIGGER_DEVICES = 2;

    private static final int RC_SCENARIO_TRIGGER = 0;

    protected Button mSchedule;
    protected Button mWeather;
    protected Button mDevices;

    private ScenarioDetail mScenarioDetail;

    public static ScenarioAddTriggerFragment newInstance(ScenarioDetail scenario) {
        ScenarioAddTriggerFragment fragment = new ScenarioAddTriggerFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("ARG_SCENARIO", scenario);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScenarioDetail = getArguments().getParcelable("ARG_SCENARIO");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scenario_add_trigger, container, false);
        mSchedule = (Button) view.findViewById(R.id.btn_schedule);
        mSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click rereads the original argument, so the editor starts from the scenario
                // as it was passed in, not from mScenarioDetail.
                ScenarioDetail scenario = getArguments().getParcelable("ARG_SCENARIO");
                // true marks a new trigger; ScenarioAddPart2Fragment passes false when editing.
                Intent intent = ScenarioTriggerActivity.newIntent(getActivity(), scenario, EXTRA_TRIGGER_SCHEDULE, true);
                startActivityForResult(intent, RC_SCENARIO_TRIGGER);
            }
        });
        // A missing flag means the type is absent, so its button stays visible.
        if (getActivity().getIntent().getBooleanExtra(ScenarioAddPart2Fragment.ARG_HAS_SCHEDULE, false)) {
            mSchedule.setVisibility(View.GONE);
        }
        mWeather = (Button) view.findViewById(R.id.btn_weather);
        mWeather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScenarioDetail scenario = getArguments().getParcelable("ARG_SCENARIO");
                Intent intent = ScenarioTriggerActivity.newIntent(getActivity(), scenario, EXTRA_TRIGGER_WEATHER, true);
                startActivityForResult(intent, RC_SCENARIO_TRIGGER);
            }
        });
        if (getActivity().getIntent().getBooleanExtra(ScenarioAddPart2Fragment.ARG_HAS_WEATHER, false)) {
            mWeather.setVisibility(View.GONE);
        }
        mDevices = (Button) view.findViewById(R.id.btn_devices);
        mDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScenarioDetail scenario = getArguments().getParcelable("ARG_SCENARIO");
                Intent intent = ScenarioTriggerActivity.newIntent(getActivity(), scenario, EXTRA_TRIGGER_DEVICES, true);
                startActivityForResult(intent, RC_SCENARIO_TRIGGER);
            }
        });
        if (getActivity().getIntent().getBooleanExtra(ScenarioAddPart2Fragment.ARG_HAS_DEVICES, false)) {
            mDevices.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves the picker open so another type can be chosen.
        if (resultCode == Activity.RESULT_OK) {
            mScenarioDetail = data.getParcelableExtra("ARG_SCENARIO");
            // Defaults to schedule when absent, the same default ScenarioAddPart2Fragment uses.
            int triggerType = data.getIntExtra(EXTRA_TRIGGER_TYPE, EXTRA_TRIGGER_SCHEDULE);
            Log.i("SLR", "Go back to previous activity from AddTriggerFragment");
            // Rebuilds the result under the keys ScenarioAddPart2Fragment reads, so the scenario
            // and type reach it unchanged.
            Intent intent = new Intent();
            intent.putExtra("ARG_SCENARIO", mScenarioDetail);
            intent.putExtra(ScenarioAddTriggerFragment.EXTRA_TRIGGER_TYPE, triggerType);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

}
