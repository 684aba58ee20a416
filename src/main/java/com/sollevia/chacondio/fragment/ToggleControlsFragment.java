/*
 * Gives a device a single toggle button that sends the TOGGLE command through a child task
 * manager. Each press pauses the parent DeviceFragment's status loader, sends the command,
 * refreshes the token if the reply says it expired, then broadcasts a local UI-update request
 * right away and a status-update request after a configured delay. The device comes from the
 * arguments set by newInstance, and the task manager is started in onCreateView and stopped in
 * onDestroyView.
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

public class ToggleControlsFragment extends Fragment implements DeviceFragment.DeviceStatusUpdate {
	/**
	 * Public so a caller can add a serializable listener to the arguments; newInstance itself only
	 * stores the device.
	 */
	public static final String ARG_LISTENER = "ARG_LISTENER";
	private static final String ARG_DEVICE = "ARG_DEVICE";
	private Device mDevice;

	//--------------//
	// Device Power //
	//--------------//
	private Button mToggle;
	private View.OnClickListener mToggleOnClickListener;

	//-------------//
	// Broadcasts //
	//-----------//
	/**
	 * Used to ask for a device status update
	 */
	private final static String ACTION_SHOULD_UPDATE_STATUS = "ACTION_SHOULD_UPDATE_STATUS";
	private final static String ACTION_SHOULD_UPDATE_UI = "ACTION_SHOUD_UPDATE_UI";

	//------//
	// Misc //
	//------//
	private AsyncTaskManager mAsyncTaskManager;
	private DeviceShouldUpdateStatus mDeviceListener;

	public static ToggleControlsFragment newInstance(Device device) {
		ToggleControlsFragment fragment = new ToggleControlsFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_DEVICE, device);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on the arguments built by newInstance, since getArguments is read without a
		// check.
		mDevice = getArguments().getParcelable(ARG_DEVICE);
		// Bundle.getSerializable gives null when no listener was put under ARG_LISTENER, and
		// casting null leaves the field null.
		mDeviceListener = (DeviceShouldUpdateStatus) getArguments().getSerializable(ARG_LISTENER);
		mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());

		mToggleOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((DeviceFragment) getParentFragment()).pauseDeviceStatusLoader();
				// Kept final so the same callable can be handed to the token refresh if the box
				// rejects the token.
				final EasylinkProvider.Callable callable = EasylinkProvider.sendCmd(mDevice, Device.Command.TOGGLE);
				mAsyncTaskManager.newTask(callable, new AsyncTaskManager.OnPostExecute<Void>() {
					@Override
					public void onPostExecute(Response<Void> result) {
						if (result.error == EasylinkProvider.ERROR_TOKEN) {
							EasyLinkLoaderCallback.refreshToken(getContext(), callable);
						}
						// The UI broadcast goes out at once, while the status request waits for
						// the loop delay.
						updateUI();
						askForUpdate();
					}
				});
			}
		};
	}

	/**
	 * Broadcasts a request for a status update
	 * after an amount of time defined in {@link R.integer#lightning_loop_time}.
	 */
	private void askForUpdate() {
		// The Handler is tied to the thread running the click callback, so the delayed broadcast
		// runs there too.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(ACTION_SHOULD_UPDATE_STATUS);
				// getActivity is read when the delay ends, not when the request is queued.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		}, getResources().getInteger(R.integer.lightning_loop_time));
	}

	private void updateUI() {
		Intent intent = new Intent(ACTION_SHOULD_UPDATE_UI);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_controls_toggle, container, false);
		mToggle = (Button) root.findViewById(R.id.toggle_control);
		mToggle.setOnClickListener(mToggleOnClickListener);
		// Started here and stopped in onDestroyView, so the manager's lifetime follows the
		// fragment's view.
		mAsyncTaskManager.onStart(getActivity());

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mAsyncTaskManager.onStop(getActivity());
	}

	/**
	 * Both DeviceStatusUpdate callbacks are empty, so status and UI updates from the parent change
	 * nothing here.
	 */
	@Override
	public void onDeviceUIUpdate() {
	}

	@Override
	public void onDeviceStatusUpdated(DeviceStatus deviceStatus) {
	}
}
