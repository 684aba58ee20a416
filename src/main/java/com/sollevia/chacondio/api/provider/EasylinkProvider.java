/*
 * Builds each box request as a Parcelable Callable and runs it on the caller's thread only when
 * call() is invoked. ApiCallable does the actual POST and reads shared static state: sEasylink,
 * which setEasylink sets after a getdatetime probe, and accessToken with isOldURL for the remote
 * address. VectorCallable, CascadeCallable and CombineCallable wrap other callables, running a
 * list, handing a first call to an executor built by reflection, or running two calls with a
 * pause, and each takes its AuthType from what it wraps. The factory methods at the end turn model
 * objects into an action name and ordered form parameters.
 */
package com.sollevia.chacondio.api.provider;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.sollevia.chacondio.api.model.DateTime;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.parser.ConfigParser;
import com.sollevia.chacondio.api.parser.DateTimeParser;
import com.sollevia.chacondio.api.parser.DeviceStatusParser;
import com.sollevia.chacondio.api.parser.DevicesParser;
import com.sollevia.chacondio.api.parser.Parser;
import com.sollevia.chacondio.api.parser.RoomsParser;
import com.sollevia.chacondio.api.parser.ScenariiParser;
import com.sollevia.chacondio.api.parser.ScenarioDetailParser;
import com.sollevia.chacondio.api.parser.ThermostatParser;
import com.sollevia.chacondio.api.parser.ThermostatStatusParser;
import com.sollevia.chacondio.api.parser.ThermostatsParser;
import com.sollevia.chacondio.api.parser.VoidParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The box API. Each call returns a Callable that does nothing until called; call() sends one
 * form POST ("action" and its parameters) to the connected box's first server address that
 * answers and parses the JSON envelope. Callables are Parcelable so that loaders and fragments
 * can keep them in Bundles.
 */
public class EasylinkProvider {

    /** No server address answered. */
    public static final int ERROR_CONNECTION = -1;
    /** The box answers error 5 until the app has logged in with the account a call needs. */
    public static final int ERROR_AUTH = 5;
    /**
     * Same number as HTTP status 401; ApiCallable returns the response code as the error when no
     * envelope was parsed.
     */
    public static final int ERROR_TOKEN = 401;

    /**
     * Matches the body built by DataProvider.makeUrlEncodedParams.
     */
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * Sent only to the box's remote server address, never to its other addresses.
     */
    public static String accessToken;
    public static String refreshToken;
    /**
     * Chooses the header form: true sends the raw token in X-Auth-Token, false sends "Bearer " and
     * the token in Authorization.
     */
    public static boolean isOldURL;
    public static boolean queueFailure;

    /**
     * Written only from the main thread in setEasylink, after a probe succeeded; every ApiCallable
     * made without an explicit box reads it when called.
     */
    private static Easylink sEasylink;

    private EasylinkProvider() {
    }

    public interface EasylinkConnectionCallback {
        void onSuccess(Easylink easylink, String easylinkPin);

        void onFailure(Easylink easylink);
    }

    /** The connected box, or null before a connection. */
    public static Easylink getEasylink() {
        return sEasylink;
    }

