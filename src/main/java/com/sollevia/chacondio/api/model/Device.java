/*
 * Models a paired device and the tables behind it. Type binds each kind to a StatusReaderFactory,
 * a CommandGroup, a Trigger and a set of Features, any of which may be null or empty. A Device
 * stores its Type and answers hasFeature and getTrigger through it. Instances order by their order
 * field and travel between screens as Parcelables, and the static filter methods pick devices by
 * feature or by room.
 */
package com.sollevia.chacondio.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevia.chacondio.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * A device paired with the box. Its type tells what it does; its trigger fields link it to the
 * scenarios that it starts (low and high side).
 */
public class Device implements Parcelable, Comparable<Device> {

    /**
     * Features group types for filtering. A type may have several features or none.
     */
    public enum Feature {
        LIGHT, SHUTTER, THERMAL, THERMAL_COOLER
    }

    /** How a device's raw status is read. */
    public enum StatusReaderFactory {
        SWITCH, DIMMER, RGB_DIMMER, SHUTTER, DOOR_SENSOR, TEMPERATURE_SENSOR;

        /**
         * DIMMER and RGB_DIMMER share one reader. TEMPERATURE_SENSOR is reached through default
         * and gets the temperature reader.
         */
        public DeviceStatus.Reader createReader(DeviceStatus status) {
            switch (this) {
                case SWITCH:
                    return new DeviceStatus.SwitchReader(status);
                case DIMMER:
                case RGB_DIMMER:
                    return new DeviceStatus.DimmerReader(status);
                case SHUTTER:
                    return new DeviceStatus.ShutterReader(status);
                case DOOR_SENSOR:
                    return new DeviceStatus.DoorReader(status);
                default:
                    return new DeviceStatus.TemperatureReader(status);
            }
        }
    }

    /** Commands a person can give a device; index 0 is "no action". */
    public enum CommandGroup {
        SWITCH(Command.NULL, Command.ON, Command.OFF),
        SWITCH_433(Command.NULL, Command.ON, Command.OFF),
        DIMMER(Command.NULL, Command.ON, Command.OFF, Command.DIM),
        SHUTTER(Command.NULL, Command.SHUTTER_OPEN, Command.SHUTTER_STOP, Command.SHUTTER_CLOSE),
        SHUTTER_433(Command.NULL, Command.SHUTTER_OPEN, Command.SHUTTER_STOP, Command.SHUTTER_CLOSE),
        /**
         * SWITCH and SWITCH_433 hold the same commands, as do SHUTTER and SHUTTER_433.
         */
        TOGGLE(Command.NULL, Command.TOGGLE);

        private final Command[] mUserCommands;

        CommandGroup(Command... commands) {
            mUserCommands = commands;
        }

        public Command[] getUserCommands() {
            // A copy is returned, so a caller that changes the array does not change the group
            // shared by every device of that type.
            return mUserCommands.clone();
        }
    }

    /** A command with the op code that the box takes. */
    public enum Command {
        /**
         * fromIntOpCode returns the first constant with a matching code, so each code here needs
         * to stay unique.
         */
        NULL(0, R.string.cmd_null),
        ON(1, R.string.cmd_on),
        OFF(2, R.string.cmd_off),
        TOGGLE(3, R.string.cmd_toggle),
        DIM(4, R.string.cmd_dim),
        SHUTTER_OPEN(5, R.string.cmd_shutter_open),
        SHUTTER_CLOSE(6, R.string.cmd_shutter_close),
        SHUTTER_STOP(7, R.string.cmd_shutter_stop),
        TH_MODE_OFF(20, R.string.cmd_th_mode_off),
        TH_MODE_HOLIDAY(21, R.string.cmd_th_mode_holiday),
        TH_MODE_ECO(22, R.string.cmd_th_mode_eco),
        TH_MODE_COMFORT(23, R.string.cmd_th_mode_comfort),
        TH_MODE_AUTO(24, R.string.cmd_th_mode_auto);

        private final int mOpCode;
        private final int mLabelResId;

        Command(int opCode, int labelResId) {
            mOpCode = opCode;
            mLabelResId = labelResId;
        }

        public int getIntOpCode() {
            return mOpCode;
        }

        public CharSequence getLabel(Context context) {
            return context.getText(mLabelResId);
        }

        /** Unknown op codes give NULL. */
        public static Command fromIntOpCode(int opCode) {
            // A linear scan over the constants. For example, op code 8 matches none and gives
            // NULL, the same as op code 0.
            for (Command command : values()) {
                if (command.mOpCode == opCode) {
                    return command;
                }
            }
            return NULL;
        }
    }

    /** How a device starts scenarios: its low and high sides. */
    public enum Trigger {
        TEMPERATURE_SENSOR(R.string.trigger_temperature_low, R.string.trigger_temperature_high),
        GENERIC_SINGLE_ACTION(R.string.cmd_on, R.string.cmd_on),
        DOOR_SENSOR(R.string.door_closed, R.string.door_opened),
        ON_OFF_ACTION(R.string.cmd_off, R.string.cmd_on);

