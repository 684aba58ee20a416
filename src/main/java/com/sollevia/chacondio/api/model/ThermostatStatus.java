/*
 * Carries one heating zone's status between the box and the screens: ThermostatStatusParser fills
 * it from JSON, setThermostatStatus sends its mode, target, delay and timeout back, and the
 * Parcelable methods let it travel in Bundles. Mode maps each wire value to its three icons and,
 * for the modes that end, a timeout label, and it decides which modes a zone offers. State picks
 * the heating or cooling icon from the work mode. Fields start at OFF, IDLE and heating, so keys
 * missing from the JSON keep those values.
 */
package com.sollevia.chacondio.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevia.chacondio.R;

/**
 * A heating zone's live state: its mode, whether it heats now, the temperatures and, for modes
 * that end, the delay (seconds) and timeout (epoch seconds on the box clock).
 */
public class ThermostatStatus implements Parcelable {

    /**
     * Each constant's first number is its wire value, used by fromValue, the parcel and the
     * requests; the drawables are the normal, big and small icons, and a timeout label of 0 marks
     * a mode that does not end.
     */
    public enum Mode {
        OFF(0, R.drawable.mode_off, R.drawable.ico_thermal_mode_off_active, R.drawable.ico_thermal_mode_off_small, 0),
        MANUAL(1, R.drawable.mode_manual, R.drawable.ico_thermal_mode_manual_active, R.drawable.ico_thermal_mode_manual_small, R.string.timeout_manual),
        ECO(2, R.drawable.mode_eco, R.drawable.ico_thermal_mode_eco_active, R.drawable.ico_thermal_mode_eco_small, 0),
        COMFORT(3, R.drawable.mode_comfort, R.drawable.ico_thermal_mode_comfort_active, R.drawable.ico_thermal_mode_comfort_small, 0),
        AUTO(4, R.drawable.mode_auto, R.drawable.ico_thermal_mode_auto_active, R.drawable.ico_thermal_mode_auto_small, 0),
        HOLIDAY(5, R.drawable.mode_holiday, R.drawable.ico_thermal_mode_holiday_active, R.drawable.ico_thermal_mode_holiday_small, R.string.timeout_holiday);

        private final int mValue;
        private final int mDrawableResId;
        private final int mBigDrawableResId;
        private final int mSmallDrawableResId;
        /**
         * Zero means the mode has no timeout; hasTimeout reads only this field.
         */
        private final int mTimeoutLabelResId;

        Mode(int value, int drawableResId, int bigDrawableResId, int smallDrawableResId, int timeoutLabelResId) {
            mValue = value;
            mDrawableResId = drawableResId;
            mBigDrawableResId = bigDrawableResId;
            mSmallDrawableResId = smallDrawableResId;
            mTimeoutLabelResId = timeoutLabelResId;
        }

        public int getValue() {
            return mValue;
        }

        public int getDrawableResId() {
            return mDrawableResId;
        }

        public int getBigDrawableResId() {
            return mBigDrawableResId;
        }

        public int getSmallDrawableResId() {
            return mSmallDrawableResId;
        }

        /** MANUAL runs for a time, HOLIDAY until a date. */
        public boolean hasTimeout() {
            return mTimeoutLabelResId != 0;
        }

        public int getTimeoutLabelResId() {
            return mTimeoutLabelResId;
        }

        /** MANUAL: the time left as hours and minutes; HOLIDAY: the days left. */
        public CharSequence formatTimeout(Context context, int delaySeconds) {
            // Negative delays are shown as zero. For HOLIDAY the days round up: 90000 s gives
            // (90000 + 86399) / 86400 = 2 days, exactly 86400 s gives 1 day, and 0 s gives 0.
            int delay = Math.max(0, delaySeconds);
            if (this == HOLIDAY) {
                return context.getString(R.string.timeout_days_format, (delay + 86399) / 86400);
            }
            // Every mode other than HOLIDAY shows hours and minutes and drops the seconds: 5430 s
            // gives 5430 / 3600 = 1 h and 1830 / 60 = 30 min.
            return context.getString(R.string.timeout_time_format, delay / 3600, (delay % 3600) / 60);
        }