    /**
     * Connects to the box: it is connected once one of its addresses answers the box API (a box
     * that asks for login answers too). The callback runs on the main thread.
     */
    public static void setEasylink(Activity activity, FragmentManager fragmentManager,
        final Easylink easylink, final EasylinkConnectionCallback callback) {
        // The probe runs on a new thread, while the Handler on the main looper brings the result
        // back to the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The probe uses the given box directly, not sEasylink, with the default timeout;
                // the cast holds because request always builds an ApiCallable.
                final Response<DateTime> response = ((ApiCallable<DateTime>) getDateTime()).call(easylink, 0);
                // Error 5 counts as connected because the box did answer; ERROR_CONNECTION (-1) or
                // any other error code means failure.
                final boolean connected = response.error == 0 || response.error == ERROR_AUTH;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            // Only success replaces the current box, so a failed probe leaves the
                            // earlier connection in place.
                            sEasylink = easylink;
                            // No pin is given on this path, so the callback always receives null.
                            callback.onSuccess(easylink, null);
                        } else {
                            callback.onFailure(easylink);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A box call that can be kept in a Bundle. call() runs on the caller's thread and never
     * returns null.
     */
    public static abstract class Callable<T> implements Parcelable {

        public Response<T> call() {
            // Passing 0 asks for the default connect timeout.
            return call(0);
        }

        /** connectTimeout in ms; 0 or less means the default. */
        public abstract Response<T> call(int connectTimeout);

        public AuthType getAuthType() {
            // Composite callables override this to report what the calls they wrap need.
            return AuthType.USER;
        }

        @Override
        public int describeContents() {
            // Nothing written holds a file descriptor, so no content flags are set.
            return 0;
        }
    }

    /** One request to the box. */
    public static class ApiCallable<T> extends Callable<T> {
        private final String mAction;
        /**
         * After a parcel round trip every value here is a String, since writeToParcel stores
         * String.valueOf of each one.
         */
        private final Map<String, Object> mParams;
        /**
         * Kept as a class name so it can be parcelled; the parser class needs a public no-arg
         * constructor, as call() builds it by reflection.
         */
        private final String mParserClass;
        private final AuthType mAuthType;

        ApiCallable(String action, Map<String, Object> params, Class<? extends Parser<Response<T>>> parser,
            AuthType authType) {
            mAction = action;
            mParams = params;
            mParserClass = parser.getName();
            mAuthType = authType;
        }

        @Override
        public Response<T> call(int connectTimeout) {
            // Reads sEasylink at call time, so a callable made before a connection goes to
            // whichever box is connected when it runs.
            return call(sEasylink, connectTimeout);
        }

        /** Tries each address of the box in order; the cloud proxy gets the cloud token. */
        @SuppressWarnings("unchecked")
        Response<T> call(Easylink easylink, int connectTimeout) {
            // This error is what comes back when there is no box, no addresses, or no address
            // answered.
            Response<T> res = Response.error(ERROR_CONNECTION);
            if (easylink == null) {
                return res;
            }
            // A LinkedHashMap keeps "action" first and then the parameters in the order they were
            // added.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("action", mAction);
            params.putAll(mParams);
            String body = DataProvider.makeUrlEncodedParams(params);
            // The first address that yields a response ends the loop, even when that response
            // carries an error; only an exception moves on to the next address.
            for (String url : easylink.getServerAddresses()) {
                if (url == null) {
                    continue;
                }
                // A fresh header map per address keeps the token off the addresses that are not
                // the remote one.
                Map<String, String> headers = new HashMap<>();
                // The token goes only to the remote server address and only when one is set.
                if (url.equals(easylink.getRemoteServerAddress()) && accessToken != null) {
                    headers.put(isOldURL ? "X-Auth-Token" : "Authorization",
                        isOldURL ? accessToken : "Bearer " + accessToken);
                }
                try {
                    // A new parser instance for each attempt; a reflection failure here is caught
                    // below like an address that did not answer.
                    Parser<Response<T>> parser = (Parser<Response<T>>) Class.forName(mParserClass).newInstance();
                    DataProvider.Response<Response<T>> response = DataProvider.downloadAndParseWithPost(
                        url, CONTENT_TYPE, body, headers, parser, connectTimeout);
                    // A parsed envelope is returned as it is, including a box error such as 5;
                    // without one, the response code becomes the error.
                    if (response.data != null) {
                        return response.data;
                    }
                    return Response.error(response.responseCode);
                } catch (Exception e) {
                    // The body was not the box's JSON or the address did not answer: try the next.
                }
            }
            return res;
        }

        @Override
        public AuthType getAuthType() {
            return mAuthType;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as action, parameter count, key and value pairs, parser name and AuthType
            // ordinal; the Parcel constructor reads them back in exactly this order.
            dest.writeString(mAction);
            dest.writeInt(mParams.size());
            for (Map.Entry<String, Object> param : mParams.entrySet()) {
                dest.writeString(param.getKey());
                dest.writeString(String.valueOf(param.getValue()));
            }
            dest.writeString(mParserClass);
            dest.writeInt(mAuthType.ordinal());
        }

        @SuppressWarnings("unchecked")
        private ApiCallable(Parcel source) {
            mAction = source.readString();
            mParams = new LinkedHashMap<>();
            // Counts down from the stored size, reading one key and then one value per entry.
            for (int i = source.readInt(); i > 0; i--) {
                mParams.put(source.readString(), source.readString());
            }
            mParserClass = source.readString();
            // The ordinal is stored, so reordering AuthType changes how saved callables come back.
            mAuthType = AuthType.values()[source.readInt()];
        }

        public static final Creator<ApiCallable> CREATOR = new Creator<ApiCallable>() {
            @Override
            public ApiCallable createFromParcel(Parcel source) {
                return new ApiCallable(source);
            }

            @Override
            public ApiCallable[] newArray(int size) {
                return new ApiCallable[size];
            }
        };
    }

    /** Runs its callables in order; stops at the first error, which becomes the result's error. */
    public static class VectorCallable<T> extends Callable<List<T>> {
        private final List<Callable<T>> mCallables;

        public VectorCallable(List<Callable<T>> callables) {
            // The list is copied, so later changes to the caller's list do not affect this
            // callable.
            mCallables = new ArrayList<>(callables);
        }

        @Override
        public Response<List<T>> call(int connectTimeout) {
            // With no callables the result is error 0 with an empty list. With three where the
            // second gives error 5, the result is error 5 with that message and null data, and the
            // third never runs.
            Response<List<T>> res = new Response<>();
            res.data = new ArrayList<>();
            for (Callable<T> callable : mCallables) {
                // The calls run one after another on the caller's thread, each with the same
                // timeout.
                Response<T> response = callable.call(connectTimeout);
                if (response.error != 0) {
                    res.error = response.error;
                    res.message = response.message;
                    res.data = null;
                    break;
                }
                res.data.add(response.data);
            }
            return res;
        }

        @Override
        public AuthType getAuthType() {
            // ADMIN as soon as any wrapped call needs it; otherwise USER.
            for (Callable<T> callable : mCallables) {
                if (callable.getAuthType() == AuthType.ADMIN) {
                    return AuthType.ADMIN;
                }
            }
            return AuthType.USER;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mCallables.size());
            for (Callable<T> callable : mCallables) {
                // writeParcelable also stores each child's class name, so the children may be any
                // Callable with a CREATOR.
                dest.writeParcelable(callable, flags);
            }
        }

        public static final Creator<VectorCallable> CREATOR = new Creator<VectorCallable>() {
            @Override
            public VectorCallable createFromParcel(Parcel source) {
                List<Callable<Object>> callables = new ArrayList<>();
                for (int i = source.readInt(); i > 0; i--) {
                    // Callable's class loader resolves the children's classes, which all live with
                    // this provider.
                    callables.add(source.<Callable<Object>>readParcelable(Callable.class.getClassLoader()));
                }
                return new VectorCallable<>(callables);
            }

            @Override
            public VectorCallable[] newArray(int size) {
                return new VectorCallable[size];
            }
        };
    }

