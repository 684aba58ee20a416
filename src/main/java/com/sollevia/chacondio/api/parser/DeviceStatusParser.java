/*
 * Reads a device's status values from the data object into a DeviceStatus, skipping every other
 * key, "id" included.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.DeviceStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Data: {"id","values":[int...]}.
 */
public class DeviceStatusParser extends AbstractEasylinkParser<DeviceStatus> {

    @Override
    protected DeviceStatus parseData(SimpleJsonReader reader) throws Exception {
        // The count is unknown until the array ends, so the ints go into a list first and are
        // copied to an int array once the object is closed.
        List<Integer> values = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("values")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    values.add(reader.nextInt());
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // A missing "values" key gives an empty array.
        int[] res = new int[values.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = values.get(i);
        }
        return new DeviceStatus(res);
    }
}
