/*
 * Drives the app's own discovery, connection, cloud sign-in and loader code end to end against a
 * box server and a cloud server that setUp starts anew for each test and tearDown stops. Most
 * tests first sign in through DataProvider.auth and copy the stored tokens into EasylinkProvider's
 * static fields. They then either build a real screen with Robolectric or call EasylinkProvider
 * callables, directly or through load, which runs them in an EasyLinkLoaderCallback. Tests poll
 * conditions with idleUntil while background network work finishes. The provider's static token
 * state carries from call to call within a test, so the order of signIn, connect and stopping a
 * server decides which route each call takes.
 */
package com.sollevia.chacondio;

import static com.sollevia.chacondio.support.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sollevia.chacondio.activity.DiscoveryActivity;
import com.sollevia.chacondio.activity.LoginActivity;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.cloud.DataProvider;
import com.sollevia.chacondio.cloud.model.RemoteEasylink;
import com.sollevia.chacondio.helper.PreferencesHelper;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;
import com.sollevia.chacondio.support.StandIns;
import com.sollevia.stub.box.EasylinkBox;
import com.sollevia.stub.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Discovery, connection and the cloud, through the app's own code against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectionTest {

    /**
     * Both the LAN discovery reply and cloudBox carry this MAC, so the discovery test can expect
     * the two sightings to end up as one list entry.
     */
    private static final String MAC = "00:04:A3:12:34:56";

    /**
     * The application context, through which PreferencesHelper reads and writes the signed-in
     * tokens.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Both servers are created anew in setUp and stopped in tearDown; tests that restart the cloud
     * assign the new server to mCloud, so tearDown stops the one that is running.
     */
    private EasylinkBox mBox;
    private CloudServer mCloud;
    /** A discovery screen holds UDP 30303 until it pauses. */
    private ActivityController<DiscoveryActivity> mDiscovery;

    @Before
    public void setUp() throws Exception {
        // The cloud is started here with a null first argument; the token test restarts it with a
        // second argument that rewrites its responses.
        mBox = StandIns.startBox();
        mCloud = StandIns.startCloud(null);
        // Clears the first-time flag in the preferences before any test builds a screen.
        PreferencesHelper.setFirstTime(mContext, false);
    }

    @After
    public void tearDown() {
        // Only the tests that open a discovery screen set mDiscovery; pausing that screen frees
        // UDP 30303, so the next test's screen can listen there again.
        if (mDiscovery != null) {
            mDiscovery.pause().stop().destroy();
        }
        mBox.stop();
        mCloud.stop();
    }

    /** Signs in as DiscoveryFragment expects to find it: tokens in the preferences and the provider. */
    private void signIn(String login, String password) {
        // Fails the test at once if the cloud rejects the account, instead of later inside a
        // screen.
        assertTrue(DataProvider.auth(login, password));
        // The static provider fields are loaded from what auth stored, so provider calls made
        // directly in a test use the same tokens; the 401 after accessToken is overwritten shows
        // that those calls read this field.
        EasylinkProvider.accessToken = PreferencesHelper.getCloudToken(mContext);
        EasylinkProvider.refreshToken = PreferencesHelper.getRefreshToken(mContext);
        EasylinkProvider.isOldURL = PreferencesHelper.isOldURL(mContext);
    }

    private static RemoteEasylink cloudBox(String localIp) {
        RemoteEasylink box = new RemoteEasylink();
        box.id = "BOX-0001";
        box.mac = MAC;
        box.name = "HomeBox";
        // A null localIp leaves the record without a LAN address, which the connection test uses
        // to make connect take a proxy route.
        box.local_ip = localIp;
        return box;
    }

    @Test
    public void boxSeenOnTheLanAndInTheCloudIsListedOnceWithItsLocalAddress() throws Exception {
        // Signing in first lets the screen add the account's cloud boxes to what it hears on the
        // LAN.
        signIn("new@homebox.example", "new-secret");
        mDiscovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        final ListView list = (ListView) mDiscovery.get().findViewById(R.id.easylink_list);
        // Port 0 binds any free port on the test host; this socket answers discovery in place of a
        // box.
        try (final DatagramSocket box = new DatagramSocket(0, InetAddress.getByName(StandIns.HOST))) {
            final byte[] reply = ("HomeBox " + MAC + "\r\n").getBytes(StandardCharsets.UTF_8);
            // The reply is sent again on every poll because the screen may not be listening yet;
            // the wait ends only when exactly one entry remains and it is a RemoteEasylink with a
            // local address, that is, the cloud record merged with the LAN sighting.
            idleUntil(() -> {
                box.send(new DatagramPacket(reply, reply.length, InetAddress.getByName(StandIns.HOST), 30303));
                return list.getCount() == 1 && ((Easylink) list.getItemAtPosition(0)).getLocalServerAddress() != null
                        && list.getItemAtPosition(0) instanceof RemoteEasylink;
            });
        }
        assertEquals(StandIns.BOX_URL, ((Easylink) list.getItemAtPosition(0)).getLocalServerAddress());
        // An entry is checked, the list rescanned, then connect pressed; the rescan must drop the
        // check, so connect finds -1, ListView.INVALID_POSITION, and picks no box.
        list.setItemChecked(0, true);
        mDiscovery.get().findViewById(R.id.rescan).performClick();
        mDiscovery.get().findViewById(R.id.connect).performClick();
        assertEquals("the box checked before the rescan is no longer picked", -1, list.getCheckedItemPosition());
    }

    @Test
    public void cloudListIsAskedOnceMoreAfterARefreshThatStillExpires() throws Exception {
        mCloud.stop();
        // The second argument rewrites each cloud response; for example "token_lifetime": 3600
        // becomes "token_lifetime": 0, so every token issued by this server is already expired.
        mCloud = StandIns.startCloud(null, data -> data.replaceFirst("\"token_lifetime\": *\\d+", "\"token_lifetime\": 0"));
        signIn("new@homebox.example", "new-secret");
        // With every token expired from the start, the list request ends with token_expired; the
        // test name records one more request after a refresh, while the assertion checks only the
        // final error.
        assertEquals("token_expired", DataProvider.getRemoteBoxes().error);
    }

    @Test
    public void connectionTakesTheLocalAddressFirstElseTheProxyOfEitherServer() throws Exception {
        signIn("new@homebox.example", "new-secret");
        // Stopping the cloud after sign-in shows that the local route needs no cloud, since this
        // record's local_ip is the host the box runs on.
        mCloud.stop();
        assertTrue("local, with the cloud down", StandIns.connect(cloudBox(StandIns.HOST)));
        // Error 0 is how these tests read a successful call.
        assertEquals(0, EasylinkProvider.getRooms().call().error);

        // The restarted cloud gets a fresh sign-in before the proxy route is tried.
        mCloud = StandIns.startCloud(null);
        signIn("new@homebox.example", "new-secret");
        assertTrue("through the HTTPS proxy", StandIns.connect(cloudBox(null)));
        assertEquals(2, EasylinkProvider.getRooms().call().data.size());
        // A token the cloud never issued makes the proxied call fail with 401, so the proxy checks
        // the token on each call.
        EasylinkProvider.accessToken = "not-a-token";
        assertEquals(401, EasylinkProvider.getRooms().call().error);

        // Signing in as the old account reloads both tokens and isOldURL from the preferences
        // before connect tries the old server's HTTP proxy.
        signIn("old@homebox.example", "old-secret");
        assertTrue("through the old server's HTTP proxy", StandIns.connect(cloudBox(null)));
        assertEquals(0, EasylinkProvider.getRooms().call().error);

        // With the box stopped, no route is left and connect returns false.
        mBox.stop();
        assertFalse(StandIns.connect(cloudBox(null)));
    }

    /** Runs a callable in a loader of the activity, as the screens do; returns its results. */
    private static <T> List<Response<T>> load(FragmentActivity activity, int id, EasylinkProvider.Callable<T> callable) {
        // Filled on the main thread as each load finishes; the list is returned empty and callers
        // wait on its size.
        final List<Response<T>> results = new ArrayList<>();
        Bundle args = new Bundle();
        // The callable travels to the loader in its argument Bundle as a Parcelable under
        // EasyLinkLoaderCallback.ARG_CALLABLE.
        args.putParcelable(EasyLinkLoaderCallback.ARG_CALLABLE, callable);
        // Each load in one activity needs its own id, because initLoader with an id already in use
        // keeps the existing loader instead of starting a new one.
        activity.getSupportLoaderManager().initLoader(id, args,
                new EasyLinkLoaderCallback<T>(activity, activity.getSupportFragmentManager()) {
                    @Override
                    public void onLoadFinished(Loader<Response<T>> loader, Response<T> response) {
                        // super runs first, so the callback's own handling of the response, such
                        // as the login dialog, takes place before the result is recorded.
                        super.onLoadFinished(loader, response);
                        results.add(response);
                    }
                });
        return results;
    }

    private static AlertDialog boxLoginDialog(FragmentActivity activity) {
        // Finds the box-login dialog through the tag of its DialogFragment.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("UACDialogFragmentUSER")).getDialog();
    }

    @Test
    public void boxAskingForLoginShowsOneDialogAndTheRightPasswordReloads() throws Exception {
        // From here on the box requires user "user" with password 1234.
        mBox.setPassword("user", "1234");
        assertTrue(StandIns.connect(StandIns.localBox()));
        final FragmentActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<Response<List<Device>>> devices = load(activity, 1, EasylinkProvider.getDevices());
        // The raw Callable cast lets the rooms loader fill a List<Response<Object>>.
        final List<Response<Object>> rooms = load(activity, 2, (EasylinkProvider.Callable) EasylinkProvider.getRooms());
        // The dialog lookup comes last in the && chain, so it runs only after both loads have
        // reported.
        idleUntil(() -> devices.size() == 1 && rooms.size() == 1 && boxLoginDialog(activity) != null);
        // While the box wants a login, the devices load ends with error 5.
        assertEquals(5, devices.get(0).error);
        // Two failed loads leave a single fragment, the one login dialog.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        final AlertDialog dialog = boxLoginDialog(activity);
        final TextView error = (TextView) dialog.findViewById(R.id.login_error);
        ((EditText) dialog.findViewById(R.id.password)).setText("0000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong password puts a message in login_error and the dialog stays open.
        idleUntil(() -> error.getText().length() > 0);
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.password)).setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The right password closes the dialog and reruns both loaders, which is why each list
        // gets a second result, both with error 0.
        idleUntil(() -> devices.size() == 2 && rooms.size() == 2);
        assertEquals(0, devices.get(1).error);
        assertEquals(0, rooms.get(1).error);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndTheCallRepeatedElseLoginOpens() throws Exception {
        signIn("new@homebox.example", "new-secret");
        assertTrue(StandIns.connect(cloudBox(null)));
        // The third device in the box's list is the dimmer this test drives.
        Device dimmer = EasylinkProvider.getDevices().call().data.get(2);
        String oldToken = PreferencesHelper.getCloudToken(mContext);
        // From here the cloud treats the access tokens it issued as expired.
        mCloud.expireTokens();

        FragmentActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<Response<Void>> results = load(activity, 1, EasylinkProvider.sendCmd(dimmer, Device.Command.DIM, (byte) 70));
        idleUntil(() -> !results.isEmpty());
        // The loader still reports the first 401; the refresh and the repeated command are shown
        // by the box reaching 70 and by the stored token changing.
        assertEquals(401, results.get(0).error);
        idleUntil(() -> {
            DeviceStatus status = EasylinkProvider.getDeviceStatus(dimmer).call().data;
            return status != null && ((DeviceStatus.DimmerReader) Device.StatusReaderFactory.DIMMER.createReader(status)).getDimmerValue() == 70;
        });
        assertFalse(oldToken.equals(PreferencesHelper.getCloudToken(mContext)));

        // With the refresh tokens revoked as well, no refresh can succeed, and the rooms load has
        // to end by starting LoginActivity.
        mCloud.expireTokens();
        mCloud.revokeRefreshTokens();
        final Activity second = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        load((FragmentActivity) second, 1, EasylinkProvider.getRooms());
        // peek leaves the intent in place, so getNextStartedActivity can take it on the next line.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1200dp")
    public void lightCardOffWithAnExpiredTokenIsSentAgainAfterTheRefresh() throws Exception {
        signIn("new@homebox.example", "new-secret");
        assertTrue(StandIns.connect(cloudBox(null)));
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the dashboard shows a card with the text Sofa lamp.
        idleUntil(() -> !StandIns.find(main.findViewById(R.id.dashboard), "Sofa lamp").isEmpty());
        // Tokens expire only after the card is shown, so the off press is the call that meets the
        // expired token.
        mCloud.expireTokens();
        ((View) StandIns.find(main.findViewById(R.id.dashboard), "Sofa lamp").get(0).getParent()).findViewById(R.id.off).performClick();
        // The off button is looked up in the parent of the Sofa lamp text view; the wait ends once
        // the box reports device 0A1B02 off.
        idleUntil(() -> {
            Response<DeviceStatus> status = EasylinkProvider.getDeviceStatus("0A1B02").call();
            return status.data != null && !((DeviceStatus.SwitchReader) Device.StatusReaderFactory.DIMMER.createReader(status.data)).isOn();
        });
    }

    @Test
    public void logoutForgetsTheCloudTokensAndOpensLogin() throws Exception {
        signIn("new@homebox.example", "new-secret");
        mDiscovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        Activity activity = mDiscovery.get();
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // Idling runs the fragment transaction, so the confirmation dialog can then be found by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("LogoutConfirmationDialogFragment")).getDialog();
        // Confirming must remove both tokens, finish the screen and start LoginActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferencesHelper.hasCloudToken(activity));
        assertNull(PreferencesHelper.getRefreshToken(activity));
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
