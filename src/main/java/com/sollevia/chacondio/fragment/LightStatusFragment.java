/*
 * Shows a light's on/off image and sends switch commands when the image is tapped. The device
 * comes from the fragment arguments, and a private AsyncTaskManager, started in onStart and
 * stopped in onStop, runs the commands. A tap first broadcasts ACTION_SHOUD_UPDATE_UI so
 * onDeviceUIUpdate can flip the image before the server answers, and then sends the command. When
 * the command completes, ACTION_SHOULD_UPDATE_STATUS is broadcast, either through a token refresh
 * or after a delay. The real status arrives in onDeviceStatusUpdated, which sets the image and
 * isEnabled from a switch reader.
 */
package com.sollevia.chacondio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.chacondio.loader.EasyLinkLoaderCallback;

/**
 * Displays the on/off status of a light and lets the user switch it.
 */
public class LightStatusFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate{

    private static final String ACTION_SHOULD_UPDATE_STATUS = "ACTION_SHOULD_UPDATE_STATUS";
    private static final String ACTION_SHOULD_UPDATE_UI = "ACTION_SHOUD_UPDATE_UI";
    private static final String ARG_DEVICE = "ARG_DEVICE";
    public static final String ARG_LISTENER = "ARG_LISTENER";
    private AsyncTaskManager mAsyncTaskManager;
    private Device mDevice;
    /**
     * Null until the first status arrives, so a tap before then sends TOGGLE.
     */
    private DeviceStatus.SwitchReader mReader;
    private SwipeRefreshLayout mRefresh;
    private ImageView mImage;
    /**
     * Tracks which image is shown: onDeviceUIUpdate flips it on each tap, and
     * onDeviceStatusUpdated sets it back from the real status.
     */
    private boolean isEnabled = false;

    public static LightStatusFragment newInstance(Device device) {
        LightStatusFragment instance = new LightStatusFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        instance.setArguments(args);
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = getArguments().getParcelable(ARG_DEVICE);
        // Created in onCreate with the fragment manager; its onStart and onStop calls follow this
        // fragment's lifecycle.
        mAsyncTaskManager = new AsyncTaskManager(getFragmentManager());
    }

    @Override
    public void onStart(){
        super.onStart();
        mAsyncTaskManager.onStart(getActivity());
    }

    @Override
    public void onStop(){
        super.onStop();
        mAsyncTaskManager.onStop(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_status_light, container, false);


        mImage = (ImageView) view.findViewById(R.id.light_image);
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TOGGLE is the fallback when no status has been read. Otherwise the opposite of
                // the last known state is sent explicitly, so a reader showing on gives OFF.
                Device.Command cmd = Device.Command.TOGGLE;
                if(mReader != null) {
                    if(mReader.isOn()) {
                        cmd = Device.Command.OFF;
                    } else {
                        cmd = Device.Command.ON;
                    }
                }
                // The image changes before the command is sent, so the user sees feedback without
                // waiting for the server.
                updateUI();
                // Final so that the same callable can be passed to refreshToken and sent again
                // after a token error.
                final EasylinkProvider.Callable callable = EasylinkProvider.sendCmd(mDevice, cmd);
                mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
                    @Override
                    public void onPostExecute(Response<Void> voidResponse) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ACTION_SHOULD_UPDATE_STATUS);
                                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
                                bm.sendBroadcast(intent);
                            }
                        };
                        // On 401 the token is refreshed and r is passed along with the callable.
                        if (voidResponse.error == EasylinkProvider.ERROR_TOKEN) {
                            EasyLinkLoaderCallback.refreshToken(getContext(), callable, r);
                        } else {
                            Handler handler = new Handler();
                            // Otherwise status is requested again after lightning_loop_time
                            // milliseconds, not right away.
                            handler.postDelayed(r, getResources().getInteger(R.integer.lightning_loop_time));
                        }
                    }
                });
            }
        });
        mRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe only asks for a fresh status; the spinner is stopped in
                // onDeviceStatusUpdated.
                Intent intent = new Intent(ACTION_SHOULD_UPDATE_STATUS);
                LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
                bm.sendBroadcast(intent);
            }
        });
        return view;
    }

    private void updateUI() {
        Intent intent = new Intent(ACTION_SHOULD_UPDATE_UI);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        bm.sendBroadcast(intent);
    }

    @Override
    public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
        // The spinner stops even when no reader can be built for this device type.
        mRefresh.setRefreshing(false);
        if (mDevice != null && mDevice.getType().getStatusReaderFactory() != null) {
            // The cast assumes that a light's reader factory produces a SwitchReader; any other
            // reader type throws here.
            mReader = ((DeviceStatus.SwitchReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus));
            mImage.setImageResource(mReader.isOn()?R.drawable.icon_big_light_on: R.drawable.icon_big_light_off);
            // isEnabled is set from the real state, so the next optimistic flip starts from the
            // actual state.
            isEnabled = mReader.isOn();
        }

    }

    @Override
    public void onDeviceUIUpdate(){
        // Shows the opposite of the current state: with the light on, isEnabled is true, so a tap
        // shows the off image and sets isEnabled to false.
        mImage.setImageResource(isEnabled?R.drawable.icon_big_light_off: R.drawable.icon_big_light_on);
        isEnabled = !isEnabled;
    }
}
