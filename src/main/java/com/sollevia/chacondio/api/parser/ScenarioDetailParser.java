/*
 * Turns the "data" object of an Easylink scenario response into one ScenarioDetail. The object is
 * read in a single pass that can see its members in any order: parseScenario fills the scenario
 * fields from "scene", and parseActions gathers the "actions" entries into a local list, one
 * parseAction call per entry. The actions are attached only after the whole object has been read,
 * so an "actions" member that comes before "scene" is kept. Members with other names are skipped.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.ScenarioDetail;

import java.util.ArrayList;
import java.util.List;

public class ScenarioDetailParser extends AbstractEasylinkParser<ScenarioDetail> {

    @Override
    protected ScenarioDetail parseData(SimpleJsonReader reader) throws Exception {
        // Stays null unless a "scene" member is present, in which case that null is what the
        // caller gets back.
        ScenarioDetail res = null;
        // Actions are buffered here rather than added straight to the scenario, because "scene"
        // may not have been read yet when "actions" arrives.
        List<ScenarioDetail.Action> actions = new ArrayList<ScenarioDetail.Action>();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("scene")) {
                res = parseScenario(reader);
            } else if(name.equals("actions")) {
                parseActions(reader, actions);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        // With no "scene" there is no scenario to attach the actions to, so they are dropped and
        // null is returned.
        if(res != null) {
            res.addAllActions(actions);
        }

        return res;
    }

    /**
     * Reads one flat scene object. Numbers and strings are stored as they arrive, and the day and
     * weather strings go to ScenarioDetail to be parsed.
     */
    private ScenarioDetail parseScenario(SimpleJsonReader reader) throws Exception {
        ScenarioDetail scenario = new ScenarioDetail();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "sid":
                    scenario.setId(reader.nextInt());
                    break;
                case "en":
                    // Flags come as integers: only 1 counts as true, so 0, 2 or -1 all give false.
                    scenario.setPlanningEnabled(reader.nextInt() == 1);
                    break;
                case "name":
                    scenario.setName(reader.nextString());
                    break;
                case "day":
                    scenario.parseDays(reader.nextString());
                    break;
                case "hr":
                    scenario.setHour(reader.nextInt());
                    break;
                case "mt":
                    scenario.setMinute(reader.nextInt());
                    break;
                case "tg":
                    scenario.setTimeEnabled(reader.nextInt() == 1);
                    break;
                case "tp":
                    // The raw weather id is mapped through Weather.fromId, so what an unknown id
                    // gives is up to that method.
                    scenario.setWeather(ScenarioDetail.Weather.fromId(reader.nextInt()));
                    break;
                case "em":
                    scenario.setEmailNotification(reader.nextInt() == 1);
                    break;
                case "dt":
                    scenario.parseWeatherValues(reader.nextString());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return scenario;
    }

    /**
     * Appends to the caller's list instead of replacing it, so a second "actions" array adds to
     * the first.
     */
    private void parseActions(SimpleJsonReader reader, List<ScenarioDetail.Action> actions) throws Exception {
        reader.beginArray();
        while (reader.hasNext()) {
            actions.add(parseAction(reader));
        }
        reader.endArray();
    }

    /**
     * Any field that is missing is left at whatever a new Action holds. The integer opcode is
     * turned into a Device.Command by fromIntOpCode.
     */
    private ScenarioDetail.Action parseAction(SimpleJsonReader reader) throws Exception {
        ScenarioDetail.Action action = new ScenarioDetail.Action();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "devid":
                    action.setDeviceId(reader.nextString());
                    break;
                case "action":
                    action.setCommand(Device.Command.fromIntOpCode(reader.nextInt()));
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return action;
    }
}
