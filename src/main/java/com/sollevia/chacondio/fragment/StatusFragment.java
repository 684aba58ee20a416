/*
 * Shows the home's devices as a list grouped under room headers, optionally narrowed by feature or
 * room, and keeps each row's status current. Loaders fetch devices and rooms; on success the
 * devices are sorted by room id, filtered by the fragment arguments, handed to StatusAdapter and
 * passed to StatusUpdateService. The service's per-device broadcasts reach each attached row
 * through its own StatusUpdateBroadcastReceiver and are cached in mDevicesStatus for later binds.
 * A counter of loading steps drives the activity's progress indicator and the swipe refresh:
 * loadData and the delayed reload after a bulk command each open a step, and the UPDATE_ALL finish
 * broadcast or the reload timer closes one.
 */
package com.sollevia.chacondio.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.activity.AddDeviceActivity;
import com.sollevia.chacondio.activity.DeviceActivity;
import com.sollevia.chacondio.activity.DevicesActivity;
import com.sollevia.chacondio.activity.MainActivity;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.interfaces.ProgressInterface;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;
import com.sollevia.chacondio.service.StatusUpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hosting activity must implement ProgressInterface, which onStartLoading and onStopLoading
 * cast to, and the thermal menu action also requires a MainActivity host.
 */
public class StatusFragment extends Fragment {

    /**
     * Loader ids within this fragment's LoaderManager; initLoader and restartLoader both address
     * the two loaders by these values, so they must stay distinct.
     */
    private static final int ROOMS_LOADER_ID = 1;
    private static final int DEVICES_LOADER_ID = 0;

    /**
     * Bundle keys written by makeArgs. A key's mere presence, even with a null value, makes
     * hasFilter true.
     */
    public static final String ARG_FEATURES_FILTER = "ARG_FEATURES_FILTER";
    public static final String ARG_ROOM_FILTER = "ARG_ROOM_FILTER";

    private static final int REQUEST_CODE_ADD_DEVICE = 1000;
    private static final int REQUEST_CODE_SHOW_DEVICE = 1001;

    /**
     * Runs the bulk command tasks from sendCmdToAll; its onStart and onStop calls follow the
     * fragment's own.
     */
    private AsyncTaskManager mAsyncTaskManager;

    /**
     * Filtered, room-sorted list from the last successful device load; sendCmdToAll sends to
     * exactly these devices. Null until that load succeeds.
     */
    private ArrayList<Device> mDevices;

    private EasyLinkLoaderCallback<List<Device>> mDevicesLoaderCallbacks;
    private EasyLinkLoaderCallback<List<Room>> mRoomsLoaderCallbacks;

    private StatusAdapter mStatusAdapter;

    private ViewHolder mViewHolder;

    /**
     * Set only while the service connection is up; mBound mirrors whether it is held.
     */
    private StatusUpdateService mStatusUpdateService;
    private boolean mBound = false;
    private boolean mLoadingInProgress = false;

    /**
     * The instance registered in onResume, kept so that onPause unregisters the same receiver.
     */
    private LoadingFinishBroadcastReceiver receiverFinish;
    /**
     * Number of loading steps still open; the progress UI stays up while it is above zero.
     * Example: loadData opens one, a bulk-command reload opens a second, and both must close
     * before progress hides.
     */
    private int mLoadingCount;
    /**
     * True while a swipe-to-refresh load runs, so onStartLoading skips the activity's progress
     * indicator because the swipe spinner already shows.
     */
    private boolean mIsRefreshing = false;

    /**
     * Holds the footer switcher; reset to null in onDestroyView and rebuilt in onCreateView.
     */
    private static class ViewHolder {
        private ViewSwitcher footer;
    }

