/*
 * Shows one device chosen by the id in its arguments. It loads the full device list, keeps the
 * entry with that id, and then adds a status child and a controls child, picked from the device
 * type's features, status reader factory and command group. Status is fetched by a combined
 * refresh-then-get call through a restartable loader. That load starts when the activity is
 * created, through shouldUpdateDeviceStatus, or on a local broadcast while the fragment is
 * resumed, and each result goes to both children. A second broadcast asks the children to redraw,
 * and pauseDeviceStatusLoader halts polling for a second.
 */
package com.sollevia.chacondio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollevia.chacondio.ChaconDioApplication;
import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.interfaces.DeviceShouldUpdateStatus;
import com.sollevia.chacondio.loader.EasyLinkLoader;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

import java.util.List;

public class DeviceFragment extends Fragment implements DeviceShouldUpdateStatus {

    /**
     * Both actions are listened for through LocalBroadcastManager only between onResume and
     * onPause.
     */
    private static final String ACTION_SHOULD_UPDATE_STATUS = "ACTION_SHOULD_UPDATE_STATUS";
    private static final String ACTION_SHOULD_UPDATE_UI = "ACTION_SHOUD_UPDATE_UI";
    private static final String ARG_DEVICE = "ARG_DEVICE";
    /**
     * Passed to CombineCallable.create together with the refresh and get calls in loadStatus.
     */
    private static final long DEVICE_STATUS_REFRESH_TIMEOUT = 500;
    /**
     * Milliseconds, since it is the delay given to Handler.postDelayed in pauseDeviceStatusLoader.
     */
    private static final long DEVICE_STATUS_REFRESH_PAUSE_TIME = 1000;
    public static final int REQUEST_STATUS = 8;

    /**
     * Distinct ids let the device list loader and the status loader live side by side in this
     * fragment's LoaderManager.
     */
    private static final int DEVICE_LOADER_ID = 0;
    private static final int STATUS_LOADER_ID = 1;

    /**
     * Static, so every instance registers its receivers with the same filter objects.
     */
    private static final IntentFilter mShouldUpdateStatusIntentFilter = new IntentFilter(ACTION_SHOULD_UPDATE_STATUS);
    private static final IntentFilter mShouldUpdateUIIntentFilter = new IntentFilter(ACTION_SHOULD_UPDATE_UI);

    private static final int REQUEST_CODE_EDIT_DEVICE = 10010;

    /**
     * Set only when a device list load finds an entry matching mDeviceId; createChildFragments
     * relies on it being non-null.
     */
    private Device mDevice;
    /**
     * Both children are cast to DeviceStatusUpdate, so any fragment stored here must implement it.
     */
    private Fragment mStatusFragment;
    private Fragment mControlsFragment;

    private ShouldUpdateStatus mReceiverStatus;
    private ShouldUpdateUI mReceiverUI;
    private EasyLinkLoaderCallback<List<Device>> mDeviceLoaderCallbacks;
    private EasyLinkLoaderCallback<DeviceStatus> mDeviceStatusLoaderCallbacks;
    /**
     * Taken from the arguments in onCreate; used for matching the loaded list and for every status
     * call.
     */
    private String mDeviceId;
    private AsyncTaskManager mAsyncTaskManager;

    /**
     * Bound to the looper of the thread that constructs the fragment; used to defer child creation
     * and to resume the paused loader.
     */
    private Handler mHandler = new Handler();

    public DeviceFragment() {
    }

