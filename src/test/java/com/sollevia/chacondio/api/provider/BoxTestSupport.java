package com.sollevia.chacondio.api.provider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sollevia.chacondio.api.model.Easylink;
import com.sollevia.chacondio.api.model.LocalEasylink;
import com.sollevia.stub.box.EasylinkBox;
import com.squareup.okhttp.OkHttpClient;

import org.robolectric.Robolectric;

import java.io.Reader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Starts the box stand-in on 127.0.0.1:80 and connects the provider to it as the app does.
 */
final class BoxTestSupport {

    static final String HOST = "127.0.0.1";

    private BoxTestSupport() {
    }

    static EasylinkBox startBox() throws Exception {
        EasylinkBox box;
        try (Reader reader = Files.newBufferedReader(Paths.get(EasylinkBox.DATA_FILE), StandardCharsets.UTF_8)) {
            box = new EasylinkBox(reader);
        }
        box.start(HOST, 80, 0);
        OkHttpClient client = new OkHttpClient();
        client.setCookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        DataProvider.init(client);
        return box;
    }

    /** Connects through setEasylink; returns whether onSuccess came. */
    static boolean connect(Easylink easylink) throws Exception {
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

    static Easylink localBox() {
        return LocalEasylink.create("HomeBox", HOST, "00:04:A3:12:34:56");
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
