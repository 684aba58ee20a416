package com.sollevia.chacondio;

import static com.sollevia.chacondio.support.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sollevia.chacondio.activity.ThermostatActivity;
import com.sollevia.chacondio.activity.ThermostatSettingsActivity;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.provider.ConfigGroup;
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

/**
 * Heating screens against the box stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HeatingTest {

    private EasylinkBox mBox;
    private ActivityController<?> mActivity;

    @Before
    public void setUp() throws Exception {
        mBox = StandIns.startBox();
        assertTrue(StandIns.connect(StandIns.localBox()));
    }

    @After
    public void tearDown() {
        mBox.stop();
        mActivity.pause().stop().destroy();
    }

    @Test
    public void zoneModeReachesTheBoxWithItsPresetTarget() throws Exception {
        Intent intent = ThermostatActivity.newIntent(RuntimeEnvironment.getApplication(),
                EasylinkProvider.getThermostats().call().data.get(0), new ArrayList<CharSequence>());
        mActivity = Robolectric.buildActivity(ThermostatActivity.class, intent).setup();
        final ThermostatActivity activity = (ThermostatActivity) mActivity.get();
        final RadioGroup modes = (RadioGroup) activity.findViewById(R.id.modes);
        idleUntil(() -> modes.getCheckedRadioButtonId() == ThermostatStatus.Mode.COMFORT.ordinal());
        ((RadioButton) modes.findViewById(ThermostatStatus.Mode.ECO.ordinal())).performClick();
        idleUntil(() -> EasylinkProvider.getThermostatStatus(0).call().data.getMode() == ThermostatStatus.Mode.ECO);
        assertEquals(17f, EasylinkProvider.getThermostatStatus(0).call().data.getTargetTemperature(), 0);
    }

    @Test
    public void presetsAreReadAndSavedInTheBoxConfig() throws Exception {
        mActivity = Robolectric.buildActivity(ThermostatSettingsActivity.class,
                ThermostatSettingsActivity.newIntent(RuntimeEnvironment.getApplication())).setup();
        final ThermostatSettingsActivity activity = (ThermostatSettingsActivity) mActivity.get();
        idleUntil(() -> "17°".contentEquals(((android.widget.TextView) activity.findViewById(R.id.temperature2)).getText()));
        activity.findViewById(R.id.btn_plus2).performClick();
        activity.findViewById(R.id.btn_continue).performClick();
        idleUntil(activity::isFinishing);
        assertEquals("18", EasylinkProvider.getConfigGroup(ConfigGroup.HEATING).call().data.get("h_eco"));
    }
}
