/*
 * Reads each array element as a zone through ThermostatParser, so a list and a single zone share
 * one format.
 */
package com.sollevia.chacondio.api.parser;

import com.sollevia.chacondio.api.model.Thermostat;

/**
 * Items: the "thermal" objects that ThermostatParser reads.
 */
public class ThermostatsParser extends AbstractListParser<Thermostat> {

    /**
     * A single ThermostatParser serves every element of the array.
     */
    private final ThermostatParser mThermostatParser = new ThermostatParser();

    @Override
    protected Thermostat parseItem(SimpleJsonReader reader) throws Exception {
        return mThermostatParser.parseThermostat(reader);
    }
}
