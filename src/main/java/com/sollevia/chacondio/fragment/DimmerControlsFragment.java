/*
 * Shows on, off and dim controls for one dimmer device and turns user input into device commands
 * run through an AsyncTaskManager. Each control first pauses the parent DeviceFragment's status
 * loader and sends its command. When the response reports ERROR_TOKEN, it passes the same callable
 * to EasyLinkLoaderCallback.refreshToken. It then schedules a delayed local broadcast asking for a
 * status update. Incoming device status sets the seek bar, the isEnabled flag and the button
 * states, while onDeviceUIUpdate flips the shown state locally without device data. The task
 * manager is started in onCreateView and stopped in onDestroyView, so commands are tied to the
 * life of the view.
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
import android.widget.SeekBar;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.interfaces.DeviceShouldUpdateStatus;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

public class DimmerControlsFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

    /**
     * Action names for broadcasts sent through LocalBroadcastManager, so only receivers registered
     * in this app process get them; askForUpdate sends the status one and updateUI sends the UI
     * one.
     */
    private static final String ACTION_SHOULD_UPDATE_STATUS = "ACTION_SHOULD_UPDATE_STATUS";
    private static final String ACTION_SHOULD_UPDATE_UI = "ACTION_SHOUD_UPDATE_UI";

    private static final String ARG_DEVICE = "ARG_DEVICE";
    /**
     * Public so a caller can put a DeviceShouldUpdateStatus into the arguments; newInstance stores
     * only the device, so without that extra step the listener read in onCreate is null.
     */
    public static final String ARG_LISTENER = "ARG_LISTENER";

    private Button mOn;
    private Button mOff;

    private AsyncTaskManager mAsyncTaskManager;
    private Device mDevice;
    private SeekBar mSeekBar;

    /**
     * Whether the controls currently show the light as on: onDeviceStatusUpdated sets it from real
     * status, onDeviceUIUpdate inverts it, and the seek bar callbacks read it to decide whether a
     * UI broadcast is needed.
     */
    private boolean isEnabled=false;
    private DeviceShouldUpdateStatus mDeviceListener;

    private View.OnClickListener mOnOnClickListener;
    private View.OnClickListener mOffOnClickListener;

    /**
     * The device travels in the arguments bundle, so it is still there when the system recreates
     * the fragment, and onCreate reads it back from there.
     */
    public static DimmerControlsFragment newInstance(Device device) {
        DimmerControlsFragment fragment = new DimmerControlsFragment();
        Bundle args = new Bundle();

        args.putParcelable(ARG_DEVICE, device);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = getArguments().getParcelable(ARG_DEVICE);
        mDeviceListener = (DeviceShouldUpdateStatus) getArguments().getSerializable(ARG_LISTENER);
        // Built here, before the click listeners below that capture it, and started only later in
        // onCreateView once the view exists.
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

        mOnOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeviceFragment) getParentFragment()).pauseDeviceStatusLoader();
                final EasylinkProvider.Callable callable = EasylinkProvider.sendCmd(mDevice, Device.Command.ON);
                mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> result) {
                        // The failed callable itself is handed to refreshToken, and the status
                        // request below runs whether or not the command failed.
                        if (result.error == EasylinkProvider.ERROR_TOKEN){
                            EasyLinkLoaderCallback.refreshToken(getContext(), callable);
                        }
                        askForUpdate();
                    }
                });

            }
        };



        mOffOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeviceFragment) getParentFragment()).pauseDeviceStatusLoader();

                final EasylinkProvider.Callable callable = EasylinkProvider.sendCmd(mDevice, Device.Command.OFF);
                mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> result) {
                        if (result.error == EasylinkProvider.ERROR_TOKEN){
                            EasyLinkLoaderCallback.refreshToken(getContext(), callable);
                        }
                        askForUpdate();
                    }
                });

            }
        };

    }

    /**
     * The status broadcast is held back by the lightning_loop_time integer resource, in
     * milliseconds as postDelayed takes it, giving the command that long before status is asked
     * for.
     */
    private void askForUpdate() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ACTION_SHOULD_UPDATE_STATUS);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        }, getResources().getInteger(R.integer.lightning_loop_time));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_controls_dimmer, container, false);

        mSeekBar = (SeekBar) root.findViewById(R.id.dimmer_control);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                ((DeviceFragment) getParentFragment()).pauseDeviceStatusLoader();

                // Zero means off and any other value is sent as the level with DIM: releasing the
                // bar at 40 sends DIM with 40, releasing it at 0 sends OFF.
                final int progress = seekBar.getProgress();

                if (progress == 0) {
                    final EasylinkProvider.Callable callable = EasylinkProvider.sendCmd(mDevice, Device.Command.OFF);
                    mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                        @Override
                        public void onPostExecute(Response<Void> result) {
                            if (result.error == EasylinkProvider.ERROR_TOKEN){
                                EasyLinkLoaderCallback.refreshToken(getContext(), callable);
                            }
                            // The UI broadcast goes out at once when the light goes off, and the
                            // status request follows after the delay. The on and off buttons skip
                            // this UI broadcast.
                            if (isEnabled) {
                                updateUI();
                            }
                            askForUpdate();
                        }
                    });
                } else {
                    final EasylinkProvider.Callable callable = EasylinkProvider.sendCmd(mDevice, Device.Command.DIM, (byte) progress);
                    mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                        @Override
                        public void onPostExecute(Response<Void> result) {
                            if (result.error == EasylinkProvider.ERROR_TOKEN){
                                EasyLinkLoaderCallback.refreshToken(getContext(), callable);
                            }
                            // The UI broadcast goes out only when the controls show the light as
                            // off, that is when dimming turns it on; changing the level of a light
                            // already shown as on sends none.
                            if (!isEnabled) {
                                updateUI();
                            }
                            askForUpdate();
                        }
                    });
                }
            }
        });

        mOn = (Button) root.findViewById(R.id.switch_control_on);
        mOn.setOnClickListener(mOnOnClickListener);


        mOff = (Button) root.findViewById(R.id.switch_control_off);
        mOff.setOnClickListener(mOffOnClickListener);


        // register to async task & start all tasks, if any
        mAsyncTaskManager.onStart(getActivity());

        return root;
    }

    private void updateUI() {
        Intent intent = new Intent(ACTION_SHOULD_UPDATE_UI);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // unregister to async task
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {

        if (mDevice != null) {
            final Device device = mDevice;
            // Only device types whose status reader is the dimmer one are handled, which makes the
            // cast to DimmerReader valid; any other status is ignored.
            if (device.getType().getStatusReaderFactory() == Device.StatusReaderFactory.DIMMER) {
                final DeviceStatus.DimmerReader reader = (DeviceStatus.DimmerReader) device.getType().getStatusReaderFactory()
                        .createReader(deviceStatus);

                // An off light shows 0 on the bar even if a dim level is reported, so the bar
                // never shows a partial level for an off device.
                mSeekBar.setProgress(reader.isOn() ? reader.getDimmerValue() : 0);
                isEnabled = reader.isOn();
                mOn.setActivated(reader.isOn());
                mOff.setActivated(!reader.isOn());
            }
        }


    }

    /**
     * Flips the shown state without device data. When off it shows on at the bar's level (100 if
     * the bar is at 0), and when on it shows off at 0. Two calls return to the start.
     */
    @Override
    public void onDeviceUIUpdate() {
        mSeekBar.setProgress(isEnabled ? 0 : (mSeekBar.getProgress() > 0 ? mSeekBar.getProgress() : 100));
        mOn.setActivated(!isEnabled);
        mOff.setActivated(isEnabled);

        // The flag is flipped last because the three lines above read its old value: starting from
        // on, they set progress 0, deactivate on and activate off.
        isEnabled = !isEnabled;



    }
}
