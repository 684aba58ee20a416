/*
 * Adds to Scenario the schedule flags, the days, hour and minute, a weather trigger with two
 * values, and a list of device actions. Days and weather values each have a string form whose
 * parse and format methods round-trip. addAction replaces any earlier action for the same device
 * id. Parcelling writes the base fields, then an eight-int array, then the day string, then the
 * action count followed by each action's device id and command op code, and the Parcel constructor
 * reads them back in that order.
 */
package com.sollevia.chacondio.api.model;

import android.content.Context;
import android.os.Parcel;

import com.sollevia.chacondio.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A scenario with its schedule, weather trigger and actions (one per device).
 */
public class ScenarioDetail extends Scenario {

    /**
     * The ordinal is the character position in the day string, MONDAY 0 through SUNDAY 6, so
     * reordering the constants changes both parseDays and formatDays.
     */
    public enum Day {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
    }

    /**
     * mId is the value stored in the parcel and passed to fromId, and the title comes from a
     * string resource.
     */
    public enum Weather {
        OFF(0, R.string.weather_off),
        TEMPERATURE(1, R.string.weather_temperature),
        WIND(2, R.string.weather_wind),
        SUNRISE(3, R.string.weather_sunrise),
        SUNSET(4, R.string.weather_sunset);

        private final int mId;
        private final int mTitleResId;

        Weather(int id, int titleResId) {
            mId = id;
            mTitleResId = titleResId;
        }

        public int getId() {
            return mId;
        }

        public CharSequence getTitle(Context context) {
            return context.getText(mTitleResId);
        }

        /** Unknown ids give OFF. */
        public static Weather fromId(int id) {
            // A linear scan over the five constants.
            for (Weather weather : values()) {
                if (weather.mId == id) {
                    return weather;
                }
            }
            return OFF;
        }
    }

    /**
     * Pairs a device id with a command. The command starts as Device.Command.NULL, so
     * writeToParcel can read an op code even on a fresh Action.
     */
    public static class Action {
        private String mDeviceId;
        private Device.Command mCommand = Device.Command.NULL;

        public Action() {
        }

        public static Action create(String deviceId, Device.Command command) {
            Action action = new Action();
            action.mDeviceId = deviceId;
            action.mCommand = command;
            return action;
        }

        public String getDeviceId() {
            return mDeviceId;
        }

        public void setDeviceId(String deviceId) {
            mDeviceId = deviceId;
        }

        public Device.Command getCommand() {
            return mCommand;
        }

        public void setCommand(Device.Command command) {
            mCommand = command;
        }
    }

    private boolean mPlanningEnabled;
    private boolean mTimeEnabled;
    private boolean mEmailNotification;
    /**
     * An EnumSet iterates in ordinal order, Monday first.
     */
    private EnumSet<Day> mDays = EnumSet.noneOf(Day.class);
    private int mHour;
    private int mMinute;
    private Weather mWeather = Weather.OFF;
    /**
     * Always holds two entries, and formatWeatherValues and writeToParcel write both.
     */
    private int[] mWeatherValues = new int[2];
    private final List<Action> mActions = new ArrayList<>();

    public ScenarioDetail() {
    }

    public boolean isPlanningEnabled() {
        return mPlanningEnabled;
    }

    public void setPlanningEnabled(boolean enabled) {
        mPlanningEnabled = enabled;
    }

    public boolean isTimeEnabled() {
        return mTimeEnabled;
    }

    public void setTimeEnabled(boolean enabled) {
        mTimeEnabled = enabled;
    }

    public boolean isEmailNotification() {
        return mEmailNotification;
    }

    public void setEmailNotification(boolean emailNotification) {
        mEmailNotification = emailNotification;
    }

    /** Seven characters, Monday first: '1' for a day that is on. */
    public void parseDays(String days) {
        // Clearing first turns off every day the string doesn't mark. "1010100" gives Monday,
        // Wednesday and Friday, and a short string like "11" gives only Monday and Tuesday. Any
        // character other than '1' means off.
        mDays.clear();
        for (Day day : Day.values()) {
            if (day.ordinal() < days.length() && days.charAt(day.ordinal()) == '1') {
                mDays.add(day);
            }
        }
    }

    /** The form that parseDays reads. */
    public String formatDays() {
        StringBuilder res = new StringBuilder();
        for (Day day : Day.values()) {
            // Always seven characters, so Monday and Sunday on gives "1000001".
            res.append(mDays.contains(day) ? '1' : '0');
        }
        return res.toString();
    }

    public boolean hasDays() {
        return !mDays.isEmpty();
    }

    public boolean hasDay(Day day) {
        return mDays.contains(day);
    }

