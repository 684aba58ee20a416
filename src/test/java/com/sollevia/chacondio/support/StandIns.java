package com.sollevia.chacondio.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.model.LocalEasylink;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.stub.box.EasylinkBox;
import com.sollevia.stub.cloud.CloudServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;

/**
 * Starts the stand-ins on this machine (box on 127.0.0.1:80, cloud on 127.0.0.1:443 and :8090)
 * and connects the provider as the app does; the app's own HTTP client (ChaconDioApplication)
 * carries every request.
 */
public final class StandIns {

    public static final String HOST = "127.0.0.1";
    public static final String BOX_URL = "http://127.0.0.1:80/cgi-bin/api.cgi";

    private StandIns() {
    }

    /** The cloud stand-in; its box list gives boxLocalIp (or none) as the box's LAN address. */
    public static CloudServer startCloud(String boxLocalIp) throws Exception {
        return startCloud(boxLocalIp, data -> data);
    }

    /** The same, on cloud.json's text as edit changes it. */
    public static CloudServer startCloud(String boxLocalIp, UnaryOperator<String> edit) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(CloudServer.DATA_FILE)), StandardCharsets.UTF_8);
        CloudServer cloud = new CloudServer(new StringReader(edit.apply(data)), BOX_URL, boxLocalIp);
        cloud.start(HOST, 443, "target/cloud.p12", "changeit", 8090);
        return cloud;
    }

    public static EasylinkBox startBox() throws Exception {
        // Each test is a fresh process of the app: the broadcast manager's receivers of earlier
        // tests' screens must not hear this one's broadcasts.
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        EasylinkBox box;
        try (Reader reader = Files.newBufferedReader(Paths.get(EasylinkBox.DATA_FILE), StandardCharsets.UTF_8)) {
            box = new EasylinkBox(reader);
        }
        box.start(HOST, 80, 0);
        return box;
    }

    /** Opens a section of the main screen from its drawer, as a tap on its row does. */
    public static void select(com.sollevia.chacondio.activity.MainActivity activity,
            com.sollevia.chacondio.activity.MainActivity.Section section) {
        android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(com.sollevia.chacondio.R.id.navigation_drawer);
        drawer.getOnItemClickListener().onItemClick(drawer, null, section.ordinal(), section.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects through setEasylink; returns whether onSuccess came. */
    public static boolean connect(Easylink easylink) throws Exception {
        final boolean[] result = new boolean[2];
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        EasylinkProvider.setEasylink(activity, null, easylink, new EasylinkProvider.EasylinkConnectionCallback() {
            @Override
            public void onSuccess(Easylink easylink, String easylinkPin) {
                result[0] = true;
                result[1] = true;
            }

            @Override
            public void onFailure(Easylink easylink) {
                result[0] = true;
            }
        });
        idleUntil(() -> result[0]);
        return result[1];
    }

    /** A device of the connected box, as the box lists it now. */
    public static Device device(String id) {
        for (Device device : EasylinkProvider.getDevices().call().data) {
            if (device.getId().equals(id)) {
                return device;
            }
        }
        throw new AssertionError(id);
    }

    /** The screen that the caller started for a result, as Android opens it. */
    public static Activity next(Activity caller) throws Exception {
        idleUntil(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        android.content.Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The finished screen's result, handed to its caller. */
    public static void answer(Activity screen, Activity caller) throws Exception {
        idleUntil(screen::isFinishing);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Easylink localBox() {
        return LocalEasylink.create("HomeBox", HOST, "00:04:A3:12:34:56");
    }

    /** Runs the services that the app started. */
    public static void runStartedServices() throws ClassNotFoundException {
        android.content.Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> type = (Class<? extends android.app.Service>)
                    Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds (20 s at most). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Views under root whose text is the given one. */
    public static List<View> find(View root, String text) {
        List<View> found = new ArrayList<>();
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), text));
            }
        }
        return found;
    }
}
