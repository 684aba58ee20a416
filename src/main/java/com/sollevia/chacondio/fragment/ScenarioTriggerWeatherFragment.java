/*
 * Edits one weather trigger on a scenario and hands it back as the activity result. onCreateView
 * configures the bars for the weather type; their listeners convert bar progress into real units
 * and store them in mFirstValueInt and mSecondValueInt through updateFirst and updateSecond. The
 * Continue handler reads only those two ints. Temperature uses an offset of 40, wind uses progress
 * as is, and sunrise or sunset maps each bar step to 15 minutes. The AsyncTaskManager is started
 * when the view is created and stopped in onDestroyView.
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
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.List;

/**
 * Edits one weather trigger. Temperature and wind each have a max bar (first) and a min bar
 * (second). Sunrise and sunset have a single offset bar. Continue writes the trigger into the
 * scenario and returns it as the activity result.
 */
public class ScenarioTriggerWeatherFragment extends Fragment {

    /**
     * weatherType is expected to be one of the ScenarioTriggerFragment.WEATHER_ constants handled
     * by the switches below.
     */
    public static ScenarioTriggerWeatherFragment newInstance(ScenarioDetail scenario, int weatherType) {
        ScenarioTriggerWeatherFragment f = new ScenarioTriggerWeatherFragment();
        Bundle b = new Bundle();
        b.putParcelable("ARG_SCENARIO", scenario);
        b.putInt("EXTRA_TRIGGER_TYPE", weatherType);
        f.setArguments(b);
        return f;
    }

	private TextView mTitle;
	private TextView mFirstTitle;
	private TextView mFirstValue;
	private SeekBar  mFirstBar;
	private LinearLayout mSecondContainer;
	private TextView mSecondTitle;
	private TextView mSecondValue;
	private SeekBar  mSecondBar;
	private Button mContinue;

    protected EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;
    protected AsyncTaskManager mAsyncTaskManager;

    ScenarioDetail mScenarioDetail;
    int mWeatherType;
    /**
     * Values in real units (degrees, kph or minutes), not bar progress; these are what Continue
     * writes into the scenario.
     */
    int mFirstValueInt;
    int mSecondValueInt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Bound to the child fragment manager; onStart and onStop are called with each view
        // creation and destruction.
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

