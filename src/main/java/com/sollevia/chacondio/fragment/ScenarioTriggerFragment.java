/*
 * Edits one trigger of a scenario, picked by a trigger type read in onCreate: a schedule of
 * weekdays and time, one of four weather conditions, or scenario actions on a filtered device
 * list. The schedule and weather screens write straight into the shared mScenarioDetail. The
 * devices screen keeps its choices in position-keyed collections until Save, then sends one update
 * request per selected device. It returns the scenario only after every request has succeeded. The
 * weather rows start ScenarioTriggerWeatherActivity and swap in the scenario it returns. goBack
 * hands the scenario and trigger type back as the activity result and finishes the activity.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.ScenarioTriggerWeatherActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.loader.AsyncTaskManager.OnPostExecute;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Device.Trigger;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.model.ScenarioDetail.Day;
import com.sollevia.chacondio.api.model.ScenarioDetail.Weather;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.helper.PreferencesHelper;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edits one trigger of a scenario. Trigger type EXTRA_TRIGGER_SCHEDULE shows the schedule,
 * EXTRA_TRIGGER_WEATHER the weather rows, and any other value the device list. Every path ends in
 * goBack(), which returns the edited scenario to the hosting activity.
 */
public class ScenarioTriggerFragment extends Fragment {

	/**
	 * Loader id for the device list, passed to restartLoader in onActivityCreated.
	 */
	private static final int LOAD_DEVICES_ID = 0;
	private ScenarioDetail mScenarioDetail;
	private boolean mIsNew;
	private LinearLayout mRecurence;
	private LinearLayout mTime;
	private Button mSave;
	private Button mConfigure;
	private TimePicker mTimePicker;
	private TextView mRecurenceText;
	private TextView mTimeText;
	private CheckBox mMonday;
	private CheckBox mTuesday;
	private CheckBox mWednesday;
	private CheckBox mThursday;
	private CheckBox mFriday;
	private CheckBox mSaturday;
	private CheckBox mSunday;
	/**
	 * Picks which of the three screens onCreateView builds, and which state onCreate prepares.
	 */
	private int mTriggerType;
	/**
	 * One row per weather condition; row index i shows weather id i+1, so a scenario's weather id
	 * maps to row id-1.
	 */
	private LinearLayout[] mWeatherContainers;
	private View mWeekdays;
	private DevicesAdapter mDevicesAdapter;
	/**
	 * Adapter positions of the devices the user has switched on. These are positions, not device
	 * ids, and each is kept at most once.
	 */
	private ArrayList<Integer> mSelectedDevices;
	private Map<Integer,Boolean> mHighActions;
	private Map<Integer,Boolean> mLowActions;
	private Map<Integer, Integer> mActionValues;
	/**
	 * Count of update requests started by one Save and count of those that succeeded; goBack runs
	 * only when the second reaches the first.
	 */
	private int mTasksToAchieve;
	private int mTasksAchieved;
	/**
	 * Runs the device update requests; started in onCreateView and stopped in onDestroyView so
	 * callbacks follow the view's lifetime.
	 */
	protected AsyncTaskManager mAsyncTaskManager;
	protected EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;
	/**
	 * Request code for the weather activity started from a weather row.
	 */
	private static final int RC_WEATHER_TRIGGER = 0;
	/**
	 * Values 0 to 3 match the row index that each weather row passes as type to the weather
	 * activity.
	 */
	public static final int WEATHER_TEMPERATURE = 0;
	public static final int WEATHER_WIND = 1;
	public static final int WEATHER_SUNRISE = 2;
	public static final int WEATHER_SUNSET = 3;

