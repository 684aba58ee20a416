/*
 * Reads one device per array element, setting a field for each known key and skipping any other
 * key.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Device;

/**
 * Items: {"id","name","type" (Device.Type name),"model","room","order","trigger_type",
 * "low_sid","low_value","high_sid","high_value"}; a side's scenario id is the one its trigger plays.
 */
public class DevicesParser extends AbstractListParser<Device> {

    @Override
    protected Device parseItem(SimpleJsonReader reader) throws Exception {
        // Keys missing from the element leave the fields as new Device() sets them, so an element
        // with only "id" still gives a Device.
        Device device = new Device();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "id":
                    // The id is read as a string, while room, order and the trigger values are
                    // ints; a quoted number is also accepted for those, since SimpleJsonReader
                    // reads numbers written as strings.
                    device.setId(reader.nextString());
                    break;
                case "name":
                    device.setName(reader.nextString());
                    break;
                case "type":
                    device.setType(Device.Type.fromName(reader.nextString()));
                    break;
                case "model":
                    // The model number is wrapped in a Device.Model.
                    device.setModel(new Device.Model(reader.nextInt()));
                    break;
                case "room":
                    device.setRoomId(reader.nextInt());
                    break;
                case "order":
                    device.setOrder(reader.nextInt());
                    break;
                case "trigger_type":
                    device.setTriggerType(reader.nextInt());
                    break;
                // The low and high sides each carry a scenario id and a value, which updateDevice
                // sends back under these same keys.
                case "low_sid":
                    device.setTriggerLowScenarioId(reader.nextInt());
                    break;
                case "low_value":
                    device.setTriggerLowValue(reader.nextInt());
                    break;
                case "high_sid":
                    device.setTriggerHighScenarioId(reader.nextInt());
                    break;
                case "high_value":
                    device.setTriggerHighValue(reader.nextInt());
                    break;
                default:
                    // skipValue consumes a whole nested object or array, so unknown keys of any
                    // shape leave the reader on the next name.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return device;
    }
}