        mScenarioDetail = getArguments().getParcelable("ARG_SCENARIO");
        mWeatherType = getArguments().getInt("EXTRA_TRIGGER_TYPE");
	}
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mAsyncTaskManager.onStart(getActivity());

		final View v = inflater.inflate(R.layout.fragment_scenario_trigger_weather2, container, false);
		mTitle = (TextView) v.findViewById(R.id.title);
		
		mFirstTitle = (TextView) v.findViewById(R.id.first_title);
		mFirstValue = (TextView) v.findViewById(R.id.first_value);
		mFirstBar = (SeekBar) v.findViewById(R.id.first_seek_bar);
		
		mSecondContainer = (LinearLayout) v.findViewById(R.id.second_container);
		mSecondTitle = (TextView) v.findViewById(R.id.second_title);
		mSecondValue = (TextView) v.findViewById(R.id.second_value);
		mSecondBar = (SeekBar) v.findViewById(R.id.second_seek_bar);

		switch(mWeatherType) {
		case ScenarioTriggerFragment.WEATHER_TEMPERATURE:
            // Temperature bars range over 80 steps, progress 40 being 0 degrees
            int max = 80;
			mTitle.setText(R.string.weather_temperature);
            // Range 0 to 80 with a start at 40, so the bar covers -40° to 40° and starts at 0°.
            initFirst(R.string.weather_temperature_max, "0°", max, 40, 1);
			mFirstBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// When released, a max that is not above the min shows an error and is pushed
					// to min + 1: min 10°, drop at progress 45 (5°) gives 11°, progress 51.
					if(seekBar.getProgress() - 40 <= mSecondValueInt) {
						ScenarioAddFragment.createErrorDialog(
								getActivity(), R.string.scenario_add_weather_temperature_min_greater_than_max);

						updateFirst("°", mSecondValueInt + 1);
						// The value is stored first; setProgress then triggers onProgressChanged,
						// which recomputes the same 11 from progress 51.
						mFirstBar.setProgress(mFirstValueInt + 40);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress 0 gives -40°, 40 gives 0°, 80 gives 40°.
					updateFirst("°", progress - 40);
				}
			});

			initSecond(R.string.weather_temperature_min, "0°", max, 40, 1);
			mSecondBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Mirror of the max check: a min not below the max is pulled to max - 1.
					if(seekBar.getProgress() - 40 >= mFirstValueInt) {
						ScenarioAddFragment.createErrorDialog(
								getActivity(), R.string.scenario_add_weather_temperature_min_greater_than_max);

						updateSecond("°", mFirstValueInt - 1);
						mSecondBar.setProgress(mSecondValueInt + 40);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					updateSecond("°", progress - 40);
				}
			});
			// Stored values are restored only when the scenario already has a temperature trigger;
			// index 1 holds the max and index 0 the min, as Continue writes them.
			if(mScenarioDetail.getWeather() == ScenarioDetail.Weather.TEMPERATURE) {
				updateFirst("°", mScenarioDetail.getWeatherValue(1));
				mFirstBar.setProgress(mFirstValueInt + 40);
				updateSecond("°", mScenarioDetail.getWeatherValue(0));
				mSecondBar.setProgress(mSecondValueInt + 40);
			}
			break;
		case ScenarioTriggerFragment.WEATHER_WIND:
            // Wind uses progress as the kph value directly, 0 to 100, with no offset.
            int maxWindSpeed = 100;
			mTitle.setText(R.string.weather_wind);
			mTitle.setPadding(40, 40, 40, 40);
            initFirst(R.string.weather_wind_max, "0 kph", maxWindSpeed, 0, 1);
			mFirstBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Same max-above-min rule as temperature, without the 40 offset.
					if(seekBar.getProgress() <= mSecondValueInt) {
						ScenarioAddFragment.createErrorDialog(
								getActivity(), R.string.scenario_add_wind_speed_min_greater_than_max);

						updateFirst(" kph", mSecondValueInt + 1);
						mFirstBar.setProgress(mFirstValueInt);
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					updateFirst(" kph", progress);
				}
			});

			initSecond(R.string.weather_wind_min, "0 kph", maxWindSpeed, 0, 1);
			mSecondBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(seekBar.getProgress() >= mFirstValueInt) {
						ScenarioAddFragment.createErrorDialog(
								getActivity(), R.string.scenario_add_wind_speed_min_greater_than_max);

						updateSecond(" kph", mFirstValueInt - 1);
						mSecondBar.setProgress(mSecondValueInt);
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					updateSecond(" kph", progress);
				}
			});
			// Restores a stored wind trigger using the same index layout as temperature.
			if(mScenarioDetail.getWeather() == ScenarioDetail.Weather.WIND) {
				updateFirst(" kph", mScenarioDetail.getWeatherValue(1));
				mFirstBar.setProgress(mFirstValueInt);
				updateSecond(" kph", mScenarioDetail.getWeatherValue(0));
				mSecondBar.setProgress(mSecondValueInt);
			}
			
			break;
		case ScenarioTriggerFragment.WEATHER_SUNRISE:
		case ScenarioTriggerFragment.WEATHER_SUNSET:
            // Bar progress goes from 0 to 16
			mTitle.setText(mWeatherType == ScenarioTriggerFragment.WEATHER_SUNRISE ? R.string.weather_sunrise : R.string.weather_sunset);
			// Sixteen steps of 15 minutes centred on 8: progress 0 gives -120 min, 8 gives 0 min,
			// 16 gives +120 min.
			initFirst(R.string.weather_sunrise_value_zero, "0 min", 16, 8, 1);
			// && binds tighter than ||, so values are restored only when the stored trigger is the
			// same sun event as the one being edited.
			if(mWeatherType == ScenarioTriggerFragment.WEATHER_SUNRISE
					&& mScenarioDetail.getWeather() == ScenarioDetail.Weather.SUNRISE
					|| mWeatherType == ScenarioTriggerFragment.WEATHER_SUNSET
					&& mScenarioDetail.getWeather() == ScenarioDetail.Weather.SUNSET) {
				updateFirst(" min", mScenarioDetail.getWeatherValue(0));
				// Inverse of the listener's mapping: a stored 30 gives (30 + 120) / 15 = 10; the
				// listener is attached only after this, so the restored value is kept as read, not
				// recomputed from the bar.
				mFirstBar.setProgress((mFirstValueInt + 120) / 15);
			}

			mFirstBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
										
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					updateFirst(" min", progress * 15 - 120);
				}
			});
			// Sun events have a single value, so the min controls are hidden and mSecondValueInt
			// is not used for them.
			mSecondContainer.setVisibility(View.GONE);
			mSecondBar.setVisibility(View.GONE);
			break;
		}

		mContinue = (Button) v.findViewById(R.id.btn_continue);
		mContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    mScenarioDetail.setPlanningEnabled(true);
				switch(mWeatherType) {
				case ScenarioTriggerFragment.WEATHER_TEMPERATURE:
                    mScenarioDetail.setWeather(ScenarioDetail.Weather.TEMPERATURE);
					break;
				case ScenarioTriggerFragment.WEATHER_WIND:
                    mScenarioDetail.setWeather(ScenarioDetail.Weather.WIND);
					break;
				case ScenarioTriggerFragment.WEATHER_SUNRISE:
					mScenarioDetail.setWeather(ScenarioDetail.Weather.SUNRISE);
					break;
				case ScenarioTriggerFragment.WEATHER_SUNSET:
					mScenarioDetail.setWeather(ScenarioDetail.Weather.SUNSET);
					break;
				}
                // Every type whose constant is at least WEATHER_SUNRISE is treated as a
                // single-value sun trigger; the other types store a min and max pair.
                if (mWeatherType >= ScenarioTriggerFragment.WEATHER_SUNRISE) {
				    // The byte cast keeps the low 8 bits; the ranges used here (-120 to 120
				    // minutes, -40 to 40°, 0 to 100 kph) all fit in -128 to 127.
				    mScenarioDetail.setWeatherValue(0, (byte) mFirstValueInt);
                } else {
                    mScenarioDetail.setWeatherValue(0, (byte) mSecondValueInt);
				    mScenarioDetail.setWeatherValue(1, (byte) mFirstValueInt);
                }

                final Intent data = new Intent();
                // Returned under the same "ARG_SCENARIO" key used for the arguments, then the host
                // activity is closed.
                data.putExtra("ARG_SCENARIO", mScenarioDetail);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();

			}
		});
		return v;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAsyncTaskManager.onStop(getActivity());
    }

    /**
     * valueText only sets the label; mFirstValueInt keeps its current value, 0 on a new fragment,
     * which matches the "0…" texts passed in.
     */
    private void initFirst(int titleId, String valueText, int max, int progress, int step) {
        mFirstTitle.setText(titleId);
        mFirstValue.setText(valueText);
        mFirstBar.setProgress(progress);
        mFirstBar.setKeyProgressIncrement(step);
        mFirstBar.setMax(max);
    }
    /**
     * Stores the value and shows it with its unit, e.g. (" kph", 35) displays "35 kph".
     */
    private void updateFirst(String suffix, int nbValue){
        mFirstValueInt = nbValue;
        mFirstValue.setText(mFirstValueInt + suffix);
    }
    private void initSecond(int titleId, String valueText, int max, int progress, int step) {
        mSecondTitle.setText(titleId);
        mSecondValue.setText(valueText);
        mSecondBar.setProgress(progress);
        mSecondBar.setKeyProgressIncrement(step);
        mSecondBar.setMax(max);
    }
    /**
     * Counterpart of updateFirst for the min bar; its value becomes weather value index 0 on
     * Continue.
     */
    private void updateSecond(String suffix, int nbValue){
        mSecondValueInt = nbValue;
        mSecondValue.setText(mSecondValueInt + suffix);
    }
}
