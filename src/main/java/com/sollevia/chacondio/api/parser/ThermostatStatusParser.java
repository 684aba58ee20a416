/*
 * Reads a zone's status from the data object into a ThermostatStatus, mapping wire ints to Mode
 * and State and keeping the work mode as a raw int. Unknown keys are skipped, and missing keys
 * keep the model's defaults, OFF, IDLE and heating.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.ThermostatStatus;

/**
 * Data: {"id","mode" (Mode value),"state" (0 idle, 1 active),"work" (0 heating, 1 cooling),
 * "temp","target","delay","timeout"}.
 */
public class ThermostatStatusParser extends AbstractEasylinkParser<ThermostatStatus> {

    @Override
    protected ThermostatStatus parseData(SimpleJsonReader reader) throws Exception {
        ThermostatStatus status = new ThermostatStatus();
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "id":
                    status.setId(reader.nextInt());
                    break;
                case "mode":
                    // An unknown mode number becomes OFF.
                    status.setMode(ThermostatStatus.Mode.fromValue(reader.nextInt()));
                    break;
                case "state":
                    // Only 1 means ACTIVE; any other number, such as 0 or 2, gives IDLE.
                    status.setState(reader.nextInt() == 1 ? ThermostatStatus.State.ACTIVE : ThermostatStatus.State.IDLE);
                    break;
                case "work":
                    status.setWorkMode(reader.nextInt());
                    break;
                case "temp":
                    // Read as a double and narrowed to float; 19.5 stays exact, while a value such
                    // as 19.1 is rounded to the nearest float.
                    status.setSensorTemperature((float) reader.nextDouble());
                    break;
                case "target":
                    status.setTargetTemperature((float) reader.nextDouble());
                    break;
                case "delay":
                    status.setDelay(reader.nextInt());
                    break;
                case "timeout":
                    // The timeout is read as an int of epoch seconds, so a value beyond the int
                    // range throws.
                    status.setTimeout(reader.nextInt());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return status;
    }
}
