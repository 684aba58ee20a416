package com.sollevia.chacondio.api.provider;

import static com.sollevia.chacondio.support.StandIns.connect;
import static com.sollevia.chacondio.support.StandIns.device;
import static com.sollevia.chacondio.support.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Scenario;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.executor.GetScenariosDetailsExecutor;
import com.sollevia.chacondio.support.StandIns;
import com.sollevia.stub.box.EasylinkBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EasylinkProviderTest {

    /**
     * The box for the current test only. Some tests also stop it or set a password on it mid-test.
     */
    private EasylinkBox mBox;

    @Before
    public void setUp() throws Exception {
        mBox = StandIns.startBox();
        // connect reports whether onSuccess arrived; without a connection every test here would
        // fail.
        assertTrue(connect(StandIns.localBox()));
    }

    @After
    public void tearDown() {
        mBox.stop();
    }


    @Test
    public void devicesAndRoomsAreListed() {
        List<Device> devices = EasylinkProvider.getDevices().call().data;
        assertEquals(10, devices.size());
        // Of the 10 listed devices, the filter keeps the 3 with the LIGHT feature.
        assertEquals(3, Device.filter(devices, Device.Feature.LIGHT).size());
        // device() looks the id up in a fresh getDevices call, so it reflects the box's state at
        // that moment.
        Device shutter = device("0A1B04");
        assertEquals(Device.CommandGroup.SHUTTER, shutter.getType().getCommandGroup());
        assertEquals(2, EasylinkProvider.getRooms().call().data.size());
    }

    @Test
    public void commandChangesTheDeviceAndStatusReadsItBack() {
        Device dimmer = device("0A1B03");
        // DIM with level 55 is read back through the reader that the device type's factory builds
        // from the raw status.
        assertEquals(0, EasylinkProvider.sendCmd(dimmer, Device.Command.DIM, (byte) 55).call().error);
        DeviceStatus status = EasylinkProvider.getDeviceStatus(dimmer).call().data;
        DeviceStatus.DimmerReader reader = (DeviceStatus.DimmerReader)
            dimmer.getType().getStatusReaderFactory().createReader(status);
        assertEquals(55, reader.getDimmerValue());
        assertTrue(reader.isOn());

        // OFF then ON: the reading after ON shows whether the level was kept.
        EasylinkProvider.sendCmd(dimmer, Device.Command.OFF).call();
        EasylinkProvider.sendCmd(dimmer, Device.Command.ON).call();
        reader = (DeviceStatus.DimmerReader) dimmer.getType().getStatusReaderFactory()
            .createReader(EasylinkProvider.getDeviceStatus(dimmer.getId()).call().data);
        assertEquals("ON brings back the last level", 55, reader.getDimmerValue());

        Device shutter = device("0A1B04");
        EasylinkProvider.sendCmd(shutter, Device.Command.SHUTTER_CLOSE).call();
        DeviceStatus.ShutterReader shutterReader = (DeviceStatus.ShutterReader) shutter.getType()
            .getStatusReaderFactory().createReader(EasylinkProvider.getDeviceStatus(shutter).call().data);
        // fromPosition maps the raw position to a named position; after SHUTTER_CLOSE it must be
        // CLOSE.
        assertEquals(DeviceStatus.ShutterReader.ShutterPosition.CLOSE,
            DeviceStatus.ShutterReader.ShutterPosition.fromPosition(shutterReader.getPosition()));
    }

    @Test
    public void scenarioIsWrittenAndReadBack() {
        ScenarioDetail scenario = new ScenarioDetail();
        scenario.setId(3);
        // The scenario is created empty under id 3 first; updateScenario later fills it.
        assertEquals(0, EasylinkProvider.addScenario(scenario).call().error);
        scenario.setName("Away");
        scenario.setPlanningEnabled(true);
        scenario.toggleDay(ScenarioDetail.Day.SUNDAY);
        scenario.setWeather(ScenarioDetail.Weather.WIND);
        scenario.setWeatherValue(0, (byte) 10);
        scenario.setWeatherValue(1, (byte) 80);
        scenario.addAction(ScenarioDetail.Action.create("0A1B01", Device.Command.ON));
        // Two actions for the same device. The test expects the first action read back to carry
        // OFF, the later of the two.
        scenario.addAction(ScenarioDetail.Action.create("0A1B01", Device.Command.OFF));
        assertEquals(0, EasylinkProvider.updateScenario(scenario).call().error);

        ScenarioDetail read = EasylinkProvider.getScenario(3).call().data;
        assertEquals("Away", read.getName());
        assertTrue(read.hasDay(ScenarioDetail.Day.SUNDAY));
        assertFalse(read.hasDay(ScenarioDetail.Day.MONDAY));
        assertEquals(80, read.getWeatherValue(1));
        assertEquals(Collections.singletonList(Device.Command.OFF),
            Arrays.asList(read.getActions().get(0).getCommand()));

        EasylinkProvider.playScenario(2).call();
        assertFalse(((DeviceStatus.SwitchReader) Device.StatusReaderFactory.DIMMER.createReader(
            EasylinkProvider.getDeviceStatus("0A1B02").call().data)).isOn());
        assertEquals(0, EasylinkProvider.deleteScenario(3).call().error);
        assertEquals(2, EasylinkProvider.getScenarii().call().data.size());
    }

    @Test
    public void thermostatStatusFollowsModeAndPresets() {
        Thermostat thermostat = EasylinkProvider.getThermostat(0).call().data;
        assertTrue(thermostat.isUsed());
        assertEquals(17, thermostat.getPlannificationSlot(3, 1).getTemperature());

        Map<ConfigKey, String> presets = new HashMap<>();
        // HEATING_ECO is written as "16" and read back under the key "h_eco" in the HEATING group.
        presets.put(ConfigKey.HEATING_ECO, "16");
        assertEquals(0, EasylinkProvider.setConfigValues(presets).call().error);
        assertEquals("16", EasylinkProvider.getConfigGroup(ConfigGroup.HEATING).call().data.get("h_eco"));

        ThermostatStatus status = EasylinkProvider.getThermostatStatus(0).call().data;
        status.setMode(ThermostatStatus.Mode.ECO);
        assertEquals(0, EasylinkProvider.setThermostatStatus(status).call().error);
        ThermostatStatus read = EasylinkProvider.getThermostatStatus(0).call().data;
        assertEquals(ThermostatStatus.Mode.ECO, read.getMode());
        assertEquals(16f, read.getTargetTemperature(), 0);
        assertEquals(19.5f, read.getSensorTemperature(), 0);
        assertEquals(ThermostatStatus.State.IDLE, read.getState());
    }

    @Test
    public void boxAsksForLoginUntilTheRightPassword() {
        // Once the box has a password, getDevices is refused with ERROR_AUTH, and a new callable
        // reports that USER login is needed.
        mBox.setPassword("user", "1234");
        Response<List<Device>> refused = EasylinkProvider.getDevices().call();
        assertEquals(EasylinkProvider.ERROR_AUTH, refused.error);
        assertEquals(AuthType.USER, EasylinkProvider.getDevices().getAuthType());

        // A wrong code stays refused; the right one is accepted, after which the same request
        // succeeds.
        assertEquals(EasylinkProvider.ERROR_AUTH, EasylinkProvider.login(AuthType.USER, "0000").call().error);
        assertEquals(0, EasylinkProvider.login(AuthType.USER, "1234").call().error);
        assertEquals(0, EasylinkProvider.getDevices().call().error);
    }

    @Test
    public void deadAddressFallsThroughToTheNextAndNoAddressFailsToConnect() throws Exception {
        // The first address points at port 9 on loopback, and the second is the working local box
        // URL. Connecting must succeed by moving on to the second address.
        final Easylink local = StandIns.localBox();
        Easylink twoAddresses = new Easylink() {
            public String getName() { return "box"; }
            public String getMacAddress() { return local.getMacAddress(); }
            public String getLocalServerAddress() { return "http://127.0.0.1:9/cgi-bin/api.cgi"; }
            public String getRemoteServerAddress() { return local.getLocalServerAddress(); }
            public String[] getServerAddresses() { return new String[]{getLocalServerAddress(), getRemoteServerAddress()}; }
            public String getId() { return "box"; }
            public String getInfo() { return ""; }
        };
        assertTrue(connect(twoAddresses));
        assertEquals(0, EasylinkProvider.getRooms().call().error);

        // With the box stopped, connecting fails and a later call returns ERROR_CONNECTION.
        mBox.stop();
        assertFalse(connect(local));
        assertEquals(EasylinkProvider.ERROR_CONNECTION, EasylinkProvider.getRooms().call().error);
    }

    @Test
    public void vectorCascadeAndCombineCallablesSurviveAParcel() {
        List<EasylinkProvider.Callable<Void>> commands = new ArrayList<>();
        commands.add(EasylinkProvider.sendCmd(device("0A1B01"), Device.Command.ON));
        commands.add(EasylinkProvider.sendCmd(device("0A1B05"), Device.Command.SHUTTER_OPEN));
        // The vector is parcelled and rebuilt first, so its commands must survive a Parcel round
        // trip and still run in order.
        EasylinkProvider.VectorCallable<Void> vector = reparcel(new EasylinkProvider.VectorCallable<>(commands));
        Response<List<Void>> all = vector.call();
        assertEquals(0, all.error);
        assertEquals(2, all.data.size());
        // A shutter opened by the vector reports position 100.
        assertEquals(100, ((DeviceStatus.ShutterReader) Device.StatusReaderFactory.SHUTTER
            .createReader(EasylinkProvider.getDeviceStatus("0A1B05").call().data)).getPosition());

        commands.add(EasylinkProvider.refreshDeviceStatus("NO-SUCH-DEVICE"));
        // Adding a status refresh for an unknown id must turn the vector's error from 0 into 3.
        assertEquals(3, new EasylinkProvider.VectorCallable<>(commands).call().error);

        // The cascade feeds getScenarii's result to GetScenariosDetailsExecutor, which gives one
        // detail per scenario. The second detail has 3 actions.
        EasylinkProvider.CascadeCallable<List<Scenario>, List<ScenarioDetail>> cascade = reparcel(
            EasylinkProvider.CascadeCallable.create(EasylinkProvider.getScenarii(), new Bundle(),
                GetScenariosDetailsExecutor.class));
        List<ScenarioDetail> details = cascade.call().data;
        assertEquals(2, details.size());
        assertEquals(3, details.get(1).getActions().size());

        // Combines a status refresh with a status read for the same switch; after the earlier ON,
        // the read must show it on.
        EasylinkProvider.CombineCallable<Void, DeviceStatus> combine = reparcel(EasylinkProvider.CombineCallable
            .create(EasylinkProvider.refreshDeviceStatus("0A1B01"), EasylinkProvider.getDeviceStatus("0A1B01"), 10));
        assertEquals(1, ((DeviceStatus.SwitchReader) Device.StatusReaderFactory.SWITCH
            .createReader(combine.call().data)).isOn() ? 1 : 0);
    }

    @Test
    public void asyncTaskManagerDeliversOnTheMainThreadAndHoldsWhileStopped() throws Exception {
        // A null host is used and onStop comes before the task is queued, so any result must be
        // held rather than delivered.
        AsyncTaskManager manager = new AsyncTaskManager(null);
        manager.onStop(null);
        final List<Response<List<Device>>> results = new ArrayList<>();
        final Thread[] thread = new Thread[1];
        manager.newTask(EasylinkProvider.getDevices(), new AsyncTaskManager.OnPostExecute<List<Device>>() {
            @Override
            public void onPostExecute(Response<List<Device>> result) {
                thread[0] = Thread.currentThread();
                results.add(result);
            }
        });
        // Gives the background work time to finish, then runs the main looper; the callback must
        // still not have run.
        Thread.sleep(500);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue("held while the host is stopped", results.isEmpty());
        // onStart releases the held result, and idleUntil runs the looper until it arrives.
        manager.onStart(null);
        idleUntil(() -> !results.isEmpty());
        assertEquals(10, results.get(0).data.size());
        // The callback must run on the main looper's thread, not a worker.
        assertTrue(thread[0] == Looper.getMainLooper().getThread());
    }

    @SuppressWarnings("unchecked")
    private static <T extends EasylinkProvider.Callable<?>> T reparcel(T callable) {
        // Writes the callable to a Parcel, rewinds to position 0 and reads it back with the
        // provider's class loader. assertNotSame proves a new object was rebuilt rather than the
        // original returned.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(callable, 0);
        parcel.setDataPosition(0);
        T copy = parcel.readParcelable(EasylinkProvider.class.getClassLoader());
        parcel.recycle();
        assertNotSame(callable, copy);
        return copy;
    }
}