    /** Works on the result of a first call; made by CascadeCallable through its no-arg constructor. */
    public interface CascadeExecutor<A, B> {
        /**
         * The executor gets the first callable without it having been called, decides when to run
         * it, and receives the params that were given to create, which may be null.
         */
        Response<B> execute(Callable<A> first, Parcelable params, int timeout);
    }

    /**
     * A first call followed by the work of an executor. The executor may give null, which call()
     * turns into a connection error.
     */
    public static class CascadeCallable<A, B> extends Callable<B> {
        private final Callable<A> mFirst;
        private final Parcelable mParams;
        private final String mExecutorClass;

        private CascadeCallable(Callable<A> first, Parcelable params, String executorClass) {
            mFirst = first;
            mParams = params;
            mExecutorClass = executorClass;
        }

        public static <A, B> CascadeCallable<A, B> create(Callable<A> first, Parcelable params,
            Class<? extends CascadeExecutor<A, B>> executor) {
            // Only the executor's class name is kept, so it can be parcelled; the class needs a
            // public no-arg constructor.
            return new CascadeCallable<>(first, params, executor.getName());
        }

        @Override
        @SuppressWarnings("unchecked")
        public Response<B> call(int connectTimeout) {
            Response<B> res = null;
            try {
                // A new executor for each call; reflection failures surface as
                // IllegalStateException instead of an error response, and exceptions from execute
                // itself pass through.
                CascadeExecutor<A, B> executor = (CascadeExecutor<A, B>) Class.forName(mExecutorClass).newInstance();
                res = executor.execute(mFirst, mParams, connectTimeout);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // A null result from the executor becomes ERROR_CONNECTION, so call() never returns
            // null.
            return res != null ? res : Response.<B>error(ERROR_CONNECTION);
        }

        @Override
        public AuthType getAuthType() {
            // Taken from the first call only; the executor's own requests are not counted.
            return mFirst.getAuthType();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mFirst, flags);
            // A null params value is written as a null Parcelable and read back as null.
            dest.writeParcelable(mParams, flags);
            dest.writeString(mExecutorClass);
        }

