package com.sollevia.chacondio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.helper.PreferencesHelper;
import com.sollevia.chacondio.support.StandIns;
import com.sollevia.stub.cloud.CloudServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

/**
 * The start: splash routing, the first page and the cloud login against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartFlowTest {

    private static CloudServer sCloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        sCloud = StandIns.startCloud(null);
    }

    @AfterClass
    public static void stopCloud() {
        sCloud.stop();
    }

    private static Class<?> splashLeadsTo() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the paused main looper's clock forward 2 s, so anything the splash posted with a
        // delay up to that long runs before the finish check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The splash must have finished itself after routing, or the test fails here.
        assertTrue(splash.isFinishing());
        return nextActivity(splash);
    }

    private static Class<?> nextActivity(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so each call reports a
        // different launch. If nothing was started, next is null and the following line throws
        // NullPointerException.
        Intent next = shadowOf(activity).getNextStartedActivity();
        try {
            return Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Rethrown as AssertionError so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void splashRoutesByFirstTimeAndCloudToken() {
        // Three launches in a row. With the initial preferences the splash opens the first page.
        // After the first-time flag is cleared it opens login, and once a cloud token is also
        // stored it opens discovery.
        assertEquals(FirstPageActivity.class, splashLeadsTo());
        PreferencesHelper.setFirstTime(RuntimeEnvironment.getApplication(), false);
        assertEquals(LoginActivity.class, splashLeadsTo());
        PreferencesHelper.setCloudToken(RuntimeEnvironment.getApplication(), "token");
        assertEquals(DiscoveryActivity.class, splashLeadsTo());
    }

    @Test
    public void firstPageClearsTheFlagAndGoesOn() {
        Activity page = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
        // The click alone must clear the first-time flag and launch login.
        page.findViewById(R.id.btn_start).performClick();
        assertFalse(PreferencesHelper.isFirstTime(page));
        assertEquals(LoginActivity.class, nextActivity(page));
    }

    private static Activity signIn(String login, String password) throws Exception {
        // Clears the first-time flag before building the login screen, so every login test begins
        // in the same returning-user state.
        PreferencesHelper.setFirstTime(RuntimeEnvironment.getApplication(), false);
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_sign_in).performClick();
        long end = System.currentTimeMillis() + 20000;
        // If the click never disables the button, as with an empty field, the loop exits at once.
        while (!activity.findViewById(R.id.btn_sign_in).isEnabled() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    /**
     * Reads the login_error view's text, which the refusal tests compare with string resources.
     */
    private static CharSequence error(Activity activity) {
        return ((TextView) activity.findViewById(R.id.login_error)).getText();
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() throws Exception {
        // An empty password must show the empty-field message, leave the button enabled and launch
        // nothing.
        Activity activity = signIn("new@homebox.example", "");
        assertEquals(activity.getString(R.string.login_error_empty), error(activity).toString());
        assertTrue(activity.findViewById(R.id.btn_sign_in).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefusedOnScreen() throws Exception {
        // A wrong password must show the refused message, store no cloud token and open no screen.
        Activity activity = signIn("new@homebox.example", "wrong");
        assertEquals(activity.getString(R.string.login_error_refused), error(activity).toString());
        assertFalse(PreferencesHelper.hasCloudToken(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newServerLoginStoresTokensAndLoginThenDiscovers() throws Exception {
        // These credentials must store both access and refresh tokens and the login, leave the
        // old-URL flag off and go on to discovery.
        Activity activity = signIn("new@homebox.example", "new-secret");
        assertTrue(PreferencesHelper.hasCloudToken(activity));
        assertTrue(PreferencesHelper.getRefreshToken(activity) != null);
        assertFalse(PreferencesHelper.isOldURL(activity));
        assertEquals("new@homebox.example", PreferencesHelper.getLogin(activity));
        assertEquals(DiscoveryActivity.class, nextActivity(activity));
    }

    @Test
    public void code700SwitchesToTheOldServer() throws Exception {
        // This account must set the old-URL choice in two places, the stored preference and
        // EasylinkProvider's static flag, before discovery opens.
        Activity activity = signIn("old@homebox.example", "old-secret");
        assertTrue(PreferencesHelper.hasCloudToken(activity));
        assertTrue(PreferencesHelper.isOldURL(activity));
        assertTrue(EasylinkProvider.isOldURL);
        assertEquals(DiscoveryActivity.class, nextActivity(activity));
    }
}
