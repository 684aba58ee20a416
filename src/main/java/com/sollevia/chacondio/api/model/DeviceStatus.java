/*
 * Wraps the list of integers that a box reports for one device and parcels it as a single int
 * array. Typed readers hold the status and read it by index through getValue, which falls back to
 * a default when the list is too short. The switch, dimmer and door readers and the temperature
 * formatter read value 0, while the shutter reader reads value 0 as a position and value 1 as the
 * motor state. DimmerReader extends SwitchReader, so a dimmer also answers isOn.
 */
package com.sollevia.chacondio.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevia.chacondio.R;

import java.util.Locale;

/**
 * A device's raw status as the box gives it: a list of integers, read only through the reader
 * that the device's type chooses.
 */
public class DeviceStatus implements Parcelable {

    /**
     * Kept as passed in, not copied, and must not be null because getValue reads its length.
     */
    private final int[] mValues;

    public DeviceStatus(int[] values) {
        mValues = values;
    }

    /** The value at index, or def when the box gave fewer values. */
    int getValue(int index, int def) {
        // A short list just yields the default: with values {1}, getValue(1, 0) gives 0. The index
        // must not be negative, or the array read throws.
        return index < mValues.length ? mValues[index] : def;
    }

    /**
     * Base class that only holds the status for its subclasses. Its constructors are
     * package-private, so readers can only be made inside this package.
     */
    public static class Reader {
        protected final DeviceStatus mStatus;

        Reader(DeviceStatus status) {
            mStatus = status;
        }
    }

    /** Value 0: 0 off, anything else on. */
    public static class SwitchReader extends Reader {
        SwitchReader(DeviceStatus status) {
            super(status);
        }

        public boolean isOn() {
            // Any nonzero value, negatives included, counts as on, and a missing value reads as
            // off.
            return mStatus.getValue(0, 0) != 0;
        }
    }

    /** Value 0: the level, 0 (off) to 100. */
    public static class DimmerReader extends SwitchReader {
        DimmerReader(DeviceStatus status) {
            super(status);
        }

        public int getDimmerValue() {
            // Clamped into 0..100, so 150 gives 100 and -3 gives 0.
            return Math.max(0, Math.min(100, mStatus.getValue(0, 0)));
        }
    }

    /** Value 0: the position, 0 (closed) to 100 (open); value 1: the motor (0 still, 1 up, 2 down). */
    public static class ShutterReader extends Reader {

        public enum ShutterPosition {
            CLOSE, OPEN, BETWEEN;

            /**
             * Only 0 and below is CLOSE and only 100 and above is OPEN, so 1..99 is BETWEEN.
             * Because getPosition already clamps, only exactly 0 and 100 reach the two ends.
             */
            public static ShutterPosition fromPosition(int position) {
                if (position <= 0) {
                    return CLOSE;
                } else if (position >= 100) {
                    return OPEN;
                }
                return BETWEEN;
            }
        }

        public enum ShutterMotorStatus {
            STOPPED, FORWARD, BACKWARD
        }

        ShutterReader(DeviceStatus status) {
            super(status);
        }

        public int getPosition() {
            return Math.max(0, Math.min(100, mStatus.getValue(0, 0)));
        }

        public ShutterMotorStatus getStatus() {
            // A missing value defaults to 0, and any value other than 1 or 2 also gives STOPPED.
            int motor = mStatus.getValue(1, 0);
            return motor == 1 ? ShutterMotorStatus.FORWARD
                : motor == 2 ? ShutterMotorStatus.BACKWARD : ShutterMotorStatus.STOPPED;
        }

        public int getPositionDrawableResId() {
            // Position 40 maps to BETWEEN and so to shutter_half.
            switch (ShutterPosition.fromPosition(getPosition())) {
                case CLOSE:
                    return R.drawable.shutter_closed;
                case OPEN:
                    return R.drawable.shutter_opened;
                default:
                    return R.drawable.shutter_half;
            }
        }

        public int getPositionSmallDrawableResId() {
            // Same mapping as getPositionDrawableResId with the small drawables, so the two
            // switches must change together.
            switch (ShutterPosition.fromPosition(getPosition())) {
                case CLOSE:
                    return R.drawable.shutter_closed_small;
                case OPEN:
                    return R.drawable.shutter_opened_small;
                default:
                    return R.drawable.shutter_half_small;
            }
        }
    }

    /** Value 0: 0 closed, 1 opened, anything else unknown. */
    public static class DoorReader extends Reader {

        public enum DoorStatus {
            OPENED(R.string.door_opened), CLOSED(R.string.door_closed), UNKNOWN(R.string.door_unknown);

            private final int mTextResId;

            DoorStatus(int textResId) {
                mTextResId = textResId;
            }

            public int getTextResId() {
                return mTextResId;
            }
        }

        DoorReader(DeviceStatus status) {
            super(status);
        }

        public DoorStatus getStatus() {
            // The default is -1, not 0, so a missing value falls to UNKNOWN instead of reading as
            // CLOSED.
            switch (mStatus.getValue(0, -1)) {
                case 0:
                    return DoorStatus.CLOSED;
                case 1:
                    return DoorStatus.OPENED;
                default:
                    return DoorStatus.UNKNOWN;
            }
        }
    }

    /** Value 0: the temperature in tenths of a degree Celsius. */
    public static class TemperatureReader extends Reader {
        TemperatureReader(DeviceStatus status) {
            super(status);
        }

        public CharSequence getTemperatureString() {
            // Divides by 10 and uses the default locale, so a value of 215 shows as "21.5°C", or
            // "21,5°C" where the comma is the decimal separator. A missing value shows 0.0°C, not
            // the no-value text.
            return String.format(Locale.getDefault(), "%.1f°C", mStatus.getValue(0, 0) / 10f);
        }

        public static CharSequence getNoValueTemperatureString(Context context) {
            return context.getText(R.string.temperature_no_value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array is the only state, and CREATOR reads it back with createIntArray.
        dest.writeIntArray(mValues);
    }

    public static final Creator<DeviceStatus> CREATOR = new Creator<DeviceStatus>() {
        @Override
        public DeviceStatus createFromParcel(Parcel source) {
            return new DeviceStatus(source.createIntArray());
        }

        @Override
        public DeviceStatus[] newArray(int size) {
            return new DeviceStatus[size];
        }
    };
}