        public static final Creator<CascadeCallable> CREATOR = new Creator<CascadeCallable>() {
            @Override
            public CascadeCallable createFromParcel(Parcel source) {
                ClassLoader loader = CascadeCallable.class.getClassLoader();
                Callable<Object> first = source.readParcelable(loader);
                Parcelable params = source.readParcelable(loader);
                return new CascadeCallable<>(first, params, source.readString());
            }

            @Override
            public CascadeCallable[] newArray(int size) {
                return new CascadeCallable[size];
            }
        };
    }

    /** Runs the first call, waits, then gives the second call's result. */
    public static class CombineCallable<A, B> extends Callable<B> {
        private final Callable<A> mFirst;
        private final Callable<B> mSecond;
        private final long mDelay;

        private CombineCallable(Callable<A> first, Callable<B> second, long delay) {
            mFirst = first;
            mSecond = second;
            mDelay = delay;
        }

        public static <A, B> CombineCallable<A, B> create(Callable<A> first, Callable<B> second, long delay) {
            return new CombineCallable<>(first, second, delay);
        }

        @Override
        public Response<B> call(int connectTimeout) {
            // The first call's result, even an error, is ignored, and the second call always runs.
            // For example, refreshDeviceStatus then getDeviceStatus with a delay of 2000 ms polls
            // the device and reads its status two seconds later.
            mFirst.call(connectTimeout);
            try {
                Thread.sleep(mDelay);
            } catch (InterruptedException e) {
                // An interrupt cuts the pause short and is kept on the thread; the second call
                // still runs at once.
                Thread.currentThread().interrupt();
            }
            return mSecond.call(connectTimeout);
        }

        @Override
        public AuthType getAuthType() {
            // Taken from the second call only.
            return mSecond.getAuthType();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mFirst, flags);
            dest.writeParcelable(mSecond, flags);
            dest.writeLong(mDelay);
        }

