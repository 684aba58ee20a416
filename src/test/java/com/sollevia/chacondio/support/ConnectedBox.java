package com.sollevia.chacondio.support;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sollevia.stub.box.EasylinkBox;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * A test's box: the box stand-in started and the app connected to it before the test; after it,
 * the box stopped and the screens opened through open() closed.
 */
public class ConnectedBox extends ExternalResource {

    private EasylinkBox mBox;
    private final List<ActivityController<?>> mActivities = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        mBox = StandIns.startBox();
        assertTrue(StandIns.connect(StandIns.localBox()));
    }

    @Override
    protected void after() {
        mBox.stop();
        for (ActivityController<?> activity : mActivities) {
            activity.pause().stop().destroy();
        }
    }

    /** Stops the box within the test: the app's calls to it fail from then on. */
    public void unplug() {
        mBox.stop();
    }

    /** The screen made anew, as after a rotation: its state saved and handed to a new instance. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate(T activity) {
        return (T) controller(activity).recreate().get();
    }

    private ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : mActivities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError(activity);
    }

    /** Opens a screen as the app's start of it does (created, started, resumed, visible). */
    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mActivities.add(controller);
        return controller.get();
    }
}