	/**
	 * Stores the scenario, trigger type and new flag in the arguments; onCreate reads only the
	 * scenario back from them.
	 */
	public static ScenarioTriggerFragment newInstance(ScenarioDetail scenario, int triggerType, boolean isNew) {
		ScenarioTriggerFragment fragment = new ScenarioTriggerFragment();
		Bundle args = new Bundle();
		args.putParcelable("ARG_SCENARIO", scenario);
		args.putInt("EXTRA_TRIGGER_TYPE", triggerType);
		args.putBoolean("EXTRA_IS_NEW", isNew);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScenarioDetail = getArguments().getParcelable("ARG_SCENARIO");
		// The trigger type and the new flag are read from the hosting activity's intent, not from
		// the arguments newInstance stores. The activity must carry the same extras, or this falls
		// back to the schedule and to new = true.
		mTriggerType = getActivity().getIntent().getIntExtra("EXTRA_TRIGGER_TYPE", ScenarioAddTriggerFragment.EXTRA_TRIGGER_SCHEDULE);
		mIsNew = getActivity().getIntent().getBooleanExtra("EXTRA_IS_NEW", true);

		// Uses the child fragment manager, so task state belongs to this fragment and not to its
		// activity.
		mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

		// A new schedule trigger starts enabled, with each of the seven days toggled once; if the
		// scenario had no day set, all seven become set.
		if(mIsNew && mTriggerType==ScenarioAddTriggerFragment.EXTRA_TRIGGER_SCHEDULE) {
			mScenarioDetail.setPlanningEnabled(true);
			mScenarioDetail.toggleDay(Day.MONDAY);
			mScenarioDetail.toggleDay(Day.TUESDAY);
			mScenarioDetail.toggleDay(Day.WEDNESDAY);
			mScenarioDetail.toggleDay(Day.THURSDAY);
			mScenarioDetail.toggleDay(Day.FRIDAY);
			mScenarioDetail.toggleDay(Day.SATURDAY);
			mScenarioDetail.toggleDay(Day.SUNDAY);
		} else if (mTriggerType==ScenarioAddTriggerFragment.EXTRA_TRIGGER_DEVICES) {

			// The selection list and the three maps are keyed by adapter position, not by device
			// id. They are only created for the devices trigger.
			mSelectedDevices = new ArrayList<Integer>();
			mLowActions = new HashMap<Integer,Boolean>();
			mHighActions = new HashMap<Integer,Boolean>();
			mActionValues = new HashMap<Integer, Integer>();
			
			mDevicesAdapter = new DevicesAdapter(getActivity());

			// The callback is built here but runs only once onActivityCreated starts the loader
			// with it.
			mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
				@Override
				public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {

					super.onLoadFinished(responseLoader, response);

					// On a null body or a nonzero error, the adapter keeps no list and
					// getItemCount reports 0, so the screen stays empty.
					if(response.data != null && response.error == 0) {
						List<Device> devices = new ArrayList<Device>();
						// Keep only the device models that can trigger a scenario
						for(Device device : response.data) {
							switch(device.getModel().getId()) {
							case 1:
							case 7:
							case 8:
							case 9:
							case 23:
							case 24:
							case 67:
								// Falls through to the default branch, which only breaks, so each
								// matching device is added exactly once.
								devices.add(device);
							default:
								break;
							}
						}
						mDevicesAdapter.setDevices(devices);
					}
				}
			};

		} 
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only the devices screen needs data from the server; the other two screens draw from the
		// scenario alone.
		if(mTriggerType==ScenarioAddTriggerFragment.EXTRA_TRIGGER_DEVICES) {
			Bundle args = new Bundle();
			args.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
			getLoaderManager().restartLoader(LOAD_DEVICES_ID, args, mDevicesLoaderCallbacks);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable final ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		// Paired with onStop in onDestroyView, so tasks started here are tied to this view.
		mAsyncTaskManager.onStart(getActivity());
		View root;

		if(mTriggerType == ScenarioAddTriggerFragment.EXTRA_TRIGGER_SCHEDULE) 
		{
			root = inflater.inflate(R.layout.fragment_scenario_trigger_schedule, container, false);
			mRecurence = (LinearLayout)root.findViewById(R.id.recurenceContainer);
			mWeekdays = root.findViewById(R.id.weekdays);
			mRecurence.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Tapping the recurrence row shows or hides the weekday check boxes.
					if(mWeekdays.getVisibility()==View.VISIBLE) {
						mWeekdays.setVisibility(View.GONE);
					} else {
						mWeekdays.setVisibility(View.VISIBLE);
					}
				}
			});

			mMonday = (CheckBox)root.findViewById(R.id.monday);
			mTuesday = (CheckBox)root.findViewById(R.id.tuesday);
			mWednesday = (CheckBox)root.findViewById(R.id.wednesday);
			mThursday = (CheckBox)root.findViewById(R.id.thursday);
			mFriday = (CheckBox)root.findViewById(R.id.friday);
			mSaturday = (CheckBox)root.findViewById(R.id.saturday);
			mSunday = (CheckBox)root.findViewById(R.id.sunday);

			// Sets each box from the scenario before the listeners are attached, so this first
			// sync toggles no day.
			mMonday.setChecked(mScenarioDetail.hasDay(Day.MONDAY));
			mTuesday.setChecked(mScenarioDetail.hasDay(Day.TUESDAY));
			mWednesday.setChecked(mScenarioDetail.hasDay(Day.WEDNESDAY));
			mThursday.setChecked(mScenarioDetail.hasDay(Day.THURSDAY));
			mFriday.setChecked(mScenarioDetail.hasDay(Day.FRIDAY));
			mSaturday.setChecked(mScenarioDetail.hasDay(Day.SATURDAY));
			mSunday.setChecked(mScenarioDetail.hasDay(Day.SUNDAY));

			mRecurenceText = (TextView)mRecurence.findViewById(R.id.recurenceText);
			updateRecurenceText();

			mMonday.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Toggles only when the box and the scenario disagree; this keeps a redundant
					// check event from flipping the day twice.
					if(isChecked!=mScenarioDetail.hasDay(Day.MONDAY)) {
						mScenarioDetail.toggleDay(Day.MONDAY);
						updateRecurenceText();
					}
				}
			});
			mTuesday.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked!=mScenarioDetail.hasDay(Day.TUESDAY)) {
						mScenarioDetail.toggleDay(Day.TUESDAY);
						updateRecurenceText();
					}
				}
			});
			mWednesday.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked!=mScenarioDetail.hasDay(Day.WEDNESDAY)) {
						mScenarioDetail.toggleDay(Day.WEDNESDAY);
						updateRecurenceText();
					}
				}
			});
			mThursday.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked!=mScenarioDetail.hasDay(Day.THURSDAY)) {
						mScenarioDetail.toggleDay(Day.THURSDAY);
						updateRecurenceText();
					}
				}
			});
			mFriday.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked!=mScenarioDetail.hasDay(Day.FRIDAY)) {
						mScenarioDetail.toggleDay(Day.FRIDAY);
						updateRecurenceText();
					}
				}
			});
			mSaturday.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked!=mScenarioDetail.hasDay(Day.SATURDAY)) {
						mScenarioDetail.toggleDay(Day.SATURDAY);
						updateRecurenceText();
					}
				}
			});
			mSunday.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked!=mScenarioDetail.hasDay(Day.SUNDAY)) {
						mScenarioDetail.toggleDay(Day.SUNDAY);
						updateRecurenceText();
					}
				}
			});

			mTime = (LinearLayout)root.findViewById(R.id.timeContainer);
			mTimePicker = (TimePicker) root.findViewById(R.id.timePicker);
			mTimePicker.setIs24HourView(true);
			// Any change made with the wheel marks the scenario as having a time, which makes Save
			// copy the picker values.
			mTimePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
				@Override public void onTimeChanged(TimePicker view, int hour, int minute) {
					mScenarioDetail.setTimeEnabled(true);
				}
			});

			mTimeText = (TextView)mTime.findViewById(R.id.timeText);
			updateTimeText();
			mTime.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Closing the picker copies its hour and minute into the scenario and
					// refreshes the label; opening it changes nothing.
					if(mTimePicker.getVisibility()==View.VISIBLE) {
						mTimePicker.setVisibility(View.GONE);
						mScenarioDetail.setHour(mTimePicker.getCurrentHour());
						mScenarioDetail.setMinute(mTimePicker.getCurrentMinute());
						updateTimeText();
					} else {
						mTimePicker.setVisibility(View.VISIBLE);
					}
				}
			});

			// With no time set, the picker keeps its own starting time rather than a value from
			// the scenario.
			if(mScenarioDetail.isTimeEnabled()) {
				mTimePicker.setCurrentHour(mScenarioDetail.getHour());
				mTimePicker.setCurrentMinute(mScenarioDetail.getMinute());
			}

			mSave = (Button)root.findViewById(R.id.save);
			mSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Copies the picker's time only when a time is enabled, so a schedule without
					// a time keeps its stored hour and minute.
					if(mScenarioDetail.isTimeEnabled()) {
						mScenarioDetail.setHour(mTimePicker.getCurrentHour());
						mScenarioDetail.setMinute(mTimePicker.getCurrentMinute());
					}
					goBack();
				}
			});



		} 
		else if (mTriggerType==ScenarioAddTriggerFragment.EXTRA_TRIGGER_WEATHER) 
		{
			root = inflater.inflate(R.layout.fragment_scenario_trigger_weather, container, false);

			LinearLayout weatherList = (LinearLayout)root.findViewById(R.id.container);
			
			// Four rows, one for each weather condition, built in code rather than from the
			// layout.
			mWeatherContainers = new LinearLayout[4];
			
			for(int i=0; i<=3; i++) {
				
				mWeatherContainers[i] = new LinearLayout(getActivity());
				mWeatherContainers[i].setOrientation(LinearLayout.HORIZONTAL);
				mWeatherContainers[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// Padding is given in raw pixels, while the title height below goes through
				// pxFromDp.
				mWeatherContainers[i].setPadding(0, 70, 0, 0);

				TextView textView = new TextView(getActivity());
				textView.setText(Weather.fromId(i+1).getTitle(getActivity()));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				textView.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, pxFromDp(30), 1));
				mWeatherContainers[i].addView(textView);
				
				// A final copy of the loop index that the click listener can capture; it is passed
				// to the weather activity as the condition type.
				final int type = i;
				
				mWeatherContainers[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(ScenarioTriggerWeatherActivity.newIntent(getActivity(), mScenarioDetail, type), RC_WEATHER_TRIGGER);
					}
				});
				
				weatherList.addView(mWeatherContainers[i]);
			}
			
			// A weather id of 0 means no condition is chosen, so no row gets a checkmark.
			if(mScenarioDetail.getWeather().getId()>0) {
				selectWeatherType();
			}

			mSave = (Button)root.findViewById(R.id.btn_continue);
			mSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			
			// The flag is cleared before the dialog is built, so the dialog appears only on the
			// first visit to the weather screen.
			if(PreferencesHelper.isFirstTimeWeather(getActivity())) {
				PreferencesHelper.setFirstTimeWeather(getActivity(), false);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.scenario_add_weather_error);
				builder.setPositiveButton(R.string.scenario_add_configuration_title, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String id = PreferencesHelper.getEasylinkId(getContext());
						String url;
						// An id that contains a dot is used as the host itself; any other id
						// becomes a path segment on a fixed gateway address.
						if (id.contains(".")) {
							url = "http://" + id + "/setup/weather_api.html";
						} else {
							url = "http://home-gateway.example:8090/webapp/2.0.0/" + id + "/setup/weather_api.html";
						}
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}
				});
				builder.setNegativeButton(R.string.scenario_add_weather_done, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing.
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			} 

		} 
		else 
		{
			root = inflater.inflate(R.layout.fragment_scenario_trigger_devices, container, false);
			RecyclerView devicesList = (RecyclerView) root.findViewById(R.id.devices_list);
			devicesList.setAdapter(mDevicesAdapter);
			devicesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
			mSave = (Button)root.findViewById(R.id.save);
			mSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Save the trigger settings on every selected device
					mSave.setClickable(false);
					// Save is made unclickable first, so the user cannot start a second round of
					// requests while one is running.
					int nbTasks = mSelectedDevices.size();

					if(nbTasks != 0) {
						
						// Example: with three devices selected, mTasksToAchieve is 3 and goBack
						// runs on the third successful response.
						mTasksToAchieve = nbTasks;
						mTasksAchieved = 0;
						int devicePosition;
						
						for(int i=0; i<nbTasks; i++) {
							devicePosition = mSelectedDevices.get(i);
							// The loop index, kept only for the log line in the callback.
							final int savedPosition = i;
							Log.i("SLR", "modify device at position " + devicePosition);
							Device device = mDevicesAdapter.mDevices.get(devicePosition);
							// A device gets its low action or its high action from this scenario,
							// never both; the low map is checked first.
							if(mLowActions.get(devicePosition)) {
								device.setTriggerLowScenarioId(mScenarioDetail.getId());
								if(device.getTrigger()==Device.Trigger.TEMPERATURE_SENSOR)
									device.setTriggerLowValue(mActionValues.get(devicePosition));
							} else if(mHighActions.get(devicePosition)){
								device.setTriggerHighScenarioId(mScenarioDetail.getId());
								if(device.getTrigger()==Device.Trigger.TEMPERATURE_SENSOR) {
									device.setTriggerHighValue(mActionValues.get(devicePosition));
								}
							}

							Log.i("SLR", "trying to save device pos " + i);

							// Each request runs on its own; responses can arrive in any order, and
							// only the count decides when to leave.
							mAsyncTaskManager.newTask(EasylinkProvider.updateDevice(device), new OnPostExecute<Void>() {
								@Override
								public void onPostExecute(Response<Void> response) {
									if(response != null && response.error == 0) {
										Log.i("SLR", "Device pos " + savedPosition + " saved");
										mTasksAchieved++;
										Log.i("SLR", "tasks achieved = " + mTasksAchieved + " on " + mTasksToAchieve);
										if(mTasksAchieved>=mTasksToAchieve){
											mSave.setClickable(true);
											goBack();
										}
									} else {
										Log.i("SLR", "request failed on saving device " + mTasksAchieved + " on " + mTasksToAchieve);
										ScenarioAddFragment.createErrorDialog(getActivity(), R.string.scenario_add_error);
										mSave.setClickable(true);
									}
								}
							});
						}
					} else {
						ScenarioAddFragment.createErrorDialog(getActivity(), R.string.heater_add_error_no_device_selected);
						mSave.setClickable(true);
					}
				}
			});
		}

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAsyncTaskManager.onStop(getActivity());
	}


	/**
	 * Shows each filtered device as a row with a switch and, for sensors, a hidden list with three
	 * entries: no command, low action and high action. The choices are written into the fragment's
	 * selection list and maps.
	 */
	private class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

		private List<Device> mDevices;
		private LayoutInflater mInflater;

		public DevicesAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Replaces the list and redraws every row; positions held by the selection list refer to
		 * this list.
		 */
		public void setDevices(List<Device> devices) {
			mDevices = devices;
			notifyDataSetChanged();
		}

		@Override
		public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int position) {
			View view = mInflater.inflate(R.layout.item_device_switch, viewGroup, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ViewHolder viewHolder,final int position) {

			Device device = mDevices.get(position);
			final Trigger trigger = device.getTrigger();

			// A single-action device toggles at once when its row is tapped; any other trigger
			// type shows or hides its command list instead.
			viewHolder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(trigger==Device.Trigger.GENERIC_SINGLE_ACTION) {
						if(viewHolder.theSwitch.isChecked()) {
							viewHolder.theSwitch.setChecked(false);
							// The row has three children only when a command label sits at index
							// 1; that label is the one removed.
							if(viewHolder.container.getChildCount()==3) {
								viewHolder.container.removeViewAt(1);
							}
							mSelectedDevices.remove(new Integer(position));
							// Deselecting writes false instead of removing the key, so the save
							// loop still finds an entry for this position.
							mLowActions.put(position, false);
						} else {
							viewHolder.theSwitch.setChecked(true);
							TextView on = new TextView(getActivity());
							on.setText(R.string.cmd_on);
							viewHolder.container.addView(on, 1);
							if(!mSelectedDevices.contains(position))
								mSelectedDevices.add(new Integer(position));
							mLowActions.put(position, true);
						}
					} else
						viewHolder.commands.setVisibility(viewHolder.commands.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});

			viewHolder.name.setText(device.getName());
			// A recycled holder drops the previous device's commands, label and switch state.
			viewHolder.commands.removeAllViews();
			viewHolder.commands.setVisibility(View.GONE);
			if(viewHolder.container.getChildCount()==3) {
				viewHolder.container.removeViewAt(1);
			}
			// Reflects only the selection made on this screen; a stored trigger further down can
			// still turn the switch on.
			viewHolder.theSwitch.setChecked(mSelectedDevices.contains(position));

			String highAction = null;
			String lowAction = null;

			// Door sensors label their actions by trigger type, while temperature and on/off
			// devices use value labels; other devices get no command list.
			if(trigger==Trigger.DOOR_SENSOR) {
				highAction = trigger.getHighActionLabel(getActivity(),device.getTriggerType());
				lowAction = trigger.getLowActionLabel(getActivity(),device.getTriggerType());
			} else if(trigger==Trigger.TEMPERATURE_SENSOR || trigger==Trigger.ON_OFF_ACTION) {
				highAction = trigger.getHighValueLabel(getActivity());
				lowAction = trigger.getLowValueLabel(getActivity());
			}

			// Order matters: selectCommand(min, ...) reads the label at child 1 for low and child
			// 2 for high, with no command at child 0.
			if(highAction!=null) {
				int padding = 20;

				TextView noCommand = new TextView(getActivity());
				noCommand.setText(R.string.cmd_null);
				noCommand.setPadding(padding, padding, padding, padding);
				// Choosing no command clears the selection and writes false to both the low and
				// the high map for this position.
				noCommand.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						viewHolder.commands.setVisibility(View.GONE);
						viewHolder.theSwitch.setChecked(false);
						if(viewHolder.container.getChildCount()==3) {
							viewHolder.container.removeViewAt(1);
						}
						mSelectedDevices.remove(new Integer(position));
						mLowActions.put(position, false);
						mHighActions.put(position, false);
					}
				});
				viewHolder.commands.addView(noCommand);

				TextView low = new TextView(getActivity());
				low.setText(lowAction);
				low.setPadding(padding, padding, padding, padding);
				low.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Temperature sensors ask for a threshold before selecting; other devices
						// select the tapped action at once.
						if(trigger==Trigger.TEMPERATURE_SENSOR) {
							viewHolder.showTemperatureDialog(true, position);
						} else {
							viewHolder.selectCommand(true,position,true);
						}
					}
				});
				viewHolder.commands.addView(low);

				TextView high = new TextView(getActivity());
				high.setText(highAction);
				high.setPadding(padding, padding, padding, padding);
				high.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(trigger==Trigger.TEMPERATURE_SENSOR) {
							viewHolder.showTemperatureDialog(false, position);
						} else {
							viewHolder.selectCommand(false,position,true);
						}
					}
				});
				viewHolder.commands.addView(high);
			}

			// Shows a trigger already stored on the device for this scenario. refreshList is
			// false, so only the row changes and the selection list and maps stay as they were.
			if(device.getTriggerLowScenarioId()==mScenarioDetail.getId()) {
				if(trigger==Trigger.TEMPERATURE_SENSOR) {
					// Example: a stored low value of 18 shows the label "Min : 18°C".
					viewHolder.selectCommand("Min : "+device.getTriggerLowValue()+"\u00b0C", true, position,false);
				}
				else if(trigger==Trigger.GENERIC_SINGLE_ACTION) {
					viewHolder.selectCommand(getString(R.string.cmd_on), true, position,false);
				} else 
					viewHolder.selectCommand(true, position,false);
			} else if(device.getTriggerHighScenarioId()==mScenarioDetail.getId()) {
				if(trigger==Trigger.TEMPERATURE_SENSOR) {
					viewHolder.selectCommand("Max : "+device.getTriggerHighValue()+"\u00b0C", false, position,false);
				} else 
					viewHolder.selectCommand(false, position,false);
			}

		}

		@Override
		public int getItemCount() {
			return mDevices != null ? mDevices.size() : 0;
		}

		class ViewHolder extends RecyclerView.ViewHolder {

			private LinearLayout container;
			private TextView name;
			private SwitchCompat theSwitch;
			private LinearLayout commands;

			public ViewHolder(View itemView) {
				super(itemView);
				container = (LinearLayout)itemView.findViewById(R.id.container);
				name = (TextView)itemView.findViewById(R.id.device_name);
				theSwitch = (SwitchCompat)itemView.findViewById(R.id.device_switch);
				commands = (LinearLayout)itemView.findViewById(R.id.device_commands);
			}


			/**
			 * Asks for a signed whole number and selects the low action when min is true, the high
			 * action when it is false.
			 */
			public void showTemperatureDialog(final boolean min, final int position) {
				String s;
				if(min)
					s = "Min";
				else
					s = "Max";

				final String text = s;

				final EditText temp = new EditText(getActivity());
				temp.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				temp.setHint(s+" (\u00b0C)");

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getResources().getString(R.string.weather_temperature));
				builder.setView(temp);     
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { 
						// Example: entering -5 for a minimum shows "Min : -5°C" and stores -5
						// under this position, which Save copies to the device's low value.
						int temperature = 0;
						// Empty or non-numeric input selects nothing.
						try { temperature = Integer.parseInt(temp.getText().toString()); }   
						catch(NumberFormatException nfe) { return; } 
						String text2 = text+" : "+temperature+"\u00b0C";
						selectCommand(text2, min, position,true);
						mActionValues.put(position, temperature); 

					}
				});
				builder.show();
			}

			/**
			 * Uses the text of the command entry as the label: child 1 for low, child 2 for high.
			 */
			public void selectCommand(boolean min, int position, boolean refreshList) {
				String text = ((TextView)commands.getChildAt(min ? 1 : 2)).getText().toString();
				selectCommand(text, min, position, refreshList);
			}

			/**
			 * Puts the label in the row at index 1, replacing any label already there, and closes
			 * the command list.
			 */
			public void selectCommand(String text, boolean min, int position, boolean refreshList) {
				TextView tmp = new TextView(getActivity());
				tmp.setText(text);
				commands.setVisibility(View.GONE);
				theSwitch.setChecked(true);
				if(container.getChildCount()==3)
					container.removeViewAt(1);
				container.addView(tmp, 1);

				// Only user choices pass true; a true min sets the low map to true and the high
				// map to false, and a false min does the opposite.
				if(refreshList) {
					if(!mSelectedDevices.contains(position))
						mSelectedDevices.add(position);
					mLowActions.put(position, min);
					mHighActions.put(position, !min);
				}
			}


		}
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK result is handled; a cancelled weather activity leaves the scenario and
		// the checkmarks unchanged.
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode==Activity.RESULT_OK) {
			
			// Removes the checkmark from the old condition's row before the scenario is replaced,
			// so only one row shows a checkmark.
			if(mScenarioDetail.getWeather().getId()>0) {
				if(mWeatherContainers[mScenarioDetail.getWeather().getId()-1].getChildCount()>1) {
					mWeatherContainers[mScenarioDetail.getWeather().getId()-1].removeViewAt(1);
				}
			}
			// The returned scenario replaces the local one, so later edits and goBack use the
			// weather activity's version.
			mScenarioDetail = data.getParcelableExtra("ARG_SCENARIO");
			if(mTriggerType==ScenarioAddTriggerFragment.EXTRA_TRIGGER_WEATHER) {
				selectWeatherType();
			}
		}
	}



	/**
	 * Builds the label from the first three letters of each set day's string, lowercased, each
	 * followed by a space, in Monday-to-Sunday order.
	 */
	private void updateRecurenceText() {

		Day[] days = {Day.MONDAY, Day.TUESDAY, Day.WEDNESDAY, Day.THURSDAY, Day.FRIDAY, Day.SATURDAY, Day.SUNDAY};
		int[] dayResIds = {R.string.monday,R.string.tuesday,R.string.wednesday,R.string.thursday,R.string.friday,R.string.saturday,R.string.sunday};

		String text = "";
		for(int i=0; i<7; i++) {
			if(mScenarioDetail.hasDay(days[i]))
				text += getString(dayResIds[i]).substring(0,3).toLowerCase()+" ";
		}

		mRecurenceText.setText(text);
	}

	private void updateTimeText() {
		// With no time set, the label shows a prompt instead of a time.
		if(!mScenarioDetail.isTimeEnabled())
			mTimeText.setText(R.string.schedule_choose_time);
		else {
			String hour,minute;
			// Zero-pads single digits: hour 7 and minute 5 give "07h05", and hour 14 with minute
			// 30 gives "14h30".
			if(mScenarioDetail.getHour() < 10) hour = "0"+mScenarioDetail.getHour();
			else hour = ""+mScenarioDetail.getHour();
			if(mScenarioDetail.getMinute() < 10) minute = "0"+mScenarioDetail.getMinute();
			else minute = ""+mScenarioDetail.getMinute();

			mTimeText.setText(hour+"h"+minute);
		}
	}

	/**
	 * Scales dp by the screen density and truncates; for example, 30 dp at density 2.0 gives 60
	 * px.
	 */
	private int pxFromDp(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getActivity().getResources().getDisplayMetrics());
	}

	/**
	 * Adds a checkmark after the title of the row for the current weather id; the caller must make
	 * sure the id is above 0.
	 */
	private void selectWeatherType() {
		
		ImageView imageView = new ImageView(getActivity());
		imageView.setImageResource(R.drawable.whitecheckmark);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(pxFromDp(30), pxFromDp(30)));
		mWeatherContainers[mScenarioDetail.getWeather().getId()-1].addView(imageView);
	}

	/**
	 * Returns the scenario and the trigger type as an RESULT_OK result and finishes the activity,
	 * which ends every path through this screen.
	 */
	private void goBack() {
		Log.i("SLR", "Go back to previous activity");
		Intent intent = new Intent();
		intent.putExtra("ARG_SCENARIO", mScenarioDetail);
		intent.putExtra("EXTRA_TRIGGER_TYPE", mTriggerType);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}
}
