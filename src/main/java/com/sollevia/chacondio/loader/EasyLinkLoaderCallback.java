/*
 * Wires a LoaderManager to EasyLinkLoader and reacts to failed responses. The loader is built from
 * a Bundle holding a parcelable callable and an optional auto-refresh delay. On an auth error, it
 * posts a dialog for the callable's auth type unless one is already showing. On a token error, it
 * starts the static token refresh. On success, that refresh reruns the callable or recreates the
 * foreground MainActivity; if it fails, it opens LoginActivity. A volatile flag stops a new
 * refresh thread from starting while one is marked running.
 */
package com.sollevia.chacondio.loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.sollevia.chacondio.activity.LoginActivity;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.api.fragment.UACDialogFragment;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.cloud.DataProvider;

import java.lang.reflect.Field;
import java.util.Map;

public class EasyLinkLoaderCallback<T> implements LoaderManager.LoaderCallbacks<Response<T>> {

    /**
     * Bundle keys read in onCreateLoader; ARG_CALLABLE must hold a Parcelable callable.
     */
    public static final String ARG_CALLABLE = "ARG_CALLABLE";
    /**
     * When absent, the delay defaults to -1, which EasyLinkLoader treats as no auto-refresh; 0
     * means rerun immediately after each result.
     */
    public static final String ARG_AUTOREFRESH_DELAY = "ARG_AUTOREFRESH_DELAY";

    private Handler mHandler = new Handler();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private EasylinkProvider.Callable<T> mCallable;
    private long mAutoRefreshDelay = -1;

    public EasyLinkLoaderCallback(Context context, FragmentManager fragmentManager) {
        mContext = context;
        mFragmentManager = fragmentManager;
    }

    @Override
    public Loader<Response<T>> onCreateLoader(int id, Bundle args) {
        // Args must be non-null. The stored callable is what onLoadFinished later uses for the
        // auth type and token retry, so each new loader replaces it.
        mCallable = args.getParcelable(ARG_CALLABLE);
        mAutoRefreshDelay = args.getLong(ARG_AUTOREFRESH_DELAY, -1);
        return new EasyLinkLoader<>(mContext, mCallable, mAutoRefreshDelay);
    }

    @Override
    public void onLoadFinished(Loader<Response<T>> loader, Response<T> response) {
        // A null response is ignored.
        if (response != null) {
            //Error 5: the API requires authentication
            if (response.error == EasylinkProvider.ERROR_AUTH) {
                // Without this check, every repeated auth failure, such as one from each
                // auto-refresh, would stack another dialog.
                if (!UACDialogFragment.isShown(mCallable.getAuthType(), mFragmentManager)) {
                    // show the dialog from a posted runnable instead of directly
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // mCallable is read when the runnable runs, not when it is posted;
                            // onLoaderReset removes pending posts before it clears mCallable.
                            UACDialogFragment.showNewInstance(mCallable.getAuthType(), mFragmentManager);
                        }
                    });
                }
            } else if (response.error == EasylinkProvider.ERROR_TOKEN) {
                // The retry calls the callable directly on the refresh thread, not through this
                // loader.
                refreshToken(mContext, mCallable);
            }
        }
    }

    /**
     * Volatile, so the background thread's reset is visible to later callers on other threads.
     */
    private static volatile boolean isRunning = false;
    public static void refreshToken(final Context context, final EasylinkProvider.Callable callable) {
        refreshToken(context, callable, null);
    }

    /**
     *
     * @param context context
     * @param callable a callable that will be run again after the token was successfully refreshed.
     *                 If null, it will refresh the activity
     * @param cb run after callable was run
     */
    public static void refreshToken(final Context context, final EasylinkProvider.Callable callable, final Runnable cb) {
        // This is set on every token error, including those arriving while a refresh is already
        // running.
        EasylinkProvider.queueFailure = true;
        System.out.println("Invalid token");
        System.out.println("Invalid token: isrunning = " + isRunning);
        if (!isRunning) {
            isRunning = true;
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("T Invalid token: get token in bg");
                    boolean res = false;
                    try {
                        // If getToken throws, res stays false, so control falls through to the
                        // login screen.
                        res = DataProvider.getToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                        isRunning = false;
                    }
                    System.out.println("T Invalid token: finished !");
                    if (res) {
                        if (callable != null) {
                            System.out.println("T Recall callable !");
                            // This runs synchronously on the refresh thread.
                            callable.call();
                            if (cb != null) {
                                // this thread never runs a message loop, so post to the main looper
                                Handler handler = new Handler(Looper.getMainLooper());
                                // cb runs only after a callable was rerun, 2000 ms later on the
                                // main thread.
                                handler.postDelayed(cb, 2000);
                            }
                        } else {
                            // One lookup, so the activity checked is the one recreated.
                            final Activity activity = getActivity();
                            // If the lookup returns any other activity or null, nothing is
                            // recreated.
                            if (activity instanceof MainActivity) {
                                System.out.println("T Refresh activity !");
                                // recreate must run on the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.recreate();
                                    }
                                });
                            }
                        }
                    } else {
                        // Reached when the refresh returned false or threw.
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    }
                    // Cleared on every path, so the next token error can start a fresh refresh.
                    isRunning = false;
                }
            });
            t.start();
        }
    }

    /**
     * Looks up the first non-paused activity through reflection on android.app.ActivityThread.
     */
    public static Activity getActivity() {
        try {
            // Reads internal fields of the framework's ActivityThread by reflection. Any missing
            // class or field throws and ends in the null return below.
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object,Object> activities = (Map<Object,Object>) activitiesField.get(activityThread);
            if(activities == null)
                return null;

            // Returns the first record whose paused flag is false, in the map's iteration order.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity)activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            // The exception is printed and swallowed, so the caller sees only null.
            System.out.print("EXCEPTION GET ACTIVITY: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Response<T>> loader) {
        // A null token removes every pending post on this handler, including a queued dialog
        // runnable.
        mHandler.removeCallbacksAndMessages(null);
        mCallable = null;
        // Restores the no-auto-refresh default.
        mAutoRefreshDelay = -1;
    }
}