    /**
     * Only the device's id is read back in onCreate; the full object is replaced by the freshly
     * loaded one.
     */
    public static DeviceFragment newInstance(Device device) {
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through newInstance, otherwise the arguments or the
        // device are null.
        Device device = getArguments().getParcelable(ARG_DEVICE);
        mDeviceId = device.getId();
        // Built once here and reused by every restartLoader call in loadStatus.
        mDeviceStatusLoaderCallbacks = new EasyLinkLoaderCallback<DeviceStatus>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<DeviceStatus>> responseLoader, Response<DeviceStatus> response) {
                super.onLoadFinished(responseLoader, response);
                // Only a successful response with data is forwarded; a missing child is skipped.
                if (response.data != null && response.error == 0) {
                    if (mStatusFragment != null) {
                        ((DeviceStatusUpdate) mStatusFragment).onDeviceStatusUpdated(response.data);
                    }
                    if(mControlsFragment != null) {
                        ((DeviceStatusUpdate) mControlsFragment).onDeviceStatusUpdated(response.data);
                    }
                }
            }
        };

        mDeviceLoaderCallbacks = new EasyLinkLoaderCallback<List<Device>>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<List<Device>>> responseLoader, Response<List<Device>> response) {
                super.onLoadFinished(responseLoader, response);
                if (response.data != null && response.error == 0) {
                    // If several entries share the id, the last one wins.
                    for (Device d: response.data) {
                        if (d.getId().equals(mDeviceId)) {
                            mDevice = d;
                        }
                    }
                    // A device that the box no longer has gets no children.
                    if (mDevice == null) return;
                    // Posting moves the child transactions out of onLoadFinished, where the
                    // support FragmentManager refuses to commit them.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            createChildFragments();
                        }
                    });
                }
            }
        };
        // Started in onCreateView and stopped in onDestroyView, so it follows the view's lifetime.
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device, container, false);
        mAsyncTaskManager.onStart(getActivity());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fresh receivers on each resume; onPause unregisters exactly these instances.
        mReceiverStatus = new ShouldUpdateStatus();
        mReceiverUI = new ShouldUpdateUI();
        LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).registerReceiver(mReceiverStatus, mShouldUpdateStatusIntentFilter);
        LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).registerReceiver(mReceiverUI, mShouldUpdateUIIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).unregisterReceiver(mReceiverStatus);
        LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).unregisterReceiver(mReceiverUI);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void shouldUpdateDeviceStatus() {
        loadStatus();
    }

    /**
     * The null checks let this run on every device list load, or after restored children were
     * found, without adding duplicates. Light is tested before shutter, before the status reader
     * factory, so a type with both LIGHT and SHUTTER features gets LightStatusFragment. A
     * container with no child is hidden.
     */
    private void createChildFragments() {
        if (mStatusFragment == null) {
            if (mDevice.getType().hasFeature(Device.Feature.LIGHT)) {
                mStatusFragment = LightStatusFragment.newInstance(mDevice);
                getChildFragmentManager().beginTransaction().add(R.id.status, mStatusFragment).commit();
            } else if (mDevice.getType().hasFeature(Device.Feature.SHUTTER)) {
                mStatusFragment = ShutterStatusFragment.newInstance(mDevice);
                getChildFragmentManager().beginTransaction().add(R.id.status, mStatusFragment).commit();
            } else if (mDevice.getType().getStatusReaderFactory() != null){
                switch (mDevice.getType().getStatusReaderFactory()) {
                    case DOOR_SENSOR:
                        mStatusFragment = DoorSensorStatusFragment.newInstance(mDevice);
                        break;
                    case TEMPERATURE_SENSOR:
                        mStatusFragment = TemperatureSensorStatusFragment.newInstance(mDevice);
                        break;
                    default:
                        break;
                }
                if (mStatusFragment != null) {
                    getChildFragmentManager().beginTransaction().add(R.id.status, mStatusFragment).commit();
                } else {
                    // A status reader factory with no matching case still leaves the container
                    // empty, so it is hidden.
                    getView().findViewById(R.id.status).setVisibility(View.GONE);
                }
            } else {
                getView().findViewById(R.id.status).setVisibility(View.GONE);
            }
        }
        if (mControlsFragment == null) {

            // SWITCH and SWITCH_433 share one controls fragment, as do SHUTTER and SHUTTER_433; a
            // null group or other value hides the container.
            if (mDevice.getType().getCommandGroup() != null) {
                switch (mDevice.getType().getCommandGroup()) {
                    case SWITCH:
                    case SWITCH_433:
                        mControlsFragment = SwitchControlsFragment.newInstance(mDevice);
                        break;
                    case DIMMER:
                        mControlsFragment = DimmerControlsFragment.newInstance(mDevice);
                        break;
                    case SHUTTER:
                    case SHUTTER_433:
                        mControlsFragment = ShutterControlsFragment.newInstance(mDevice);
                        break;
                    case TOGGLE:
                        mControlsFragment = ToggleControlsFragment.newInstance(mDevice);
                        break;
                    default:
                        break;
                }
            }
            if (mControlsFragment != null) {
                getChildFragmentManager().beginTransaction().add(R.id.controls, mControlsFragment).commit();
            } else {
                getView().findViewById(R.id.controls).setVisibility(View.GONE);
            }

        }
    }

    /**
     * On restore the child manager has already re-added the children, so references are fetched by
     * container id rather than recreated, and empty containers are hidden again. initLoader
     * reattaches to an existing device loader, while loadStatus always starts a new status load.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mStatusFragment = getChildFragmentManager().findFragmentById(R.id.status);
            if (mStatusFragment == null) {
                getView().findViewById(R.id.status).setVisibility(View.GONE);
            }
            mControlsFragment = getChildFragmentManager().findFragmentById(R.id.controls);
            if (mControlsFragment == null) {
                getView().findViewById(R.id.controls).setVisibility(View.GONE);
            }
        }
        Bundle deviceLoaderArgs = new Bundle();
        deviceLoaderArgs.putParcelable("ARG_CALLABLE", EasylinkProvider.getDevices());
        getLoaderManager().initLoader(DEVICE_LOADER_ID, deviceLoaderArgs, mDeviceLoaderCallbacks);
        loadStatus();
        setHasOptionsMenu(true);
    }

    /**
     * Each call chains a refresh for mDeviceId with a status read; restartLoader drops any status
     * load in progress and starts this one.
     */
    private void loadStatus() {
        Bundle refreshStatusArgs = new Bundle();
        EasylinkProvider.Callable<Void> refreshDeviceCallable = EasylinkProvider.refreshDeviceStatus(mDeviceId);
        EasylinkProvider.Callable<DeviceStatus> deviceStatusCallable = EasylinkProvider.getDeviceStatus(mDeviceId);
        EasylinkProvider.CombineCallable<Void, DeviceStatus> refreshAndGetStatusCombineCallable = EasylinkProvider.CombineCallable.create(refreshDeviceCallable, deviceStatusCallable, DEVICE_STATUS_REFRESH_TIMEOUT);
        refreshStatusArgs.putParcelable("ARG_CALLABLE", refreshAndGetStatusCombineCallable);
        getLoaderManager().restartLoader(STATUS_LOADER_ID, refreshStatusArgs, mDeviceStatusLoaderCallbacks);
    }

    /**
     * Does nothing if the status loader was never created. Each call schedules its own resume:
     * calls at 0 ms and 500 ms resume at 1000 ms and again at 1500 ms.
     */
    public void pauseDeviceStatusLoader() {
        final EasyLinkLoader loader = (EasyLinkLoader) getLoaderManager().getLoader(STATUS_LOADER_ID);
        if (loader != null) {
            loader.pause();
            // Resume status polling after a short pause
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loader.resume();
                }
            }, DEVICE_STATUS_REFRESH_PAUSE_TIME);
        }
    }

    /**
     * Carries no data; each child redraws from what it already holds.
     */
    private class ShouldUpdateUI  extends BroadcastReceiver {

        public ShouldUpdateUI() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mStatusFragment != null) {
                ((DeviceStatusUpdate) mStatusFragment).onDeviceUIUpdate();
            }
            if (mControlsFragment != null) {
                ((DeviceStatusUpdate) mControlsFragment).onDeviceUIUpdate();
            }
        }
    }

    /**
     * Any broadcast with this action triggers the same reload as shouldUpdateDeviceStatus.
     */
    private class ShouldUpdateStatus extends BroadcastReceiver {

        public ShouldUpdateStatus() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            loadStatus();
        }

    }

    /**
     * Contract for both child fragments; a child that does not implement it makes the casts above
     * throw ClassCastException.
     */
    public interface DeviceStatusUpdate {
        void onDeviceStatusUpdated(DeviceStatus deviceStatus);
        void onDeviceUIUpdate();
    }
}
