/*
 * Drives the heating screens, namely MainActivity's Heating section, one zone's
 * ThermostatActivity, the two-step zone editor and the preset settings, against the box served by
 * the ConnectedBox rule. Fixtures are prepared straight through EasylinkProvider, either a second
 * zone copied from zone 0 or a mode and target forced on the box. Screens are then played with
 * clicks and dialog buttons, and each outcome is read back from the box, so the checks see what
 * was stored, not what was shown. Times are compared against the box's own clock from getDateTime
 * with 30 seconds of slack, which keeps the checks from depending on the test machine's clock.
 */
package com.sollevia.chacondio;

import static com.sollevia.chacondio.support.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sollevia.chacondio.activity.AddThermalActivity;
import com.sollevia.chacondio.activity.AddThermalPart2Activity;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.activity.ThermostatActivity;
import com.sollevia.chacondio.activity.ThermostatSettingsActivity;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.model.ThermostatStatus.Mode;
import com.sollevia.chacondio.api.provider.ConfigGroup;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Heating screens against the box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HeatingTest {

    @Rule
    public final ConnectedBox mBox = new ConnectedBox();

    private static ThermostatStatus status(int id) {
        // Reads one zone's status from the box; zones are addressed by numeric id, 0 for the
        // first.
        return EasylinkProvider.getThermostatStatus(id).call().data;
    }

    private static long boxClock() {
        // The box's current time in seconds, the base every timeout here is measured from.
        return EasylinkProvider.getDateTime().call().data.timestampInSeconds;
    }

    /** A second zone on the box, heating the bedroom radiator. */
    private static void addBedroomZone() {
        // Zone 0 is copied so the new zone inherits its type, plan and other settings; only id,
        // name and receiver change.
        Thermostat zone = EasylinkProvider.getThermostat(0).call().data;
        zone.setId(1);
        zone.setName("Bedroom heating");
        // The receiver list is a mutable copy holding just 0A1B09.
        zone.setReceivers(new ArrayList<>(Collections.singletonList("0A1B09")));
        EasylinkProvider.saveThermostat(zone).call();
    }

    private static void setBox(Mode mode, float target) {
        // Read, change, write back, so the fields of zone 0's status other than mode and target
        // stay as the box had them.
        ThermostatStatus status = status(0);
        status.setMode(mode);
        status.setTargetTemperature(target);
        EasylinkProvider.setThermostatStatus(status).call();
    }

    /** The Heating section with both zones' statuses shown. */
    private MainActivity heating() throws Exception {
        // heating expects two zones, so its callers add the bedroom zone first.
        MainActivity main = mBox.open(MainActivity.class, null);
        StandIns.select(main, MainActivity.Section.HEATING);
        idleUntil(() -> {
            // Services are run on every poll, so those started while the list fills also run.
            StandIns.runStartedServices();
            RecyclerView list = (RecyclerView) main.findViewById(R.id.thermostats_list);
            // Each row's state view being visible marks that zone's status as loaded.
            return list != null && list.getChildCount() == 2 && list.getChildAt(0).findViewById(R.id.state).isShown()
                    && list.getChildAt(1).findViewById(R.id.state).isShown();
        });
        return main;
    }

    private ThermostatActivity zone() {
        // Opens ThermostatActivity for the first zone the box lists, with an empty CharSequence
        // list as the third argument.
        Intent intent = ThermostatActivity.newIntent(RuntimeEnvironment.getApplication(),
                EasylinkProvider.getThermostats().call().data.get(0), new ArrayList<CharSequence>());
        return mBox.open(ThermostatActivity.class, intent);
    }

    private static DialogFragment dialog(android.support.v4.app.FragmentActivity activity, String tag) throws Exception {
        // The dialog fragment appears only after its transaction runs, so the lookup polls until
        // the tag is found.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void allZonesModeAndHolidayEndReachEachZoneOnTheBoxClock() throws Exception {
        addBedroomZone();
        MainActivity main = heating();
        RadioGroup modes = (RadioGroup) main.findViewById(R.id.modes);
        ((RadioButton) modes.findViewById(Mode.ECO.ordinal())).performClick();
        // The all-zones control must put both zone 0 and the added zone 1 into ECO.
        idleUntil(() -> status(0).getMode() == Mode.ECO && status(1).getMode() == Mode.ECO);

        ((RadioButton) modes.findViewById(Mode.HOLIDAY.ordinal())).performClick();
        // Choosing holiday opens a date picker, shown by FutureDatePickerDialogFragment.
        DatePickerDialog picker = (DatePickerDialog) dialog(main, com.sollevia.chacondio.fragment.FutureDatePickerDialogFragment.TAG).getDialog();
        Calendar day = Calendar.getInstance();
        // Three days ahead; the timeout must then be 3 × 86400 = 259200 seconds past the box
        // clock, give or take 30.
        day.add(Calendar.DAY_OF_MONTH, 3);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> status(0).getMode() == Mode.HOLIDAY && status(1).getMode() == Mode.HOLIDAY);
        assertEquals(3 * 86400, status(1).getTimeout() - boxClock(), 30);
    }

    @Test
    public void deleteRemovesTheZoneAndDisablesTheTappedTrash() throws Exception {
        addBedroomZone();
        MainActivity main = heating();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.thermostats_list);
        // The trash is tapped only after the refresh has ended, so the rows are the final ones.
        idleUntil(() -> !((android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.refresh)).isRefreshing());
        View first = list.getChildAt(0).findViewById(R.id.trash);
        first.performClick();
        // The tapped trash stops being clickable at once, while the other row's trash stays
        // active.
        assertFalse(first.isClickable());
        assertTrue(list.getChildAt(1).findViewById(R.id.trash).isClickable());
        idleUntil(() -> EasylinkProvider.getThermostats().call().data.size() == 1);
        // The first zone is the one deleted, leaving only the bedroom zone.
        assertEquals("Bedroom heating", EasylinkProvider.getThermostats().call().data.get(0).getName());
    }

    @Test
    public void unreachableBoxEndsTheZonesLoadAndAddStillOpens() throws Exception {
        MainActivity main = mBox.open(MainActivity.class, null);
        // The box is cut off before the section is selected, so the zones load fails.
        mBox.unplug();
        StandIns.select(main, MainActivity.Section.HEATING);
        // The progress bar disappearing shows the failed load still ends.
        idleUntil(() -> main.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The add menu still starts AddThermalActivity.
        shadowOf(main).clickMenuItem(R.id.action_add_thermostat);
        assertEquals(AddThermalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void targetStepsSwitchToManualStopAt35AndTheStatusKeepsRefreshing() throws Exception {
        final ThermostatActivity activity = zone();
        final TextView target = (TextView) activity.findViewById(R.id.target_temp);
        // The box starts with a target of 20.0°.
        idleUntil(() -> "20.0°".contentEquals(target.getText()));
        activity.findViewById(R.id.minus).performClick();
        // One minus step switches the zone to manual and lowers the target by 1, from 20 to 19.
        idleUntil(() -> status(0).getMode() == Mode.MANUAL && status(0).getTargetTemperature() == 19f);
        // Six seconds of real time pass while idling before the box is changed from outside the
        // screen.
        long end = System.currentTimeMillis() + 6000;
        idleUntil(() -> System.currentTimeMillis() > end);
        setBox(Mode.MANUAL, 35);
        // The screen has to show 35.0° without any action, by refreshing the status itself.
        idleUntil(() -> "35.0°".contentEquals(target.getText()));
        // At 35 the plus button is disabled, since 35 is the top of the range, while minus stays
        // enabled.
        assertFalse(activity.findViewById(R.id.plus).isEnabled());
        assertTrue(activity.findViewById(R.id.minus).isEnabled());
    }

    @Test
    public void manualTimeoutIsCountedOnTheBoxClock() throws Exception {
        // The zone is in manual mode before the screen opens, so the timeout group is shown.
        setBox(Mode.MANUAL, 21);
        final ThermostatActivity activity = zone();
        idleUntil(() -> activity.findViewById(R.id.timeout_group).isShown());
        activity.findViewById(R.id.timeout_action).performClick();
        TimePickerDialog picker = (TimePickerDialog) dialog(activity, com.sollevia.chacondio.fragment.TimePickerDialogFragment.TAG).getDialog();
        // 2 h 30 min is 2 × 3600 + 30 × 60 = 9000 seconds, the delay the box must store.
        picker.updateTime(2, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> status(0).getDelay() == 9000);
        // The timeout must lie 9000 seconds past the box clock, within 30.
        assertEquals(9000, status(0).getTimeout() - boxClock(), 30);
    }

    @Test
    public void newZoneIsSavedWholeAndAKeptPlanShowsEachSlotsMode() throws Exception {
        // 0A1B08 is handed to the editor in its list of CharSequence.
        ArrayList<CharSequence> used = new ArrayList<>(Collections.singletonList("0A1B08"));
        // The new zone is opened with id 1 and a null second argument.
        Activity first = mBox.open(AddThermalActivity.class,
                AddThermalActivity.newIntent(RuntimeEnvironment.getApplication(), 1, null, used));
        ((EditText) first.findViewById(R.id.thermal_name)).setText("Bedroom heating");
        first.findViewById(R.id.heating_classic_type).performClick();
        final RecyclerView picked = (RecyclerView) first.findViewById(R.id.devices_list);
        idleUntil(() -> picked.getChildCount() == 2);
        // Turns on the second of the two listed devices.
        picked.getChildAt(1).findViewById(R.id.device_switch).performClick();
        // Turned, the screen keeps the receiver picked.
        first = mBox.recreate(first);
        final RecyclerView receivers = (RecyclerView) first.findViewById(R.id.devices_list);
        idleUntil(() -> receivers.getChildCount() == 2);
        assertTrue(((android.widget.CompoundButton) receivers.getChildAt(1).findViewById(R.id.device_switch)).isChecked());
        first.findViewById(R.id.heating_classic_type).performClick();
        RadioGroup sensors = (RadioGroup) first.findViewById(R.id.sensors);
        // The first sensor radio is picked; the saved zone later shows it as 0A1B07.
        sensors.getChildAt(0).performClick();
        first.findViewById(R.id.btn_continue).performClick();
        // StandIns.next returns the plan screen started by Continue.
        Activity plan = StandIns.next(first);
        plan.findViewById(R.id.btn_continue).performClick();
        // Once StandIns.answer has run, zone 1 is on the box: its only receiver 0A1B09, its sensor
        // 0A1B07 and its plan, with slot 3 of day 6 at 17.
        StandIns.answer(plan, first);
        Thermostat saved = EasylinkProvider.getThermostat(1).call().data;
        assertEquals(Collections.singletonList("0A1B09"), saved.getReceivers());
        assertEquals("0A1B07", saved.getSensor());
        assertEquals(17, saved.getPlannificationSlot(6, 3).getTemperature());

        // The plan screen opened on zone 0 as the box holds it, with both flags false.
        Activity kept = Robolectric.buildActivity(AddThermalPart2Activity.class, AddThermalPart2Activity.newIntent(
                RuntimeEnvironment.getApplication(), EasylinkProvider.getThermostat(0).call().data, false, false)).setup().get();
        // Walks from the picker's parent to its second child and takes that child's first row, the
        // first day; each slot in it holds the mode icon as its second child.
        ViewGroup monday = (ViewGroup) ((ViewGroup) ((ViewGroup) kept.findViewById(R.id.picker).getParent()).getChildAt(1)).getChildAt(0);
        ImageView eco = (ImageView) ((ViewGroup) monday.getChildAt(1)).getChildAt(1);
        // The icon is compared by the drawable resource it was created from: slot 1 shows ECO and
        // slot 0 COMFORT.
        idleUntil(() -> shadowOf(eco.getDrawable()).getCreatedFromResId() == Mode.ECO.getDrawableResId());
        assertEquals(Mode.COMFORT.getDrawableResId(), shadowOf(((ImageView) ((ViewGroup) monday.getChildAt(0)).getChildAt(1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pilotSlotMovedFirstKeepsEverySlotsMode() throws Exception {
        Thermostat zone = EasylinkProvider.getThermostat(0).call().data;
        // The changes are made to a local copy only; the box gets them only when the plan screen
        // saves.
        zone.setType(Thermostat.Type.PILOT);
        // Monday's four slots alternate COMFORT, ECO, COMFORT, ECO.
        Mode[] modes = {Mode.COMFORT, Mode.ECO, Mode.COMFORT, Mode.ECO};
        for (int g = 0; g < 4; g++) {
            zone.getPlannificationSlot(0, g).setMode(modes[g]);
        }
        Activity plan = Robolectric.buildActivity(AddThermalPart2Activity.class, AddThermalPart2Activity.newIntent(
                RuntimeEnvironment.getApplication(), zone, false, false)).setup().get();
        ViewGroup monday = (ViewGroup) ((ViewGroup) ((ViewGroup) plan.findViewById(R.id.picker).getParent()).getChildAt(1)).getChildAt(0);
        // Opens the slot editor for Monday's fourth slot.
        monday.getChildAt(3).performClick();
        Activity slot = StandIns.next(plan);
        ((TimePicker) slot.findViewById(R.id.timePicker)).setCurrentHour(6);
        ((ViewGroup) slot.findViewById(R.id.carousel)).getChildAt(3).performClick();
        slot.findViewById(R.id.btn_confirm).performClick();
        // StandIns.answer runs after the slot editor closes, before the plan is continued.
        StandIns.answer(slot, plan);
        plan.findViewById(R.id.btn_continue).performClick();
        idleUntil(plan::isFinishing);
        Thermostat saved = EasylinkProvider.getThermostat(0).call().data;
        // Moved to 06:00, the fourth slot sorts first with its new mode; the other three shift one
        // place and keep COMFORT, ECO, COMFORT.
        String[] expected = {"06:00 COMFORT", "07:00 COMFORT", "08:00 ECO", "18:00 COMFORT"};
        for (int g = 0; g < 4; g++) {
            Thermostat.PlanificationSlot s = saved.getPlannificationSlot(0, g);
            assertEquals(expected[g], s.getTime() + " " + s.getMode());
        }
    }

    @Test
    public void zoneModeReachesTheBoxWithItsPresetTarget() throws Exception {
        Intent intent = ThermostatActivity.newIntent(RuntimeEnvironment.getApplication(),
                EasylinkProvider.getThermostats().call().data.get(0), new ArrayList<CharSequence>());
        final ThermostatActivity activity = mBox.open(ThermostatActivity.class, intent);
        final RadioGroup modes = (RadioGroup) activity.findViewById(R.id.modes);
        // The screen first shows COMFORT, as loaded from the box.
        idleUntil(() -> modes.getCheckedRadioButtonId() == ThermostatStatus.Mode.COMFORT.ordinal());
        ((RadioButton) modes.findViewById(ThermostatStatus.Mode.ECO.ordinal())).performClick();
        idleUntil(() -> EasylinkProvider.getThermostatStatus(0).call().data.getMode() == ThermostatStatus.Mode.ECO);
        // Picking ECO also sets the ECO preset target of 17 on the box.
        assertEquals(17f, EasylinkProvider.getThermostatStatus(0).call().data.getTargetTemperature(), 0);
    }

    @Test
    public void presetsAreReadAndSavedInTheBoxConfig() throws Exception {
        final ThermostatSettingsActivity activity = mBox.open(ThermostatSettingsActivity.class,
                ThermostatSettingsActivity.newIntent(RuntimeEnvironment.getApplication()));
        // The second preset row shows 17°, the ECO target seen in the zone mode test.
        idleUntil(() -> "17°".contentEquals(((android.widget.TextView) activity.findViewById(R.id.temperature2)).getText()));
        activity.findViewById(R.id.btn_plus2).performClick();
        activity.findViewById(R.id.btn_continue).performClick();
        idleUntil(activity::isFinishing);
        // One plus step and Continue store 18 under the box config key h_eco, as a string.
        assertEquals("18", EasylinkProvider.getConfigGroup(ConfigGroup.HEATING).call().data.get("h_eco"));
    }
}
