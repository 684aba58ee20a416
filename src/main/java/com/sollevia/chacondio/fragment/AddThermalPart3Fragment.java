/*
 * Edits one planning slot of a thermostat, picked by day and group, and hands the edited
 * thermostat back to the calling activity. onCreate reads the arguments and builds the loader
 * callback, onActivityCreated starts that loader to fetch the heating presets, and onCreateView
 * wires the mode carousel, the time picker, the temperature buttons and Confirm. Carousel
 * positions, the MODE_* constants and the mTemperatures indexes share one order (holiday, manual
 * or off, eco, comfort), so a position is used directly as an index. Nothing is written to the
 * slot before Confirm, except the mode for non-NORMAL thermostats, which is set on each selection.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.adapter.ModeCarouselAdapter;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.Thermostat.PlanificationSlot;
import com.sollevia.chacondio.api.model.Thermostat.Type;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.model.ThermostatStatus.Mode;
import com.sollevia.chacondio.api.provider.ConfigGroup;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;
import com.sollevia.chacondio.widget.Photo;

import fr.rolandl.carousel.Carousel;
import fr.rolandl.carousel.CarouselBaseAdapter;
import fr.rolandl.carousel.CarouselBaseAdapter.OnItemClickListener;
import fr.rolandl.carousel.CarouselBaseAdapter.OnItemLongClickListener;
import fr.rolandl.carousel.CarouselBaseAdapter.OnItemSelectedListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddThermalPart3Fragment extends Fragment implements OnItemClickListener, OnItemLongClickListener {

    /**
     * Argument keys; the thermostat, day and group keys are reused as extras of the result Intent.
     */
    private static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";
    private static final String ARG_DAY = "ARG_DAY";
    private static final String ARG_GROUP = "ARG_GROUP";
    private static final String ARG_MIN_TIME = "ARG_MIN_TIME";
    private static final String ARG_MODE_ID = "ARG_MODE_ID";

    public static final int MODE_MANUAL = 1;
    private static final int MODE_ECO = 2;
    private static final int MODE_COMFORT = 3;
    private static final int MODE_HOLIDAY = 0;

    private static final int TIME_PICKER_INTERVAL = 15; //In minutes
    /** Minutes per step of the picker's minute spinner: TIME_PICKER_INTERVAL once it is shrunk, else 1. */
    private int mMinuteStep = 1;

    private boolean mIgnoreEvent = false;

    private TimePicker mTimePicker;
    ModeCarouselAdapter mCarouselAdapter;
    TextView mTime, mTemperature;
    List<Photo> mPhotos;
    int mDay, mGroup, mTemperatureInt;
    Carousel mCarousel;
    Thermostat mThermostat;

    ThermostatStatus.Mode[] mModes;
    int mSelectedPosition;

    Button mPlus, mLess, mConfirm;

    private EasyLinkLoaderCallback<Map<String, String>> mModesLoaderCallback;
    private int[] mTemperatures;
    private boolean mTemperaturesInitialized;

    /**
     * Starts loader 0 with the HEATING config group; mModesLoaderCallback must already exist,
     * which onCreate guarantees because it runs first.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = new Bundle();
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getConfigGroup(ConfigGroup.HEATING));
        getLoaderManager().initLoader(0, args, mModesLoaderCallback);
    }

    /**
     * Packs the slot coordinates and the initial carousel position into the arguments that
     * onCreate and onCreateView read back.
     */
    public static AddThermalPart3Fragment newInstance(Thermostat thermostat, int dayID, int groupID, int minTime, int maxTime, int modeId) {
        AddThermalPart3Fragment fragment = new AddThermalPart3Fragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_THERMOSTAT, thermostat);
        args.putInt(ARG_DAY, dayID);
        args.putInt(ARG_GROUP, groupID);
        args.putInt(ARG_MIN_TIME, minTime);
        args.putInt(ARG_MODE_ID, modeId);
        fragment.setArguments(args);
        return fragment;
    }

    public AddThermalPart3Fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDay = getArguments().getInt(ARG_DAY);
        mGroup = getArguments().getInt(ARG_GROUP);
        mThermostat = getArguments().getParcelable(ARG_THERMOSTAT);
        // Indexed by carousel position / MODE_* constant. The MODE_MANUAL slot is never filled,
        // which is why onItemSelected skips that position.
        mTemperatures = new int[4];
        mTemperaturesInitialized=false;

        // Fills the comfort, holiday and eco presets from the loaded map. A null map or a non-zero
        // error leaves mTemperaturesInitialized false, so mode selection then changes no
        // temperature.
        mModesLoaderCallback = new EasyLinkLoaderCallback<Map<String, String>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<Map<String, String>>> loader, Response<Map<String, String>> data) {
                super.onLoadFinished(loader, data);
                if (data.data != null && data.error == 0) {
                    // Integer.parseInt throws if a key is missing or its value is not an integer.
                    mTemperatures[MODE_COMFORT] = Integer.parseInt(data.data.get("h_comfort"));
                    mTemperatures[MODE_HOLIDAY] = Integer.parseInt(data.data.get("h_holiday"));
                    mTemperatures[MODE_ECO] = Integer.parseInt(data.data.get("h_eco"));
                    mTemperaturesInitialized = true;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_add_thermal_part3, container, false);


        mCarousel = (Carousel) root.findViewById(R.id.carousel);

        mPhotos = new ArrayList<>();


        // Position 1 is MANUAL for NORMAL thermostats and OFF otherwise; the other positions are
        // fixed so they line up with MODE_HOLIDAY, MODE_ECO and MODE_COMFORT.
        mModes = new ThermostatStatus.Mode[]{Mode.HOLIDAY, mThermostat.getType() == Type.NORMAL ? Mode.MANUAL : Mode.OFF, Mode.ECO, Mode.COMFORT};


        for (int i = 0; i < 4; i++) {
            String image = getResources().getResourceEntryName(mModes[i].getBigDrawableResId());
            mPhotos.add(new Photo("Photo" + i, image));
        }

        //We'll get the items and pass these to the CarouselAdapter
        mCarouselAdapter = new ModeCarouselAdapter(getActivity(), mPhotos);

        mCarousel.setAdapter(mCarouselAdapter);

        mCarouselAdapter.notifyDataSetChanged();

        mCarousel.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(CarouselBaseAdapter<?> parent, View view, int position, long id) {
                Log.i("SLR", "item " + position + " clicked");
                mCarousel.scrollToChild(position);
            }
        });

        mCarousel.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(CarouselBaseAdapter<?> parent, View view, int position, long id) {
                Log.i("SLR", "item " + position + " long clicked");
                mCarousel.scrollToChild(position);
                return false;
            }
        });

        mCarousel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(CarouselBaseAdapter<?> parent, View view, int position, long id) {
                Log.i("SLR", "item " + position + " selected");

                mSelectedPosition = position;

                // A NORMAL thermostat only shows the preset temperature of the chosen mode; other
                // types store the mode in the slot at once, e.g. position 2 sets ECO.
                if(mThermostat.getType() == Type.NORMAL) {
                    if (position != MODE_MANUAL && mTemperaturesInitialized) {
                        updateTemperature(mTemperatures[position]);
                    }
                }else{
                    ThermostatStatus.Mode newMode = getModeFromModeID(position);
                    mThermostat.getPlannificationSlot(mDay, mGroup).setMode(newMode);
                }

                // Only the selected item shows the active icon; the others get their own back.
                for (int i = 0; i < mPhotos.size(); i++) {
                    mPhotos.get(i).image = getResources().getResourceEntryName(mModes[i].getBigDrawableResId());
                }
                // The selected position then gets the shared active icon, and the adapter item is
                // updated with that photo before the data set is refreshed.
                mPhotos.get(position).image = getResources().getResourceEntryName(R.drawable.ico_thermal_mode_auto_active);
                ModeCarouselAdapter.PhotoItem photoItem = (ModeCarouselAdapter.PhotoItem) mCarouselAdapter.getCarouselItem(getContext());
                photoItem.update(mPhotos.get(position));
                mCarouselAdapter.notifyDataSetChanged();


            }

            @Override
            public void onNothingSelected(CarouselBaseAdapter<?> parent) {
                Log.i("SLR", "nothing selected");
            }
        });

        // Read once to seed the time label, picker and temperature; Confirm fetches the slot again
        // to write to it.
        PlanificationSlot slot = mThermostat.getPlannificationSlot(mDay, mGroup);

        mTime = (TextView) root.findViewById(R.id.time);

        mTimePicker = (TimePicker) root.findViewById(R.id.timePicker);
        mTimePicker.setIs24HourView(true);
        // Must run before the picker is seeded, because it sets mMinuteStep, which the minute
        // conversion below depends on.
        setTimePickerInterval(mTimePicker);

        mTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the time label shows or hides the picker.
                if (mTimePicker.getVisibility() == View.VISIBLE) {
                    mTimePicker.setVisibility(View.GONE);
                } else {
                    mTimePicker.setVisibility(View.VISIBLE);
                }
            }
        });

        mTime.setText(slot.getTime());

        mTimePicker.setCurrentHour(slot.getHour());
        // Converts minutes to a step index by integer division, e.g. 50 / 15 = 3, which shows as
        // 45; unaligned minutes round down.
        mTimePicker.setCurrentMinute(slot.getMinute() / mMinuteStep);

        mTimePicker.setOnTimeChangedListener(new OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Turns the step index back into minutes, e.g. hour 7, index 3 -> "07:45", the
                // same way Confirm does.
                minute = minute * mMinuteStep;
                mTime.setText("" + (hourOfDay > 9 ? "" : "0") + hourOfDay + ":" + (minute > 9 ? "" : "0") + minute);
            }
        });

        mTemperature = (TextView) root.findViewById(R.id.temperature);

        // Only NORMAL thermostats carry a temperature; other types hide it and never touch
        // mTemperatureInt.
        if(mThermostat.getType() == Type.NORMAL) {
            updateTemperature(slot.getTemperature());
        }else{
            mTemperature.setVisibility(View.GONE);
        }

        // The passed mode id is used as the carousel position, so it must fall within 0..3 in the
        // order of mModes.
        mCarousel.setSelection(getArguments().getInt(ARG_MODE_ID));


        mPlus = (Button) root.findViewById(R.id.btn_plus);
        mLess = (Button) root.findViewById(R.id.btn_less);

        if (mThermostat.getType() == Type.NORMAL) {

            mPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateTemperature(mTemperatureInt + 1);
                    // A hand-set temperature means manual mode, so the carousel jumps to it.
                    mCarousel.scrollToChild(MODE_MANUAL);
                }
            });

            mLess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateTemperature(mTemperatureInt - 1);
                    mCarousel.scrollToChild(MODE_MANUAL);
                }
            });
        } else {
            mPlus.setVisibility(View.GONE);
            mLess.setVisibility(View.GONE);
        }

        mConfirm = (Button) root.findViewById(R.id.btn_confirm);
        // Writes the picked time and, for NORMAL thermostats, the current temperature into the
        // slot, returns the thermostat with its day and group as RESULT_OK, then closes the
        // activity.
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                PlanificationSlot slot = mThermostat.getPlannificationSlot(mDay, mGroup);
                // Scales the step index back to minutes, e.g. hour 7, index 2 gives 7:30.
                slot.setTime(mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute() * mMinuteStep);

                if (mThermostat.getType() == Type.NORMAL) {
                    slot.setTemperature(mTemperatureInt);
                }


                Intent i = new Intent();
                i.putExtra(ARG_THERMOSTAT, mThermostat);
                i.putExtra(ARG_DAY, mDay);
                i.putExtra(ARG_GROUP, mGroup);
                getActivity().setResult(Activity.RESULT_OK, i);

                getActivity().finish();
            }
        });


        return root;
    }

    /**
     * Shrinks the picker's minute spinner to 15-minute steps, so the picker's "minute" becomes a
     * step index (0..3) rather than minutes. Every read or write of
     * getCurrentMinute/setCurrentMinute must scale by mMinuteStep. On any failure the exception is
     * only printed and the spinner is left as it was, in minutes.
     */
    private void setTimePickerInterval(TimePicker timePicker) {
        // Get the minute spinner id
        try {
            // The minute spinner's id is read by reflection from the platform's internal R class;
            // if it is absent, the catch below leaves the picker unchanged.
            Class<?> idClass = Class.forName("com.android.internal.R$id");
            Field field = idClass.getField("minute");

            NumberPicker minuteSpinner = (NumberPicker) timePicker
                    .findViewById(field.getInt(null));
            minuteSpinner.setMinValue(0);
            // With a 15-minute interval this is 60 / 15 - 1 = 3, giving indexes 0..3 shown as 00,
            // 15, 30 and 45.
            minuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            List<String> displayedValues = new ArrayList<>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }
            minuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
            minuteSpinner.setWrapSelectorWheel(true);
            // Set last, so the step changes only after the spinner was fully reconfigured; a
            // failure midway keeps it at 1.
            mMinuteStep = TIME_PICKER_INTERVAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(CarouselBaseAdapter<?> parent, View view, int position, long id) {
        Log.i("SLR", "item " + id + " clicked");
    }

    @Override
    public boolean onItemLongClick(CarouselBaseAdapter<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * Stores the value used by the plus and minus buttons and by Confirm, and shows it with a
     * degree sign; no bounds are applied.
     */
    private void updateTemperature(int temp) {
        mTemperatureInt = temp;
        mTemperature.setText(mTemperatureInt + "°");
    }

    /**
     * Maps a carousel position to a mode in the same order as mModes; position 1 and any unmatched
     * value give OFF.
     */
    private Mode getModeFromModeID(int position) {
        return position == MODE_COMFORT ? Mode.COMFORT : position == MODE_HOLIDAY ? Mode.HOLIDAY : position == MODE_ECO ? Mode.ECO : Mode.OFF;
    }

}