        private final int mLowResId;
        private final int mHighResId;

        Trigger(int lowResId, int highResId) {
            mLowResId = lowResId;
            mHighResId = highResId;
        }

        /**
         * Each side reads a string fixed per constant. For ON_OFF_ACTION, low gives cmd_off and
         * high gives cmd_on, while GENERIC_SINGLE_ACTION gives cmd_on for both.
         */
        public String getLowActionLabel(Context context, int triggerType) {
            return context.getString(mLowResId);
        }

        public String getHighActionLabel(Context context, int triggerType) {
            return context.getString(mHighResId);
        }

        /**
         * The value labels read the same strings as the action labels.
         */
        public String getLowValueLabel(Context context) {
            return context.getString(mLowResId);
        }

        public String getHighValueLabel(Context context) {
            return context.getString(mHighResId);
        }
    }

    /** What a device is: its features, how its status is read and what it is told. */
    public enum Type {
        /**
         * Arguments are the reader factory, the command group, the trigger, then any features. A
         * null means the type lacks that part, so callers of the getters must check: for example,
         * TOGGLE has commands but no status reader.
         */
        SWITCH_LIGHT(StatusReaderFactory.SWITCH, CommandGroup.SWITCH, Trigger.ON_OFF_ACTION, Feature.LIGHT),
        SWITCH_LIGHT_433(null, CommandGroup.SWITCH_433, null, Feature.LIGHT),
        DIMMER_LIGHT(StatusReaderFactory.DIMMER, CommandGroup.DIMMER, Trigger.ON_OFF_ACTION, Feature.LIGHT),
        RGB_LIGHT(StatusReaderFactory.RGB_DIMMER, CommandGroup.DIMMER, null, Feature.LIGHT),
        PLUG(StatusReaderFactory.SWITCH, CommandGroup.SWITCH, Trigger.ON_OFF_ACTION),
        TOGGLE(null, CommandGroup.TOGGLE, null),
        SHUTTER(StatusReaderFactory.SHUTTER, CommandGroup.SHUTTER, null, Feature.SHUTTER),
        SHUTTER_433(null, CommandGroup.SHUTTER_433, null, Feature.SHUTTER),
        /**
         * HEATER and COOLER are known only by their features, with no reader, commands or trigger.
         */
        HEATER(null, null, null, Feature.THERMAL),
        COOLER(null, null, null, Feature.THERMAL_COOLER),
        DOOR_SENSOR(StatusReaderFactory.DOOR_SENSOR, null, Trigger.DOOR_SENSOR),
        TEMPERATURE_SENSOR(StatusReaderFactory.TEMPERATURE_SENSOR, null, Trigger.TEMPERATURE_SENSOR),
        REMOTE(null, null, Trigger.GENERIC_SINGLE_ACTION),
        UNKNOWN(null, null, null);

        private final StatusReaderFactory mStatusReaderFactory;
        private final CommandGroup mCommandGroup;
        private final Trigger mTrigger;
        /**
         * Each constant owns its own set, filled once in the constructor. A type given no
         * features, such as PLUG, answers false for every feature.
         */
        private final EnumSet<Feature> mFeatures = EnumSet.noneOf(Feature.class);

        Type(StatusReaderFactory factory, CommandGroup group, Trigger trigger, Feature... features) {
            mStatusReaderFactory = factory;
            mCommandGroup = group;
            mTrigger = trigger;
            for (Feature feature : features) {
                mFeatures.add(feature);
            }
        }

        public StatusReaderFactory getStatusReaderFactory() {
            return mStatusReaderFactory;
        }

        public CommandGroup getCommandGroup() {
            return mCommandGroup;
        }

        public boolean hasFeature(Feature feature) {
            return mFeatures.contains(feature);
        }

