package com.sollevia.chacondio;

import static com.sollevia.chacondio.support.StandIns.find;
import static com.sollevia.chacondio.support.StandIns.idleUntil;
import static com.sollevia.chacondio.support.StandIns.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.activity.ScenarioDetailsActivity;
import com.sollevia.chacondio.activity.ThermostatActivity;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.helper.PreferencesHelper;
import com.sollevia.chacondio.service.StatusUpdateService;
import com.sollevia.chacondio.support.ConnectedBox;
import com.sollevia.chacondio.support.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen against the box stand-in: drawer, home dashboard cards, info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainScreenTest {

    /**
     * Application context shared with the preferences helper, the status service and the shadow
     * package manager used in the camera test.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    @Rule
    public final ConnectedBox mBox = new ConnectedBox();
    /**
     * Only main() assigns this field, so rows() must not run before main().
     */
    private MainActivity mMain;

    /**
     * The wait needs three conditions. At least one child must be laid out. The count of laid-out
     * rows must equal the adapter's item count, so no item is still off screen. The scenario text
     * "Good morning" must also be present, which shows the cards have been bound with box data.
     */
    private MainActivity main() throws Exception {
        mMain = mBox.open(MainActivity.class, null);
        final RecyclerView dashboard = (RecyclerView) mMain.findViewById(R.id.dashboard);
        idleUntil(() -> dashboard.getChildCount() > 0 && rows().size() == dashboard.getAdapter().getItemCount()
                && !find(dashboard, "Good morning").isEmpty());
        return mMain;
    }

    /** Dashboard row titles, top to bottom. */
    private List<String> rows() {
        RecyclerView dashboard = (RecyclerView) mMain.findViewById(R.id.dashboard);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            // rows() only sees laid-out children, and it relies on each of them holding a TextView
            // with id name.
            titles.add(((TextView) dashboard.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return titles;
    }

    /** The card (the dashboard row's item) that shows the text. */
    private static View card(View root, String text) {
        // find() may return several matches, and this takes the first one. The text must be on
        // screen for get(0) to succeed.
        View view = find(root, text).get(0);
        // The loop climbs while the parent is not a RecyclerView or is the dashboard itself. It
        // stops at the child of a RecyclerView nested inside a dashboard row, which is the card.
        while (!(view.getParent() instanceof RecyclerView) || ((View) view.getParent()).getId() == R.id.dashboard) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void drawerListsTheSectionsAndEachOpensWithItsTitleAndComesBack() throws Exception {
        MainActivity activity = main();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        assertEquals(MainActivity.Section.values().length, drawer.getCount());
        // The HOME fragment is captured before any switch, so the test can later check that the
        // same instance is shown again.
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("HOME");
        for (MainActivity.Section section : MainActivity.Section.values()) {
            // The drawer lists the sections in ordinal order, and each entry shows the text of its
            // section's toString().
            assertEquals(section.toString(), drawer.getItemAtPosition(section.ordinal()).toString());
            StandIns.select(activity, section);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(section.getFragmentClass(), shown.getClass());
            assertEquals(section.toString(), activity.getSupportActionBar().getTitle().toString());
        }
        StandIns.select(activity, MainActivity.Section.HOME);
        // Selecting HOME again must reattach the earlier fragment rather than create a new one, so
        // the instance is the same and it is not detached.
        assertSame("the section shown before comes back", home,
                activity.getSupportFragmentManager().findFragmentById(R.id.container));
        assertFalse(home.isDetached());
    }

    @Test
    public void backClosesAnOpenDrawerFirst() throws Exception {
        MainActivity activity = main();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is fully open before back is
        // pressed.
        drawerLayout.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // The drawer slides shut as frames are drawn.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 1200, android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer. Only the second one finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dashboardFollowsHiddenAndOrderedSectionsAndDropsAnEmptyRow() throws Exception {
        // Deleting thermostat 0 must return error 0. This leaves the heating section with no
        // entries, so its dashboard row is dropped.
        assertEquals(0, EasylinkProvider.deleteThermostat(0).call().error);
        // Hidden sections are stored as their ordinals in one string, joined by commas as the
        // later call shows.
        PreferencesHelper.setNotShownInDashboard(mContext, String.valueOf(MainActivity.Section.SHUTTERS.ordinal()));
        // With this order, SHUTTERS hidden and HEATING empty, only LIGHTNING ("Lights") and
        // SCENARII ("Scenarios") are left, in that order.
        PreferencesHelper.setOrderedSections(mContext, Arrays.asList(MainActivity.Section.LIGHTNING,
                MainActivity.Section.SHUTTERS, MainActivity.Section.HEATING, MainActivity.Section.SCENARII));
        main();
        assertEquals(Arrays.asList("Lights", "Scenarios"), rows());
        PreferencesHelper.setNotShownInDashboard(mContext, MainActivity.Section.SHUTTERS.ordinal() + "," + MainActivity.Section.LIGHTNING.ordinal());
        // The dashboard is rebuilt after the preference change, and idleUntil waits until the
        // Lights row is gone.
        com.sollevia.chacondio.fragment.HomeFragment.updateDashboard();
        idleUntil(() -> rows().equals(Arrays.asList("Scenarios")));
    }

    @Test
    public void progressShowsUntilTheStatusPassesFinish() throws Exception {
        MainActivity activity = main();
        final View progress = activity.findViewById(R.id.progress_bar);
        // The progress bar is visible as soon as the screen opens, before any started service has
        // run.
        assertEquals(View.VISIBLE, progress.getVisibility());
        runStartedServices();
        idleUntil(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void statusServiceBroadcastsEachDeviceThenTheEnd() throws Exception {
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // Device updates are registered through the service's own helper. The finish action is
        // registered separately on LocalBroadcastManager, and both feed the same list.
        StatusUpdateService.registerDeviceStatusUpdateReceiver(receiver);
        android.support.v4.content.LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver,
                new IntentFilter(StatusUpdateService.ACTION_LOADING_FINISH));
        // The first two box devices are copied into a new ArrayList, because subList returns only
        // a view of the original list.
        ArrayList<Device> devices = new ArrayList<>(EasylinkProvider.getDevices().call().data.subList(0, 2));
        Intent start = new Intent(mContext, StatusUpdateService.class);
        // Update type 0 is the type the end broadcast must carry in ARG_DEVICE_TYPE for it to
        // count as this pass's end.
        start.putExtra("UPDATE_TYPE", 0);
        start.putExtra("ARG_DEVICES_ARRAY", devices);
        // The service is created and started with flags 0 and start id 1, using the intent built
        // above.
        Robolectric.buildService(StatusUpdateService.class, start).create().startCommand(0, 1);
        // Status passes of other screens share the broadcasts: keep this pass's devices and the end after them.
        final List<String> ids = Arrays.asList("0A1B01", "0A1B02");
        final List<Intent> mine = new ArrayList<>();
        idleUntil(() -> {
            // The loop iterates over a copy, so removing from received while looping does not
            // throw ConcurrentModificationException.
            for (Intent intent : new ArrayList<>(received)) {
                received.remove(intent);
                // At most two updates for these ids are kept. An end is kept only once both are
                // in, so a finish that arrives after the first device alone is discarded.
                boolean update = ids.contains(intent.getStringExtra("ARG_DEVICE_ID")) && mine.size() < 2;
                boolean end = mine.size() == 2 && StatusUpdateService.ACTION_LOADING_FINISH.equals(intent.getAction())
                        && intent.getIntExtra("ARG_DEVICE_TYPE", -1) == 0;
                if (update || end) {
                    mine.add(intent);
                }
            }
            // Three intents means both device updates and then the end.
            return mine.size() == 3;
        });
        assertEquals("0A1B01", mine.get(0).getStringExtra("ARG_DEVICE_ID"));
        DeviceStatus sofa = mine.get(1).getParcelableExtra("ARG_DEVICE_STATUS");
        // The second update carries the status of the second device, which the dimmer reader must
        // read as 40.
        assertEquals(40, ((DeviceStatus.DimmerReader) Device.StatusReaderFactory.DIMMER.createReader(sofa)).getDimmerValue());
    }

    @Test
    public void scenarioCardTogglesPlanningPlaysAndOpensDetails() throws Exception {
        MainActivity activity = main();
        View card = card(activity.findViewById(R.id.dashboard), "Good night");
        // The enabled switch on the "Good night" card turns on planning for scenario 2 on the box.
        card.findViewById(R.id.enabled).performClick();
        idleUntil(() -> EasylinkProvider.getScenario(2).call().data.isPlanningEnabled());
        // A long press plays the scenario, and the test waits until shutter 0A1B04 reports
        // position 0.
        card.performLongClick();
        idleUntil(() -> ((DeviceStatus.ShutterReader) Device.StatusReaderFactory.SHUTTER.createReader(
                EasylinkProvider.getDeviceStatus("0A1B04").call().data)).getPosition() == 0);
        // A plain tap opens ScenarioDetailsActivity.
        card.performClick();
        assertEquals(ScenarioDetailsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void heatingCardOpensTheZoneAndItsResultRefreshesIt() throws Exception {
        MainActivity activity = main();
        runStartedServices();
        card(activity.findViewById(R.id.dashboard), "Living room heating").performClick();
        // The zone screen is started for a result, so its result can be fed back with
        // receiveResult.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ThermostatActivity.class.getName(), opened.intent.getComponent().getClassName());
        ThermostatActivity zone = Robolectric.buildActivity(ThermostatActivity.class, opened.intent).setup().get();
        // Finishing the zone screen fixes whatever result code and intent it set, and these are
        // passed straight to the main activity.
        zone.finish();
        shadowOf(activity).receiveResult(opened.intent, shadowOf(zone).getResultCode(), shadowOf(zone).getResultIntent());
        // Handling the result starts the status service with update type 2 and a thermostat list
        // whose first entry is the zone that was opened.
        Intent update = shadowOf(activity).getNextStartedService();
        assertEquals(2, update.getIntExtra("UPDATE_TYPE", -1));
        ArrayList<Thermostat> zones = update.getParcelableArrayListExtra("ARG_DEVICES_ARRAY");
        assertEquals("Living room heating", zones.get(0).getName());
    }

    @Test
    public void lightAndShutterCardsCommandTheBoxAndTheLightShowsItsNewState() throws Exception {
        MainActivity activity = main();
        runStartedServices();
        final View light = card(activity.findViewById(R.id.dashboard), "Ceiling light");
        // The tap must first switch 0A1B01 on at the box. Only then does the card mark its on view
        // active and its off view inactive.
        light.findViewById(R.id.on).performClick();
        idleUntil(() -> ((DeviceStatus.SwitchReader) Device.StatusReaderFactory.SWITCH.createReader(
                EasylinkProvider.getDeviceStatus("0A1B01").call().data)).isOn());
        idleUntil(() -> light.findViewById(R.id.on).isActivated() && !light.findViewById(R.id.off).isActivated());
        card(activity.findViewById(R.id.dashboard), "Bedroom shutter").findViewById(R.id.open_shutter).performClick();
        // The open command must bring shutter 0A1B05 to position 100.
        idleUntil(() -> ((DeviceStatus.ShutterReader) Device.StatusReaderFactory.SHUTTER.createReader(
                EasylinkProvider.getDeviceStatus("0A1B05").call().data)).getPosition() == 100);
    }

    @Test
    public void cameraMenuOpensTheCameraAppElseItsStorePage() throws Exception {
        MainActivity activity = main();
        shadowOf(activity).clickMenuItem(R.id.action_open_camera);
        // While the camera app is not installed, the menu item opens its store page instead.
        assertEquals("market://details?id=com.chacon.ipcam", shadowOf(activity).getNextStartedActivity().getDataString());
        ComponentName camera = new ComponentName("com.chacon.ipcam", "com.p2pcamera.app02hd.ActivitySplash");
        // The camera activity is registered with a MAIN intent filter, so the second tap resolves
        // and starts it directly.
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(camera, new IntentFilter(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(R.id.action_open_camera);
        assertEquals(camera, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void infoShowsTheConnectedBox() throws Exception {
        MainActivity activity = main();
        StandIns.select(activity, MainActivity.Section.INFOS);
        // The info section shows the text returned by the connected box's getInfo().
        assertEquals(EasylinkProvider.getEasylink().getInfo(),
                ((TextView) activity.findViewById(R.id.info)).getText().toString());
        assertNotNull(activity.findViewById(R.id.info));
    }
}
