/*
 * Shows open, stop and close buttons for a shutter device and sends the matching command on each
 * press, then shows which way the motor is running from the status it is handed. Each command runs
 * through the async task manager. Its callback refreshes the token on a token error and then calls
 * askForUpdate. askForUpdate broadcasts a UI-update request at once and a status-update request
 * after shutter_loop_time. Status comes back through onDeviceStatusUpdated, which activates open
 * or close from the motor direction. The task manager is created in onCreate, started in
 * onCreateView and stopped in onDestroyView, so onCreate must run before the view is built.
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

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.interfaces.DeviceShouldUpdateStatus;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

public class ShutterControlsFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

    private static final String ARG_DEVICE = "ARG_DEVICE";

    public static final String ARG_LISTENER = "ARG_LISTENER";

    /**
     * This class only sends these two actions and never registers for them, so each string must
     * match whatever receiver listens for it.
     */
    private static final String ACTION_SHOULD_UPDATE_UI = "ACTION_SHOUD_UPDATE_UI";
    private static final String ACTION_SHOULD_UPDATE_STATUS = "ACTION_SHOULD_UPDATE_STATUS";
    private View mOpen;
    private View mClose;
    private AsyncTaskManager mAsyncTaskManager;
    private View mStop;

    /**
     * Stores the device in the arguments bundle, which the fragment manager keeps when it
     * recreates the fragment, so onCreate can always read it back.
     */
    public static ShutterControlsFragment newInstance(Device device) {

        ShutterControlsFragment fragment = new ShutterControlsFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);

        return fragment;
    }

    private Device mDevice;
    private DeviceShouldUpdateStatus mDeviceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = getArguments().getParcelable(ARG_DEVICE);
        // newInstance puts nothing under ARG_LISTENER, so this is null unless a caller adds a
        // Serializable listener to the arguments itself.
        mDeviceListener = (DeviceShouldUpdateStatus) getArguments().getSerializable(ARG_LISTENER);
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
    }

    /**
     * Sends the UI-update request immediately, then posts the status request on a Handler tied to
     * the calling thread's looper. Fresh status is therefore asked for only once shutter_loop_time
     * has passed. getActivity inside the runnable is evaluated when it fires, not when it is
     * posted.
     */
    private void askForUpdate() {
        Intent broadcast = new Intent(ACTION_SHOULD_UPDATE_UI);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
        Handler handler = new Handler();
        Runnable action = new Runnable() {
            @Override
            public void run() {
                Intent broadcast = new Intent(ACTION_SHOULD_UPDATE_STATUS);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
            }
        };
        handler.postDelayed(action, getResources().getInteger(R.integer.shutter_loop_time));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_controls_shutter, container, false);
        mOpen = root.findViewById(R.id.open_shutter);
        mOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callable is final so the callback can hand the same command to refreshToken
                // on a token error. askForUpdate runs whether the command succeeded or not.
                final EasylinkProvider.Callable<Void> callable = EasylinkProvider.sendCmd(mDevice, Device.Command.SHUTTER_OPEN);
                mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> result) {
                        if (result.error == EasylinkProvider.ERROR_TOKEN) {
                            EasyLinkLoaderCallback.refreshToken(getContext(), callable);
                        }
                        askForUpdate();
                    }
                });
            }
        });
        mStop = root.findViewById(R.id.stop_shutter);
        mStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the open button, with the stop command.
                final EasylinkProvider.Callable<Void> callable = EasylinkProvider.sendCmd(mDevice, Device.Command.SHUTTER_STOP);
                mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> result) {
                        if (result.error == EasylinkProvider.ERROR_TOKEN) {
                            EasyLinkLoaderCallback.refreshToken(getContext(), callable);
                        }
                        askForUpdate();
                    }
                });
            }
        });
        mClose = root.findViewById(R.id.close_shutter);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow again, with the close command.
                final EasylinkProvider.Callable<Void> callable = EasylinkProvider.sendCmd(mDevice, Device.Command.SHUTTER_CLOSE);
                mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> result) {
                        if (result.error == EasylinkProvider.ERROR_TOKEN) {
                            EasyLinkLoaderCallback.refreshToken(getContext(), callable);
                        }
                        askForUpdate();
                    }
                });
            }
        });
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
     * Left empty, so the open and close states here change only when a real status arrives.
     */
    @Override
    public void onDeviceUIUpdate() {

    }

    @Override
    public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
        // Skipped when the device type has no reader factory. Otherwise the factory must produce a
        // ShutterReader, or the cast below throws.
        if (mDevice != null && mDevice.getType().getStatusReaderFactory() != null) {
            DeviceStatus.ShutterReader reader = (DeviceStatus.ShutterReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus);
            // FORWARD lights open and BACKWARD lights close. Any other motor status leaves both
            // buttons unlit.
            mOpen.setActivated(reader.getStatus() == DeviceStatus.ShutterReader.ShutterMotorStatus.FORWARD);
            mClose.setActivated(reader.getStatus() == DeviceStatus.ShutterReader.ShutterMotorStatus.BACKWARD);
        }
    }
}
