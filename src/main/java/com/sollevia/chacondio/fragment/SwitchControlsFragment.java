/*
 * Shows on and off buttons for a switch device and keeps a local belief of its state in isEnabled
 * until real status arrives. A press pauses the parent DeviceFragment's status loader and sends
 * the command. When the command finishes, the callback broadcasts a UI-update request if the press
 * changes the believed state, then posts a status request after lightning_loop_time.
 * onDeviceUIUpdate flips the buttons and isEnabled, and onDeviceStatusUpdated overwrites both from
 * a SwitchReader. The listeners are built in onCreate and attached in onCreateView, so onCreate
 * must run first.
 */
package com.sollevia.chacondio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.interfaces.DeviceShouldUpdateStatus;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

public class SwitchControlsFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

    private static final String ARG_DEVICE = "ARG_DEVICE";

    public static final String ARG_LISTENER = "ARG_LISTENER";

    private static final String ACTION_SHOULD_UPDATE_UI = "ACTION_SHOUD_UPDATE_UI";
    private static final String ACTION_SHOULD_UPDATE_STATUS = "ACTION_SHOULD_UPDATE_STATUS";

    public static SwitchControlsFragment newInstance(Device device) {

        SwitchControlsFragment fragment = new SwitchControlsFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);

        return fragment;
    }


    private Device mDevice;
    private Button mOn;
    private Button mOff;
    private DeviceShouldUpdateStatus mDeviceListener;
    private AsyncTaskManager mAsyncTaskManager;
    private View.OnClickListener mOnOnClickListener;
    private View.OnClickListener mOffOnClickListener;
    /**
     * Believed switch state. It starts false, is toggled by onDeviceUIUpdate and is replaced by
     * every switch status update.
     */
    private boolean isEnabled = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = getArguments().getParcelable(ARG_DEVICE);
        mDeviceListener = (DeviceShouldUpdateStatus) getArguments().getSerializable(ARG_LISTENER);
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
        // The cast of getParentFragment requires this fragment to be nested inside a
        // DeviceFragment, otherwise the click throws a ClassCastException.
        mOnOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeviceFragment) getParentFragment()).pauseDeviceStatusLoader();
                final EasylinkProvider.Callable<Void> callable = EasylinkProvider.sendCmd(mDevice, Device.Command.ON);
                mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> result) {
                        if (result.error == EasylinkProvider.ERROR_TOKEN) {
                            EasyLinkLoaderCallback.refreshToken(getContext(), callable);

                        }
                        // The UI flip is requested at once when the press changes the state. The
                        // status that confirms or undoes it comes only after lightning_loop_time.
                        if (!isEnabled) {
                            updateUI();
                        }
                        askForUpdate();
                    }

                });
            }
        };
        // Mirror of the ON listener. The UI flip is requested only when isEnabled is true, because
        // pressing off while already believed off changes nothing.
        mOffOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeviceFragment) getParentFragment()).pauseDeviceStatusLoader();
                final EasylinkProvider.Callable<Void> callable = EasylinkProvider.sendCmd(mDevice, Device.Command.OFF);
                mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> result) {
                        if (result.error == EasylinkProvider.ERROR_TOKEN) {
                            EasyLinkLoaderCallback.refreshToken(getContext(), callable);
                        }
                        if (isEnabled) {
                            updateUI();
                        }
                        askForUpdate();
                    }
                });
            }
        };
    }

    /**
     * Unlike the shutter version, this sends no UI broadcast; updateUI does that separately and
     * only when the state changes. The Handler uses the calling thread's looper, and getActivity
     * is evaluated when the runnable fires.
     */
    private void askForUpdate() {
        Handler handler = new Handler();
        Runnable action = new Runnable() {
            @Override
            public void run() {
                Intent broadcast = new Intent(ACTION_SHOULD_UPDATE_STATUS);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
            }
        };
        handler.postDelayed(action, getResources().getInteger(R.integer.lightning_loop_time));
    }

    /**
     * Broadcasts the UI-update request immediately, with no delay.
     */
    private void updateUI() {
        Intent broadcast = new Intent(ACTION_SHOULD_UPDATE_UI);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_controls_switch, container, false);
        mOn = (Button) root.findViewById(R.id.switch_control_on);
        mOn.setOnClickListener(mOnOnClickListener);
        mOff = (Button) root.findViewById(R.id.switch_control_off);
        mOff.setOnClickListener(mOffOnClickListener);
        // Paired with onStop in onDestroyView, so the start and stop calls follow the lifetime of
        // each created view.
        mAsyncTaskManager.onStart(getActivity());
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAsyncTaskManager.onStop(getActivity());
    }

    /**
     * Example: with isEnabled false, mOn becomes activated, mOff is deactivated and isEnabled
     * becomes true; a second call reverses all three.
     */
    @Override
    public void onDeviceUIUpdate() {
        // Show the opposite state until the real status arrives
        mOn.setActivated(!isEnabled);
        mOff.setActivated(isEnabled);
        // Toggled only after the buttons are set, since both lines above must read the old value.
        isEnabled = !isEnabled;

    }

    @Override
    public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
        // Runs only when the device type's factory is exactly SWITCH, and the cast below expects
        // that factory to return a SwitchReader. The reported state replaces isEnabled, so a wrong
        // guess from onDeviceUIUpdate is corrected here.
        if (mDevice != null && mDevice.getType().getStatusReaderFactory() == Device.StatusReaderFactory.SWITCH) {
            DeviceStatus.SwitchReader switchReader = (DeviceStatus.SwitchReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus);
            isEnabled = switchReader.isOn();
            mOn.setActivated(switchReader.isOn());
            mOff.setActivated(!switchReader.isOn());
        }
    }
}
