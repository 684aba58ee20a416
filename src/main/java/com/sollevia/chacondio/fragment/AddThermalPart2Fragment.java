/*
 * Lets the user lay out a thermostat's weekly plan. Each day is a column of rows, one row per
 * slot, showing its start time and either a temperature with a matching mode icon (NORMAL
 * thermostats) or a mode icon alone. A horizontal picker chooses the visible day. Tapping a row
 * opens AddThermalPart3Activity for that slot; the thermostat it returns replaces the local one,
 * and the row is then redrawn and moved into time order. For NORMAL thermostats the heating
 * presets are loaded first, and once known they drive both the default plan and the icon each
 * temperature maps to. The repeat button copies the shown day to every day, and continue saves the
 * thermostat and closes the activity on success.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.AddThermalPart3Activity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.provider.ConfigGroup;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;
import com.wefika.horizontalpicker.HorizontalPicker;

import java.util.Map;

/**
 * Row views inside each day layout are kept in the same order as that day's slot indexes, so child
 * i of a day layout shows slot i; updateLine, updateLineAndSort and the row click handler all rely
 * on this pairing.
 */
public class AddThermalPart2Fragment extends Fragment implements HorizontalPicker.OnItemSelected {

    /**
     * Bundle keys for the factory arguments; onActivityResult also reads the edited thermostat
     * back under ARG_THERMOSTAT.
     */
    private static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";
    private static final String ARG_TYPE_CHANGED = "ARG_TYPE_CHANGED";
    private static final String ARG_IS_NEW = "ARG_IS_NEW";

    Thermostat mThermostat;
    boolean mTypeChanged;
    boolean mIsNew;

    /**
     * Indexes shared by mModes and mTemperatures; getModeIdFromTemperature and getModeIdFromMode
     * return one of them.
     */
    private static final int MODE_HOLIDAY = 0;
    private static final int MODE_MANUAL = 1;
    private static final int MODE_ECO = 2;
    private static final int MODE_COMFORT = 3;

    Button mRepeat;
    Button mContinue;

    /**
     * One vertical layout per day, with only the one at mDay visible; mDay starts at 0, matching
     * the layout left visible when the views are built.
     */
    LinearLayout[] dayLayouts;
    int mDay;

    ThermostatStatus.Mode[] mModes;

    private EasyLinkLoaderCallback<Map<String, String>> mModesLoaderCallback;
    /**
     * Preset temperatures by mode index; only comfort, holiday and eco are filled from the loader,
     * and the manual entry stays 0.
     */
    private int[] mTemperatures;
    private boolean mTemperaturesInitialized;

    protected AsyncTaskManager mAsyncTaskManager;

