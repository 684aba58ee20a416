/*
 * Unit tests of the JSON response parsers, each fed a literal string through an in-memory UTF-8
 * stream. They cover the envelope's error-code and message rules, the scenario detail parser and
 * the thermostat parser. parse turns the string into a stream and hands it to any Parser that
 * builds a Response, so one helper serves every parser.
 */
package com.sollevia.chacondio.api.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.model.Thermostat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * Wraps a JSON literal as a UTF-8 byte stream, the form every Parser reads.
     */
    private static <T> Response<T> parse(Parser<Response<T>> parser, String json) throws Exception {
        return parser.parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void envelopeErrorCodeAndMessageOrder() throws Exception {
        // The unknown "other" field, an array holding a nested object, must be skipped without
        // losing the numeric "error" value of 5.
        Response<Void> box = parse(new VoidParser(), "{\"error\":5,\"other\":[1,{\"a\":2}]}");
        assertEquals(5, box.error);

        // "code" first: a later "error" is text.
        Response<Void> oauth = parse(new VoidParser(),
            "{\"code\":401,\"error\":\"invalid_token\",\"error_description\":\"expired\"}");
        // Because "code" came first, it sets error to 401, the later string "error" lands in
        // message, and error_description is kept as is.
        assertEquals(401, oauth.error);
        assertEquals("invalid_token", oauth.message);
        assertEquals("expired", oauth.error_description);

        // "code" after a numeric "error" overwrites it.
        assertEquals(700, parse(new VoidParser(), "{\"error\":0,\"code\":700,\"message\":\"old\"}").error);
    }

    @Test
    public void scenarioDetailReadsActionsBeforeSceneAndFlags() throws Exception {
        // "actions" comes before "scene" inside data, so the parser must keep actions read before
        // the scene object that defines the scenario.
        Response<ScenarioDetail> res = parse(new ScenarioDetailParser(), "{\"error\":0,\"data\":{"
            + "\"actions\":[{\"devid\":\"A1\",\"action\":1},{\"devid\":\"A2\",\"action\":6}],"
            + "\"scene\":{\"sid\":3,\"name\":\"Eve\",\"en\":1,\"tg\":2,\"em\":1,\"day\":\"1010000\","
            + "\"hr\":21,\"mt\":30,\"tp\":1,\"dt\":\"-5,25\"}}}");
        ScenarioDetail scenario = res.data;
        assertEquals(3, scenario.getId());
        assertTrue(scenario.isPlanningEnabled());
        assertFalse(scenario.isTimeEnabled());
        // The day string "1010000" is read one character per day from Monday, so positions 0 and 2
        // set Monday and Wednesday and position 1 leaves Tuesday unset.
        assertTrue(scenario.hasDay(ScenarioDetail.Day.MONDAY));
        assertFalse(scenario.hasDay(ScenarioDetail.Day.TUESDAY));
        assertTrue(scenario.hasDay(ScenarioDetail.Day.WEDNESDAY));
        assertEquals(ScenarioDetail.Weather.TEMPERATURE, scenario.getWeather());
        // "-5,25" splits into two weather values, -5 at index 0 and 25 at index 1, paired with
        // weather type TEMPERATURE.
        assertEquals(-5, scenario.getWeatherValue(0));
        assertEquals(25, scenario.getWeatherValue(1));
        assertEquals(2, scenario.getActions().size());
        // The action with value 6 for device A2 must come out as SHUTTER_CLOSE.
        assertEquals(Device.Command.SHUTTER_CLOSE, scenario.getActionForDevice("A2").getCommand());

        // A data object with an empty actions list and no scene gives null data, even with "error"
        // placed after "data".
        assertNull(parse(new ScenarioDetailParser(), "{\"data\":{\"actions\":[]},\"error\":0}").data);
    }

    @Test
    public void thermostatPlansMapToDayAndGroupAndLastTripleWins() throws Exception {
        // Builds 28 plan arrays, each holding two triples followed by an index i. The second
        // triple's time is "0" + i % 10 + ":15" and its value is i; for example, i = 5 gives
        // [0,"06:00",1,0,"05:15",5].
        StringBuilder plans = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            plans.append(i > 0 ? "," : "").append("[0,\"06:00\",1,0,\"0")
                .append(i % 10).append(":15\",").append(i).append("]");
        }
        Response<Thermostat> res = parse(new ThermostatParser(), "{\"error\":0,\"data\":{\"thermal\":{"
            + "\"id\":2,\"name\":\"Zone\",\"type\":1,\"sensor\":\"S1\",\"delay\":15,\"adjust\":-1.25,"
            + "\"receivers\":[\"R1\",\"R2\"],\"plans\":[" + plans + "]}}}");
        Thermostat thermostat = res.data;
        assertEquals(Thermostat.Type.PILOT, thermostat.getType());
        assertEquals(-1.25, thermostat.getAdjust(), 0);
        assertEquals(2, thermostat.getReceivers().size());
        // Slot (1, 1) gets entry 5, and slot (6, 3) below gets entry 27, which fits day * 4 +
        // group. Both report the second triple's time and value, not "06:00" and 1.
        Thermostat.PlanificationSlot slot = thermostat.getPlannificationSlot(1, 1);
        assertEquals(5, slot.getValue());
        assertEquals("05:15", slot.getTime());
        assertEquals(27, thermostat.getPlannificationSlot(6, 3).getValue());

        // An empty data object still yields a thermostat: it is not in use, and its receiver list
        // is empty rather than null.
        Thermostat empty = parse(new ThermostatParser(), "{\"error\":0,\"data\":{}}").data;
        assertFalse(empty.isUsed());
        assertTrue(empty.getReceivers().isEmpty());
    }
}
