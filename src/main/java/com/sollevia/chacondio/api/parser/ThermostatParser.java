/*
 * Reads the "data" object of an Easylink thermostat response into a Thermostat. parseData looks
 * for the "thermal" member and hands it to parseThermostat, which sets scalar fields, the receiver
 * list and the weekly plan. parsePlannificationSlots walks the plan array and works out a day and
 * group index for each entry, and parsePlannificationSlot writes that entry into the matching slot
 * the Thermostat already holds.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Thermostat;

public class ThermostatParser extends AbstractEasylinkParser<Thermostat> {

    @Override
    protected Thermostat parseData(SimpleJsonReader reader) throws Exception {
        // Starts as an empty Thermostat, so a "data" object without "thermal" still gives a
        // non-null, unfilled result.
        Thermostat res = new Thermostat();
        
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            
            if (name.equals("thermal")) {
                res = parseThermostat(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        
        return res;
    }
    /**
     * Package-private, so code in this package can parse a bare thermostat object that is not
     * wrapped in "data".
     */
    Thermostat parseThermostat(SimpleJsonReader reader) throws Exception {
        Thermostat thermostat = new Thermostat();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            
            switch (name) {
                case "id":
                    thermostat.setId(reader.nextInt());
                    break;
                case "name":
                    thermostat.setName(reader.nextString());
                    break;
                case "type":
                    thermostat.setType(Thermostat.Type.fromValue(reader.nextInt()));
                    break;
                case "sensor":
                    thermostat.setSensor(reader.nextString());
                    break;
                case "delay":
                    thermostat.setDelay(reader.nextInt());
                    break;
                case "adjust":
                    thermostat.setAdjust(reader.nextDouble());
                    break;
                case "receivers":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Receivers are added in array order; an empty array adds none.
                        thermostat.addReceiver(reader.nextString());
                    }
                    reader.endArray();
                    break;
                case "plans":
                    parsePlannificationSlots(reader, thermostat);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
                        
        }
        reader.endObject();
        
        return thermostat;
    }
    
    /**
     * Each entry of the plan array is one group. The group index goes up with each entry and rolls
     * over to the next day after Thermostat.GROUPS entries. If GROUPS is 4, for example, the entry
     * at index 5 goes to day 1, group 1.
     */
    private void parsePlannificationSlots(SimpleJsonReader reader, Thermostat thermostat)
        throws Exception {
        
        // Slots come in groups of 4 per day
        int day = 0, group = 0;
        reader.beginArray();
        while (reader.hasNext()) {
            parsePlannificationSlot(reader, thermostat, day, group);
            group++;
            if (group >= Thermostat.GROUPS) {
                group = 0;
                day++;
            }
        }
        reader.endArray();
    }
    
    /**
     * Reads the inner array as repeated triples of an ignored integer, a time string and an
     * integer value. Every triple is written to the same slot, so if an array holds more than one
     * triple, the last one wins.
     */
    private void parsePlannificationSlot(SimpleJsonReader reader, Thermostat thermostat, int day, int group)
        throws Exception {

        reader.beginArray();
        while (reader.hasNext()) {
            Thermostat.PlanificationSlot slot = thermostat
                .getPlannificationSlot(day, group);
            // leading value is not used
            reader.nextInt();
            slot.setTime(reader.nextString());
            slot.setValue(reader.nextInt());
        }
        reader.endArray();
    }    
}
