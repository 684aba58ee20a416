/*
 * Shows the lighting section of the main dashboard: a list of light devices, each row with on and
 * off buttons and an icon for its last known state. loadData fetches all devices through a loader,
 * keeps those with the LIGHT feature and passes them to StatusUpdateService. Each attached row's
 * receiver stores the statuses the service broadcasts in a map shared by all rows, and redraws its
 * row when the status is for its own device. A separate finish broadcast clears mLoadingInProgress
 * and stops the loading indicator, and until then updateDeviceStatus starts no new round. Tapping
 * on or off sends the command, then after delays asks the device to refresh and reads its status
 * back; a list that comes back empty removes the section.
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
 * The activity given to the constructor is cast to AsyncTaskManagerActivity whenever a background
 * task is needed, so it has to implement that interface.
 */
public class LightningDashboardAdapter extends MainActivity.SectionDashboardAdapter {

    /**
     * Delay in milliseconds used in the follow-up to an on or off command, before the device is
     * asked to refresh its status.
     */
    public static final int LIGHTNING_SLEEP_TIME = 2000;
    /**
     * Request code used when a row opens DeviceActivity, so the host activity can recognise that
     * result.
     */
    public static final int REQUEST_STATUS = 8;

    /**
     * The instance is kept so that unregistering passes the same receiver the service was given.
     */
    private LoadingFinishBroadcastReceiver receiverFinish;
    private Activity mActivity;
    private List<Device> mLights;
    /**
     * Set when the status service is started and cleared by the finish broadcast or by
     * unRegisterLoadingFinishBroadcast.
     */
    private boolean mLoadingInProgress = false;
    /**
     * Latest status per device id, shared by every row and created on first use; bind reads it so
     * a recycled row shows a known status at once.
     */
    private Map<String, DeviceStatus> mMapDeviceStatus;


    /**
     * The finish receiver is registered at construction and stays registered until
     * unRegisterLoadingFinishBroadcast runs, which setLights also does when the list is empty.
     */
    public LightningDashboardAdapter(Activity activity) {
        mActivity = activity;
        registerLoadingFinishBroadcast();
    }

    @Override
    public void registerLoadingFinishBroadcast() {
        // Each call makes a new receiver and stores it in receiverFinish, which is the one
        // unRegister later passes to the service.
        receiverFinish = new LoadingFinishBroadcastReceiver();
        StatusUpdateService.registerLoadingFinishReceiver(receiverFinish);
    }

    @Override
    public void unRegisterLoadingFinishBroadcast() {
        // Clearing the flag lets a later updateDeviceStatus start a new round even if no finish
        // broadcast arrives.
        mLoadingInProgress = false;
        StatusUpdateService.unRegisterLoadingFinishReceiver(receiverFinish);
    }

    @Override
    public void loadData(LoaderManager loaderManager, FragmentManager fragmentManager) {
        // The indicator is stopped either by the finish broadcast after the status service runs,
        // or by setLights when the list turns out empty.
        mLoadingListener.onStartLoading();

        LoaderManager.LoaderCallbacks<Response<List<Device>>> devicesLoaderCallback =

                new EasyLinkLoaderCallback<List<Device>>(mActivity, fragmentManager) {

                    @Override
                    public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {
                        super.onLoadFinished(responseLoader, response);

                        // Missing data or a nonzero error code both go to setLights(null), which
                        // empties the list and so removes the section.
                        if (response.data != null && response.error == 0) {
                            // Copied into a concrete ArrayList so the same list can be placed in
                            // the service intent as an extra.
                            ArrayList<Device> devices = new ArrayList<Device>(Device.filter(response.data, Device.Feature.LIGHT));
                            setLights(devices);

                            // The service is started only for at least one light; with zero,
                            // setLights has already stopped loading and removed the section.
                            if (devices.size() > 0) {
                                updateDeviceStatus(devices);
                            }
                        } else {
                            setLights(null);
                        }
                    }
                };


        Bundle args = new Bundle();
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());

