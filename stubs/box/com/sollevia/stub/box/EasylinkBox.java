/*
 * STAND-IN, not part of the app: a plain replacement for the Easylink box, for tests and the start.
 * It answers the UDP discovery on port 30303 with two tokens (name and MAC address) and serves the
 * box API (form POST with "action" to /cgi-bin/api.cgi) on state kept in memory, loaded from a
 * data file (stubs/box/box.json) and changed by the commands it gets. While a password is set it
 * answers error 5 until the client has logged in (session cookie).
 */
package com.sollevia.stub.box;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EasylinkBox {

    public static final String DATA_FILE = "stubs/box/box.json";
    static final String API_PATH = "/cgi-bin/api.cgi";
    static final String DISCOVERY_MESSAGE = "Discovery: Who is out there?";
    static final String SESSION_COOKIE = "EASYLINK_SID";
    static final String THERMOSTAT_DEVICE_PREFIX = "FFFFFFE";
    static final int ERROR_UNKNOWN_ACTION = 1;
    static final int ERROR_BAD_PARAMETER = 2;
    static final int ERROR_NOT_FOUND = 3;
    static final int ERROR_AUTH = 5;

    // Op codes of the app's Device.Command.
    static final int ON = 1, OFF = 2, TOGGLE = 3, DIM = 4, SHUTTER_OPEN = 5, SHUTTER_CLOSE = 6, SHUTTER_STOP = 7;
    static final int TH_OFF = 20, TH_HOLIDAY = 21, TH_ECO = 22, TH_COMFORT = 23, TH_AUTO = 24;
    // Mode values of the app's ThermostatStatus.Mode.
    static final int MODE_OFF = 0, MODE_MANUAL = 1, MODE_ECO = 2, MODE_COMFORT = 3, MODE_AUTO = 4, MODE_HOLIDAY = 5;

    static class Dev {
        String id, name, type;
        int model, room, order, trigger_type, low_sid, low_value, high_sid, high_value;
        int[] values = new int[0];
        int last_level = 100;
    }

    static class Room {
        int id;
        String name;
    }

    static class Scene {
        int sid, en, hr, mt, tg, tp, em;
        String name = "", day = "0000000", dt = "0,0";
    }

    static class Action {
        String devid;
        int action;
    }

    static class Scenario {
        Scene scene;
        List<Action> actions = new ArrayList<>();
    }

    static class Thermal {
        int id, type, delay;
        String name, sensor = "";
        double adjust;
        List<String> receivers = new ArrayList<>();
        List<List<Object>> plans = new ArrayList<>();
    }

    static class ThermalStatus {
        int id, mode, state, work, delay, timeout;
        double temp, target;
    }

    static class State {
        String name, mac, user_password, admin_password;
        long clock_offset;
        List<Dev> devices = new ArrayList<>();
        List<Room> rooms = new ArrayList<>();
        List<Scenario> scenarios = new ArrayList<>();
        List<Thermal> thermostats = new ArrayList<>();
        List<ThermalStatus> statuses = new ArrayList<>();
        Map<String, String> config = new LinkedHashMap<>();
    }

    private final Gson mGson = new GsonBuilder().serializeNulls().create();
    private final State mState;
    /** Session id -> "user" or "admin". */
    private final Map<String, String> mSessions = new HashMap<>();
    private HttpServer mHttpServer;
    private DatagramSocket mUdpSocket;

    public EasylinkBox(Reader data) {
        mState = mGson.fromJson(data, State.class);
    }

    /** Starts the box API on httpPort and, when udpPort is above 0, the discovery answer. */
    public void start(String bindAddress, int httpPort, int udpPort) throws IOException {
        mHttpServer = HttpServer.create(new InetSocketAddress(bindAddress, httpPort), 16);
        mHttpServer.createContext(API_PATH, this::handle);
        mHttpServer.start();
        if (udpPort > 0) {
            mUdpSocket = new DatagramSocket(udpPort, InetAddress.getByName("0.0.0.0"));
            Thread thread = new Thread(this::answerDiscovery, "box-discovery");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stop() {
        if (mHttpServer != null) {
            mHttpServer.stop(0);
        }
        if (mUdpSocket != null) {
            mUdpSocket.close();
        }
    }

    /** Sets or clears (null) the password of an account: "user" or "admin". */
    public synchronized void setPassword(String account, String password) {
        if ("admin".equals(account)) {
            mState.admin_password = password;
        } else {
            mState.user_password = password;
        }
        mSessions.clear();
    }

    /** The state as JSON, for reading back what a client changed. */
    public synchronized String dump() {
        return mGson.toJson(mState);
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[1024];
        while (!mUdpSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mUdpSocket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (message.startsWith(DISCOVERY_MESSAGE)) {
                    byte[] reply = (mState.name + " " + mState.mac + "\r\n").getBytes(StandardCharsets.UTF_8);
                    mUdpSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                // one bad packet: go on
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
        if (exchange.getRequestURI().getRawQuery() != null) {
            params.putAll(parseForm(exchange.getRequestURI().getRawQuery()));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        String session = sessionOf(exchange);
        synchronized (this) {
            String action = params.getOrDefault("action", "");
            // The log of what the box was asked (the box's clock, then the request).
            System.out.println(now() + " " + params);
            if (action.equals("login")) {
                String account = login(params.get("type"), params.get("password"));
                if (account == null) {
                    reply.put("error", ERROR_AUTH);
                } else {
                    String id = UUID.randomUUID().toString();
                    mSessions.put(id, account);
                    exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/");
                    reply.put("error", 0);
                }
            } else if (!allowed(session, needsAdmin(action, params))) {
                reply.put("error", ERROR_AUTH);
            } else {
                try {
                    Object data = perform(action, params);
                    reply.put("error", 0);
                    if (data != null) {
                        reply.put("data", data);
                    }
                } catch (BoxError e) {
                    reply.put("error", e.code);
                } catch (RuntimeException e) {
                    reply.put("error", ERROR_BAD_PARAMETER);
                }
            }
        }
        byte[] body = mGson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static class BoxError extends RuntimeException {
        final int code;

        BoxError(int code) {
            this.code = code;
        }
    }

    private String login(String type, String password) {
        String account = "admin".equals(type) ? "admin" : "user";
        String expected = account.equals("admin") ? mState.admin_password : mState.user_password;
        return expected == null || expected.equals(password) ? account : null;
    }

    private boolean allowed(String session, boolean admin) {
        String account = session != null ? mSessions.get(session) : null;
        if (admin) {
            return mState.admin_password == null || "admin".equals(account);
        }
        return mState.user_password == null || account != null;
    }

    /** Reading or writing the keys that the app marks admin-only. */
    private static boolean needsAdmin(String action, Map<String, String> params) {
        List<String> adminKeys = Arrays.asList("mac", "frauth", "usrpass", "setpass", "auitime", "appver");
        if (action.equals("getconfig")) {
            for (String key : params.getOrDefault("keys", "").split(",")) {
                if (adminKeys.contains(key)) {
                    return true;
                }
            }
        } else if (action.equals("setconfig")) {
            for (String key : params.keySet()) {
                if (adminKeys.contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Object perform(String action, Map<String, String> p) {
        switch (action) {
            case "getdevices":
                return mState.devices;
            case "updatedevice": {
                Dev dev = device(p.get("devid"));
                dev.order = Integer.parseInt(p.get("order"));
                dev.low_sid = Integer.parseInt(p.get("low_sid"));
                dev.low_value = Integer.parseInt(p.get("low_value"));
                dev.high_sid = Integer.parseInt(p.get("high_sid"));
                dev.high_value = Integer.parseInt(p.get("high_value"));
                return null;
            }
            case "sendcmd": {
                String args = p.getOrDefault("args", "");
                command(p.get("devid"), Integer.parseInt(p.get("op")),
                    args.isEmpty() ? -1 : Integer.parseInt(args.split(",")[0]));
                return null;
            }
            case "refreshstatus":
                device(p.get("devid"));
                return null;
            case "getstatus": {
                Dev dev = device(p.get("devid"));
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("id", dev.id);
                status.put("values", dev.values);
                return status;
            }
            case "getrooms":
                return mState.rooms;
            case "addroom": {
                Room room = new Room();
                room.id = Integer.parseInt(p.get("id"));
                room.name = p.get("name");
                mState.rooms.add(room);
                return null;
            }
            case "updateroom":
                for (Room room : mState.rooms) {
                    if (room.id == Integer.parseInt(p.get("id"))) {
                        room.name = p.get("name");
                        return null;
                    }
                }
                throw new BoxError(ERROR_NOT_FOUND);
            case "getscenarii": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Scenario scenario : mState.scenarios) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("sid", scenario.scene.sid);
                    item.put("name", scenario.scene.name);
                    list.add(item);
                }
                return list;
            }
            case "getscenario":
                return scenario(Integer.parseInt(p.get("sid")));
            case "addscenario": {
                Scenario scenario = new Scenario();
                scenario.scene = new Scene();
                scenario.scene.sid = Integer.parseInt(p.get("sid"));
                mState.scenarios.add(scenario);
                return null;
            }
            case "updatescenario": {
                Scenario scenario = scenario(Integer.parseInt(p.get("sid")));
                Scene scene = scenario.scene;
                scene.name = p.get("name");
                scene.en = Integer.parseInt(p.get("en"));
                scene.day = p.get("day");
                scene.hr = Integer.parseInt(p.get("hr"));
                scene.mt = Integer.parseInt(p.get("mt"));
                scene.tg = Integer.parseInt(p.get("tg"));
                scene.tp = Integer.parseInt(p.get("tp"));
                scene.em = Integer.parseInt(p.get("em"));
                scene.dt = p.get("dt");
                scenario.actions.clear();
                for (String item : p.getOrDefault("actions", "").split(";")) {
                    if (!item.isEmpty()) {
                        Action a = new Action();
                        a.devid = item.substring(0, item.lastIndexOf(':'));
                        a.action = Integer.parseInt(item.substring(item.lastIndexOf(':') + 1));
                        scenario.actions.add(a);
                    }
                }
                return null;
            }
            case "deletescenario":
                mState.scenarios.remove(scenario(Integer.parseInt(p.get("sid"))));
                return null;
            case "playscenario":
                for (Action a : scenario(Integer.parseInt(p.get("sid"))).actions) {
                    command(a.devid, a.action, -1);
                }
                return null;
            case "setscenarioplanning":
                scenario(Integer.parseInt(p.get("sid"))).scene.en = Integer.parseInt(p.get("en"));
                return null;
            case "getthermostats":
                return mState.thermostats;
            case "getthermostat": {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("thermal", thermostat(Integer.parseInt(p.get("id"))));
                return data;
            }
            case "savethermostat":
                saveThermostat(p);
                return null;
            case "deletethermostat": {
                int id = Integer.parseInt(p.get("id"));
                mState.statuses.remove(status(id));
                mState.thermostats.remove(thermostat(id));
                return null;
            }
            case "getthermostatstatus": {
                ThermalStatus status = status(Integer.parseInt(p.get("id")));
                updateThermalState(status);
                return status;
            }
            case "setthermostatstatus": {
                ThermalStatus status = status(Integer.parseInt(p.get("id")));
                status.mode = Integer.parseInt(p.get("mode"));
                status.target = Double.parseDouble(p.get("target"));
                status.delay = Integer.parseInt(p.get("delay"));
                status.timeout = Integer.parseInt(p.get("timeout"));
                updateThermalState(status);
                return null;
            }
            case "getdatetime": {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("timestamp", now());
                return data;
            }
            case "getconfig": {
                Map<String, String> data = new LinkedHashMap<>();
                for (String key : p.get("keys").split(",")) {
                    if (mState.config.containsKey(key)) {
                        data.put(key, mState.config.get(key));
                    }
                }
                return data;
            }
            case "setconfig":
                for (Map.Entry<String, String> entry : p.entrySet()) {
                    if (!entry.getKey().equals("action")) {
                        mState.config.put(entry.getKey(), entry.getValue());
                    }
                }
                return null;
            default:
                throw new BoxError(ERROR_UNKNOWN_ACTION);
        }
    }

    /** Box clock: this machine's clock moved by the data file's offset. */
    private long now() {
        return System.currentTimeMillis() / 1000 + mState.clock_offset;
    }

    private Dev device(String id) {
        for (Dev dev : mState.devices) {
            if (dev.id.equalsIgnoreCase(id)) {
                return dev;
            }
        }
        throw new BoxError(ERROR_NOT_FOUND);
    }

    private Scenario scenario(int sid) {
        for (Scenario scenario : mState.scenarios) {
            if (scenario.scene.sid == sid) {
                return scenario;
            }
        }
        throw new BoxError(ERROR_NOT_FOUND);
    }

    private Thermal thermostat(int id) {
        for (Thermal thermal : mState.thermostats) {
            if (thermal.id == id) {
                return thermal;
            }
        }
        throw new BoxError(ERROR_NOT_FOUND);
    }

    private ThermalStatus status(int id) {
        thermostat(id);
        for (ThermalStatus status : mState.statuses) {
            if (status.id == id) {
                return status;
            }
        }
        ThermalStatus status = new ThermalStatus();
        status.id = id;
        mState.statuses.add(status);
        return status;
    }

    /** A command changes the device's status as the device itself would. */
    private void command(String devid, int op, int arg) {
        if (devid.startsWith(THERMOSTAT_DEVICE_PREFIX)) {
            int id = Integer.parseInt(devid.substring(THERMOSTAT_DEVICE_PREFIX.length())) - 901;
            ThermalStatus status = status(id);
            status.mode = op == TH_HOLIDAY ? MODE_HOLIDAY : op == TH_ECO ? MODE_ECO
                : op == TH_COMFORT ? MODE_COMFORT : op == TH_AUTO ? MODE_AUTO : MODE_OFF;
            updateThermalState(status);
            return;
        }
        Dev dev = device(devid);
        boolean dimmer = dev.type.contains("DIMMER") || dev.type.equals("RGB_LIGHT");
        int level = dev.values.length > 0 ? dev.values[0] : 0;
        switch (op) {
            case ON:
                dev.values = new int[]{dimmer ? (level > 0 ? level : dev.last_level) : 1};
                break;
            case OFF:
                dev.values = new int[]{0};
                break;
            case TOGGLE:
                dev.values = new int[]{level != 0 ? 0 : (dimmer ? dev.last_level : 1)};
                break;
            case DIM:
                if (arg < 0 || arg > 100) {
                    throw new BoxError(ERROR_BAD_PARAMETER);
                }
                dev.values = new int[]{arg};
                if (arg > 0) {
                    dev.last_level = arg;
                }
                break;
            case SHUTTER_OPEN:
                dev.values = new int[]{100, 0};
                break;
            case SHUTTER_CLOSE:
                dev.values = new int[]{0, 0};
                break;
            case SHUTTER_STOP:
                dev.values = new int[]{level, 0};
                break;
            default:
                throw new BoxError(ERROR_BAD_PARAMETER);
        }
    }

    private void saveThermostat(Map<String, String> p) {
        int id = Integer.parseInt(p.get("id"));
        Thermal thermal = null;
        for (Thermal t : mState.thermostats) {
            if (t.id == id) {
                thermal = t;
            }
        }
        if (thermal == null) {
            thermal = new Thermal();
            thermal.id = id;
            mState.thermostats.add(thermal);
        }
        thermal.name = p.get("name");
        thermal.type = Integer.parseInt(p.get("type"));
        thermal.sensor = p.getOrDefault("sensor", "");
        thermal.delay = Integer.parseInt(p.get("delay"));
        thermal.adjust = Double.parseDouble(p.get("adjust"));
        thermal.receivers = new ArrayList<>();
        for (String receiver : p.getOrDefault("receivers", "").split(",")) {
            if (!receiver.isEmpty()) {
                thermal.receivers.add(receiver);
            }
        }
        thermal.plans = new ArrayList<>();
        for (String slot : p.getOrDefault("plans", "").split(";")) {
            String[] parts = slot.split(",");
            if (parts.length == 2) {
                thermal.plans.add(Arrays.<Object>asList(0, parts[0], Integer.parseInt(parts[1])));
            }
        }
    }

    /** Room temperature from the zone's sensor; the target from the mode and the presets. */
    private void updateThermalState(ThermalStatus status) {
        Thermal thermal = thermostat(status.id);
        if (!thermal.sensor.isEmpty()) {
            Dev sensor = device(thermal.sensor);
            status.temp = sensor.values.length > 0 ? sensor.values[0] / 10.0 : 0;
        }
        String preset = status.mode == MODE_ECO ? "h_eco" : status.mode == MODE_COMFORT ? "h_comfort"
            : status.mode == MODE_HOLIDAY ? "h_holiday" : null;
        if (preset != null && mState.config.containsKey(preset)) {
            status.target = Integer.parseInt(mState.config.get(preset));
        }
        if (status.mode != MODE_MANUAL && status.mode != MODE_HOLIDAY) {
            status.delay = 0;
            status.timeout = 0;
        }
        status.state = status.mode != MODE_OFF && status.temp < status.target ? 1 : 0;
    }

    private static String sessionOf(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /**
     * Arguments: [data file] [bind address] [http port] [udp port, 0 for none] [user password];
     * defaults box.json 0.0.0.0 80 30303 and the data file's password.
     */
    public static void main(String[] args) throws Exception {
        String data = args.length > 0 ? args[0] : DATA_FILE;
        EasylinkBox box;
        try (Reader reader = Files.newBufferedReader(Paths.get(data), StandardCharsets.UTF_8)) {
            box = new EasylinkBox(reader);
        }
        if (args.length > 4) {
            box.setPassword("user", args[4]);
        }
        box.start(args.length > 1 ? args[1] : "0.0.0.0", args.length > 2 ? Integer.parseInt(args[2]) : 80,
            args.length > 3 ? Integer.parseInt(args[3]) : 30303);
        System.out.println("box stand-in ready");
    }
}