    /**
     * The args bundle may come from makeArgs or be null, which gives an unfiltered list.
     */
    public static StatusFragment newInstance(Bundle args) {
        StatusFragment fragment = new StatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static StatusFragment newInstance(EnumSet<Device.Feature> featuresFilter, Room room) {
        return newInstance(makeArgs(featuresFilter, room));
    }

    public static Bundle makeArgs(Device.Feature featureFilter) {
        return makeArgs(EnumSet.of(featureFilter));
    }

    public static Bundle makeArgs(EnumSet<Device.Feature> features) {
        return makeArgs(features, null);
    }

    public static Bundle makeArgs(Room roomsFilter) {
        return makeArgs(null, roomsFilter);
    }

    /**
     * Builds one bundle with both keys always written, even when a filter is null; filterDevices
     * treats a null value as no filter for that key.
     */
    public static Bundle makeArgs(EnumSet<Device.Feature> featuresFilter, Room roomsFilter) {
        return setRoomFilter(setFeaturesFilter(null, featuresFilter), roomsFilter);
    }

    /**
     * Creates the bundle when given null so it can start the makeArgs chain.
     */
    private static Bundle setFeaturesFilter(Bundle args, EnumSet<Device.Feature> featuresFilter) {
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable(ARG_FEATURES_FILTER, featuresFilter);
        return args;
    }

    /**
     * Returns null for a missing bundle or key; the cast is unchecked because the bundle stores
     * the set as a Serializable.
     */
    private static EnumSet<Device.Feature> extractFeaturesFilter(Bundle args) {
        return args != null ? (EnumSet<Device.Feature>) args.getSerializable(ARG_FEATURES_FILTER) : null;
    }

    private static Bundle setRoomFilter(Bundle args, Room room) {
        if (args == null) {
            args = new Bundle();
        }
        args.putParcelable(ARG_ROOM_FILTER, room);
        return args;
    }

    /**
     * Unlike extractFeaturesFilter this does not accept a null bundle; its caller checks args
     * first.
     */
    private static Room extractRoomFilter(Bundle args) {
        return args.getParcelable(ARG_ROOM_FILTER);
    }

    /**
     * Fragments need an empty public constructor so the framework can recreate them; filters
     * travel through newInstance arguments instead.
     */
    public StatusFragment() {
    }

    /**
     * Orders by ascending room id so each room's devices are contiguous, which
     * StatusAdapter.setDevices needs to place one header per room. Collections.sort is stable, so
     * devices keep their loaded order within a room.
     */
    private static final Comparator<Device> mDeviceComparator = new Comparator<Device>() {
        @Override
        public int compare(Device lhs, Device rhs) {
            return lhs.getRoomId() - rhs.getRoomId();
        }
    };

    /**
     * Applies the feature filter and then the room filter from the arguments, and along the way
     * sets the footer: hidden unless the feature filter is exactly LIGHT (child 0) or exactly
     * SHUTTER (child 1). It touches mViewHolder, so it runs only while the view exists. Without
     * arguments the input is copied unfiltered.
     */
    private ArrayList<Device> filterDevices(List<Device> devices) {
        ArrayList<Device> deviceList;
        Bundle args = getArguments();
        if (args != null) {
            Collection<Device> result = devices;
            EnumSet<Device.Feature> featuresFilter = extractFeaturesFilter(args);
            mViewHolder.footer.setVisibility(View.GONE);
            if (featuresFilter != null) {
                // A multi-feature set such as LIGHT plus SHUTTER still filters below but keeps the
                // footer hidden.
                if(featuresFilter.size()==1) {
                    if (featuresFilter.contains(Device.Feature.LIGHT)) {
                        mViewHolder.footer.setVisibility(View.VISIBLE);
                        mViewHolder.footer.setDisplayedChild(0);
                    } else if (featuresFilter.contains(Device.Feature.SHUTTER)) {
                        mViewHolder.footer.setVisibility(View.VISIBLE);
                        mViewHolder.footer.setDisplayedChild(1);
                    }
                }
                result = Device.filter(result, featuresFilter);
            }
            // The room filter runs on the already feature-filtered result, so both filters narrow
            // the same list.
            Room roomsFilter = extractRoomFilter(args);
            if (roomsFilter != null) {
                result = Device.filter(result, roomsFilter);
            }
            deviceList = new ArrayList<>(result);
        } else {
            deviceList = new ArrayList<>(devices);
        }
        return deviceList;
    }

    /**
     * Because makeArgs writes both keys, any bundle it builds counts as filtered, even
     * makeArgs(null, null).
     */
    private boolean hasFilter() {
        Bundle args = getArguments();
        return args!=null && (args.containsKey(ARG_ROOM_FILTER) || args.containsKey(ARG_FEATURES_FILTER));
    }

    /**
     * Only a MainActivity host can report an open drawer; any other host counts as closed.
     */
    private boolean isDrawerOpen() {
        Activity activity=getActivity();
        return activity!=null && activity instanceof MainActivity && ((MainActivity)activity).isDrawerOpen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        mAsyncTaskManager = new AsyncTaskManager(getFragmentManager());

        // Created before any view exists so the loader callbacks always have an adapter to publish
        // to.
        mStatusAdapter = new StatusAdapter();

        // On success: sort by room, filter, publish to the adapter, then ask the service for
        // statuses. The loading step opened by loadData stays open until the service's UPDATE_ALL
        // finish broadcast arrives.
        mDevicesLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> loader, Response<List<Device>> data) {
                super.onLoadFinished(loader, data);
                // A failed or empty response leaves the previous list and adapter contents in
                // place.
                if (data.data != null && data.error == 0) {
                    Collections.sort(data.data, mDeviceComparator);
                    mDevices = filterDevices(data.data);
                    mStatusAdapter.setDevices(mDevices);
                    updateDeviceStatus(mDevices);

                }
            }
        };

