package com.sollevia.chacondio.api.loader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs box calls off the main thread and hands each result to its callback on the main thread;
 * results that finish after the host's onStop wait for its next onStart.
 */
public class AsyncTaskManager {

    /** One call at a time, in the order given, as AsyncTask runs them: a command sent after another lands after it. */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public interface OnPostExecute<T> {
        void onPostExecute(Response<T> result);
    }

    public interface AsyncTaskManagerHolder {
        AsyncTaskManager getAsyncTaskManager();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mPendingResults = new ArrayList<>();
    /** A host that never reports its lifecycle gets its results at once. */
    private boolean mStarted = true;

    public AsyncTaskManager(FragmentManager fragmentManager) {
    }

    /** Registers the host and delivers the results that came while it was stopped. */
    public void onStart(Activity activity) {
        mStarted = true;
        List<Runnable> pending = new ArrayList<>(mPendingResults);
        mPendingResults.clear();
        for (Runnable result : pending) {
            result.run();
        }
    }

    public void onStop(Activity activity) {
        mStarted = false;
    }

    public <T> void newTask(final EasylinkProvider.Callable<T> callable, final OnPostExecute<T> callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Response<T> result = callable.call();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (mStarted) {
                            callback.onPostExecute(result);
                        } else {
                            mPendingResults.add(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onPostExecute(result);
                                }
                            });
                        }
                    }
                });
            }
        });
    }
}
