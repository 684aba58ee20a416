/*
 * Models a heating zone with its id, name, type, sensor, delay, adjust and receiver list, plus a
 * fixed array of 28 plan slots indexed as day * 4 + group. Slots are created lazily by
 * getPlannificationSlot, and each holds a raw value that callers read as a temperature or as a
 * mode. The parcel holds the id, name, type value (-1 for null), sensor, delay, adjust and
 * receivers, then one three-int array per slot, and CREATOR reads them back in the same order.
 */
package com.sollevia.chacondio.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A heating zone: its receivers, its sensor and its week plan of 7 days x 4 slots.
 */
public class Thermostat implements Parcelable {

    public static final int DAYS = 7;
    /**
     * DAYS * GROUPS gives the 28 entries of mSlots.
     */
    public static final int GROUPS = 4;

    /** NORMAL zones follow a sensor and target temperatures; PILOT zones send modes (pilot wire). */
    public enum Type {
        NORMAL(0), PILOT(1);

        private final int mValue;

        Type(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /** Unknown values give NORMAL. */
        public static Type fromValue(int value) {
            // Any value other than 1, negatives included, gives NORMAL, so a null type is handled
            // separately in the parcel.
            return value == PILOT.mValue ? PILOT : NORMAL;
        }
    }

    /** One step of the plan: from its time on, a temperature (NORMAL) or a mode (PILOT). */
    public static class PlanificationSlot {
        private int mHour;
        private int mMinute;
        private int mValue;

        public PlanificationSlot() {
        }

        public String getTime() {
            // Zero-padded, so 7 and 5 give "07:05".
            return String.format(Locale.US, "%02d:%02d", mHour, mMinute);
        }

        /** "HH:MM"; a malformed time leaves the slot unchanged. */
        public void setTime(String time) {
            // "7:30" gives 7 and 30, while "7:3:0" has three parts and is ignored. There is no
            // range check, so "25:99" is stored as is.
            String[] parts = time.split(":");
            if (parts.length == 2) {
                try {
                    setTime(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException e) {
                    // keep the previous time
                }
            }
        }

        public void setTime(int hour, int minute) {
            mHour = hour;
            mMinute = minute;
        }

        public int getHour() {
            return mHour;
        }

        public int getMinute() {
            return mMinute;
        }

        public int getTemperature() {
            return mValue;
        }

        public void setTemperature(int temperature) {
            // getTemperature and getMode both read this same mValue.
            mValue = temperature;
        }

        public ThermostatStatus.Mode getMode() {
            return ThermostatStatus.Mode.fromValue(mValue);
        }

        public void setMode(ThermostatStatus.Mode mode) {
            mValue = mode.getValue();
        }

        /** The raw plan value: a temperature or a mode value, by the zone's type. */
        public int getValue() {
            return mValue;
        }

        public void setValue(int value) {
            mValue = value;
        }
    }

    private int mId;
    private String mName;
    private Type mType;
    private String mSensor;
    private int mDelay;
    private double mAdjust;
    /**
     * Never null, because setReceivers replaces null with an empty list. A list passed in is kept
     * rather than copied.
     */
    private List<String> mReceivers = new ArrayList<>();
    /**
     * Entries start null and are filled by getPlannificationSlot.
     */
    private final PlanificationSlot[] mSlots = new PlanificationSlot[DAYS * GROUPS];

    public Thermostat() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public String getSensor() {
        return mSensor;
    }

    public void setSensor(String sensor) {
        mSensor = sensor;
    }

    public boolean hasSensor() {
        return !TextUtils.isEmpty(mSensor);
    }

    public int getDelay() {
        return mDelay;
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    public double getAdjust() {
        return mAdjust;
    }

    public void setAdjust(double adjust) {
        mAdjust = adjust;
    }

    public List<String> getReceivers() {
        return mReceivers;
    }

    public void setReceivers(List<String> receivers) {
        mReceivers = receivers != null ? receivers : new ArrayList<String>();
    }

    public void addReceiver(String receiver) {
        mReceivers.add(receiver);
    }

    /** A slot the box holds has a name; an empty one is free. */
    public boolean isUsed() {
        return !TextUtils.isEmpty(mName);
    }

    /** Never null: a slot not set yet is made empty. */
    public PlanificationSlot getPlannificationSlot(int day, int group) {
        // Day must be 0..6 and group 0..3, so day 2, group 1 gives index 9. An index outside 0..27
        // throws.
        int index = day * GROUPS + group;
        if (mSlots[index] == null) {
            mSlots[index] = new PlanificationSlot();
        }
        return mSlots[index];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mName);
        // -1 marks a null type, which fromValue alone would turn into NORMAL.
        dest.writeInt(mType == null ? -1 : mType.getValue());
        dest.writeString(mSensor);
        dest.writeInt(mDelay);
        dest.writeDouble(mAdjust);
        dest.writeStringList(mReceivers);
        for (int i = 0; i < mSlots.length; i++) {
            // Goes through getPlannificationSlot so unset slots are created and written as 00:00
            // with value 0.
            PlanificationSlot slot = getPlannificationSlot(i / GROUPS, i % GROUPS);
            dest.writeIntArray(new int[]{slot.mHour, slot.mMinute, slot.mValue});
        }
    }

    public static final Creator<Thermostat> CREATOR = new Creator<Thermostat>() {
        @Override
        public Thermostat createFromParcel(Parcel source) {
            Thermostat thermostat = new Thermostat();
            thermostat.mId = source.readInt();
            thermostat.mName = source.readString();
            int type = source.readInt();
            // The sign check restores null for the -1 written by writeToParcel.
            thermostat.mType = type < 0 ? null : Type.fromValue(type);
            thermostat.mSensor = source.readString();
            thermostat.mDelay = source.readInt();
            thermostat.mAdjust = source.readDouble();
            // Fills the new object's empty receiver list.
            source.readStringList(thermostat.mReceivers);
            for (int i = 0; i < thermostat.mSlots.length; i++) {
                int[] values = source.createIntArray();
                PlanificationSlot slot = thermostat.getPlannificationSlot(i / GROUPS, i % GROUPS);
                slot.setTime(values[0], values[1]);
                // mValue is set directly from the parcel, with no checks.
                slot.mValue = values[2];
            }
            return thermostat;
        }

        @Override
        public Thermostat[] newArray(int size) {
            return new Thermostat[size];
        }
    };
}
