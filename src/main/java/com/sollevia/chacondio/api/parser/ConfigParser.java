/*
 * Reads the data object into a map from each wire key to its value as text.
 */
package com.sollevia.chacondio.api.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Data: {wire key: value}; values are kept as strings.
 */
public class ConfigParser extends AbstractEasylinkParser<Map<String, String>> {

    @Override
    protected Map<String, String> parseData(SimpleJsonReader reader) throws Exception {
        Map<String, String> res = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A number comes back as its literal text; a repeated key keeps its last value.
            res.put(name, reader.nextString());
        }
        reader.endObject();
        return res;
    }
}
