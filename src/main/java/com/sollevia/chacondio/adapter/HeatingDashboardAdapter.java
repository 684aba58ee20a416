/*
 * Feeds a RecyclerView of thermostats on the heating dashboard and keeps each row's status
 * current. loadData fetches thermostats through a restarted loader and keeps only the used ones.
 * It stores them via setThermostats and hands them to updateDeviceStatus, which starts
 * StatusUpdateService with UPDATE_HEATING. Status broadcasts reach attached rows through
 * StatusUpdateBroadcastReceiver, are cached in mMapDeviceStatus and are redrawn on rebind. A
 * heating loading-finish broadcast clears mLoadingInProgress and stops the loading indicator.
 */
package com.sollevia.chacondio.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.activity.ThermostatActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;
import com.sollevia.chacondio.service.StatusUpdateService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeatingDashboardAdapter extends MainActivity.SectionDashboardAdapter {

    /**
     * Request code used when a row opens ThermostatActivity for a result.
     */
    public static final int REQUEST_STATUS_THERMOSTAT = 9;

    private List<Thermostat>                mThermostats;
    private Activity                        mActivity;
    private LoadingFinishBroadcastReceiver  receiverFinish;
    /**
     * Set when the status service is started, and cleared by the heating finish broadcast or by
     * unregistering. While it is true, the public updateDeviceStatus starts no new refresh.
     */
    private boolean mLoadingInProgress = false;

    /**
     * Latest status per thermostat id, created lazily on the first update. Rows read it on bind,
     * so a recycled view can show a status that arrived while it was off screen.
     */
    private Map<Integer, ThermostatStatus> mMapDeviceStatus;

    /**
     * Registers the finish receiver at once, so the adapter can hear finish broadcasts before any
     * load starts.
     */
    public HeatingDashboardAdapter(Activity activity) {
        mActivity = activity;
        registerLoadingFinishBroadcast();
    }

    @Override
    public void registerLoadingFinishBroadcast() {
        // The instance is kept so that unRegisterLoadingFinishBroadcast can pass the same object
        // back to the service.
        receiverFinish = new LoadingFinishBroadcastReceiver();
        StatusUpdateService.registerLoadingFinishReceiver(receiverFinish);
    }

    @Override
    public void unRegisterLoadingFinishBroadcast() {
        // Clears the flag so a later refresh is not blocked by a load whose finish broadcast will
        // no longer be heard.
        mLoadingInProgress = false;
        StatusUpdateService.unRegisterLoadingFinishReceiver(receiverFinish);
    }

    @Override
    public void loadData(LoaderManager loaderManager, FragmentManager fragmentManager) {
        // Loading stops later, either through the finish broadcast after the status service runs
        // or through setThermostats when the list is empty.
        mLoadingListener.onStartLoading();

        EasyLinkLoaderCallback<List<Thermostat>> devicesLoaderCallback =
                new EasyLinkLoaderCallback<List<Thermostat>>(mActivity, fragmentManager) {
                    @Override
                    public void onLoadFinished(Loader<Response<List<Thermostat>>> loader, Response<List<Thermostat>> response) {
                        super.onLoadFinished(loader, response);

                        // A response counts only when it has data and error is 0. Anything else is
                        // handled like an empty list, which removes the section.
                        if (response.data != null && response.error == 0) {
                            ArrayList<Thermostat> thermostatList = new ArrayList<>();
                            for (Thermostat thermostat : response.data) {
                                // Only thermostats reporting isUsed are kept. For example, five
                                // returned with two unused give three rows and three devices sent
                                // for status.
                                if (thermostat.isUsed()) {
                                    thermostatList.add(thermostat);
                                }
                            }

                            // No service starts for an empty list, because setThermostats then
                            // stops loading and removes the section itself.
                            if (thermostatList.size() > 0) {
                                updateDeviceStatus(thermostatList);
                            }

                            setThermostats(thermostatList);
                        } else {
                            setThermostats(null);
                        }
                    }
                };

        Bundle bundle = new Bundle();
        // The request is passed in the bundle under ARG_CALLABLE for the loader to run.
        bundle.putParcelable("ARG_CALLABLE", EasylinkProvider.getThermostats());
        // The loader id is the HEATING section ordinal offset by BASE_DASHBOARD_LOADER_ID, which
        // keeps it apart from other sections' loaders. restartLoader drops any earlier result, so
        // each call fetches anew.
        loaderManager.restartLoader(MainActivity.Section.HEATING.ordinal() + MainActivity.BASE_DASHBOARD_LOADER_ID, bundle, devicesLoaderCallback);
    }

    @Override
    public void updateDeviceStatus(LoaderManager loaderManager, FragmentManager fragmentManager) {
        // A second call while the service is still running does nothing, and it does not show the
        // loading indicator again.
        if (!mLoadingInProgress) {
            mLoadingListener.onStartLoading();
            // The hosting activity must be an AsyncTaskManagerActivity, or this cast throws.
            AsyncTaskManager asyncTaskManager = ((AsyncTaskManagerActivity) mActivity).getAsyncTaskManager();

            asyncTaskManager.newTask(EasylinkProvider.getThermostats(), new AsyncTaskManager.OnPostExecute<List<Thermostat>>() {
                @Override
                public void onPostExecute(Response<List<Thermostat>> result) {
                    if (result != null && result.data != null && result.error == 0) {
                        // Unlike loadData, this refresh sends every returned thermostat to the
                        // service without the isUsed filter and leaves the displayed list
                        // unchanged.
                        ArrayList<Thermostat> thermostats = new ArrayList<>(result.data);
                        updateDeviceStatus(thermostats);
                    } else {
                        // No status service runs, so this load ends here.
                        mLoadingListener.onStopLoading();
                    }
                }
            });
        }
    }

    /**
     * Sets the in-progress flag before starting the service, so the flag is already true by the
     * time the finish broadcast can arrive.
     */
    private void updateDeviceStatus(ArrayList<Thermostat> thermostats) {
        Intent intent = new Intent(mActivity, StatusUpdateService.class);
        intent.putExtra("UPDATE_TYPE", StatusUpdateService.UPDATE_HEATING);
        intent.putExtra("ARG_DEVICES_ARRAY", thermostats);
        mLoadingInProgress = true;
        mActivity.startService(intent);
    }

    /**
     * A later status for the same id overwrites the earlier one. A null status is stored too, and
     * checkIfGotStatus then treats that id as having none.
     */
    private void addDeviceStatus(int id, ThermostatStatus status) {
        if (mMapDeviceStatus == null) {
            mMapDeviceStatus = new HashMap<>();
        }
        mMapDeviceStatus.put(id, status);
    }

    /**
     * An empty or null list ends the load, drops the finish receiver and removes this section from
     * its parent. Otherwise the whole list is redrawn.
     */
    private void setThermostats(List<Thermostat> thermostats) {
        this.mThermostats = thermostats;
        if (getItemCount() == 0) {
            mLoadingListener.onStopLoading();
            unRegisterLoadingFinishBroadcast();
            removeFromParent();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Collects the receivers of the shown thermostats in first-seen order without duplicates. For
     * example, thermostats with receivers [A, B] and [B, C] give [A, B, C].
     */
    private ArrayList<CharSequence> receiversList(){
        ArrayList<CharSequence> list = new ArrayList<>();
        for (int i=0;i<mThermostats.size();i++){
            for (int j=0;j<mThermostats.get(i).getReceivers().size();j++){
                if(!list.contains(mThermostats.get(i).getReceivers().get(j))){
                    list.add(mThermostats.get(i).getReceivers().get(j));
                }
            }

        }
        return list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_heating_dashboard, parent, false);
        // The holder is final so the click listener reads the thermostat bound at click time, not
        // the one bound at creation.
        final HeatingViewHolder viewHolder = new HeatingViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click opens ThermostatActivity with the tapped thermostat and the combined
                // receiver list of all shown thermostats.
                mActivity.startActivityForResult(ThermostatActivity.newIntent(mActivity, viewHolder.thermostat, receiversList()),REQUEST_STATUS_THERMOSTAT);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Thermostat thermostat = mThermostats.get(position);
        HeatingViewHolder heatingViewHolder = (HeatingViewHolder) holder;
        heatingViewHolder.bind(thermostat);
    }

    @Override
    public int getItemCount() {
        // A null list, before the first load or after a failed one, counts as zero rows.
        // setThermostats relies on this to decide removal.
        return mThermostats != null ? mThermostats.size() : 0;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Each attached row gets its own receiver, so status broadcasts reach only rows on screen.
        // The holder keeps the receiver so that detaching can unregister the same instance.
        StatusUpdateBroadcastReceiver receiver = new StatusUpdateBroadcastReceiver((HeatingViewHolder)holder);
        StatusUpdateService.registerThermostatStatusUpdateReceiver(receiver);
        ((HeatingViewHolder) holder).setBroadcastReceiver(receiver);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {

        // Unregisters the receiver that was stored on the holder at attach time.
        BroadcastReceiver receiver = ((HeatingViewHolder) holder).getBroadcastReceiver();
        StatusUpdateService.unregisterThermostatStatusUpdateReceiver(receiver);

        super.onViewDetachedFromWindow(holder);
    }

    class HeatingViewHolder extends RecyclerView.ViewHolder {

        private StatusUpdateBroadcastReceiver   receiver;
        private TextView name;
        private TextView current_temp;
        private ImageView state;
        private ImageView mode;
        private Thermostat thermostat;

        public HeatingViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            current_temp = (TextView) itemView.findViewById(R.id.current_temp);
            mode = (ImageView) itemView.findViewById(R.id.mode);
            state = (ImageView) itemView.findViewById(R.id.state);

            state.setVisibility(View.VISIBLE);
        }

        /**
         * Clears the old text and icons first because views are recycled. Without this, a row
         * would keep showing the previous thermostat's status until the cache or a broadcast
         * refilled it. The temperature is hidden for thermostats without a sensor.
         */
        public void bind(Thermostat thermostat) {
            this.thermostat = thermostat;

            name.setText(thermostat.getName());
            current_temp.setVisibility(thermostat.hasSensor() ? View.VISIBLE : View.GONE);
            current_temp.setText(null);
            state.setImageDrawable(null);
            mode.setImageDrawable(null);

            checkIfGotStatus(thermostat.getId());
        }

        /**
         * Every attached row receives every heating status broadcast. Each row caches the status
         * and redraws only when the id matches its own thermostat. For example, a status for id 7
         * reaching the row for id 3 is only stored.
         */
        public void onStatusUpdated(int id, ThermostatStatus status) {
            addDeviceStatus(id, status);
            checkIfGotStatus(thermostat.getId());

            if (thermostat.getId() == id && status != null) {
                current_temp.setText(mActivity.getString(R.string.temperature_format, status.getSensorTemperature()));
                state.setImageResource(status.getState().getSmallDrawableResId(status.getWorkMode()));
                mode.setImageResource(status.getMode().getSmallDrawableResId());
            }
        }

        /**
         * Fills the row from the cached status for the given id. It does nothing when no status
         * has been cached yet.
         */
        public void checkIfGotStatus(int id) {
            if (mMapDeviceStatus != null && mMapDeviceStatus.get(id) != null) {
                ThermostatStatus status = mMapDeviceStatus.get(thermostat.getId());
                current_temp.setText(mActivity.getString(R.string.temperature_format, status.getSensorTemperature()));
                state.setImageResource(status.getState().getSmallDrawableResId(status.getWorkMode()));
                mode.setImageResource(status.getMode().getSmallDrawableResId());
            }
        }

        public void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver) {
            this.receiver = receiver;
        }

        public BroadcastReceiver getBroadcastReceiver() {
            return receiver;
        }

    }

    /**
     * Holds only the view holder it was created for, so each registered receiver updates one row.
     */
    private static class StatusUpdateBroadcastReceiver extends BroadcastReceiver {

        private HeatingViewHolder viewHolder;

        public StatusUpdateBroadcastReceiver(HeatingViewHolder holder) {
            viewHolder = holder;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id extra reads as 0.
            int id = intent.getIntExtra("ARG_THERMOSTAT_ID", 0);
            ThermostatStatus status = intent.getParcelableExtra("ARG_THERMOSTAT_STATUS");

            viewHolder.onStatusUpdated(id, status);
        }
    }

    /**
     * An inner class, so it can reach the adapter's loading flag and listener.
     */
    private class LoadingFinishBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only finish broadcasts whose ARG_DEVICE_TYPE is UPDATE_HEATING (the value sent as
            // UPDATE_TYPE) end loading; a missing extra reads as -1 and is ignored.
            if (intent != null && intent.getIntExtra("ARG_DEVICE_TYPE",-1) == StatusUpdateService.UPDATE_HEATING) {
                mLoadingInProgress = false;
                mLoadingListener.onStopLoading();
            }
        }
    }
}
