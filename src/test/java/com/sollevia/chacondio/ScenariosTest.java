package com.sollevia.chacondio;

import static com.sollevia.chacondio.support.StandIns.idleUntil;
import static com.sollevia.chacondio.support.StandIns.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.activity.ScenarioDetailsActivity;
import com.sollevia.chacondio.activity.ScenarioTriggerActivity;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.support.StandIns;
import com.sollevia.stub.box.EasylinkBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Scenarios against the box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ScenariosTest {

    private EasylinkBox mBox;
    private final List<ActivityController<?>> mActivities = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mBox = StandIns.startBox();
        assertTrue(StandIns.connect(StandIns.localBox()));
    }

    @After
    public void tearDown() {
        mBox.stop();
        for (ActivityController<?> activity : mActivities) {
            activity.pause().stop().destroy();
        }
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (text == null) {
                text = (TextView) list.getChildAt(i).findViewById(R.id.device_name);
            }
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }


    @Test
    public void listLongPressPlaysOnlyTapOpensDetailsTrashDeletes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mActivities.add(controller);
        MainActivity main = controller.get();
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        int section = MainActivity.Section.SCENARII.ordinal();
        drawer.getOnItemClickListener().onItemClick(drawer, null, section, section);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.scenarii_list);
        idleUntil(() -> row(list, "Good night") != null);

        row(list, "Good night").performLongClick();
        idleUntil(() -> ((DeviceStatus.ShutterReader) Device.StatusReaderFactory.SHUTTER.createReader(
                EasylinkProvider.getDeviceStatus("0A1B04").call().data)).getPosition() == 0);
        assertNull("a long press only plays", shadowOf(main).getNextStartedActivity());

        row(list, "Good morning").performClick();
        assertEquals(ScenarioDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        row(list, "Good night").findViewById(R.id.trash).performClick();
        idleUntil(() -> EasylinkProvider.getScenarii().call().data.size() == 1);
        assertEquals(1, EasylinkProvider.getScenarii().call().data.get(0).getId());
    }

    @Test
    public void highDeviceTriggerIsSavedAsTheScenarios() throws Exception {
        android.content.Intent intent = ScenarioTriggerActivity.newIntent(RuntimeEnvironment.getApplication(),
                EasylinkProvider.getScenario(1).call().data, 2, false);
        ActivityController<ScenarioTriggerActivity> controller = Robolectric.buildActivity(ScenarioTriggerActivity.class, intent).setup();
        mActivities.add(controller);
        final ScenarioTriggerActivity activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.devices_list);
        idleUntil(() -> row(list, "Front door") != null);
        View door = row(list, "Front door");
        door.findViewById(R.id.container).performClick();
        ViewGroup commands = (ViewGroup) door.findViewById(R.id.device_commands);
        assertEquals(activity.getString(R.string.door_opened), ((TextView) commands.getChildAt(2)).getText().toString());
        commands.getChildAt(2).performClick();
        activity.findViewById(R.id.save).performClick();
        idleUntil(() -> device("0A1B06").getTriggerHighScnenarioId() == 1);
        assertEquals(0, device("0A1B06").getTriggerLowScenarioId());
    }
}
