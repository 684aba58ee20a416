/*
 * Shows a door sensor's state for one device in a single text view. newInstance stores the device
 * in the fragment arguments and onCreate reads it back. When a status update arrives, the device
 * type's reader factory turns the status into a door reader, and the reader's status supplies the
 * string resource to display. Updates must arrive only after onCreateView has set the text view.
 */
package com.sollevia.chacondio.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollevia.chacondio.R;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;

public class DoorSensorStatusFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

    public static final String ARG_LISTENER = "ARG_LISTENER";

    private static final String ARG_DEVICE = "ARG_DEVICE";
    private Device mDevice;
    private TextView mDoorStatus;

    public static DoorSensorStatusFragment newInstance(Device device) {
        DoorSensorStatusFragment fragment = new DoorSensorStatusFragment();

        Bundle bundle = new Bundle();
        // The device goes into the arguments bundle rather than a field, so it is still there when
        // the framework recreates the fragment.
        bundle.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = getArguments().getParcelable(ARG_DEVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_status_door, container, false);

        mDoorStatus = (TextView) root.findViewById(R.id.door_status);

        return root;
    }

    @Override
    public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
        if (mDevice != null) {
            // The cast assumes this device's type produces a DoorReader for the given status.
            DeviceStatus.DoorReader reader = (DeviceStatus.DoorReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus);
            mDoorStatus.setText(reader.getStatus().getTextResId());
        }
    }

    @Override
    public void onDeviceUIUpdate() {

    }
}