        /** Unknown values give OFF. */
        public static Mode fromValue(int value) {
            // A linear search over the constants; the OFF fallback means the parser and
            // createFromParcel never get null.
            for (Mode mode : values()) {
                if (mode.mValue == value) {
                    return mode;
                }
            }
            return OFF;
        }

        /** A zone with a sensor can be set by hand; a pilot-wire zone cannot. */
        public static Mode[] thermostatValues(Thermostat thermostat) {
            // Only NORMAL zones get MANUAL; any other type, null included, gets the shorter list.
            // Each call builds a new array, so a caller may change it.
            if (thermostat.getType() == Thermostat.Type.NORMAL) {
                return new Mode[]{AUTO, COMFORT, ECO, MANUAL, HOLIDAY, OFF};
            }
            return multiSelectionValues();
        }

        /** The modes that can be given to all zones at once. */
        public static Mode[] multiSelectionValues() {
            return new Mode[]{AUTO, COMFORT, ECO, HOLIDAY, OFF};
        }
    }

    /** Whether the zone heats (or cools, by its work mode) right now. */
    public enum State {
        /**
         * The ordinal is what writeToParcel stores, so reordering these constants changes how
         * parcels read back.
         */
        IDLE, ACTIVE;

        public int getDrawableResId(int workMode) {
            if (this == IDLE) {
                return R.drawable.state_idle;
            }
            // Only WORK_MODE_COOLING gives the cooling icon; any other work mode value shows
            // heating.
            return workMode == WORK_MODE_COOLING ? R.drawable.state_cooling : R.drawable.state_heating;
        }

        public int getSmallDrawableResId(int workMode) {
            if (this == IDLE) {
                return R.drawable.state_idle_small;
            }
            return workMode == WORK_MODE_COOLING ? R.drawable.state_cooling_small : R.drawable.state_heating_small;
        }
    }

    /**
     * Values of the "work" key, which ThermostatStatusParser stores unchanged.
     */
    public static final int WORK_MODE_HEATING = 0;
    public static final int WORK_MODE_COOLING = 1;

    private int mId;
    private Mode mMode = Mode.OFF;
    private State mState = State.IDLE;
    private int mWorkMode = WORK_MODE_HEATING;
    private float mSensorTemperature;
    private float mTargetTemperature;
    private int mDelay;
    private int mTimeout;

    public ThermostatStatus() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public int getWorkMode() {
        return mWorkMode;
    }

    public void setWorkMode(int workMode) {
        mWorkMode = workMode;
    }

    public float getSensorTemperature() {
        return mSensorTemperature;
    }

    public void setSensorTemperature(float temperature) {
        mSensorTemperature = temperature;
    }

    public float getTargetTemperature() {
        return mTargetTemperature;
    }

    public void setTargetTemperature(float temperature) {
        mTargetTemperature = temperature;
    }

    public int getDelay() {
        return mDelay;
    }

    public void setDelay(int seconds) {
        mDelay = seconds;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeout(int epochSeconds) {
        mTimeout = epochSeconds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mode goes as its wire value and state as its ordinal, so neither may be null here; the
        // six ints and then the two floats must be read back in this same order.
        dest.writeIntArray(new int[]{mId, mMode.getValue(), mState.ordinal(), mWorkMode, mDelay, mTimeout});
        dest.writeFloat(mSensorTemperature);
        dest.writeFloat(mTargetTemperature);
    }

    public static final Creator<ThermostatStatus> CREATOR = new Creator<ThermostatStatus>() {
        @Override
        public ThermostatStatus createFromParcel(Parcel source) {
            ThermostatStatus status = new ThermostatStatus();
            // Indices follow the write order: id, mode, state, work mode, delay, timeout.
            int[] values = source.createIntArray();
            status.mId = values[0];
            // fromValue turns an unknown wire value into OFF rather than failing.
            status.mMode = Mode.fromValue(values[1]);
            status.mState = State.values()[values[2]];
            status.mWorkMode = values[3];
            status.mDelay = values[4];
            status.mTimeout = values[5];
            status.mSensorTemperature = source.readFloat();
            status.mTargetTemperature = source.readFloat();
            return status;
        }

        @Override
        public ThermostatStatus[] newArray(int size) {
            return new ThermostatStatus[size];
        }
    };
}
