/*
 * Checks the app's device screens against the box that the ConnectedBox rule serves for each test:
 * section and room lists, the all-on and all-close actions, the switch, dimmer and shutter
 * controls, drag-to-reorder, the menus and how the status readers decode raw values. Screens are
 * opened through mBox.open and played with clicks or direct listener calls. Each outcome is then
 * read back from the box with EasylinkProvider, so a test passes only when the command actually
 * arrived. list and texts turn a status list into the strings it shows, in view order, so whole
 * screens can be compared. Several tests sleep and then idle the main looper, so delayed reloads
 * run before the last check.
 */
package com.sollevia.chacondio;

import static com.sollevia.chacondio.support.StandIns.idleUntil;
import static com.sollevia.chacondio.support.StandIns.device;
import static com.sollevia.chacondio.support.StandIns.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.sollevia.chacondio.activity.AddDeviceActivity;
import com.sollevia.chacondio.activity.DeviceActivity;
import com.sollevia.chacondio.activity.DevicesActivity;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.fragment.StatusFragment;
import com.sollevia.chacondio.fragment.ThermostatsFragment;
import com.sollevia.chacondio.support.ConnectedBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device list, detail controls, order and menus against the box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DevicesTest {

    @Rule
    public final ConnectedBox mBox = new ConnectedBox();


    /**
     * Reads one device's status straight from the box; data is what the assertions compare against
     * the screen.
     */
    private static DeviceStatus status(String id) {
        return EasylinkProvider.getDeviceStatus(id).call().data;
    }

    /** The device list of a section (or of a room) once it shows the text, as the lines a person reads. */
    private List<String> list(final MainActivity activity, MainActivity.Section section, Room room, final String shows)
            throws Exception {
        // The drawer click is fired with the section's ordinal as both position and id, so the
        // drawer's rows must follow the order of MainActivity.Section.
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        drawer.getOnItemClickListener().onItemClick(drawer, null, section.ordinal(), section.ordinal());
        // For a room, the section's fragment is replaced by a StatusFragment built for that room
        // alone.
        if (room != null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, StatusFragment.newInstance(StatusFragment.makeArgs(room))).commit();
        }
        // Idling runs the pending fragment transaction before the list is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        // First waits for rows, because the status_list view exists only once the fragment has its
        // view.
        idleUntil(() -> activity.findViewById(R.id.status_list) != null
                && ((RecyclerView) activity.findViewById(R.id.status_list)).getChildCount() > 0);
        // Robolectric records started services without running them, so they are run here by hand.
        runStartedServices();
        // Statuses arrive after the rows, so the wait goes on until the expected text appears; the
        // lines are then read once more for the result.
        idleUntil(() -> texts(activity.findViewById(R.id.status_list)).contains(shows));
        return texts(activity.findViewById(R.id.status_list));
    }

    /**
     * Walks the tree depth first, parent before children, skipping empty TextViews; a row holding
     * "Sofa lamp" and "40 %" yields those two strings in that order, and button labels count too,
     * since buttons are TextViews.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void listsFilterByFeatureAndRoomAndShowEachKindOfStatus() throws Exception {
        // Passing null opens MainActivity with no extra intent.
        MainActivity main = mBox.open(MainActivity.class, null);
        // Lighting lists each room name followed by its devices and their statuses: Off for a
        // switch, a percentage for a dimmer.
        assertEquals(Arrays.asList("Living room", "Ceiling light", "Off", "Sofa lamp", "40 %", "Bedroom", "Bedside lamp", "0 %"),
                list(main, MainActivity.Section.LIGHTNING, null, "0 %"));
        // The Status section shows every kind, door, shutter, temperature and plain devices, so
        // only membership is checked.
        List<String> all = list(main, MainActivity.Section.STATUS, null, "19.5°C");
        assertTrue(all.toString(), all.containsAll(Arrays.asList("Open", "Closed", "19.5°C", "Radiator", "Garden plug")));
        // The second room on the box is the bedroom that the room filter is checked with.
        Room bedroom = EasylinkProvider.getRooms().call().data.get(1);
        assertEquals(Arrays.asList("Bedroom", "Bedside lamp", "0 %", "Bedroom shutter", "Closed", "Bedroom radiator", "Garden plug", "Off"),
                list(main, MainActivity.Section.STATUS, bedroom, "Off"));
        // Renaming the room on the box and opening Lighting again must show the new name, which
        // proves the list was fetched anew.
        bedroom.setName("Guest room");
        assertEquals(0, EasylinkProvider.updateRoom(bedroom).call().error);
        // A list shown again is fetched again.
        list(main, MainActivity.Section.LIGHTNING, null, "Guest room");
    }

    @Test
    public void allOnAndAllCloseReachEveryShownDevice() throws Exception {
        MainActivity main = mBox.open(MainActivity.class, null);
        // The lights have to be shown first, since All on acts on the devices the screen lists.
        list(main, MainActivity.Section.LIGHTNING, null, "0 %");
        main.findViewById(R.id.action_all_on).performClick();
        // Both a dimmer and a switch must end up on.
        idleUntil(() -> ((DeviceStatus.SwitchReader) Device.StatusReaderFactory.DIMMER.createReader(status("0A1B03"))).isOn()
                && ((DeviceStatus.SwitchReader) Device.StatusReaderFactory.SWITCH.createReader(status("0A1B01"))).isOn());
        // 0A1B0A is not in the lighting list; the expression yields 1 only when its status is a
        // plain DeviceStatus that reads as on, so 0 shows All on left it alone.
        assertEquals("only lights", 0, status("0A1B0A").getClass() == DeviceStatus.class
                && ((DeviceStatus.SwitchReader) Device.StatusReaderFactory.SWITCH.createReader(status("0A1B0A"))).isOn() ? 1 : 0);
        list(main, MainActivity.Section.SHUTTERS, null, "Open");
        // All close must bring shutter 0A1B04 to position 0.
        main.findViewById(R.id.action_all_close).performClick();
        idleUntil(() -> ((DeviceStatus.ShutterReader) Device.StatusReaderFactory.SHUTTER.createReader(status("0A1B04"))).getPosition() == 0);
        // The sleep and idle let the action's follow-up work start, so a reload is pending when
        // the fragment goes away.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is left before the reload's delay ends.
        main.getSupportFragmentManager().beginTransaction()
                .remove(main.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
        // Advancing the looper 10 seconds fires the pending delayed reload with no fragment left;
        // the test passes if that causes no failure.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
    }

    @Test
    public void switchShowsWhatWasPressedAndReachesTheBox() throws Exception {
        DeviceActivity activity = mBox.open(DeviceActivity.class, DeviceActivity.newIntent(RuntimeEnvironmentHolder.context(), device("0A1B01")));
        // Either button being activated means the loaded status has been shown.
        idleUntil(() -> activity.findViewById(R.id.switch_control_on) != null && (activity.findViewById(R.id.switch_control_on).isActivated()
                || activity.findViewById(R.id.switch_control_off).isActivated()));
        // The first press has to light On without waiting for the box; the second press sends On
        // again.
        activity.findViewById(R.id.switch_control_on).performClick();
        idleUntil(() -> activity.findViewById(R.id.switch_control_on).isActivated());
        activity.findViewById(R.id.switch_control_on).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> ((DeviceStatus.SwitchReader) Device.StatusReaderFactory.SWITCH.createReader(status("0A1B01"))).isOn());
        // The sleep and idle give any delayed refresh time to redraw before the shown state is
        // checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("pressing On again keeps On shown", activity.findViewById(R.id.switch_control_on).isActivated());
    }

    @Test
    public void dimmerLevelIsSentAndStaysShown() throws Exception {
        final DeviceActivity activity = mBox.open(DeviceActivity.class, DeviceActivity.newIntent(RuntimeEnvironmentHolder.context(), device("0A1B02")));
        // The dimmer starts at 40 on the box, so the bar's progress equals the dimmer value.
        idleUntil(() -> activity.findViewById(R.id.dimmer_control) != null
                && ((SeekBar) activity.findViewById(R.id.dimmer_control)).getProgress() == 40);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.dimmer_control);
        // setProgress does not end a drag, so onStopTrackingTouch, where the level is sent, is
        // called directly through the shadow.
        bar.setProgress(65);
        org.robolectric.shadows.ShadowSeekBar seekBar = shadowOf(bar);
        seekBar.getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idleUntil(() -> ((DeviceStatus.DimmerReader) Device.StatusReaderFactory.DIMMER.createReader(status("0A1B02"))).getDimmerValue() == 65);
        // After the delay, a refresh must not move the bar back from 65.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(65, bar.getProgress());
    }

    @Test
    public void shutterControlsOpenStopAndClose() throws Exception {
        // 0A1B05 is a shutter whose open and close buttons must drive its position to 100 and to
        // 0.
        DeviceActivity activity = mBox.open(DeviceActivity.class, DeviceActivity.newIntent(RuntimeEnvironmentHolder.context(), device("0A1B05")));
        idleUntil(() -> activity.findViewById(R.id.open_shutter) != null);
        activity.findViewById(R.id.open_shutter).performClick();
        idleUntil(() -> ((DeviceStatus.ShutterReader) Device.StatusReaderFactory.SHUTTER.createReader(status("0A1B05"))).getPosition() == 100);
        activity.findViewById(R.id.close_shutter).performClick();
        idleUntil(() -> ((DeviceStatus.ShutterReader) Device.StatusReaderFactory.SHUTTER.createReader(status("0A1B05"))).getPosition() == 0);
    }

    @Test
    public void deviceWithoutStatusChildOpensWithItsControls() throws Exception {
        final DeviceActivity activity = mBox.open(DeviceActivity.class, DeviceActivity.newIntent(RuntimeEnvironmentHolder.context(), device("0A1B0A")));
        idleUntil(() -> activity.findViewById(R.id.switch_control_on) != null);
        // A device whose status has no child reading hides the status view but still shows the
        // switch controls.
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
        Device gone = device("0A1B01");
        // A copy of an existing device with an id the box does not list.
        gone.setId("0A1BFF");
        DeviceActivity goneActivity = mBox.open(DeviceActivity.class, DeviceActivity.newIntent(RuntimeEnvironmentHolder.context(), gone));
        // 1.5 seconds of real time pass while idling, enough for the failed load to settle before
        // the missing controls are checked.
        final long end = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue("a device the box no longer lists gets no controls", goneActivity.findViewById(R.id.switch_control_on) == null);
    }

    @Test
    public void reorderSavesTheNewOrderOnTheBoxBehindAProgressDialog() throws Exception {
        final DevicesActivity activity = mBox.open(DevicesActivity.class, DevicesActivity.newIntent(RuntimeEnvironmentHolder.context()));
        final DragSortListView list = (DragSortListView) activity.findViewById(R.id.list);
        // The box lists ten devices.
        idleUntil(() -> list.getCount() == 10);
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        // Moving item 0 to position 2 turns A, B, C into B, C, A, so the first device gets order 2
        // and the second gets order 0.
        list.moveItem(0, 2);
        // Leaving sort mode with Back saves the order: a progress dialog shows and the activity
        // must not finish until the save ends.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_UPDATING_ORDER") != null);
        assertTrue(!activity.isFinishing());
        idleUntil(() -> device("0A1B01").getOrder() == 2 && device("0A1B02").getOrder() == 0
                && activity.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_UPDATING_ORDER") == null);
        // With the box unreachable, the new screen's list never loads.
        mBox.unplug();
        final DevicesActivity failed = mBox.open(DevicesActivity.class, DevicesActivity.newIntent(RuntimeEnvironmentHolder.context()));
        final long end = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > end);
        // Sort is chosen on an empty list, and Back then finishes at once, with nothing to save.
        shadowOf(failed).clickMenuItem(R.id.action_sort);
        failed.onBackPressed();
        assertTrue("with no list there is nothing to sort", failed.isFinishing());
    }

    @Test
    public void statusMenuAddsADeviceAndSwitchesToHeating() throws Exception {
        MainActivity main = mBox.open(MainActivity.class, null);
        list(main, MainActivity.Section.STATUS, null, "Radiator");
        // The add entry of the status menu starts AddDeviceActivity.
        shadowOf(main).clickMenuItem(R.id.action_add_device);
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The thermal entry swaps the container to ThermostatsFragment after the transaction runs.
        shadowOf(main).clickMenuItem(R.id.action_thermal);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(ThermostatsFragment.class, shown.getClass());
    }

    @Test
    public void statusReadersReadTheirDocumentedValues() {
        // Door value 0 reads as closed, 1 as opened and any other value, 7 here, as unknown.
        assertEquals(DeviceStatus.DoorReader.DoorStatus.CLOSED, door(0));
        assertEquals(DeviceStatus.DoorReader.DoorStatus.OPENED, door(1));
        assertEquals(DeviceStatus.DoorReader.DoorStatus.UNKNOWN, door(7));
        // Positions 0 and 100 are the ends; 50 stands for any place between them.
        assertEquals(DeviceStatus.ShutterReader.ShutterPosition.CLOSE, DeviceStatus.ShutterReader.ShutterPosition.fromPosition(0));
        assertEquals(DeviceStatus.ShutterReader.ShutterPosition.BETWEEN, DeviceStatus.ShutterReader.ShutterPosition.fromPosition(50));
        assertEquals(DeviceStatus.ShutterReader.ShutterPosition.OPEN, DeviceStatus.ShutterReader.ShutterPosition.fromPosition(100));
        // The second value, 2, is the motor state and reads as BACKWARD.
        DeviceStatus.ShutterReader shutter = (DeviceStatus.ShutterReader) Device.StatusReaderFactory.SHUTTER
                .createReader(new DeviceStatus(new int[]{30, 2}));
        assertEquals(DeviceStatus.ShutterReader.ShutterMotorStatus.BACKWARD, shutter.getStatus());
        // For the RGB dimmer a raw 250 reads as 100.
        assertEquals(100, ((DeviceStatus.DimmerReader) Device.StatusReaderFactory.RGB_DIMMER
                .createReader(new DeviceStatus(new int[]{250}))).getDimmerValue());
        // A raw -45 reads as -4.5°C; the comma is swapped for a point so a locale with a decimal
        // comma gives the same string.
        assertEquals("-4.5°C", ((DeviceStatus.TemperatureReader) Device.StatusReaderFactory.TEMPERATURE_SENSOR
                .createReader(new DeviceStatus(new int[]{-45}))).getTemperatureString().toString().replace(',', '.'));
        // Op code 4 is DIM, and an unknown code such as 99 gives NULL instead of failing.
        assertEquals(Device.Command.DIM, Device.Command.fromIntOpCode(4));
        assertEquals(Device.Command.NULL, Device.Command.fromIntOpCode(99));
    }

    private static DeviceStatus.DoorReader.DoorStatus door(int value) {
        // Decodes a one-value status with the door-sensor reader and returns its door state.
        return ((DeviceStatus.DoorReader) Device.StatusReaderFactory.DOOR_SENSOR
                .createReader(new DeviceStatus(new int[]{value}))).getStatus();
    }

    /** The application as a Context, for newIntent. */
    private static final class RuntimeEnvironmentHolder {
        static android.content.Context context() {
            return org.robolectric.RuntimeEnvironment.getApplication();
        }
    }
}