        // Rooms only supply header names, yet until they arrive getItemCount stays zero even with
        // devices loaded.
        mRoomsLoaderCallbacks = new EasyLinkLoaderCallback<List<Room>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Room>>> loader, Response<List<Room>> data) {
                super.onLoadFinished(loader, data);
                if (data.data != null && data.error == 0) {
                    mStatusAdapter.setRooms(data.data);
                }
            }
        };
    }

    /**
     * Hands the displayed devices to StatusUpdateService with UPDATE_ALL. The finish broadcast
     * for that type is what ends the current loading step.
     */
    public void updateDeviceStatus(ArrayList<Device> devices) {
        Intent statusUpdate = new Intent(getActivity(), StatusUpdateService.class);
        // The extra keys must match what StatusUpdateService reads; UPDATE_ALL is also the value
        // the finish receiver filters on.
        statusUpdate.putExtra("UPDATE_TYPE", StatusUpdateService.UPDATE_ALL);
        statusUpdate.putExtra("ARG_DEVICES_ARRAY",devices);
        getActivity().startService(statusUpdate);
    }

    /**
     * On connection stores the local service and starts both loaders. initLoader reuses a loader
     * that already exists under the id instead of refetching, unlike loadData's restartLoader.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            StatusUpdateService.LocalBinder binder = (StatusUpdateService.LocalBinder) service;
            mStatusUpdateService = binder.getService();
            mBound = true;

            Bundle devicesLoaderArgs = new Bundle();
            devicesLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
            getLoaderManager().initLoader(DEVICES_LOADER_ID, devicesLoaderArgs, mDevicesLoaderCallbacks);

            Bundle roomsLoaderArgs = new Bundle();
            roomsLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getRooms());
            getLoaderManager().initLoader(ROOMS_LOADER_ID, roomsLoaderArgs, mRoomsLoaderCallbacks);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped; loaders started on connect keep running.
            mBound = false;
            mStatusUpdateService = null;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The finish receiver is registered before loadData so the UPDATE_ALL finish that follows
        // this load is caught.
        mStatusAdapter.registerLoadingFinishBroadcast();
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once unregistered, no finish broadcast can close an open step, so one pending step is
        // closed here; stopPendingUpdate also clears the service's mUpdateDevices flag.
        mStatusAdapter.unRegisterLoadingFinishBroadcast();
        mStatusAdapter.stopPendingUpdate();
        if(mLoadingCount>0) {
            onStopLoading();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mAsyncTaskManager.onStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The sort, add and heating menu only appears on the unfiltered dashboard with the drawer
        // closed.
        if(!isDrawerOpen() && !hasFilter()) {
            inflater.inflate(R.menu.status, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_sort:
                startActivity(DevicesActivity.newIntent(getActivity()));
                break;
            case R.id.action_add_device:
                startActivityForResult(AddDeviceActivity.newIntent(getActivity()), REQUEST_CODE_ADD_DEVICE);
                break;
            case R.id.action_thermal: {
                // The cast has no check, so this item requires a MainActivity host.
                MainActivity mainActivity=(MainActivity) getActivity();
                mainActivity.changeSection(MainActivity.Section.HEATING);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Sends the command to every device in mDevices as one VectorCallable task, then schedules a
     * reload: after the response it waits the lighting loop time, opens a loading step, waits a
     * per-feature delay, closes the step and calls loadData. Example with a LIGHT filter:
     * lightning_loop_time, then lightning_loop_time again, then the reload.
     */
    private void sendCmdToAll(Device.Command command, byte... args) {
        ArrayList<EasylinkProvider.Callable<Void>> callables = new ArrayList<>();
        for (Device device : mDevices) {
            // The same args bytes go to each device's command.
            callables.add(EasylinkProvider.sendCmd(device, command, args));
        }
        final EasylinkProvider.Callable callable = new EasylinkProvider.VectorCallable<>(callables);
        mAsyncTaskManager.newTask(callable,
                new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> data) {
                        // The runnable keeps a loading step open for the whole second delay, so
                        // the progress indicator covers the wait before reloading.
                        Runnable r=new Runnable() {
                            @Override
                            public void run() {
                                // The screen may have been left during the delay.
                                if (!isAdded()) return;
                                onStartLoading();
                                // Milliseconds used when no single-feature filter picks a loop
                                // time, for example under a room filter.
                                int delay=2000;
                                Bundle args=getArguments();
                                if(args!=null) {
                                    EnumSet<Device.Feature> featuresFilter = extractFeaturesFilter(args);
                                    // Only a single-feature filter chooses a loop time; THERMAL
                                    // has one too, although the footer only shows for LIGHT or
                                    // SHUTTER.
                                    if (featuresFilter != null && featuresFilter.size() == 1) {
                                        if (featuresFilter.contains(Device.Feature.LIGHT)) {
                                            delay=getResources().getInteger(R.integer.lightning_loop_time);
                                        } else if (featuresFilter.contains(Device.Feature.SHUTTER)) {
                                            delay=getResources().getInteger(R.integer.shutter_loop_time);
                                        } else if (featuresFilter.contains(Device.Feature.THERMAL)) {
                                            delay=getResources().getInteger(R.integer.heating_loop_time);
                                        }
                                    }
                                }
                                // new Handler() binds to the looper of the calling thread, so the
                                // delayed reload runs there.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (!isAdded()) return;
                                        // The step opened above closes before loadData opens its
                                        // own, so the counter stays balanced across the hand-over.
                                        onStopLoading();
                                        loadData();
                                    }
                                }, delay);

                            }
                        };

                        // On a token error the refresh helper receives both the callable and the
                        // reload runnable, and the reload is not posted here in that case.
                        if(data.error == EasylinkProvider.ERROR_TOKEN) {
                            EasyLinkLoaderCallback.refreshToken(getContext(), callable, r);
                        } else {
                            Handler handler = new Handler();
                            // Otherwise the reload chain starts after the lighting loop time.
                            handler.postDelayed(r, getResources().getInteger(R.integer.lightning_loop_time));
                        }

                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mViewHolder = new ViewHolder();
        View rootView = inflater.inflate(R.layout.fragment_status, container, false);
        mViewHolder.footer = (ViewSwitcher) rootView.findViewById(R.id.footer);
        // Footer button handlers; each sends one command to every listed device through
        // sendCmdToAll.
        mViewHolder.footer.findViewById(R.id.action_all_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCmdToAll(Device.Command.ON);
            }
        });
        mViewHolder.footer.findViewById(R.id.action_all_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCmdToAll(Device.Command.OFF);
            }
        });
        mViewHolder.footer.findViewById(R.id.action_all_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCmdToAll(Device.Command.SHUTTER_OPEN);
            }
        });
        mViewHolder.footer.findViewById(R.id.action_all_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCmdToAll(Device.Command.SHUTTER_CLOSE);
            }
        });

        mRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during an open loading step is ignored and its spinner cancelled at
                // once, so no duplicate step is counted.
                if (mLoadingCount > 0) {
                    mRefresh.setRefreshing(false);
                } else {
                    // Set before loadData so onStartLoading leaves the activity's progress
                    // indicator hidden.
                    mIsRefreshing = true;
                    loadData();
                }
            }
        });
        RecyclerView statusList = (RecyclerView) rootView.findViewById(R.id.status_list);
        statusList.setAdapter(mStatusAdapter);
        statusList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        return rootView;
    }

    /**
     * Assigned in onCreateView; onStopLoading stops its spinner when the last step closes.
     */
    private SwipeRefreshLayout mRefresh;

    /**
     * Each call counts one loading step. restartLoader replaces a loader with the id, so each
     * call fetches the devices and rooms again.
     */
    private void loadData() {
        onStartLoading();
        Bundle devicesLoaderArgs = new Bundle();
        devicesLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        getLoaderManager().restartLoader(DEVICES_LOADER_ID, devicesLoaderArgs, mDevicesLoaderCallbacks);

        Bundle roomsLoaderArgs = new Bundle();
        roomsLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getRooms());
        getLoaderManager().restartLoader(ROOMS_LOADER_ID, roomsLoaderArgs, mRoomsLoaderCallbacks);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list view is gone, so each attached holder's status receiver is unregistered here;
        // clearing the set afterwards stops onViewDetachedFromWindow from unregistering the same
        // receivers again.
        mViewHolder = null;
        for (RecyclerView.ViewHolder viewHolder : mViewHolders) {
            StatusUpdateService.unregisterDeviceStatusUpdateReceiver(((OnStatusUpdate) viewHolder).getBroadcastReceiver());
        }
        mViewHolders.clear();
    }

    /**
     * Holders currently attached to the window, each with a registered status receiver, in attach
     * order.
     */
    private Set<RecyclerView.ViewHolder> mViewHolders = new LinkedHashSet<>();

    /**
     * Latest status per device id, written by every row's receiver and read when a row binds, so a
     * recycled row shows the last known status at once. ConcurrentHashMap rejects null keys and
     * values, so broadcasts need both extras.
     */
    private Map<String, DeviceStatus> mDevicesStatus = new ConcurrentHashMap<>();

    /**
     * Returns null for a device with no status yet; the holders then show their unknown state or
     * keep their last drawing.
     */
    private DeviceStatus getDeviceStatus(String deviceId) {
        return mDevicesStatus != null ? mDevicesStatus.get(deviceId) : null;
    }

    /**
     * Only the step that moves the count from 0 to 1 shows progress, and not during a swipe
     * refresh. Example: a second step while one is open changes nothing visible.
     */
    private void onStartLoading() {
        mLoadingCount++;
        if (mLoadingCount == 1 && !mIsRefreshing) {
            ((ProgressInterface) getActivity()).showProgress();
        }
    }

    /**
     * Clamps at zero so surplus stops, such as a finish broadcast with no open step, never push
     * the count negative; reaching zero also ends swipe-refresh mode and hides progress.
     */
    private void onStopLoading() {
        mLoadingCount--;
        if (mLoadingCount < 1) {
            mLoadingCount = 0;
            mIsRefreshing = false;
            mRefresh.setRefreshing(false);
            ((ProgressInterface) getActivity()).hideProgress();
        }
    }

    /**
     * Flattens the room-sorted device list into rows where each room's devices follow one header
     * row. getItem and getItemViewType binary-search mGroupStartIndexes to tell headers from
     * devices and to map a position back to a device index.
     */
    private class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int ROOM_VIEW_TYPE = 0;
        private static final int SWITCH_VIEW_TYPE = 1;
        private static final int DIMMER_VIEW_TYPE = 2;
        private static final int SHUTTER_VIEW_TYPE = 3;
        private static final int DOOR_SENSOR_VIEW_TYPE = 4;
        private static final int TEMPERATURE_SENSOR_VIEW_TYPE = 5;
        private static final int THERMAL_VIEW_TYPE = 6;
        private static final int SHUTTER433_VIEW_TYPE = 7;
        private static final int SWITCH433_VIEW_TYPE = 8;
        /**
         * Fallback for devices with no matching status reader, command group or THERMAL feature;
         * the row shows the name only.
         */
        private static final int NO_STATUS_VIEW_TYPE = -1;

        private List<Device> mDevices;
        private SparseArray<Room> mRooms;

        /**
         * Adapter positions of the room headers, strictly ascending as binary search requires;
         * null until setDevices gets a list.
         */
        private int[] mGroupStartIndexes;

        private LayoutInflater mInflater;

        /**
         * A new receiver per registration, kept in the fragment's receiverFinish so the matching
         * unregister removes the same one.
         */
        private void registerLoadingFinishBroadcast(){
            receiverFinish = new LoadingFinishBroadcastReceiver();
            StatusUpdateService.registerLoadingFinishReceiver(receiverFinish);
        }

        private void unRegisterLoadingFinishBroadcast(){
            mLoadingInProgress = false;
            StatusUpdateService.unRegisterLoadingFinishReceiver(receiverFinish);
        }

        /**
         * Clears the service's shared mUpdateDevices flag when the fragment pauses.
         */
        private void stopPendingUpdate(){
            StatusUpdateService.mUpdateDevices.set(false);
        }

        public StatusAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        /**
         * Indexes rooms by id for header lookup; null input clears them, which drops getItemCount
         * to zero.
         */
        public void setRooms(List<Room> newRooms) {
            if (newRooms != null) {
                mRooms = new SparseArray<>();
                for (Room room : newRooms) {
                    mRooms.put(room.getId(), room);
                }
            } else {
                mRooms = null;
            }
            notifyDataSetChanged();
        }

        /**
         * Computes one header position per run of equal room ids; each header sits at its first
         * device's index plus the headers already placed. Example: room ids [3, 3, 5] give headers
         * at 0 and 2+1=3, rows H0 D0 D1 H1 D2, five rows in all. An empty list gives no headers.
         */
        public void setDevices(List<Device> newDevices) {
            mDevices = newDevices;
            mGroupStartIndexes = null;
            if (newDevices != null) {
                int groupIndex = 0;
                int deviceCount = mDevices.size();
                // There is at most one group per device, so deviceCount bounds the temporary
                // array; only the filled prefix is copied out below.
                int[] tempGroupStartIndexes = new int[deviceCount];
                Device previousDevice = null;
                for (int i = 0; i < deviceCount; i++) {
                    Device currentDevice = mDevices.get(i);
                    if (previousDevice == null || !belongToSameGroup(previousDevice, currentDevice)) {
                        // Adapter position of the room header, shifted by the headers placed before it
                        tempGroupStartIndexes[groupIndex] = i + groupIndex;
                        groupIndex++;
                    }
                    previousDevice = currentDevice;
                }
                mGroupStartIndexes = new int[groupIndex];
                System.arraycopy(tempGroupStartIndexes, 0, mGroupStartIndexes, 0, groupIndex);
            }

            notifyDataSetChanged();
        }

        /**
         * Rows group by room id alone, which relies on the list being sorted by that same key.
         */
        boolean belongToSameGroup(Device device1, Device device2) {
            return device1.getRoomId() == device2.getRoomId();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Every view type getItemViewType can return has a case below; an unmatched type would
            // leave the holder null.
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case NO_STATUS_VIEW_TYPE: {
                    View view =
                            mInflater.inflate(R.layout.item_status_no_status, viewGroup, false);
                    holder = new NoStatusViewHolder(view);
                    break;
                }
                case ROOM_VIEW_TYPE: {
                    View view =
                            mInflater.inflate(R.layout.item_status_room, viewGroup, false);
                    holder = new RoomViewHolder(view);
                    break;
                }
                case SWITCH_VIEW_TYPE:
                case SWITCH433_VIEW_TYPE: {
                    // The 433 variants share the switch holder and differ only in layout.
                    View view =
                            mInflater.inflate(viewType == SWITCH_VIEW_TYPE ? R.layout.item_status_switch : R.layout.item_status_switch433, viewGroup, false);
                    holder = new SwitchViewHolder(view);

                    // The listener reads the holder's device at click time, so it follows
                    // whichever device the recycled row was last bound to.
                    final RecyclerView.ViewHolder switchViewHolder = holder;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchDeviceDetailActivity(((AbstractStatusViewHolder)switchViewHolder).device);
                        }
                    });
                    break;
                }
                case DIMMER_VIEW_TYPE: {
                    View view =
                            mInflater.inflate(R.layout.item_status_dimmer, viewGroup, false);
                    holder = new DimmerViewHolder(view);

                    final RecyclerView.ViewHolder dimmerViewHolder = holder;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchDeviceDetailActivity(((AbstractStatusViewHolder)dimmerViewHolder).device);
                        }
                    });
                    break;
                }
                case SHUTTER_VIEW_TYPE:
                case SHUTTER433_VIEW_TYPE: {
                    View view =
                            mInflater.inflate(viewType == SHUTTER_VIEW_TYPE ? R.layout.item_status_shutter : R.layout.item_status_shutter433, viewGroup, false);
                    holder = new ShutterViewHolder(view);

                    final RecyclerView.ViewHolder shutterViewHolder = holder;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchDeviceDetailActivity(((AbstractStatusViewHolder)shutterViewHolder).device);
                        }
                    });
                    break;
                }
                case DOOR_SENSOR_VIEW_TYPE: {
                    View view =
                            mInflater.inflate(R.layout.item_status_door, viewGroup, false);
                    holder = new DoorViewHolder(view);
                    break;
                }
                case TEMPERATURE_SENSOR_VIEW_TYPE: {
                    View view =
                            mInflater.inflate(R.layout.item_status_temperature, viewGroup, false);
                    holder = new TemperatureViewHolder(view);
                    break;
                }
                case THERMAL_VIEW_TYPE: {
                    View view =
                            mInflater.inflate(R.layout.item_status_thermal, viewGroup, false);
                    holder = new ThermalViewHolder(view);
                    break;
                }
            }

            return holder;
        }

        /**
         * Each attach registers a fresh receiver bound to this holder and stores it on the holder,
         * so the detach handler can unregister that exact one.
         */
        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            StatusUpdateBroadcastReceiver broadcastReceiver = new StatusUpdateBroadcastReceiver(((OnStatusUpdate) holder));
            mViewHolders.add(holder);
            StatusUpdateService.registerDeviceStatusUpdateReceiver(broadcastReceiver);
            ((OnStatusUpdate) holder).setBroadcastReceiver(broadcastReceiver);
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            BroadcastReceiver broadcastReceiver = ((OnStatusUpdate) holder).getBroadcastReceiver();
            // Unregisters only holders still tracked; after onDestroyView has cleared the set, a
            // late detach does nothing.
            if (mViewHolders.remove(holder)) {
                StatusUpdateService.unregisterDeviceStatusUpdateReceiver(broadcastReceiver);
            }
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Device rows get their name, their device and a replay of the cached status through
            // onStatusUpdated, so a recycled row shows the cached status before live broadcasts
            // arrive.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case NO_STATUS_VIEW_TYPE:
                    Device device = (Device) getItem(position);
                    NoStatusViewHolder noStatusViewHolder = (NoStatusViewHolder) holder;
                    noStatusViewHolder.name.setText(device.getName());
                    break;
                case ROOM_VIEW_TYPE:
                    // Null when the device's room id is missing from the loaded rooms.
                    Room room = (Room) getItem(position);
                    if (room != null) {
                        ((RoomViewHolder) holder).name.setText(room.getName());
                    } else {
                        ((RoomViewHolder) holder).name.setText("Unknown room");
                    }
                    break;
                case SWITCH_VIEW_TYPE:
                case SWITCH433_VIEW_TYPE:
                    device = (Device) getItem(position);
                    SwitchViewHolder switchViewHolder = (SwitchViewHolder) holder;
                    switchViewHolder.name.setText(device.getName());
                    DeviceStatus status = getDeviceStatus(device.getId());
                    switchViewHolder.setDevice(device);
                    switchViewHolder.onStatusUpdated(device.getId(), status);
                    break;
                case DIMMER_VIEW_TYPE:
                    device = (Device) getItem(position);
                    DimmerViewHolder dimmerViewHolder = (DimmerViewHolder) holder;
                    dimmerViewHolder.name.setText(device.getName());
                    status = getDeviceStatus(device.getId());
                    dimmerViewHolder.setDevice(device);
                    dimmerViewHolder.onStatusUpdated(device.getId(), status);
                    break;
                case SHUTTER_VIEW_TYPE:
                case SHUTTER433_VIEW_TYPE:
                    device = (Device) getItem(position);
                    ShutterViewHolder shutterViewHolder = (ShutterViewHolder) holder;
                    shutterViewHolder.name.setText(device.getName());
                    status = getDeviceStatus(device.getId());
                    shutterViewHolder.setDevice(device);
                    shutterViewHolder.onStatusUpdated(device.getId(), status);
                    break;
                case DOOR_SENSOR_VIEW_TYPE:
                    device = (Device) getItem(position);
                    DoorViewHolder doorViewHolder = (DoorViewHolder) holder;
                    doorViewHolder.name.setText(device.getName());
                    status = getDeviceStatus(device.getId());
                    doorViewHolder.setDevice(device);
                    doorViewHolder.onStatusUpdated(device.getId(), status);
                    break;
                case TEMPERATURE_SENSOR_VIEW_TYPE:
                    device = (Device) getItem(position);
                    TemperatureViewHolder temperatureViewHolder = (TemperatureViewHolder) holder;
                    temperatureViewHolder.name.setText(device.getName());
                    status = getDeviceStatus(device.getId());
                    temperatureViewHolder.setDevice(device);
                    temperatureViewHolder.onStatusUpdated(device.getId(), status);
                    break;
                // Thermal rows show only a cooler or heater icon; no status is applied to them
                // here.
                case THERMAL_VIEW_TYPE:
                    device = (Device) getItem(position);
                    ThermalViewHolder thermalViewHolder = (ThermalViewHolder) holder;
                    thermalViewHolder.name.setText(device.getName());
                    thermalViewHolder.type.setImageResource(
                            device.getType().hasFeature(Device.Feature.THERMAL_COOLER) ?
                                    R.drawable.icon_airco_status : R.drawable.icon_chauffage_status);
                    break;
            }
        }

        /**
         * Maps an adapter position to a Room for a header, or a Device otherwise. A hit at index k
         * means the room's first device is at position - k; a miss returns -(insertion point) - 1,
         * where the insertion point is the number of headers before the position. Example with
         * headers [0, 3]: position 4 gives -3, device 4 - 3 + 1 = 2; position 3 gives 1, device 2,
         * whose room is returned.
         */
        public Object getItem(int position) {
            int groupIndex = Arrays.binarySearch(mGroupStartIndexes, position);

            // A negative search result encodes the number of headers before this position
            Device device = mDevices.get(groupIndex < 0 ? position + groupIndex + 1 : position - groupIndex);

            Object result = device;
            if (groupIndex >= 0) {
                int roomId = device.getRoomId();
                result = mRooms.get(roomId);
            }

            return result;
        }

        @Override
        public int getItemCount() {
            // Both loads must have succeeded; each device adds one row and each room group one
            // header, so 3 devices in 2 rooms give 5 rows.
            return mDevices != null && mRooms != null ? mDevices.size() + mGroupStartIndexes.length : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Same search as getItem: a hit is a room header, and a miss maps back to the device
            // at position + result + 1.
            int groupIndex = Arrays.binarySearch(mGroupStartIndexes, position);

            int itemViewType = NO_STATUS_VIEW_TYPE;
            if (groupIndex < 0) {
                Device device = mDevices.get(position + groupIndex + 1);
                // A status reader factory takes priority, then the command group, then the THERMAL
                // feature; any other device stays NO_STATUS_VIEW_TYPE, as does an unhandled reader
                // or group value.
                Device.StatusReaderFactory readerFactory = device.getType().getStatusReaderFactory();
                Device.CommandGroup commandGroup = device.getType().getCommandGroup();
                if ( readerFactory != null ) {
                    switch (readerFactory) {
                        case SWITCH: {
                            itemViewType = SWITCH_VIEW_TYPE;
                            break;
                        }
                        case DIMMER:
                        case RGB_DIMMER: {
                            itemViewType = DIMMER_VIEW_TYPE;
                            break;
                        }
                        case SHUTTER: {
                            itemViewType = SHUTTER_VIEW_TYPE;
                            break;
                        }
                        case DOOR_SENSOR: {
                            itemViewType = DOOR_SENSOR_VIEW_TYPE;
                            break;
                        }
                        case TEMPERATURE_SENSOR: {
                            itemViewType = TEMPERATURE_SENSOR_VIEW_TYPE;
                            break;
                        }
                    }
                } else if ( commandGroup != null ) {
                    switch ( commandGroup ) {
                        case SWITCH_433:
                        case SWITCH: {
                            itemViewType = SWITCH433_VIEW_TYPE;
                            break;
                        }
                        case DIMMER: {
                            itemViewType = DIMMER_VIEW_TYPE;
                            break;
                        }
                        case SHUTTER: {
                            itemViewType = SHUTTER_VIEW_TYPE;
                            break;
                        }
                        case SHUTTER_433: {
                            itemViewType = SHUTTER433_VIEW_TYPE;
                            break;
                        }
                    }
                } else if ( device.getType().hasFeature(Device.Feature.THERMAL) ) {
                    itemViewType = THERMAL_VIEW_TYPE;
                }
            } else {
                itemViewType = ROOM_VIEW_TYPE;
            }

            return itemViewType;
        }

        private void launchDeviceDetailActivity(Device device) {
            // Devices with neither a status reader nor a command group have no detail screen, so
            // taps on them do nothing.
            if ( device.getType().getStatusReaderFactory() != null || device.getType().getCommandGroup() != null ) {
                Intent intent = DeviceActivity.newIntent(getActivity(), device);
                startActivityForResult(intent, REQUEST_CODE_SHOW_DEVICE);
            }
        }

        /**
         * Header row; it never gets status because onStatusUpdated skips room rows.
         */
        class RoomViewHolder extends AbstractStatusViewHolder {

            TextView name;

            public RoomViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader statusReader) {
            }
        }

        /**
         * Shows the name only, so incoming status has nothing to draw.
         */
        class NoStatusViewHolder extends AbstractStatusViewHolder {

            TextView name;

            public NoStatusViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader statusReader) {
            }
        }

        class SwitchViewHolder extends AbstractStatusViewHolder {

            TextView name;
            TextView status;
            ImageView image;

            public SwitchViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                status = (TextView) itemView.findViewById(R.id.status);
                image = (ImageView) itemView.findViewById(R.id.image);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader statusReader) {
                // A null reader, from no cached status or no reader factory, leaves the row as
                // last drawn.
                DeviceStatus.SwitchReader switchReader = (DeviceStatus.SwitchReader) statusReader;
                if (switchReader != null) {
                    if (switchReader.isOn()) {
                        status.setText(R.string.on);
                        status.setTextColor(getResources().getColorStateList(R.color.switch_on));
                    } else {
                        status.setText(R.string.off);
                        status.setTextColor(getResources().getColorStateList(R.color.switch_off));
                    }
                    image.setImageResource(switchReader.isOn() ? R.drawable.icon_light_on_dashboard : R.drawable.icon_light_off_dashboard);
                    status.setActivated(true);
                }
            }

        }

        class DimmerViewHolder extends AbstractStatusViewHolder {

            TextView name;
            TextView value;
            ImageView image;

            public DimmerViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                value = (TextView) itemView.findViewById(R.id.value);
                image = (ImageView) itemView.findViewById(R.id.image);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader statusReader) {
                DeviceStatus.DimmerReader dimmerReader = (DeviceStatus.DimmerReader) statusReader;
                if (dimmerReader != null) {
                    // When off, the row shows 0 % whatever dimmer value the reader holds.
                    if (dimmerReader.isOn()) {
                        value.setText(String.format("%d %%", dimmerReader.getDimmerValue()));
                    } else {
                        value.setText(String.format("%d %%", 0));
                    }
                    image.setImageResource(dimmerReader.isOn() ? R.drawable.icon_light_on_dashboard : R.drawable.icon_light_off_dashboard);
                }
            }
        }

        class ShutterViewHolder extends AbstractStatusViewHolder {

            TextView name;
            TextView status;
            ImageView image;

            public ShutterViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                status = (TextView) itemView.findViewById(R.id.status);
                image = (ImageView) itemView.findViewById(R.id.image);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader statusReader) {
                // The cast comes before the null check; a null reader skips every update below.
                DeviceStatus.ShutterReader shutterReader = (DeviceStatus.ShutterReader) statusReader;
                if (statusReader != null) {
                    // Positions that are neither fully closed nor fully open fall through to the
                    // percentage text with the status deactivated.
                    DeviceStatus.ShutterReader.ShutterPosition shutterPosition = DeviceStatus.ShutterReader.ShutterPosition.fromPosition(shutterReader.getPosition());
                    switch (shutterPosition) {
                        case CLOSE: {
                            status.setActivated(true);
                            status.setTextColor(getResources().getColorStateList(R.color.switch_off));
                            status.setText(R.string.closed);
                            break;
                        }
                        case OPEN: {
                            status.setActivated(true);
                            status.setTextColor(getResources().getColorStateList(R.color.switch_on));
                            status.setText(R.string.opened);
                            break;
                        }
                        default: {
                            status.setActivated(false);
                            status.setText(String.format("%d %%", shutterReader.getPosition()));
                        }
                    }
                    image.setImageResource(shutterReader.getPositionSmallDrawableResId());
                }
            }
        }

        class DoorViewHolder extends AbstractStatusViewHolder {

            TextView name;
            TextView status;

            public DoorViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                status = (TextView) itemView.findViewById(R.id.status);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader statusReader) {
                // Opened and closed get the on and off colours; any other status and a missing
                // reader both use the neutral colour, the missing reader with the UNKNOWN text.
                DeviceStatus.DoorReader doorReader = (DeviceStatus.DoorReader) statusReader;
                if (doorReader != null) {
                    if (doorReader.getStatus() == DeviceStatus.DoorReader.DoorStatus.OPENED) {
                        status.setTextColor(getResources().getColorStateList(R.color.switch_on));
                        status.setActivated(true);
                    } else if (doorReader.getStatus() == DeviceStatus.DoorReader.DoorStatus.CLOSED) {
                        status.setTextColor(getResources().getColorStateList(R.color.switch_off));
                        status.setActivated(true);
                    } else {
                        status.setActivated(false);
                        status.setTextColor(getResources().getColorStateList(R.color.button_text_color));
                    }
                    status.setText(doorReader.getStatus().getTextResId());
                } else {
                    status.setActivated(false);
                    status.setTextColor(getResources().getColorStateList(R.color.button_text_color));
                    status.setText(DeviceStatus.DoorReader.DoorStatus.UNKNOWN.getTextResId());
                }
            }
        }

        class TemperatureViewHolder extends AbstractStatusViewHolder {

            TextView name;
            TextView temperature;

            public TemperatureViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                temperature = (TextView) itemView.findViewById(R.id.temperature);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader statusReader) {
                DeviceStatus.TemperatureReader temperatureReader = (DeviceStatus.TemperatureReader) statusReader;
                // Without a reading the row shows the placeholder text built from the activity's
                // context.
                if (temperatureReader != null) {
                    temperature.setText(temperatureReader.getTemperatureString());
                } else {
                    temperature.setText(DeviceStatus.TemperatureReader.getNoValueTemperatureString(getActivity()));
                }
            }
        }

        class ThermalViewHolder extends AbstractStatusViewHolder {
            TextView name;
            ImageView type;

            public ThermalViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                type = (ImageView) itemView.findViewById(R.id.thermal_type);
            }

            @Override
            public void updateStatus(DeviceStatus.Reader statusReader) {
            }
        }

        /**
         * Base for every row holder: keeps the bound device and its status receiver, and turns a
         * raw DeviceStatus into a reader that the subclass draws.
         */
        abstract class AbstractStatusViewHolder extends RecyclerView.ViewHolder implements OnStatusUpdate {

            Device device;
            StatusUpdateBroadcastReceiver receiver;

            public AbstractStatusViewHolder(View itemView) {
                super(itemView);
            }

            public abstract void updateStatus(DeviceStatus.Reader statusReader);

            @Override
            public void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver) {
                this.receiver = receiver;
            }

            public void setDevice(Device device) {
                this.device = device;
            }

            @Override
            public BroadcastReceiver getBroadcastReceiver() {
                return receiver;
            }

            @Override
            public void onStatusUpdated(String deviceId, DeviceStatus status) {
                // Every attached row's receiver hears every device's broadcast, so this
                // case-insensitive id check routes each update to the row showing that device;
                // room rows and rows not yet bound are skipped.
                if (getItemViewType() != ROOM_VIEW_TYPE && device != null && deviceId.equalsIgnoreCase(device.getId())) {
                    Device.StatusReaderFactory readerFactory = device.getType().getStatusReaderFactory();

                    DeviceStatus.Reader statusReader = null;
                    // A device without a reader factory, one typed only by command group, always
                    // gets a null reader.
                    if (status != null && readerFactory != null) {
                        statusReader = readerFactory.createReader(status);
                    }
                    updateStatus(statusReader);
                }
            }
        }
    }

    /**
     * Lets the receivers and onDestroyView handle any holder through one type; every adapter
     * holder implements it through AbstractStatusViewHolder.
     */
    private interface OnStatusUpdate {
        void setBroadcastReceiver(StatusUpdateBroadcastReceiver receiver);

        BroadcastReceiver getBroadcastReceiver();

        void onStatusUpdated(String deviceId, DeviceStatus status);
    }

    /**
     * One receiver per attached row. Every received status is cached in mDevicesStatus but
     * forwarded to the row only after pauseUntil; starting pauseUntil at construction lets updates
     * through at once.
     */
    private class StatusUpdateBroadcastReceiver extends BroadcastReceiver {

        private OnStatusUpdate viewHolder;
        private Date pauseUntil = null;

        public StatusUpdateBroadcastReceiver(OnStatusUpdate viewHolder) {
            this.pauseUntil = new Date();
            this.viewHolder = viewHolder;
        }

        /**
         * Moves the pause end to now plus pauseTime milliseconds; for example 3000 holds row
         * updates for three seconds while the cache keeps filling, so the next bind shows the
         * latest status.
         */
        public void pauseUpdatesFor(long pauseTime) {
            Date now = new Date();
            this.pauseUntil.setTime(now.getTime() + pauseTime);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Date now = new Date();
            String deviceId = intent.getStringExtra("ARG_DEVICE_ID");
            DeviceStatus status = (DeviceStatus) intent.getParcelableExtra("ARG_DEVICE_STATUS");
            // Cached before the pause check so a status arriving during a pause is still there for
            // later binds.
            mDevicesStatus.put(deviceId, status);
            if (now.after(pauseUntil)) {
                viewHolder.onStatusUpdated(deviceId, status);
            }
        }
    }

    /**
     * Registered in onResume and unregistered in onPause; closes the loading step that a status
     * load opened.
     */
    private  class LoadingFinishBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                // Only finish broadcasts carrying UPDATE_ALL, the value this fragment sends as
                // UPDATE_TYPE, end a loading step.
                if(intent.getIntExtra("ARG_DEVICE_TYPE", -1) == StatusUpdateService.UPDATE_ALL) {
                    mLoadingInProgress = false;
                    StatusFragment.this.onStopLoading();
                }
            }
        }
    }
}
