package com.sollevia.chacondio.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.AuthType;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.common.loader.AbstractAsyncTaskLoader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @class EasyLinkLoader
 * <p>
 * Loader that executes the callable passed through the constructor one and one time when it's loaded. If
 * a timeout is given, the Loader will repeat and wait for a timeout for autorefresh.
 * <p>
 * The Loader is quit and paused if an oauth screen is shown for an not authed api
 * The Loader can handle each authentication screen and resumes as well as the onCreate method after finished authentication
 */
public class EasyLinkLoader<T> extends AbstractAsyncTaskLoader<Response<T>> {
    /**
     * Shared by every instance. The receiver checks the action again before acting on it.
     */
    private static final IntentFilter sLoginIntentFilter = new IntentFilter("ACTION_LOGIN");
    private EasylinkProvider.Callable<T> mCallable;
    private long mTimeout;
    /**
     * Atomic because pause runs on the background load thread and resume runs on the main thread
     * from the broadcast. Each transition acts once.
     */
    private AtomicBoolean mIsPaused = new AtomicBoolean(false);
    /**
     * Written only for auto-refresh loaders. scheduleNextLoad measures the next delay from it.
     */
    private long mLastLoadInBackground;
    private Handler mHandler;
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onContentChanged();
        }
    };

    /**
     * Set in loadInBackground when the callable reports error 5. Cleared by a matching login
     * broadcast or by the next result without error 5.
     */
    private AuthType mPendingAuthType = null;
    private BroadcastReceiver mLoginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPendingAuthType != null) {
                if ("ACTION_LOGIN".equals(intent.getAction())) {
                    if (intent.hasExtra("ARG_AUTH_TYPE")) {
                        // The extra must be a valid AuthType ordinal. Any other value throws.
                        AuthType authType = AuthType.values()[intent.getIntExtra("ARG_AUTH_TYPE", 0)];
                        // A login for a different auth type is ignored, and the loader keeps
                        // waiting.
                        if (authType == mPendingAuthType) {
                            mPendingAuthType = null;
                            // An auto-refresh loader was paused in loadInBackground, so it has to
                            // be resumed. A one-shot loader only needs to reload.
                            if (isAutoRefreshing()) {
                                resume();
                            } else {
                                onContentChanged();
                            }
                        }
                    }
                }
            }
        }
    };

    public EasyLinkLoader(Context context, EasylinkProvider.Callable<T> callable, long timeout) {
        super(context);
        mCallable = callable;
        mTimeout = timeout;
        // Any timeout of 0 or more turns on auto refresh. Otherwise mHandler stays null, so every
        // use of it is guarded by isAutoRefreshing.
        if (isAutoRefreshing()) {
            //Only initialize Handler if Loader should autorefresh
            mHandler = new Handler();
        }
        // Stays registered for the loader's lifetime and is unregistered in onReset.
        registerLoginBroadcast();
    }

    @Override
    public Response<T> loadInBackground() {
        boolean isRunningAsAutoRefreshLoader = isAutoRefreshing();
        //Only set the last time the loader ran if it was started as an auto refresh loader
        if (isRunningAsAutoRefreshLoader) {
            // Stamped before the call, so the measured interval includes the callable's own
            // runtime.
            mLastLoadInBackground = SystemClock.elapsedRealtime();
        }
        Response<T> result = mCallable.call();

        //Error 5: the API requires authentication
        if (result != null && result.error == EasylinkProvider.ERROR_AUTH) {
            mPendingAuthType = mCallable.getAuthType();
        } else {
            mPendingAuthType = null;
        }

        //If execution loads an OAuth activity the loader should PAUSE so it can resume when
        //the login broadcast is received
        if (mPendingAuthType != null && isRunningAsAutoRefreshLoader) {
            pause();
        }
        return result;
    }

    @Override
    public void deliverResult(Response<T> data) {
        super.deliverResult(data);
        // Every delivered result schedules the next run, which keeps the refresh loop going.
        scheduleNextLoad();
    }

    /**
     * Schedules the next loader run. This only executes if an time interval is set for the loader -> loader should continue refreshing
     * <p>
     * The next load is calculated by taking the difference of the current time and the time of last loader run then subtracting
     * this from the set autorefresh interval set time which gives the optimal delay time for the next loader run
     */
    private void scheduleNextLoad() {
        if (isAutoRefreshing() && !mIsPaused.get()) {
            //In case the timeout is 0 we still want the loader to rerun but immediately
            long nextLoadDelay = mTimeout - (SystemClock.elapsedRealtime() - mLastLoadInBackground);
            //in case the loader runtime exceeds the set timeout restart the loader immediately but still give it to the mainthread
            //this can happen in really short intervals e.g. 5 seconds and the loader needs 7 seconds to execute
            if (nextLoadDelay < 0) {
                nextLoadDelay = 0;
            }
            // Removing first leaves at most one refresh pending.
            mHandler.removeCallbacks(mTimeoutRunnable);
            mHandler.postDelayed(mTimeoutRunnable, nextLoadDelay);
        }
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stops listening for logins and drops any pending refresh, so a reset loader does not
        // reload itself.
        unregisterLoginBroadcast();
        if (isAutoRefreshing()) {
            mHandler.removeCallbacks(mTimeoutRunnable);
        }
    }

    @Override
    public void onCanceled(Response<T> results) {
        super.onCanceled(results);
        if (isAutoRefreshing()) {
            /*
            Do NOT reload device if the loader is canceled/paused because of an OAuth request
             */
            if (!mIsPaused.get()) {
                /*
                If the loader has the auto refresh timeout set, the loader needs to restart after it
                was canceled because of a request that has already been executed before cancelLoad was called
                */
                onContentChanged();
            }
        }
    }

    /**
     * Has no effect on one-shot loaders. Calling it again while already paused does nothing.
     */
    public void pause() {
        if (isAutoRefreshing()) {
            if (mIsPaused.compareAndSet(false, true)) {
                // The result still reaches onLoadFinished (its error 5 opens the login dialog);
                // only the next refresh waits for resume.
                mHandler.removeCallbacks(mTimeoutRunnable);
            }
        }
    }

    /**
     * Reloads only if the loader was paused. Calling it while running does nothing.
     */
    public void resume() {
        if (isAutoRefreshing()) {
            if (mIsPaused.compareAndSet(true, false)) {
                onContentChanged();
            }
        }
    }

    /**
     * Checks if the loader was started with a set autorefresh interval set.
     * If this is the case, a loader should continue to rerun until the loader ends or is canceled.
     *
     * @return true if the loader was started with a autorefresh timeout
     */
    private boolean isAutoRefreshing() {
        // -1 is the default used when no delay argument is supplied.
        return mTimeout > -1;
    }

    private void registerLoginBroadcast() {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mLoginBroadcastReceiver, sLoginIntentFilter);
    }

    private void unregisterLoginBroadcast() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mLoginBroadcastReceiver);
    }
}
