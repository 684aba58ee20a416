/*
 * Shows a shutter's position as an image and lets the user pull down to refresh it. A pull shows
 * the progress bar and broadcasts a status-update request. The status then delivered to
 * onDeviceStatusUpdated hides the progress bar, ends the refresh animation and sets the position
 * drawable chosen by a ShutterReader. onDeviceUIUpdate shows the progress bar while a change is
 * pending.
 */
package com.sollevia.chacondio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;

public class ShutterStatusFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

    private static final String ARG_DEVICE = "ARG_DEVICE";

    public static final String ARG_LISTENER = "ARG_LISTENER";

    /**
     * Same action string that the controls fragments post after a command, so a pull-to-refresh
     * and a button press request status the same way.
     */
    private static final String ACTION_SHOULD_UPDATE_STATUS = "ACTION_SHOULD_UPDATE_STATUS";
    private ImageView mShutterPosition;
    private SwipeRefreshLayout mRefresh;
    private ProgressBar mProgressBar;

    public static ShutterStatusFragment newInstance(Device device) {

        ShutterStatusFragment fragment = new ShutterStatusFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);

        return fragment;
    }

    private Device mDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = getArguments().getParcelable(ARG_DEVICE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_status_shutter, container, false);
        mShutterPosition = (ImageView) root.findViewById(R.id.shutter_position);
        mRefresh = (SwipeRefreshLayout) root.findViewById(R.id.refresh);
        // The listener reads mProgressBar only when a refresh fires, which happens after
        // onCreateView has returned, so assigning the field a few lines below is still in time.
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mProgressBar.setVisibility(View.VISIBLE);
                Intent broadcast = new Intent(ACTION_SHOULD_UPDATE_STATUS);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
            }
        });
        mProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        return root;
    }

    @Override
    public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
        // Cleared before the device check, so both indicators stop even when no reader can be
        // built for this device type.
        mProgressBar.setVisibility(View.GONE);
        mRefresh.setRefreshing(false);
        if (mDevice != null && mDevice.getType().getStatusReaderFactory() != null) {
            DeviceStatus.ShutterReader reader = (DeviceStatus.ShutterReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus);
            // The reader decides which drawable matches the reported position, and this view just
            // displays it.
            mShutterPosition.setImageResource(reader.getPositionDrawableResId());
        }
    }

    @Override
    public void onDeviceUIUpdate() {
        // Called when a change is pending. The matching onDeviceStatusUpdated call hides the bar
        // again.
        mProgressBar.setVisibility(View.VISIBLE);
    }


}
