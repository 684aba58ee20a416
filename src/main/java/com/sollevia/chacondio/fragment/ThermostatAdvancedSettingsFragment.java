/*
 * Edits two advanced settings of the thermostat passed in the arguments, a temperature adjustment
 * and a pre-heating delay, each through a seek bar. onCreate copies both current values into
 * fields, and the bar listeners rewrite those fields and refresh their labels. The continue button
 * writes the values back into the thermostat, puts it in the result intent under ARG_THERMOSTAT
 * and finishes the activity. The adjustment is shown and saved only for thermostats of the NORMAL
 * type.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.model.Thermostat;

public class ThermostatAdvancedSettingsFragment extends Fragment {

    /**
     * Key for both the incoming argument and the thermostat in the result intent.
     */
    public static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";

    private Button mContinue;
    private LinearLayout mAdjustContainer;
    private SeekBar mAdjustmentBar;
    private TextView mAdjust;
    /**
     * Adjustment in steps of 0.25 degrees, from -6 to +6 when set through the bar.
     */
    private double mAdjustValue;
    private TextView mPreHeating;
    /**
     * Pre-heating delay in minutes; the bar only produces 0, 15, 30, 45 or 60.
     */
    private int mPreHeatingValue;
    private SeekBar mPreHeatingBar;
    private Thermostat mThermostat;

    public static ThermostatAdvancedSettingsFragment newInstance(Thermostat thermostat) {
        ThermostatAdvancedSettingsFragment fragment = new ThermostatAdvancedSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_THERMOSTAT, thermostat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThermostat = getArguments().getParcelable(ARG_THERMOSTAT);
        // The labels first show these stored values as they are, even a value between bar steps,
        // until a bar is moved.
        mAdjustValue = mThermostat.getAdjust();
        mPreHeatingValue = mThermostat.getDelay();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thermostat_advanced_settings, container, false);

        mAdjustContainer = (LinearLayout) view.findViewById(R.id.adjust_container);
        mAdjustmentBar = (SeekBar) view.findViewById(R.id.adjust_seek_bar);
        // Other thermostat types hide the adjustment controls, so mAdjust is only looked up, and
        // updateAdjustText only called, for NORMAL ones.
        if(mThermostat.getType() == Thermostat.Type.NORMAL) {
            mAdjust = (TextView) view.findViewById(R.id.adjust);
            updateAdjustText();
            // Progress 24 is zero adjustment and each step is 0.25. For example, 1.5 degrees gives
            // 6 + 24 = 30, and because the cast truncates toward zero, 1.6 also lands on 30.
            mAdjustmentBar.setProgress((int)(mAdjustValue / 0.25) + 24);
            mAdjustmentBar.setKeyProgressIncrement(1);
            mAdjustmentBar.setMax(48);
            mAdjustmentBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    // Inverse of the mapping above, equal to (i - 24) * 0.25: progress 0 gives -6,
                    // 24 gives 0 and 48 gives +6.
                    mAdjustValue = (24 - i) * 0.25 * -1;
                    updateAdjustText();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
        }
        else {
            mAdjustContainer.setVisibility(View.GONE);
            mAdjustmentBar.setVisibility(View.GONE);
        }

        mPreHeating = (TextView) view.findViewById(R.id.pre_heating);
        updatePreHeatingText();
        mPreHeatingBar = (SeekBar) view.findViewById(R.id.pre_heating_seek_bar);
        // One step per 15 minutes with integer division, so a delay of 45 gives progress 3 and a
        // delay of 20 gives 1.
        mPreHeatingBar.setProgress(mPreHeatingValue / 15);
        mPreHeatingBar.setKeyProgressIncrement(1);
        mPreHeatingBar.setMax(4);
        mPreHeatingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                mPreHeatingValue = i * 15;
                updatePreHeatingText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        mContinue = (Button) view.findViewById(R.id.btn_continue);
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only NORMAL thermostats get the adjustment written back, matching the controls
                // shown; the delay is written for every type.
                if(mThermostat.getType() == Thermostat.Type.NORMAL) {
                    mThermostat.setAdjust(mAdjustValue);
                }
                mThermostat.setDelay(mPreHeatingValue);
                Intent intent = new Intent();
                intent.putExtra(ARG_THERMOSTAT, mThermostat);
                // The calling activity reads the edited thermostat from this result under
                // ARG_THERMOSTAT.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void updateAdjustText() {
        mAdjust.setText(mAdjustValue + "°");
    }

    private void updatePreHeatingText() {
        // Singular only for zero, so the labels read "0min" but "15mins".
        String units = mPreHeatingValue == 0 ? "min" : "mins";
        mPreHeating.setText(mPreHeatingValue + units);
    }
}
