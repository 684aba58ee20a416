/*
 * Reads each array element into a Scenario, taking its id from "sid" and its name from "name" and
 * skipping any other key.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Scenario;

/**
 * Items: {"sid","name"}, the keys of a scenario detail's "scene".
 */
public class ScenariiParser extends AbstractListParser<Scenario> {

    @Override
    protected Scenario parseItem(SimpleJsonReader reader) throws Exception {
        Scenario scenario = new Scenario();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("sid")) {
                // The wire key is "sid" while the model calls it id.
                scenario.setId(reader.nextInt());
            } else if (name.equals("name")) {
                scenario.setName(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return scenario;
    }
}