        // The loader id is offset by BASE_DASHBOARD_LOADER_ID per section so each dashboard section
        // keeps its own loader. restartLoader drops any earlier load with the same id.
        loaderManager.restartLoader(MainActivity.Section.LIGHTNING.ordinal() + MainActivity.BASE_DASHBOARD_LOADER_ID, args, devicesLoaderCallback);
    }

    @Override
    public void updateDeviceStatus(LoaderManager loaderManager, FragmentManager fragmentManager) {

        // Skips the whole refresh while a status round is running, so repeated calls never start
        // overlapping service runs.
        if (mLoadingInProgress == false) {

            mLoadingListener.onStartLoading();

            // With no task manager nothing is fetched.
            final AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
            if (asyncTaskManager != null) {
                asyncTaskManager.newTask(EasylinkProvider.getDevices(), new AsyncTaskManager.OnPostExecute<List<Device>>() {
                    @Override
                    public void onPostExecute(Response<List<Device>> result) {
                        // Unlike loadData, the shown list is not replaced here: rows keep their
                        // devices and only their statuses are refreshed.
                        if (result != null && result.data != null && result.error == 0) {
                            ArrayList<Device> devicesLightning = new ArrayList<Device>(Device.filter(result.data, Device.Feature.LIGHT));

                            updateDeviceStatus(devicesLightning);
                        } else {
                            // No status service runs, so this load ends here.
                            mLoadingListener.onStopLoading();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the flag before starting the service so a second call in between is blocked; results
     * come back only through the row receivers and LoadingFinishBroadcastReceiver.
     */
    private void updateDeviceStatus(ArrayList<Device> devices) {
        Intent statusUpdateServiceIntent = new Intent(mActivity, StatusUpdateService.class);
        statusUpdateServiceIntent.putExtra("UPDATE_TYPE", StatusUpdateService.UPDATE_LIGHTNING);
        statusUpdateServiceIntent.putExtra("ARG_DEVICES_ARRAY", devices);
        mLoadingInProgress = true;
        mActivity.startService(statusUpdateServiceIntent);
    }

    /**
     * A null or empty list gives a count of 0, which stops loading, unregisters the finish
     * receiver and removes the section; otherwise every row is redrawn.
     */
    private void setLights(List<Device> lights) {

        mLights = lights;

        if (getItemCount() == 0) {
            mLoadingListener.onStopLoading();
            unRegisterLoadingFinishBroadcast();
            removeFromParent();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * A later status for the same device id replaces the earlier one.
     */
    private void addDeviceStatus(String deviceId, DeviceStatus status) {
        if (mMapDeviceStatus == null) {
            mMapDeviceStatus = new HashMap<>();
        }
        mMapDeviceStatus.put(deviceId, status);
    }

    /**
     * Only device types with a status reader or a command group open a detail screen; a tap on any
     * other row does nothing.
     */
    private void launchDeviceDetailActivity(Device device) {
        if (device.getType().getStatusReaderFactory() != null || device.getType().getCommandGroup() != null) {
            Intent intent = DeviceActivity.newIntent(mActivity, device);
            mActivity.startActivityForResult(intent, REQUEST_STATUS);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Not attached to the parent here because the RecyclerView adds the row view itself.
        View itemView = LayoutInflater.from(mActivity).inflate(R.layout.item_light_dashboard, parent, false);

        return new LightViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The position indexes mLights directly, which holds because getItemCount returns that
        // list's size.
        Device light = mLights.get(position);

        LightViewHolder lightViewHolder = (LightViewHolder) holder;
        lightViewHolder.bind(light);
    }

    @Override
    public int getItemCount() {
        return (mLights != null ? mLights.size() : 0);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Each attach registers a new receiver tied to this holder, and the holder keeps it so the
        // detach step can unregister that same instance.
        StatusUpdateBroadcastReceiver receiver = new StatusUpdateBroadcastReceiver((LightViewHolder)holder);
        StatusUpdateService.registerDeviceStatusUpdateReceiver(receiver);

        ((LightViewHolder) holder).setBroadcastReceiver(receiver);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Unregisters the receiver registered on attach, so a detached row gets no more status
        // broadcasts.
        BroadcastReceiver receiver = ((LightViewHolder) holder).getBroadcastReceiver();
        StatusUpdateService.unregisterDeviceStatusUpdateReceiver(receiver);
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * The device field is set by bind and read by every click listener at click time, so after
     * recycling the buttons act on the device the row currently shows.
     */
    class LightViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView on;
        private TextView off;
        private ImageView light;

        private Device device;
        private StatusUpdateBroadcastReceiver receiver;

        public LightViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.name);
            on = (TextView) itemView.findViewById(R.id.on);
            // The icon and buttons change before the command is sent; a status read afterwards
            // overwrites them through onStatusUpdated.
            on.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    light.setImageResource(R.drawable.icon_light_on_dashboard);
                    on.setActivated(true);
                    off.setActivated(false);

                    final AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
                    if (asyncTaskManager != null) {

                        // Kept final so the same command callable can be handed to the token
                        // refresh path.
                        final EasylinkProvider.Callable callable = EasylinkProvider.sendCmd(device, Device.Command.ON);

                        asyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                            @Override
                            public void onPostExecute(Response<Void> result) {

                                // Follow-up chain: start the indicator, wait LIGHTNING_SLEEP_TIME,
                                // ask for a status refresh, wait 500 ms after its reply, then read
                                // the status if possible. Example: command reply at t=0, r runs at
                                // 2000 ms, the refresh is requested at 4000 ms, and the read
                                // starts 500 ms after the refresh reply.
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {

                                        mLoadingListener.onStartLoading();

                                        // Created inside r, on the thread that runs it, and reused
                                        // for the 500 ms step.
                                        final Handler handler = new Handler();

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Ask the device to refresh its status

                                                asyncTaskManager.newTask(EasylinkProvider.refreshDeviceStatus(device), new AsyncTaskManager.OnPostExecute<Void>() {
                                                    @Override
                                                    public void onPostExecute(Response<Void> result) {

                                                        // Read the refreshed status back shortly after, then stop loading
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // A type with no status reader cannot be read back,
                                                                // so loading just stops.
                                                                if (device.getType().getStatusReaderFactory() != null) {
                                                                    asyncTaskManager.newTask(EasylinkProvider.getDeviceStatus(device), new AsyncTaskManager.OnPostExecute<DeviceStatus>() {
                                                                        @Override
                                                                        public void onPostExecute(Response<DeviceStatus> result) {
                                                                            // A failed read keeps the old stored status and row
                                                                            // state, but the indicator is stopped in every case.
                                                                            if (result.data != null && result.error == 0) {

                                                                                onStatusUpdated(device.getId(), result.data);
                                                                            }
                                                                            mLoadingListener.onStopLoading();
                                                                        }
                                                                    });
                                                                } else {
                                                                    mLoadingListener.onStopLoading();
                                                                }
                                                            }
                                                        }, 500);
                                                    }
                                                });
                                            }
                                        }, LIGHTNING_SLEEP_TIME);
                                    }
                                };
                                // On a token error, the callable and r go to
                                // EasyLinkLoaderCallback.refreshToken instead of being scheduled
                                // here; otherwise r runs after LIGHTNING_SLEEP_TIME.
                                if (result.error == EasylinkProvider.ERROR_TOKEN) {
                                    EasyLinkLoaderCallback.refreshToken(mActivity, callable, r);
                                } else {
                                    new Handler().postDelayed(r, LIGHTNING_SLEEP_TIME);
                                }
                            }
                        });
                    }
                }
            });

            off = (TextView) itemView.findViewById(R.id.off);
            off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same immediate UI change as for on, showing the off state.
                    light.setImageResource(R.drawable.icon_light_off_dashboard);
                    on.setActivated(false);
                    off.setActivated(true);

                    final AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();
                    if (asyncTaskManager != null) {

                        final EasylinkProvider.Callable callable = EasylinkProvider.sendCmd(device, Device.Command.OFF);

                        asyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                            @Override
                            public void onPostExecute(Response<Void> result) {
                                // As for ON, an expired token is refreshed and the command sent again.
                                if (result.error == EasylinkProvider.ERROR_TOKEN) {
                                    EasyLinkLoaderCallback.refreshToken(mActivity, callable);
                                }

                                // Unlike on, the follow-up here runs whatever the error, and the
                                // indicator starts at once instead of after a first delay, so the
                                // read happens 500 ms after the refresh reply that follows a
                                // single LIGHTNING_SLEEP_TIME.
                                mLoadingListener.onStartLoading();

                                final Handler handler = new Handler();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Ask the device to refresh its status

                                        asyncTaskManager.newTask(EasylinkProvider.refreshDeviceStatus(device), new AsyncTaskManager.OnPostExecute<Void>() {
                                            @Override
                                            public void onPostExecute(Response<Void> result) {

                                                // Read the refreshed status back shortly after, then stop loading
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (device.getType().getStatusReaderFactory() != null) {
                                                            asyncTaskManager.newTask(EasylinkProvider.getDeviceStatus(device), new AsyncTaskManager.OnPostExecute<DeviceStatus>() {
                                                                @Override
                                                                public void onPostExecute(Response<DeviceStatus> result) {
                                                                    if (result.data != null && result.error == 0) {

                                                                        onStatusUpdated(device.getId(), result.data);
                                                                    }
                                                                    mLoadingListener.onStopLoading();
                                                                }
                                                            });
                                                        } else {
                                                            mLoadingListener.onStopLoading();
                                                        }
                                                    }
                                                }, 500);
                                            }
                                        });
                                    }
                                }, LIGHTNING_SLEEP_TIME);
                            }
                        });
                    }
                }
            });

            // Assigned after the on and off listeners are built; they read light and off only when
            // clicked, by which time both are set.
            light = (ImageView) itemView.findViewById(R.id.light_image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDeviceDetailActivity(device);
                }
            });
        }

        /**
         * Both buttons and the neutral icon are reset before the stored status is checked, so a
         * recycled row never keeps the previous device's state.
         */
        public void bind(Device device) {

            this.device = device;
            name.setText(device.getName());

            on.setActivated(false);
            off.setActivated(false);

            light.setImageResource(R.drawable.icon_light_na_dashboard);

            checkIfGotStatus(device.getId());
        }

        /**
         * Every received status is stored, whatever its device, but only the row showing that
         * device redraws. Example: three attached rows and one broadcast for device A mean three
         * identical map writes and one redraw.
         */
        public void onStatusUpdated(String deviceId, DeviceStatus status) {

            addDeviceStatus(deviceId, status);

            if (deviceId.equals(device.getId())) {
                checkIfGotStatus(device.getId());
            }
        }

        /**
         * Only switch and dimmer readers change the row; any other reader type leaves the neutral
         * state set by bind.
         */
        public void checkIfGotStatus(String deviceId) {

            if (mMapDeviceStatus != null && mMapDeviceStatus.get(deviceId) != null) {

                final DeviceStatus deviceStatus = mMapDeviceStatus.get(device.getId());

                // For a switch, on and off are always opposite and the icon follows isOn.
                if (device.getType().getStatusReaderFactory() == Device.StatusReaderFactory.SWITCH) {
                    DeviceStatus.SwitchReader switchReader = (DeviceStatus.SwitchReader) device.getType().getStatusReaderFactory().createReader(deviceStatus);

                    on.setActivated(switchReader.isOn());
                    off.setActivated(!switchReader.isOn());
                    light.setImageResource(switchReader.isOn() ? R.drawable.icon_light_on_dashboard : R.drawable.icon_light_off_dashboard);
                }

                // A dimmer is shown only as on or off; its level does not affect the row.
                if (device.getType().getStatusReaderFactory() == Device.StatusReaderFactory.DIMMER) {
                    DeviceStatus.DimmerReader dimmerReader = (DeviceStatus.DimmerReader) device.getType().getStatusReaderFactory().createReader(deviceStatus);

                    on.setActivated(dimmerReader.isOn());
                    off.setActivated(dimmerReader.isOn() ? false : true);
                    light.setImageResource(dimmerReader.isOn() ? R.drawable.icon_light_on_dashboard : R.drawable.icon_light_off_dashboard);
                }
            }
        }

        /**
         * Stored so onViewDetachedFromWindow can unregister the receiver that was registered for
         * this row.
         */
        public void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver) {
            this.receiver = receiver;
        }

        public BroadcastReceiver getBroadcastReceiver() {
            return this.receiver;
        }
    }

    /**
     * Static, so it reaches only its row through viewHolder. pauseUntil starts at construction
     * time, so broadcasts are handled from the start.
     */
    private static class StatusUpdateBroadcastReceiver extends BroadcastReceiver {

        private LightViewHolder viewHolder;
        private Date pauseUntil = new Date();

        public StatusUpdateBroadcastReceiver(LightViewHolder viewHolder) {
            super();
            this.viewHolder = viewHolder;
        }

        /**
         * Example: pauseUpdatesFor(2000) at time t drops broadcasts until t+2000 ms.
         */
        public void pauseUpdatesFor(long delay) {
            Date now = new Date();
            pauseUntil.setTime(now.getTime()+delay);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Date now = new Date();
            // Strictly after, so a broadcast in the same millisecond as pauseUntil is dropped.
            if (now.after(pauseUntil)) {
                String deviceId = intent.getStringExtra("ARG_DEVICE_ID");
                // The status comes as a Parcelable extra and is passed on as is, null included.
                DeviceStatus status = intent.getParcelableExtra("ARG_DEVICE_STATUS");

                viewHolder.onStatusUpdated(deviceId, status);
            }
        }
    }

    /**
     * Non-static because it clears the adapter's mLoadingInProgress and uses its loading listener.
     */
    private class LoadingFinishBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only a broadcast whose ARG_DEVICE_TYPE is UPDATE_LIGHTNING ends this adapter's
            // loading. Other values, or a missing extra (read as -1), are ignored.
            if (intent != null && intent.getIntExtra("ARG_DEVICE_TYPE", -1) == StatusUpdateService.UPDATE_LIGHTNING) {
                mLoadingInProgress = false;
                mLoadingListener.onStopLoading();
            }
        }
    }
}