    public void toggleDay(Day day) {
        // remove returns false when the day is absent, and only then is the day added.
        if (!mDays.remove(day)) {
            mDays.add(day);
        }
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setMinute(int minute) {
        mMinute = minute;
    }

    public Weather getWeather() {
        return mWeather;
    }

    public void setWeather(Weather weather) {
        mWeather = weather;
    }

    /** Two comma-separated integers, e.g. "-5,20"; missing or bad values read as 0. */
    public void parseWeatherValues(String values) {
        // "7" gives [7, 0], "a,3" gives [0, 3], and "1,2,3" gives [1, 2] because extra parts are
        // ignored. An empty string splits to one empty part, which fails to parse and reads as 0.
        String[] parts = values.split(",");
        for (int i = 0; i < mWeatherValues.length; i++) {
            try {
                mWeatherValues[i] = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
            } catch (NumberFormatException e) {
                mWeatherValues[i] = 0;
            }
        }
    }

    /** The form that parseWeatherValues reads. */
    public String formatWeatherValues() {
        // [-5, 20] gives "-5,20".
        return mWeatherValues[0] + "," + mWeatherValues[1];
    }

    public int getWeatherValue(int index) {
        // Only index 0 or 1 is valid; any other index throws ArrayIndexOutOfBoundsException.
        return mWeatherValues[index];
    }

    public void setWeatherValue(int index, byte value) {
        mWeatherValues[index] = value;
    }

    public List<Action> getActions() {
        // Returns the live list, so changes made through it bypass addAction's replacement.
        return mActions;
    }

    public void addAllActions(List<Action> actions) {
        for (Action action : actions) {
            addAction(action);
        }
    }

    /** Replaces the device's earlier action, if any. */
    public void addAction(Action action) {
        // Removing first keeps a single action per device id and moves the new one to the end of
        // the list.
        removeAction(action.getDeviceId());
        mActions.add(action);
    }

    public void removeAction(String deviceId) {
        Action action = getActionForDevice(deviceId);
        if (action != null) {
            // Action does not override equals, so this removes that exact instance.
            mActions.remove(action);
        }
    }

    public Action getActionForDevice(Device device) {
        return getActionForDevice(device.getId());
    }

    public Action getActionForDevice(String deviceId) {
        for (Action action : mActions) {
            // Actions with a null device id are skipped, so a null argument never matches.
            if (action.getDeviceId() != null && action.getDeviceId().equals(deviceId)) {
                return action;
            }
        }
        return null;
    }

    public boolean hasActionForDevice(String deviceId) {
        return getActionForDevice(deviceId) != null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first because the Parcel constructor reads them first through
        // Scenario(Parcel).
        super.writeToParcel(dest, flags);
        // Layout: indices 0-2 are the three flags as 1 or 0, 3 the hour, 4 the minute, 5 the
        // weather id, and 6-7 the weather values. The constructor reads the same indices.
        dest.writeIntArray(new int[]{mPlanningEnabled ? 1 : 0, mTimeEnabled ? 1 : 0,
            mEmailNotification ? 1 : 0, mHour, mMinute, mWeather.getId(), mWeatherValues[0],
            mWeatherValues[1]});
        dest.writeString(formatDays());
        dest.writeInt(mActions.size());
        for (Action action : mActions) {
            dest.writeString(action.mDeviceId);
            // Each command is stored as its op code and rebuilt with Device.Command.fromIntOpCode.
            dest.writeInt(action.mCommand.getIntOpCode());
        }
    }

    protected ScenarioDetail(Parcel source) {
        super(source);
        // Read in the same order as writeToParcel: the array, then the day string, then the
        // actions.
        int[] values = source.createIntArray();
        mPlanningEnabled = values[0] == 1;
        mTimeEnabled = values[1] == 1;
        mEmailNotification = values[2] == 1;
        mHour = values[3];
        mMinute = values[4];
        mWeather = Weather.fromId(values[5]);
        mWeatherValues[0] = values[6];
        mWeatherValues[1] = values[7];
        parseDays(source.readString());
        // The count comes first, then one id and op-code pair per action. Actions are added
        // straight to the list rather than through addAction, so the written order is kept.
        for (int i = source.readInt(); i > 0; i--) {
            mActions.add(Action.create(source.readString(), Device.Command.fromIntOpCode(source.readInt())));
        }
    }

    public static final Creator<ScenarioDetail> CREATOR = new Creator<ScenarioDetail>() {
        @Override
        public ScenarioDetail createFromParcel(Parcel source) {
            return new ScenarioDetail(source);
        }

        @Override
        public ScenarioDetail[] newArray(int size) {
            return new ScenarioDetail[size];
        }
    };
}