        /** Unknown names give UNKNOWN. */
        public static Type fromName(String name) {
            // Matches the exact constant name, case included: "SHUTTER" gives SHUTTER, but
            // "shutter" or null gives UNKNOWN.
            for (Type type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /** The hardware model, by the id that the box gives. */
    public static class Model {
        private final int mId;

        public Model(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    private String mId;
    private String mName;
    /**
     * A new Device starts with type UNKNOWN, which has no reader, commands, trigger or features,
     * and with model id 0.
     */
    private Type mType = Type.UNKNOWN;
    private Model mModel = new Model(0);
    private int mRoomId;
    private int mOrder;
    private int mTriggerType;
    private int mTriggerLowScenarioId;
    private int mTriggerLowValue;
    private int mTriggerHighScenarioId;
    private int mTriggerHighValue;

    public Device() {
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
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

    public Model getModel() {
        return mModel;
    }

    public void setModel(Model model) {
        mModel = model;
    }

    public int getRoomId() {
        return mRoomId;
    }

    public void setRoomId(int roomId) {
        mRoomId = roomId;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public boolean hasFeature(Feature feature) {
        return mType.hasFeature(feature);
    }

    public Trigger getTrigger() {
        // Reads the type's private field directly, which the outer class may do. The result is
        // null for types with no trigger, such as SHUTTER or UNKNOWN.
        return mType.mTrigger;
    }

    public int getTriggerType() {
        return mTriggerType;
    }

    public void setTriggerType(int triggerType) {
        mTriggerType = triggerType;
    }

    public int getTriggerLowScenarioId() {
        return mTriggerLowScenarioId;
    }

    public void setTriggerLowScenarioId(int scenarioId) {
        mTriggerLowScenarioId = scenarioId;
    }

    public int getTriggerHighScenarioId() {
        return mTriggerHighScenarioId;
    }

    public void setTriggerHighScenarioId(int scenarioId) {
        mTriggerHighScenarioId = scenarioId;
    }

    /** A trigger's action is the scenario it plays (0: none), the low side's scenario id. */
    public void setTriggerLowAction(int scenarioId) {
        // Writes the same field as setTriggerLowScenarioId.
        setTriggerLowScenarioId(scenarioId);
    }

    /** The high side's scenario id (0: no trigger). */
    public void setTriggerHighAction(int scenarioId) {
        setTriggerHighScenarioId(scenarioId);
    }

    public int getTriggerLowValue() {
        return mTriggerLowValue;
    }

    public void setTriggerLowValue(int value) {
        mTriggerLowValue = value;
    }

    public int getTriggerHighValue() {
        return mTriggerHighValue;
    }

    public void setTriggerHighValue(int value) {
        mTriggerHighValue = value;
    }

    /**
     * Shorthand for the set form with a single feature.
     */
    public static Collection<Device> filter(Collection<Device> devices, Feature feature) {
        return filter(devices, EnumSet.of(feature));
    }

    /** Devices that have any of the features. */
    public static Collection<Device> filter(Collection<Device> devices, EnumSet<Feature> features) {
        List<Device> res = new ArrayList<>();
        for (Device device : devices) {
            // The break adds each device once, even if it has several of the features. A filter
            // for LIGHT and SHUTTER over a DIMMER_LIGHT and a PLUG returns just the dimmer, and an
            // empty feature set returns an empty list.
            for (Feature feature : features) {
                if (device.hasFeature(feature)) {
                    res.add(device);
                    break;
                }
            }
        }
        return res;
    }

    public static Collection<Device> filter(Collection<Device> devices, Room room) {
        List<Device> res = new ArrayList<>();
        for (Device device : devices) {
            // Devices match on room id alone. The result keeps the input's iteration order, as
            // does the feature filter.
            if (device.getRoomId() == room.getId()) {
                res.add(device);
            }
        }
        return res;
    }

    @Override
    public int compareTo(Device another) {
        // Compares instead of subtracting, so orders near the int limits cannot overflow. Orders 3
        // and 7 give -1, 7 and 3 give 1, and equal orders give 0.
        return mOrder < another.mOrder ? -1 : (mOrder == another.mOrder ? 0 : 1);
    }

    @Override
    public String toString() {
        // Anything that calls toString shows the name, which is null until set.
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel: id, name, type name, model id, then the
        // seven ints in one array.
        dest.writeString(mId);
        dest.writeString(mName);
        // The type goes by name rather than ordinal, so a name that fromName cannot find reads
        // back as UNKNOWN rather than as a wrong type.
        dest.writeString(mType.name());
        dest.writeInt(mModel.getId());
        // The array positions are fixed: 0 room, 1 order, 2 trigger type, 3 low scenario, 4 low
        // value, 5 high scenario, 6 high value.
        dest.writeIntArray(new int[]{mRoomId, mOrder, mTriggerType, mTriggerLowScenarioId,
            mTriggerLowValue, mTriggerHighScenarioId, mTriggerHighValue});
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel source) {
            Device device = new Device();
            device.mId = source.readString();
            device.mName = source.readString();
            device.mType = Type.fromName(source.readString());
            device.mModel = new Model(source.readInt());
            // createIntArray reads the length that writeIntArray wrote, and the indexes below
            // follow the same positions as in writeToParcel.
            int[] values = source.createIntArray();
            device.mRoomId = values[0];
            device.mOrder = values[1];
            device.mTriggerType = values[2];
            device.mTriggerLowScenarioId = values[3];
            device.mTriggerLowValue = values[4];
            device.mTriggerHighScenarioId = values[5];
            device.mTriggerHighValue = values[6];
            return device;
        }

        @Override
        public Device[] newArray(int size) {
            // Used for Parcelable arrays. Its slots start null.
            return new Device[size];
        }
    };
}
