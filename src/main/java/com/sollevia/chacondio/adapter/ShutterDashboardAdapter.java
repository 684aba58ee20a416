/*
 * Fills a dashboard section with the user's shutter devices and keeps each row's open and close
 * state in step with status broadcasts. loadData fetches the device list through a loader and
 * keeps only shutter-capable devices. It then starts StatusUpdateService for them. The service's
 * per-device status broadcasts reach a receiver registered for each attached row and are cached in
 * a map keyed by device id that all rows share. A separate finish broadcast clears the in-progress
 * flag that gates refreshes. The open and close buttons send a command, wait, and then request
 * status again for that one device.
 */
package com.sollevia.chacondio.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.AsyncTaskManagerActivity;
import com.sollevia.chacondio.activity.DeviceActivity;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;
import com.sollevia.chacondio.service.StatusUpdateService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The finish receiver is registered in the constructor and stays registered until
 * unRegisterLoadingFinishBroadcast runs, which setShutters calls itself when the list turns out
 * empty.
 */
public class ShutterDashboardAdapter extends MainActivity.SectionDashboardAdapter {

    /**
     * Passed to setDisplayedChild, so these index the ViewAnimator's children in layout order:
     * child 0 holds the shutter controls and child 1 the loading view.
     */
    public static final int VIEW_SHUTTER = 0;
    public static final int VIEW_LOADING = 1;
    /**
     * Request code for startActivityForResult when the detail screen is opened.
     */
    public static final int REQUEST_STATUS = 8;
    
    /**
     * Milliseconds a command's follow-up thread sleeps; with the 2000 ms posted delay, the new
     * status is requested about 21 seconds after the command returns.
     */
    public static final int SHUTTER_SLEEP_TIME = 19000;

    /**
     * Shared by every row and keyed by device id; stays null until the first status arrives, and a
     * newer status for the same id replaces the older one.
     */
    private Map<String, DeviceStatus> mMapDeviceStatus;
    /**
     * Null before the first load or after a failed load; getItemCount counts null as zero.
     */
    private List<Device> mShutters;
    private boolean mLoadingInProgress = false;
    private Activity mActivity;
    private LoadingFinishBroadcastReceiver receiverFinish;

    public ShutterDashboardAdapter(Activity activity) {
        mActivity = activity;
        
        registerLoadingFinishBroadcast();
    }

    @Override
    public void registerLoadingFinishBroadcast() {
        // Each call replaces receiverFinish with a new instance, so only the latest one can later
        // be unregistered.
        receiverFinish = new LoadingFinishBroadcastReceiver();
        StatusUpdateService.registerLoadingFinishReceiver(receiverFinish);
    }

    @Override
    public void unRegisterLoadingFinishBroadcast() {
        // Cleared here because no finish broadcast will reach this adapter afterwards, and a stale
        // true would block every later updateDeviceStatus refresh.
        mLoadingInProgress = false;

        StatusUpdateService.unRegisterLoadingFinishReceiver(receiverFinish);
    }

    @Override
    public void loadData(LoaderManager loaderManager, FragmentManager fragmentManager) {
        // Loading stops either in setShutters, when no shutters remain, or in the finish receiver
        // once the status service reports back.
        mLoadingListener.onStartLoading();

        EasyLinkLoaderCallback<List<Device>> devicesLoaderCallback = new EasyLinkLoaderCallback<List<Device>>(mActivity,fragmentManager) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {
                super.onLoadFinished(responseLoader, response);

                // A missing list or any nonzero error code counts as no shutters, which makes
                // setShutters remove the section.
                if (response.data == null || response.error != 0) {
                    setShutters(null);
                } else {
                    // The filtered list is copied into an ArrayList because updateDeviceStatus
                    // puts exactly that type into the service intent.
                    ArrayList<Device> devices = new ArrayList<>(Device.filter(response.data, Device.Feature.SHUTTER));
                    setShutters(devices);
                    // With zero shutters the service is not started; setShutters has already
                    // stopped loading and unregistered.
                    if (devices.size() > 0) {
                        updateDeviceStatus(devices);
                    }
                }
            }
        };

