/*
 * Reads the box clock's timestamp from the data object and skips any other key.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.DateTime;

/**
 * Data: {"timestamp": seconds since the epoch on the box clock}.
 */
public class DateTimeParser extends AbstractEasylinkParser<DateTime> {

    @Override
    protected DateTime parseData(SimpleJsonReader reader) throws Exception {
        // When "timestamp" is absent the field keeps the value new DateTime() gives it.
        DateTime res = new DateTime();
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("timestamp")) {
                res.timestampInSeconds = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return res;
    }
}
