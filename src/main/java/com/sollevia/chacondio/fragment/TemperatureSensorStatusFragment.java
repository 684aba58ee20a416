/*
 * Shows the temperature reported for a sensor device as text. onDeviceStatusUpdated gets a
 * TemperatureReader from the device type's reader factory and writes its formatted temperature
 * into the view. onDeviceUIUpdate does nothing here.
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

public class TemperatureSensorStatusFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {

    private static final String ARG_DEVICE = "ARG_DEVICE";
    private TextView mTemperature;

    public static final String ARG_LISTENER = "ARG_LISTENER";

    /**
     * Stores the device in the arguments bundle, which the fragment manager keeps across
     * recreation, for onCreate to read back.
     */
    public static TemperatureSensorStatusFragment newInstance(Device device) {
        TemperatureSensorStatusFragment fragment = new TemperatureSensorStatusFragment();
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
        final View root = inflater.inflate(R.layout.fragment_status_temperature, container, false);
        mTemperature = (TextView) root.findViewById(R.id.temperature);
        return root;
    }

    @Override
    public void onDeviceUIUpdate() {

    }

    @Override
    public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
        // Only the device is checked here. The device type must therefore have a reader factory
        // that yields a TemperatureReader, and onCreateView must already have set mTemperature.
        if (mDevice != null) {
            DeviceStatus.TemperatureReader reader = (DeviceStatus.TemperatureReader) mDevice.getType().getStatusReaderFactory().createReader(deviceStatus);
            mTemperature.setText(reader.getTemperatureString());
        }
    }
}