        Bundle args = new Bundle();
        // The loader receives the device-list callable through the bundle under ARG_CALLABLE.
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());

        // Loader id is the section ordinal plus BASE_DASHBOARD_LOADER_ID, so each dashboard section
        // gets its own loader; restartLoader drops any earlier result for this id.
        loaderManager.restartLoader(MainActivity.Section.SHUTTERS.ordinal() + MainActivity.BASE_DASHBOARD_LOADER_ID, args, devicesLoaderCallback);
    }

    @Override
    public void updateDeviceStatus(LoaderManager loaderManager, FragmentManager fragmentManager) {
        // While a status pass is running this call does nothing: it signals no loading start and
        // sends no request.
        if (!mLoadingInProgress) {
            mLoadingListener.onStartLoading();

            // The cast throws ClassCastException if the activity is not an
            // AsyncTaskManagerActivity.
            AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
            asyncTaskManager.newTask(EasylinkProvider.getDevices(), new AsyncTaskManager.OnPostExecute<List<Device>>() {

                @Override
                public void onPostExecute(Response<List<Device>> result) {

                    // A null, empty or failed refresh result leaves the list shown unchanged and
                    // ends the load, since no status service runs.
                    if (result != null && result.data != null && result.error == 0) {
                        ArrayList<Device> devicesShutter = new ArrayList<>(Device.filter(result.data,Device.Feature.SHUTTER));
                        // Unlike loadData, this does not replace mShutters; only the statuses of
                        // the freshly fetched shutters are requested, and the service starts even
                        // if the filter returns none.
                        updateDeviceStatus(devicesShutter);
                    } else {
                        mLoadingListener.onStopLoading();
                    }
                }
            });

        }
    }

    private void updateDeviceStatus(ArrayList<Device> devices) {
        Intent intent = new Intent(mActivity, StatusUpdateService.class);
        // UPDATE_SHUTTER is the same value LoadingFinishBroadcastReceiver checks before clearing the
        // in-progress flag.
        intent.putExtra("UPDATE_TYPE", StatusUpdateService.UPDATE_SHUTTER);
        // The device list travels to the service as a serializable ArrayList extra.
        intent.putExtra("ARG_DEVICES_ARRAY", devices);
        // Set before starting the service; cleared only by a finish broadcast with UPDATE_SHUTTER or
        // by unregistering, so updateDeviceStatus(LoaderManager, FragmentManager) skips new
        // refreshes until then.
        mLoadingInProgress = true;
        mActivity.startService(intent);
    }

    /**
     * Creates the map lazily on the first status, then stores or overwrites that device's entry.
     */
    private void addDeviceStatus(String deviceId, DeviceStatus status) {
        if (mMapDeviceStatus == null) {
            mMapDeviceStatus = new HashMap<>();
        }
        mMapDeviceStatus.put(deviceId, status);
    }

    private void setShutters(List<Device> shutters) {
        mShutters = shutters;

        // getItemCount reads the list just assigned, so both null and empty take this branch:
        // loading stops, the finish receiver is unregistered, and the section is removed.
        if (getItemCount() == 0) {
            mLoadingListener.onStopLoading();
            unRegisterLoadingFinishBroadcast();
            removeFromParent();
        } else {
            notifyDataSetChanged();
        }
    }

    private void launchDeviceDetailActivity(Device device) {
        // Tapping a row opens the detail screen only when the device type has a status reader or a
        // command group; otherwise the tap does nothing.
        if (device.getType().getStatusReaderFactory() != null || device.getType().getCommandGroup() != null) {
            Intent intent = DeviceActivity.newIntent(mActivity, device);
            mActivity.startActivityForResult(intent, REQUEST_STATUS);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, since every row uses the same layout and holder.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_shutter_dashboard, parent, false);

        return new ShutterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position indexes mShutters directly, which holds because getItemCount returns that
        // list's size.
        Device shutter = mShutters.get(position);
        ShutterViewHolder shutterViewHolder = (ShutterViewHolder) holder;

        shutterViewHolder.bind(shutter);
    }

    @Override
    public int getItemCount() {
        return mShutters != null ? mShutters.size() : 0;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Each attach creates a new receiver bound to this holder and stores it there, so detach
        // unregisters that same instance.
        StatusUpdateBroadcastReceiver receiver = new StatusUpdateBroadcastReceiver((ShutterViewHolder) holder);
        StatusUpdateService.registerDeviceStatusUpdateReceiver(receiver);
        ((ShutterViewHolder) holder).setBroadcastReceiver(receiver);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {

        // Unregistered before super so the detached holder stops receiving status updates.
        BroadcastReceiver receiver = ((ShutterViewHolder) holder).getBroadcastReceiver();
        StatusUpdateService.unregisterDeviceStatusUpdateReceiver(receiver);

        super.onViewDetachedFromWindow(holder);
    }

    /**
     * The click listeners are set once in the constructor but read the device field at click time,
     * so they always act on whatever device bind last assigned.
     */
    class ShutterViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView open;
        private TextView close;
        private ImageView image;
        private Device device;
        private StatusUpdateBroadcastReceiver receiver;
        ViewAnimator viewAnimator;

        public ShutterViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.name);

            open = (TextView) itemView.findViewById(R.id.open_shutter);
            
            viewAnimator = (ViewAnimator) itemView.findViewById(R.id.view_animator);

            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading child stays shown until checkIfGotStatus finds a cached status,
                    // or until bind runs for a different device.
                    viewAnimator.setDisplayedChild(VIEW_LOADING);
                    
                    final AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();

                    // With no task manager the command is not sent and the row stays on the
                    // loading child.
                    if (asyncTaskManager != null) {
                        final EasylinkProvider.Callable callable = EasylinkProvider.sendCmd(device, Device.Command.SHUTTER_OPEN);
                        asyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {

                            @Override
                            public void onPostExecute(Response<Void> result) {

                                // The follow-up starts a background thread that signals loading,
                                // sleeps SHUTTER_SLEEP_TIME, then requests status for only this
                                // device.
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mLoadingListener.onStartLoading();
                                                try {
                                                    Thread.sleep(SHUTTER_SLEEP_TIME);
                                                } catch (InterruptedException e) {
                                                    // An interrupted sleep is only logged, and status is
                                                    // then requested early.
                                                    e.printStackTrace();
                                                }
                                                ArrayList<Device> devices = new ArrayList<>();
                                                devices.add(device);
                                                // Runs on the background thread; it sets
                                                // mLoadingInProgress and starts the service from
                                                // there.
                                                updateDeviceStatus(devices);
                                            }
                                        }).start();
                                    }
                                };
                                // On a token error, refreshToken receives the same command
                                // callable and follow-up runnable; any other result, including
                                // other errors, still gets the delayed follow-up.
                                if (result.error == EasylinkProvider.ERROR_TOKEN) {
                                    EasyLinkLoaderCallback.refreshToken(mActivity, callable, r);
                                } else {
                                    // Otherwise posted; the runnable then starts the background wait.
                                    new Handler().postDelayed(r, 2000); // 2 sec
                                }
                            }
                        });
                    }
                }
            });

            close = (TextView) itemView.findViewById(R.id.close_shutter);
            // Mirrors the open button but sends SHUTTER_CLOSE.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewAnimator.setDisplayedChild(VIEW_LOADING);
                    
                    final AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();

                    if (asyncTaskManager != null) {
                        final EasylinkProvider.Callable callable = EasylinkProvider.sendCmd(device, Device.Command.SHUTTER_CLOSE);
                        asyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {

                            @Override
                            public void onPostExecute(Response<Void> result) {
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mLoadingListener.onStartLoading();
                                                try {
                                                    Thread.sleep(SHUTTER_SLEEP_TIME);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                ArrayList<Device> devices = new ArrayList<>();
                                                devices.add(device);
                                                updateDeviceStatus(devices);
                                            }
                                        }).start();
                                    }
                                };
                                if (result.error == EasylinkProvider.ERROR_TOKEN) {
                                    EasyLinkLoaderCallback.refreshToken(mActivity, callable, r);
                                } else {
                                    // new Handler() binds to the looper of the thread running
                                    // onPostExecute, so the runnable is posted back to that thread
                                    // after 2000 ms.
                                    new Handler().postDelayed(r, 2000); // 2 sec
                                }
                            }
                        });
                    }
                }
            });

            image = (ImageView) itemView.findViewById(R.id.shutter_image);

            // Tapping anywhere else on the row opens the detail screen for the bound device.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDeviceDetailActivity(device);
                }
            });
        }

        public void bind(Device shutter) {
            // A holder recycled for another device drops the loading child it may still show.
            if (device == null || !device.getId().equals(shutter.getId())) {
                viewAnimator.setDisplayedChild(VIEW_SHUTTER);
            }
            device = shutter;
            name.setText(shutter.getName());

            // Buttons and icon are reset to the inactive grey state so a recycled row shows
            // nothing stale until a cached status is applied.
            open.setActivated(false);
            close.setActivated(false);

            image.setImageResource(R.drawable.icon_shutter_grey);

            // If a status for this device is already cached, it is applied at once.
            checkIfGotStatus(device.getId());
        }

        public void onStatusUpdated(String deviceId, DeviceStatus status) {
            // Every status this row receives is cached, even for another device, so other rows
            // find it on their next bind; only a matching id redraws this row.
            addDeviceStatus(deviceId, status);
            if (deviceId.equals(device.getId())) {

                checkIfGotStatus(device.getId());
            }
        }

        /**
         * A cached status switches the row back to the shutter child. The image and buttons change
         * only for the SHUTTER reader factory; for example, position OPEN activates the open
         * button and clears the close button.
         */
        private void checkIfGotStatus(String deviceId) {
            if (mMapDeviceStatus != null) {

                DeviceStatus ds = mMapDeviceStatus.get(deviceId);
                if (ds != null) {

                    viewAnimator.setDisplayedChild(VIEW_SHUTTER);
                    // This is the same entry as ds, because both callers pass the bound device's
                    // id.
                    DeviceStatus deviceStatus = mMapDeviceStatus.get(device.getId());

                    if (device.getType().getStatusReaderFactory() == Device.StatusReaderFactory.SHUTTER) {
                        DeviceStatus.ShutterReader shutterReader =
                            (DeviceStatus.ShutterReader) device.getType().getStatusReaderFactory().createReader(deviceStatus);
                        image.setImageResource(shutterReader.getPositionDrawableResId());

                        DeviceStatus.ShutterReader.ShutterPosition position = DeviceStatus.ShutterReader.ShutterPosition.fromPosition(shutterReader.getPosition());
                        open.setActivated(position == DeviceStatus.ShutterReader.ShutterPosition.OPEN);
                        close.setActivated(position == DeviceStatus.ShutterReader.ShutterPosition.CLOSE);

                    }
                }
            }
        }

        public void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver) {
            this.receiver = receiver;
        }

        public BroadcastReceiver getBroadcastReceiver() {
            return receiver;
        }
    }

    private static class StatusUpdateBroadcastReceiver extends BroadcastReceiver {

        private ShutterViewHolder viewHolder;
        /**
         * Set to construction time, so updates are accepted from the start until pauseUpdatesFor
         * moves this forward.
         */
        private Date pauseUntil = new Date();

        public StatusUpdateBroadcastReceiver(ShutterViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public void pauseUpdatesFor(long delay) {
            Date now = new Date();
            // For example, with delay 5000 every update in the next five seconds is dropped.
            pauseUntil.setTime(now.getTime() + delay);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore updates until the pause has ended
            Date now = new Date();
            // Updates inside the pause are dropped and not cached; one stamped at exactly
            // pauseUntil is dropped too, since after is strict.
            if (now.after(pauseUntil)) {
                String deviceId = intent.getStringExtra("ARG_DEVICE_ID");
                DeviceStatus status = intent.getParcelableExtra("ARG_DEVICE_STATUS");

                viewHolder.onStatusUpdated(deviceId, status);
            }
        }
    }

    private class LoadingFinishBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing extra yields -1. Finish broadcasts for other update types are ignored,
                // so they never clear this section's flag.
                int type = intent.getIntExtra("ARG_DEVICE_TYPE",-1);

                if(type == StatusUpdateService.UPDATE_SHUTTER) {
                    mLoadingInProgress = false;
                    mLoadingListener.onStopLoading();
                }
            }
        }

    }
}