    /**
     * A factory constructor.
     *
     * @param thermostat  a thermostat
     * @param typeChanged true if the type has changed, false otherwise.
     * @param isNew       true if the thermostat is new, false otherwise.
     * @return a new AddThermalPart2Fragment
     */
    public static AddThermalPart2Fragment newInstance(Thermostat thermostat, boolean typeChanged, boolean isNew) {
        // The values go into the argument bundle so onCreate can read them back, including when
        // the fragment is recreated.
        AddThermalPart2Fragment fragment = new AddThermalPart2Fragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_THERMOSTAT, thermostat);
        args.putBoolean(ARG_TYPE_CHANGED, typeChanged);
        args.putBoolean(ARG_IS_NEW, isNew);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThermostat = getArguments().getParcelable(ARG_THERMOSTAT);
        mTypeChanged = getArguments().getBoolean(ARG_TYPE_CHANGED);
        mIsNew = getArguments().getBoolean(ARG_IS_NEW);
        // All four presets start at 0 until the heating config arrives, so rows built before then
        // get 0 as their default temperature.
        mTemperatures = new int[4];
        mTemperaturesInitialized = false;
        mModesLoaderCallback = new EasyLinkLoaderCallback<Map<String, String>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<Map<String, String>>> responseLoader, Response<Map<String, String>> response) {
                super.onLoadFinished(responseLoader, response);
                // Only a successful response with data fills the presets; each of the three keys
                // must hold a decimal integer, otherwise Integer.parseInt throws. updateAll then
                // redraws every row and may reset the plan.
                if (response.data != null && response.error == 0) {
                    mTemperatures[MODE_COMFORT] = Integer.parseInt(response.data.get("h_comfort"));
                    mTemperatures[MODE_HOLIDAY] = Integer.parseInt(response.data.get("h_holiday"));
                    mTemperatures[MODE_ECO] = Integer.parseInt(response.data.get("h_eco"));
                    mTemperaturesInitialized = true;
                    updateAll();
                }

            }
        };
        // The child fragment manager ties the save task to this fragment; it is started in
        // onCreateView and stopped in onDestroyView.
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

        // Maps each mode index to its enum so updateLine can pick the icon for a temperature.
        mModes = new ThermostatStatus.Mode[4];
        mModes[MODE_HOLIDAY] = ThermostatStatus.Mode.HOLIDAY;
        mModes[MODE_MANUAL] = ThermostatStatus.Mode.MANUAL;
        mModes[MODE_ECO] = ThermostatStatus.Mode.ECO;
        mModes[MODE_COMFORT] = ThermostatStatus.Mode.COMFORT;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only NORMAL thermostats need temperature presets; for other types the loader never runs,
        // so updateAll is not called and the rows keep the values set while the views were built.
        if (mThermostat.getType() == Thermostat.Type.NORMAL) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("ARG_CALLABLE", EasylinkProvider.getConfigGroup(ConfigGroup.HEATING));
            getLoaderManager().initLoader(0, arguments, mModesLoaderCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_add_thermal_part2, container, false);
        HorizontalPicker picker = (HorizontalPicker) root.findViewById(R.id.picker);
        picker.setOnItemSelectedListener(this);

        LinearLayout mainLayout = new LinearLayout(getActivity());
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mainLayout.setPadding(20, 0, 0, 0);

        dayLayouts = new LinearLayout[Thermostat.DAYS];

        for (int d = 0; d < Thermostat.DAYS; d++) {
            LinearLayout dayLayout = new LinearLayout(getActivity());
            dayLayout.setOrientation(LinearLayout.VERTICAL);
            dayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Only the first day starts visible, matching mDay = 0.
            if (d != 0)
                dayLayout.setVisibility(View.GONE);

            for (int g = 0; g < Thermostat.GROUPS; g++) {
                // Fills unset slots, and every slot after a type change, with the default plan
                // before the row reads them.
                Thermostat.PlanificationSlot slot = getAndInitPlanificationSlot(d, g);

                LinearLayout groupLayout = new LinearLayout(getActivity());
                groupLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                groupLayout.setPadding(0, 40, 0, 40);

                // Row layout: child 0 is this time text, child 1 the mode icon, and child 2 the
                // temperature text (NORMAL thermostats only); updateLine and updateLineAndSort
                // read the children by these indexes.
                TextView time = new TextView(getActivity());
                time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
                time.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f));
                time.setText(slot.getTime());
                groupLayout.addView(time);

                ImageView image = new ImageView(getActivity());
                groupLayout.addView(image);


                if (mThermostat.getType() == Thermostat.Type.NORMAL) {
                    // Starts on the manual icon; updateLine replaces it with the preset's icon
                    // once the temperatures are loaded.
                    image.setImageResource(mModes[MODE_MANUAL].getDrawableResId());
                    image.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f));

                    TextView temp = new TextView(getActivity());
                    temp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
                    temp.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f));
                    temp.setText(slot.getTemperature() + "°");
                    groupLayout.addView(temp);
                } else {
                    image.setImageResource(slot.getMode().getDrawableResId());
                    // With no temperature column, the icon takes the half width that the icon and
                    // temperature would otherwise share.
                    image.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
                }

                dayLayout.addView(groupLayout);

                groupLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The group is looked up from the row's current position rather than fixed
                        // when the listener was made, because sorting moves rows between
                        // positions.
                        int group = dayLayouts[mDay].indexOfChild(view);
                        Thermostat.PlanificationSlot slot = mThermostat.getPlannificationSlot(mDay, group);
                        int i;

                        // The editor receives the slot's mode index, derived from the temperature
                        // for NORMAL thermostats and from the stored mode otherwise.
                        if (mThermostat.getType() == Thermostat.Type.NORMAL)
                            i = getModeIdFromTemperature(slot.getTemperature());
                        else
                            i = getModeIdFromMode(slot.getMode());

                        // The request code 0 is not checked in onActivityResult; the result
                        // carries the edited thermostat, day and group.
                        startActivityForResult(AddThermalPart3Activity.newIntent(getActivity(), mThermostat, mDay, group, getMinTime(mDay, group), getMaxTime(mDay, group), i), 0);
                    }
                });

                dayLayouts[d] = dayLayout;
            }

            mainLayout.addView(dayLayout);
        }

        // Inserted at index 1 of the inflated root, after its first child.
        root.addView(mainLayout, 1);

        mContinue = (Button) root.findViewById(R.id.btn_continue);
        mContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the whole thermostat; on a null result or a non-zero error code an error
                // dialog appears and the user stays here, otherwise the activity finishes with
                // RESULT_OK.
                mAsyncTaskManager.newTask(EasylinkProvider.saveThermostat(mThermostat), new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> result) {
                        if (result == null || result.error != 0) {
                            ScenarioAddFragment.createErrorDialog(getActivity(), R.string.easylink_connection_error2);
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                });
            }
        });

        mRepeat = (Button) root.findViewById(R.id.btn_repeat);
        mRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For each group the shown day's slot is the source. Every day, the shown one
                // included, receives its time and either its temperature (NORMAL) or its mode, and
                // each row is redrawn, even on hidden days.
                for (int g = 0; g < Thermostat.GROUPS; g++) {
                    Thermostat.PlanificationSlot repeat = mThermostat.getPlannificationSlot(mDay, g);

                    for (int d = 0; d < Thermostat.DAYS; d++) {
                        Thermostat.PlanificationSlot slot = mThermostat.getPlannificationSlot(d, g);
                        slot.setTime(repeat.getHour(), repeat.getMinute());

                        if (mThermostat.getType() == Thermostat.Type.NORMAL)
                            slot.setTemperature(repeat.getTemperature());
                        else
                            slot.setMode(repeat.getMode());

                        updateLine(d, g);
                    }
                }
            }
        });

        // Paired with onStop in onDestroyView; runs each time the view is created.
        mAsyncTaskManager.onStart(getActivity());
        return root;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAsyncTaskManager.onStop(getActivity());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemSelected(int index) {
        // Hides the previous day before switching; index must lie in 0..DAYS-1 since it indexes
        // dayLayouts directly.
        dayLayouts[mDay].setVisibility(View.GONE);
        mDay = index;
        dayLayouts[mDay].setVisibility(View.VISIBLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Day and group fall back to 0 if the extras are absent.
            int day = data.getIntExtra("ARG_DAY", 0);
            int group = data.getIntExtra("ARG_GROUP", 0);
            // The whole thermostat is replaced by the copy the editor returned; then only the
            // edited row is redrawn and moved into time order.
            mThermostat = data.getParcelableExtra(ARG_THERMOSTAT);

            updateLineAndSort(day, group);
        }
    }

    /**
     * Returns the min time value.
     *
     * @param day   a day
     * @param group a group
     * @return a min time value
     */
    private int getMinTime(int day, int group) {
        // Returns -1 whatever the day or group; it is passed to the editor as the lower time
        // bound.
        return -1;
    }

    /**
     * Returns the max time value.
     *
     * @param day   a day
     * @param group a group
     * @return a max time value
     */
    private int getMaxTime(int day, int group) {
        // Returns 96 whatever the day or group; it is passed to the editor as the upper time
        // bound.
        return 96;
    }

    /**
     * Resets the slots to the default schedule (a new plan) and updates the view.
     */
    private void updateAll() {
        // The default plan is written only for a new thermostat, or a NORMAL one whose type just
        // changed. It repeats the defaults of getAndInitPlanificationSlot, now with the loaded
        // preset temperatures instead of the zeros used while the views were built.
        if (mIsNew || (mTypeChanged && mThermostat.getType() == Thermostat.Type.NORMAL)) {
            for (int d = 0; d < Thermostat.DAYS; d++) {
                for (int g = 0; g < Thermostat.GROUPS; g++) {
                    Thermostat.PlanificationSlot slot = mThermostat.getPlannificationSlot(d, g);
                    switch (g) {
                        case 0:
                            slot.setTime(7, 0);
                            slot.setTemperature(mTemperatures[MODE_COMFORT]);
                            break;
                        case 1:
                            slot.setTime(8, 0);
                            slot.setTemperature(mTemperatures[MODE_ECO]);
                            break;
                        case 2:
                            slot.setTime(18, 0);
                            slot.setTemperature(mTemperatures[MODE_COMFORT]);
                            break;
                        case 3:
                            slot.setTime(22, 0);
                            slot.setTemperature(mTemperatures[MODE_ECO]);
                            break;
                    }
                    updateLine(d, g);
                }
            }
        } else {
            // A kept plan: each row's icon follows its own temperature, now that the presets are known.
            for (int d = 0; d < Thermostat.DAYS; d++)
                for (int g = 0; g < Thermostat.GROUPS; g++)
                    updateLine(d, g);
        }
    }

    /**
     * Updates a line.
     *
     * @param day   a day
     * @param group a group
     */
    private void updateLine(int day, int group) {
        // Redraws row (day, group) from the slot at the same index, which holds only while row
        // order matches slot order.
        LinearLayout groupLayout = (LinearLayout) dayLayouts[day].getChildAt(group);
        Thermostat.PlanificationSlot slot = mThermostat.getPlannificationSlot(day, group);

        ((TextView) groupLayout.getChildAt(0)).setText(slot.getTime());
        if (mThermostat.getType() == Thermostat.Type.NORMAL) {
            ((TextView) groupLayout.getChildAt(2)).setText(slot.getTemperature() + "°");
        }

        ThermostatStatus.Mode mode;

        // A NORMAL slot's icon comes from the preset its temperature equals; a temperature
        // matching no preset shows the manual icon.
        if (mThermostat.getType() == Thermostat.Type.NORMAL)
            mode = mModes[getModeIdFromTemperature(slot.getTemperature())];
        else
            mode = slot.getMode();

        ((ImageView) groupLayout.getChildAt(1)).setImageResource(mode.getDrawableResId());
    }

    /**
     * Updates a line and sort.
     *
     * @param day   a day
     * @param group a group
     */
    private void updateLineAndSort(int day, int group) {
        // Redraws the edited row, then resolves time clashes and moves the row into time order
        // within its day. Each row move is matched by value swaps through exchangeSlots, so row i
        // keeps showing slot i. Example with slots 7:00, 8:00, 18:00, 22:00 and group 0 edited to
        // 19:00: the slots at g=1 and g=2 are earlier but higher-indexed, so the row and its
        // values step to index 1 and then 2, leaving 8:00, 18:00, 19:00, 22:00.
        updateLine(day, group);

        LinearLayout groupLayout = (LinearLayout) dayLayouts[day].getChildAt(group);
        Thermostat.PlanificationSlot slot = mThermostat.getPlannificationSlot(day, group);

        // Set when any other slot had the same time; the user is warned after the loop, and the
        // loop keeps going instead of stopping at the first backward move.
        boolean wasEquals = false;

        for (int g = 0; g < Thermostat.GROUPS; g++) {
            if (g == group)
                continue;

            Thermostat.PlanificationSlot slot2 = mThermostat.getPlannificationSlot(day, g);

            // On a clash the edited slot moves by a quarter hour, normally forward: both at 8:30
            // gives 8:45, and both at 22:45 gives 23:00.
            if (slot.getTime().equals(slot2.getTime())) {
                // A clash at 23:45 cannot move forward, so the edited slot moves back. It takes
                // 23:30 if the previous slot (skipping the edited one) is not at 23:30, and 23:15
                // if only that one is. If slots sit at 23:15, 23:30 and 23:45, it takes 23:00 at
                // the top of the day.
                if (slot2.getHour() == 23 && slot2.getMinute() == 45) {
                    // step skips over the edited slot's own index when looking at the previous
                    // group.
                    int step = g - 1 == group ? 2 : 1;
                    Thermostat.PlanificationSlot slot3 = g - step >= 0 ? mThermostat.getPlannificationSlot(day, g - step) : null;
                    if (slot3 != null && slot3.getHour() == 23 && slot3.getMinute() == 30) {
                        int step2 = g - step - 1 == group ? step + 2 : step + 1;
                        Thermostat.PlanificationSlot slot4 = g - step2 >= 0 ? mThermostat.getPlannificationSlot(day, g - step2) : null;
                        if (slot4 != null && slot4.getHour() == 23 && slot4.getMinute() == 15) {
                            // Moves the row to the first position, bubbles the edited values down
                            // to index 0, then copies those values into slot4.
                            slot.setTime(23, 0);
                            ((TextView) groupLayout.getChildAt(0)).setText(slot.getTime());
                            dayLayouts[day].removeView(groupLayout);
                            dayLayouts[day].addView(groupLayout, 0);

                            Thermostat.PlanificationSlot tmp = copySlot(slot);

                            for (int i = group; i > 0; i--)
                                exchangeSlots(day, i, i - 1);

                            setSlotValues(slot4, tmp);
                            break;
                        } else {
                            // Takes 23:15 and swaps row and values with the slot at g - step, the
                            // one found at 23:30.
                            slot.setTime(23, 15);
                            ((TextView) groupLayout.getChildAt(0)).setText(slot.getTime());
                            dayLayouts[day].removeView(groupLayout);
                            dayLayouts[day].addView(groupLayout, g - step);

                            exchangeSlots(day, g - step, group);
                            break;
                        }
                    } else {
                        slot.setTime(23, 30);
                    }
                } else {
                    // The times are equal here, so slot.getHour() is also slot2's hour.
                    int hour = slot2.getMinute() == 45 ? slot2.getHour() + 1 : slot.getHour();
                    int minute = slot2.getMinute() == 45 ? 0 : slot2.getMinute() + 15;
                    slot.setTime(hour, minute);
                }
                ((TextView) groupLayout.getChildAt(0)).setText(slot.getTime());
                wasEquals = true;
            }

            // The edited slot is now earlier than a lower-indexed slot. Its row is inserted at g
            // and its values bubble down from group to g by adjacent swaps, pushing the slots in
            // between one place later.
            if (isSlotBefore(slot, slot2) && group > g) {
                dayLayouts[day].removeView(groupLayout);
                dayLayouts[day].addView(groupLayout, g);

                Thermostat.PlanificationSlot tmp = copySlot(slot);

                for (int i = group; i > g; i--)
                    exchangeSlots(day, i, i - 1);

                setSlotValues(slot2, tmp);

                // Without a clash one backward move is enough; after a clash the remaining groups
                // are still checked.
                if (!wasEquals)
                    break;
            } else if (isSlotBefore(slot2, slot) && g > group) {
                dayLayouts[day].removeView(groupLayout);
                dayLayouts[day].addView(groupLayout, g);

                exchangeSlots(day, g, group);
                group = g;
                slot = slot2;
            }
        }


        // Warns once, however many clashes were found.
        if (wasEquals)
            ScenarioAddFragment.createErrorDialog(getActivity(), R.string.heater_add_error);
    }

    /**
     * Compares the times of two slots.
     *
     * @param slot1 the first slot to compare
     * @param slot2 the second slot to compare
     * @return true if the slot 1 is before the slot 2, false otherwise.
     */
    private boolean isSlotBefore(Thermostat.PlanificationSlot slot1, Thermostat.PlanificationSlot slot2) {
        // Strict order by hour, then minute; equal times give false both ways, e.g. 8:15 before
        // 8:30 is true and 8:30 before 8:30 is false.
        return (slot1.getHour() < slot2.getHour() || (slot1.getHour() == slot2.getHour() && slot1.getMinute() < slot2.getMinute()));
    }

    /**
     * Exchange two groups.
     *
     * @param day    a day
     * @param group1 a group
     * @param group2 a second group
     */
    private void exchangeSlots(int day, int group1, int group2) {
        Thermostat.PlanificationSlot slot1 = mThermostat.getPlannificationSlot(day, group1);
        Thermostat.PlanificationSlot slot2 = mThermostat.getPlannificationSlot(day, group2);

        // The copy keeps slot1's values while slot1 is overwritten from slot2.
        Thermostat.PlanificationSlot tmp = copySlot(slot1);

        setSlotValues(slot1, slot2);
        setSlotValues(slot2, tmp);
    }

    /**
     * Copies the time and temperature (a pilot slot's mode, the same value) of a slot.
     *
     * @param slot the slot to copy
     * @return the new slot
     */
    private Thermostat.PlanificationSlot copySlot(Thermostat.PlanificationSlot slot) {
        Thermostat.PlanificationSlot copy = new Thermostat.PlanificationSlot();
        copy.setTime(slot.getTime());
        copy.setTemperature(slot.getTemperature());
        return copy;
    }

    /**
     * Set the values of a slot.
     *
     * @param slot1 the slot to set the values of
     * @param slot2 the slot from which to get the values
     */
    private void setSlotValues(Thermostat.PlanificationSlot slot1, Thermostat.PlanificationSlot slot2) {
        // Time is always copied. Temperature is copied for NORMAL thermostats, the mode for the others.
        slot1.setTime(slot2.getTime());
        if (mThermostat.getType() == Thermostat.Type.NORMAL)
            slot1.setTemperature(slot2.getTemperature());
        else
            slot1.setMode(slot2.getMode());
    }

    /**
     * Finds the mode matching a temperature.
     *
     * @param temp a temperature
     * @return the mode id which has the same temperature
     */
    private int getModeIdFromTemperature(int temp) {
        // Checked in the order comfort, holiday, eco, so when two presets share a temperature the
        // earlier one wins; before the presets load all are 0, so a temperature of 0 maps to
        // comfort.
        return temp == mTemperatures[MODE_COMFORT] ?
                MODE_COMFORT : temp == mTemperatures[MODE_HOLIDAY] ?
                MODE_HOLIDAY : temp == mTemperatures[MODE_ECO] ? MODE_ECO : MODE_MANUAL;
    }

    /**
     * Finds the mode id of a mode.
     *
     * @param mode a mode
     * @return the mode id which is equals to the parameter's value
     */
    private int getModeIdFromMode(ThermostatStatus.Mode mode) {
        // Any mode other than these three, manual included, maps to MODE_MANUAL.
        return mode.equals(ThermostatStatus.Mode.COMFORT) ?
                MODE_COMFORT : mode.equals(ThermostatStatus.Mode.HOLIDAY) ?
                MODE_HOLIDAY : mode.equals(ThermostatStatus.Mode.ECO) ? MODE_ECO : MODE_MANUAL;
    }

    /**
     * Returns a slot, set to the default schedule if the type changed or it is not set yet.
     *
     * @param day    a day
     * @param group  a group
     * @return the slot
     */
    private Thermostat.PlanificationSlot getAndInitPlanificationSlot(int day, int group) {
        Thermostat.PlanificationSlot slot = mThermostat.getPlannificationSlot(day, group);

        // A slot counts as unset when its hour and temperature are both 0, and a type change
        // resets every slot regardless. Defaults are 7:00 comfort, 8:00 eco, 18:00 comfort and
        // 22:00 eco; groups past 3 are left as they are.
        if (mTypeChanged || (slot.getHour() == 0 && slot.getTemperature() == 0)) {
            if (mThermostat.getType() == Thermostat.Type.NORMAL) {
                switch (group) {
                    case 0:
                        slot.setTime(7, 0);
                        // These read mTemperatures, which are still 0 when called from
                        // onCreateView before the presets load; updateAll later writes the loaded
                        // values for new or retyped thermostats.
                        slot.setTemperature(mTemperatures[MODE_COMFORT]);
                        break;
                    case 1:
                        slot.setTime(8, 0);
                        slot.setTemperature(mTemperatures[MODE_ECO]);
                        break;
                    case 2:
                        slot.setTime(18, 0);
                        slot.setTemperature(mTemperatures[MODE_COMFORT]);
                        break;
                    case 3:
                        slot.setTime(22, 0);
                        slot.setTemperature(mTemperatures[MODE_ECO]);
                        break;
                }
            } else {
                switch (group) {
                    case 0:
                        slot.setTime(7, 0);
                        slot.setMode(ThermostatStatus.Mode.COMFORT);
                        break;
                    case 1:
                        slot.setTime(8, 0);
                        slot.setMode(ThermostatStatus.Mode.ECO);
                        break;
                    case 2:
                        slot.setTime(18, 0);
                        slot.setMode(ThermostatStatus.Mode.COMFORT);
                        break;
                    case 3:
                        slot.setTime(22, 0);
                        slot.setMode(ThermostatStatus.Mode.ECO);
                        break;
                }
            }
        }
        return slot;
    }
}
