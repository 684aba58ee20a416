package com.sollevia.chacondio;

import static com.sollevia.chacondio.support.StandIns.idleUntil;
import static com.sollevia.chacondio.support.StandIns.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.activity.ScenarioAddActivity;
import com.sollevia.chacondio.activity.ScenarioDetailsActivity;
import com.sollevia.chacondio.activity.ScenarioEditActivity;
import com.sollevia.chacondio.activity.ScenarioTriggerActivity;
import com.sollevia.chacondio.activity.ScenarioTriggerWeatherActivity;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.ScenarioDetail;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.support.ConnectedBox;
import com.sollevia.chacondio.support.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/**
 * Scenarios against the box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ScenariosTest {

    @Rule
    public final ConnectedBox mBox = new ConnectedBox();

    /**
     * Scenario rows carry their title in name and device rows carry it in device_name, so both are
     * tried. Only laid-out children are searched. The method returns null when none matches, and
     * the idleUntil calls wait on that.
     */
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


    private MainActivity scenarios() throws Exception {
        MainActivity main = mBox.open(MainActivity.class, null);
        StandIns.select(main, MainActivity.Section.SCENARII);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.scenarii_list);
        idleUntil(() -> row(list, "Good night") != null);
        return main;
    }

    /** Picks the command of the named row's spinner. */
    private static void choose(Activity screen, String device, Device.Command command) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.devices_list);
        idleUntil(() -> row(list, device) != null);
        Spinner spinner = (Spinner) row(list, device).findViewById(R.id.actions_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Commands are compared by identity as enum constants. The loop does not stop at a
            // match, so the last matching position wins.
            if (spinner.getItemAtPosition(i) == command) {
                spinner.setSelection(i);
            }
        }
        // Idling lets the spinner's selection listener run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listLongPressPlaysOnlyTapOpensDetailsTrashDeletes() throws Exception {
        // Scenario 1 is set as sensor 0A1B07's low trigger, so the test can check that deleting
        // that scenario clears the link.
        Device sensor = device("0A1B07");
        sensor.setTriggerLowScenarioId(1);
        EasylinkProvider.updateDevice(sensor).call();
        MainActivity main = scenarios();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.scenarii_list);

        row(list, "Good night").performLongClick();
        idleUntil(() -> ((DeviceStatus.ShutterReader) Device.StatusReaderFactory.SHUTTER.createReader(
                EasylinkProvider.getDeviceStatus("0A1B04").call().data)).getPosition() == 0);
        // getNextStartedActivity returns null here, which shows that the long press started no
        // screen.
        assertNull("a long press only plays", shadowOf(main).getNextStartedActivity());

        row(list, "Good morning").performClick();
        assertEquals(ScenarioDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        View trash = row(list, "Good morning").findViewById(R.id.trash);
        trash.performClick();
        // While its delete is running, only the tapped trash is disabled. The other rows stay
        // clickable.
        assertFalse("the tapped trash waits for the delete", trash.isClickable());
        assertTrue(row(list, "Good night").findViewById(R.id.trash).isClickable());
        idleUntil(() -> EasylinkProvider.getScenarii().call().data.size() == 1);
        // After the delete, the scenario left has id 2, so the deleted "Good morning" was scenario
        // 1.
        assertEquals(2, EasylinkProvider.getScenarii().call().data.get(0).getId());
        assertEquals("its trigger is gone", 0, device("0A1B07").getTriggerLowScenarioId());
    }

    @Test
    public void addWritesNameActionsAndScheduleAndLeavingTheFirstStepDeletesTheSlot() throws Exception {
        MainActivity main = scenarios();
        // Opening the add flow already creates slot 3 on the box with an empty name.
        main.onMenuItemSelected(0, shadowOf(main).getOptionsMenu().findItem(R.id.action_add_scenario));
        Activity first = StandIns.next(main);
        assertEquals(ScenarioAddActivity.class, first.getClass());
        assertEquals("", EasylinkProvider.getScenario(3).call().data.getName());
        // Going back from the first step removes that slot, and the count returns to 2.
        first.onBackPressed();
        StandIns.answer(first, main);
        idleUntil(() -> EasylinkProvider.getScenarii().call().data.size() == 2);

        main.onMenuItemSelected(0, shadowOf(main).getOptionsMenu().findItem(R.id.action_add_scenario));
        first = StandIns.next(main);
        ((EditText) first.findViewById(R.id.scenario_name)).setText("Evening");
        // Choosing DIM and then ON leaves a single action, ON, for the Sofa lamp (0A1B02).
        choose(first, "Sofa lamp", Device.Command.DIM);
        choose(first, "Sofa lamp", Device.Command.ON);
        first.findViewById(R.id.save).performClick();
        Activity triggers = StandIns.next(first);
        triggers.findViewById(R.id.btn_new_trigger).performClick();
        Activity kind = StandIns.next(triggers);
        kind.findViewById(R.id.btn_schedule).performClick();
        Activity schedule = StandIns.next(kind);
        ((android.widget.CheckBox) schedule.findViewById(R.id.sunday)).performClick();
        ((TimePicker) schedule.findViewById(R.id.timePicker)).setCurrentHour(7);
        schedule.findViewById(R.id.save).performClick();
        StandIns.answer(schedule, kind);
        StandIns.answer(kind, triggers);
        ViewGroup row = (ViewGroup) ((ViewGroup) triggers.findViewById(R.id.triggers)).getChildAt(0);
        // The synthetic touch goes down at x 10 and moves to x 300, all at y 20. This rightward
        // swipe only reveals the trash view and deletes nothing.
        for (int[] touch : new int[][]{{android.view.MotionEvent.ACTION_DOWN, 10}, {android.view.MotionEvent.ACTION_MOVE, 300},
                {android.view.MotionEvent.ACTION_UP, 300}}) {
            row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, touch[0], touch[1], 20, 0));
        }
        assertEquals("a swipe from the left shows the trigger's trash", View.VISIBLE, row.findViewById(R.id.bottom_wrapper).getVisibility());
        triggers.findViewById(R.id.save).performClick();
        StandIns.answer(triggers, first);
        StandIns.answer(first, main);

        ScenarioDetail saved = EasylinkProvider.getScenario(3).call().data;
        assertEquals("Evening", saved.getName());
        assertEquals(1, saved.getActions().size());
        assertEquals(Device.Command.ON, saved.getActionForDevice("0A1B02").getCommand());
        assertTrue(saved.hasDay(ScenarioDetail.Day.SATURDAY));
        assertTrue(!saved.hasDay(ScenarioDetail.Day.SUNDAY) && saved.isTimeEnabled() && saved.getHour() == 7);
    }

    @Test
    public void temperatureTriggerKeepsMinBelowMaxAndReturnsBoth() throws Exception {
        Activity weather = Robolectric.buildActivity(ScenarioTriggerWeatherActivity.class, ScenarioTriggerWeatherActivity.newIntent(
                RuntimeEnvironment.getApplication(), EasylinkProvider.getScenario(2).call().data, 0)).setup().get();
        android.widget.SeekBar max = (android.widget.SeekBar) weather.findViewById(R.id.first_seek_bar);
        android.widget.SeekBar min = (android.widget.SeekBar) weather.findViewById(R.id.second_seek_bar);
        // The max seek bar is set first. The min bar is then pushed past it, and the screen must
        // keep min below max.
        max.setProgress(60);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly.
        shadowOf(max).getOnSeekBarChangeListener().onStopTrackingTouch(max);
        min.setProgress(70);
        shadowOf(min).getOnSeekBarChangeListener().onStopTrackingTouch(min);
        // After clamping, the min value shows 19° and the result carries 19 and 20.
        assertEquals("19°", ((TextView) weather.findViewById(R.id.second_value)).getText().toString());
        weather.findViewById(R.id.btn_continue).performClick();
        ScenarioDetail result = shadowOf(weather).getResultIntent().getParcelableExtra("ARG_SCENARIO");
        assertEquals(ScenarioDetail.Weather.TEMPERATURE, result.getWeather());
        assertEquals(19, result.getWeatherValue(0));
        assertEquals(20, result.getWeatherValue(1));
        // Continuing from the temperature screen also turns planning on for the scenario.
        assertTrue(result.isPlanningEnabled());
    }

    @Test
    public void editSavesTheChangesAndDeleteClearsTheScenariosTriggers() throws Exception {
        Activity edit = Robolectric.buildActivity(ScenarioEditActivity.class, ScenarioEditActivity.newIntent(
                RuntimeEnvironment.getApplication(), EasylinkProvider.getScenario(1).call().data)).setup().get();
        // Ceiling light is set to OFF and the name is changed before saving.
        choose(edit, "Ceiling light", Device.Command.OFF);
        ((EditText) edit.findViewById(R.id.scenario_name)).setText("Wake up");
        // Saving the edit leads to the trigger screen. Saving there and answering back writes the
        // scenario to the box.
        edit.findViewById(R.id.save).performClick();
        Activity triggers = StandIns.next(edit);
        triggers.findViewById(R.id.save).performClick();
        StandIns.answer(triggers, edit);
        ScenarioDetail saved = EasylinkProvider.getScenario(1).call().data;
        assertEquals("Wake up", saved.getName());
        assertEquals(Device.Command.OFF, saved.getActionForDevice("0A1B01").getCommand());

        // Before the delete, sensor 0A1B07 gets scenario 1 as its low trigger with low value 18,
        // so the delete can be checked for clearing both.
        Device sensor = device("0A1B07");
        sensor.setTriggerLowScenarioId(1);
        sensor.setTriggerLowValue(18);
        EasylinkProvider.updateDevice(sensor).call();
        edit = Robolectric.buildActivity(ScenarioEditActivity.class, ScenarioEditActivity.newIntent(
                RuntimeEnvironment.getApplication(), saved)).setup().get();
        choose(edit, "Ceiling light", Device.Command.OFF);
        edit.findViewById(R.id.delete).performClick();
        // The delete finishes the screen only after the box call, so the test waits on
        // isFinishing.
        idleUntil(edit::isFinishing);
        assertEquals(1, EasylinkProvider.getScenarii().call().data.size());
        assertEquals(0, device("0A1B07").getTriggerLowScenarioId());
        assertEquals(0, device("0A1B07").getTriggerLowValue());
    }

    @Test
    public void highDeviceTriggerIsSavedAsTheScenarios() throws Exception {
        android.content.Intent intent = ScenarioTriggerActivity.newIntent(RuntimeEnvironment.getApplication(),
                EasylinkProvider.getScenario(1).call().data, 2, false);
        // This screen lists box devices, so it is opened through the rule rather than built
        // directly.
        final ScenarioTriggerActivity activity = mBox.open(ScenarioTriggerActivity.class, intent);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.devices_list);
        idleUntil(() -> row(list, "Front door") != null);
        View door = row(list, "Front door");
        // Tapping the row's container expands its commands. The third command, at index 2, must be
        // the door-opened text.
        door.findViewById(R.id.container).performClick();
        ViewGroup commands = (ViewGroup) door.findViewById(R.id.device_commands);
        assertEquals(activity.getString(R.string.door_opened), ((TextView) commands.getChildAt(2)).getText().toString());
        commands.getChildAt(2).performClick();
        activity.findViewById(R.id.save).performClick();
        // The pick is saved as scenario 1's high trigger on 0A1B06, and the low trigger stays at
        // 0.
        idleUntil(() -> device("0A1B06").getTriggerHighScenarioId() == 1);
        assertEquals(0, device("0A1B06").getTriggerLowScenarioId());
    }
}