        public static final Creator<CombineCallable> CREATOR = new Creator<CombineCallable>() {
            @Override
            public CombineCallable createFromParcel(Parcel source) {
                ClassLoader loader = CombineCallable.class.getClassLoader();
                Callable<Object> first = source.readParcelable(loader);
                Callable<Object> second = source.readParcelable(loader);
                return new CombineCallable<>(first, second, source.readLong());
            }

            @Override
            public CombineCallable[] newArray(int size) {
                return new CombineCallable[size];
            }
        };
    }

    /**
     * Arguments alternate key and value, and each key must be a String; insertion order is kept
     * for the request body.
     */
    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    private static <T> Callable<T> request(String action, Map<String, Object> params,
        Class<? extends Parser<Response<T>>> parser) {
        // Every call built here asks for USER; only the config calls can ask for ADMIN.
        return new ApiCallable<>(action, params, parser, AuthType.USER);
    }

    private static Callable<Void> command(String action, Object... keysAndValues) {
        // Commands expect no data, so VoidParser only checks the envelope.
        return request(action, params(keysAndValues), VoidParser.class);
    }

    /** Logs in to the box with the password of an account; the box keeps a session cookie. */
    public static Callable<Void> login(AuthType authType, String password) {
        // Locale.US keeps the lowercased name as "user" or "admin" whatever the device locale is.
        return command("login", "type", authType.name().toLowerCase(Locale.US), "password", password);
    }

    public static Callable<List<Device>> getDevices() {
        return request("getdevices", params(), DevicesParser.class);
    }

    /** Saves the device's order and its trigger links. */
    public static Callable<Void> updateDevice(Device device) {
        // Only the order and the trigger fields are sent; name, type and room are not sent by this
        // call.
        return command("updatedevice", "devid", device.getId(), "order", device.getOrder(),
            "low_sid", device.getTriggerLowScenarioId(), "low_value", device.getTriggerLowValue(),
            "high_sid", device.getTriggerHighScenarioId(), "high_value", device.getTriggerHighValue());
    }

    /** Sends a command; its arguments (e.g. a dimmer level) go as comma-separated numbers. */
    public static Callable<Void> sendCmd(Device device, Device.Command command, byte... args) {
        // Bytes are signed, so args 50 and 10 give "50,10", a byte cast from 200 is sent as -56,
        // and no args give an empty string.
        StringBuilder values = new StringBuilder();
        for (byte arg : args) {
            values.append(values.length() > 0 ? "," : "").append(arg);
        }
        return command("sendcmd", "devid", device.getId(), "op", command.getIntOpCode(), "args", values);
    }

    /** Asks the box to poll the device; read the status a little later. */
    public static Callable<Void> refreshDeviceStatus(Device device) {
        return refreshDeviceStatus(device.getId());
    }

    public static Callable<Void> refreshDeviceStatus(String deviceId) {
        // Shares the "devid" key with getDeviceStatus.
        return command("refreshstatus", "devid", deviceId);
    }

    public static Callable<DeviceStatus> getDeviceStatus(Device device) {
        return getDeviceStatus(device.getId());
    }

    public static Callable<DeviceStatus> getDeviceStatus(String deviceId) {
        return request("getstatus", params("devid", deviceId), DeviceStatusParser.class);
    }

    public static Callable<List<Room>> getRooms() {
        return request("getrooms", params(), RoomsParser.class);
    }

    public static Callable<Void> addRoom(Room room) {
        // Same parameters as updateRoom; only the action differs.
        return command("addroom", "id", room.getId(), "name", room.getName());
    }

    public static Callable<Void> updateRoom(Room room) {
        return command("updateroom", "id", room.getId(), "name", room.getName());
    }

    public static Callable<List<Scenario>> getScenarii() {
        return request("getscenarii", params(), ScenariiParser.class);
    }

    public static Callable<ScenarioDetail> getScenario(int id) {
        return request("getscenario", params("sid", id), ScenarioDetailParser.class);
    }

    /** Creates the scenario slot with only its id. */
    public static Callable<Void> addScenario(ScenarioDetail scenario) {
        return command("addscenario", "sid", scenario.getId());
    }

    /** Writes the whole scenario, with the keys that ScenarioDetailParser reads back. */
    public static Callable<Void> updateScenario(ScenarioDetail scenario) {
        // Each action is the device id and op code joined by ':', and the actions are joined by
        // ';', so two actions give a form such as "id1:1;id2:0".
        StringBuilder actions = new StringBuilder();
        for (ScenarioDetail.Action action : scenario.getActions()) {
            actions.append(actions.length() > 0 ? ";" : "").append(action.getDeviceId()).append(':')
                .append(action.getCommand().getIntOpCode());
        }
        // Booleans go as 1 or 0; the days, weather type and weather values use the scenario's own
        // formatting.
        return command("updatescenario", "sid", scenario.getId(), "name", scenario.getName(),
            "en", scenario.isPlanningEnabled() ? 1 : 0, "day", scenario.formatDays(),
            "hr", scenario.getHour(), "mt", scenario.getMinute(), "tg", scenario.isTimeEnabled() ? 1 : 0,
            "tp", scenario.getWeather().getId(), "em", scenario.isEmailNotification() ? 1 : 0,
            "dt", scenario.formatWeatherValues(), "actions", actions);
    }

    public static Callable<Void> deleteScenario(int id) {
        return command("deletescenario", "sid", id);
    }

    public static Callable<Void> playScenario(int id) {
        return command("playscenario", "sid", id);
    }

    public static Callable<Void> setScenarioPlanningEnabled(int id, boolean enabled) {
        // Sends only the enabled flag as 1 or 0; the rest of the scenario is left as it is.
        return command("setscenarioplanning", "sid", id, "en", enabled ? 1 : 0);
    }

    public static Callable<List<Thermostat>> getThermostats() {
        return request("getthermostats", params(), ThermostatsParser.class);
    }

    public static Callable<Thermostat> getThermostat(int id) {
        return request("getthermostat", params("id", id), ThermostatParser.class);
    }

    /** Creates or replaces the zone; its plan goes as 28 "HH:MM,value" slots joined by ';'. */
    public static Callable<Void> saveThermostat(Thermostat thermostat) {
        StringBuilder plans = new StringBuilder();
        // Slots go day by day: index i is day i / GROUPS and group i % GROUPS, so all groups of
        // the first day come before the next day.
        for (int i = 0; i < Thermostat.DAYS * Thermostat.GROUPS; i++) {
            Thermostat.PlanificationSlot slot = thermostat.getPlannificationSlot(i / Thermostat.GROUPS,
                i % Thermostat.GROUPS);
            plans.append(i > 0 ? ";" : "").append(slot.getTime()).append(',').append(slot.getValue());
        }
        // A zone without a type is saved as NORMAL.
        Thermostat.Type type = thermostat.getType() != null ? thermostat.getType() : Thermostat.Type.NORMAL;
        // A zone without a sensor sends an empty sensor value; receivers go as one comma-separated
        // list.
        return command("savethermostat", "id", thermostat.getId(), "name", thermostat.getName(),
            "type", type.getValue(), "sensor", thermostat.hasSensor() ? thermostat.getSensor() : "",
            "delay", thermostat.getDelay(), "adjust", thermostat.getAdjust(),
            "receivers", TextUtils.join(",", thermostat.getReceivers()), "plans", plans);
    }

    public static Callable<Void> deleteThermostat(int id) {
        return command("deletethermostat", "id", id);
    }

    public static Callable<ThermostatStatus> getThermostatStatus(int id) {
        return request("getthermostatstatus", params("id", id), ThermostatStatusParser.class);
    }

    public static Callable<Void> setThermostatStatus(ThermostatStatus status) {
        // State, work mode and sensor temperature are not sent; the box receives only what the
        // user can set.
        return command("setthermostatstatus", "id", status.getId(), "mode", status.getMode().getValue(),
            "target", status.getTargetTemperature(), "delay", status.getDelay(), "timeout", status.getTimeout());
    }

    public static Callable<DateTime> getDateTime() {
        // Also the probe that setEasylink uses to test an address.
        return request("getdatetime", params(), DateTimeParser.class);
    }

    /** The group's values by wire name; ADMIN when one of its keys needs it. */
    public static Callable<Map<String, String>> getConfigGroup(ConfigGroup group) {
        // Keys go as comma-separated wire names; any key whose read needs ADMIN makes the whole
        // request ADMIN.
        StringBuilder keys = new StringBuilder();
        AuthType authType = AuthType.USER;
        for (ConfigKey key : group.getKeys()) {
            keys.append(keys.length() > 0 ? "," : "").append(key.getValue());
            if (key.getReadAuthType() == AuthType.ADMIN) {
                authType = AuthType.ADMIN;
            }
        }
        return new ApiCallable<>("getconfig", params("keys", keys), ConfigParser.class, authType);
    }

    public static Callable<Void> setConfigValues(Map<ConfigKey, String> values) {
        // Each key's wire name becomes its own form parameter, in the order the given map
        // iterates.
        Map<String, Object> params = new LinkedHashMap<>();
        AuthType authType = AuthType.USER;
        for (Map.Entry<ConfigKey, String> value : values.entrySet()) {
            params.put(value.getKey().getValue(), value.getValue());
            // ADMIN is chosen when any key's read auth type is ADMIN, the same test getConfigGroup
            // uses.
            if (value.getKey().getReadAuthType() == AuthType.ADMIN) {
                authType = AuthType.ADMIN;
            }
        }
        return new ApiCallable<>("setconfig", params, VoidParser.class, authType);
    }
}
