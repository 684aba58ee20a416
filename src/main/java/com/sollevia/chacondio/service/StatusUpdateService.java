/*
 * Polls home-automation devices and thermostats on a background HandlerThread, caches each
 * successful status in concurrent maps, and announces it to in-process receivers through
 * LocalBroadcastManager. The first bound client queues a full poll, and the last unbinding client
 * clears the queue and lowers the shared mUpdateDevices flag. onStartCommand queues a targeted
 * refresh of a caller-supplied list by category. Messages run one at a time on one looper, and the
 * loops check the flag between network calls so a stop can cut a pass short. A pass that ends with
 * the flag still set sends a loading-finish broadcast carrying its category.
 */
package com.sollevia.chacondio.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.sollevia.chacondio.ChaconDioApplication;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.DeviceStatus;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class StatusUpdateService extends Service {

	/**
	 * Static and public, so it is shared across instances and visible to other classes; every
	 * handled message sets it true, and stopUpdateDeviceStatus clears it, which breaks the loops
	 * at their next check and suppresses the loading-finish broadcast.
	 */
	public static final AtomicBoolean mUpdateDevices = new AtomicBoolean(false);

	/**
	 * The action strings are private, so receivers can only subscribe through the static register
	 * methods below, which use the matching filters.
	 */
	private static final String ACTION_DEVICE_UPDATED = "ACTION_DEVICE_UPDATED";
	public static final String ARG_DEVICE_ID = "ARG_DEVICE_ID";
	public static final String ARG_DEVICE_STATUS = "ARG_DEVICE_STATUS";
	public static final String ARG_UPDATE_TYPE = "UPDATE_TYPE";
	public static final String ARG_DEVICES_ARRAY = "ARG_DEVICES_ARRAY";

	private static final String ACTION_THERMOSTAT_UPDATED = "ACTION_THERMOSTAT_UPDATED";
	public static final String ARG_THERMOSTAT_ID = "ARG_THERMOSTAT_ID";
	public static final String ARG_THERMOSTAT_STATUS = "ARG_THERMOSTAT_STATUS";

	public static final String ACTION_LOADING_FINISH = "ACTION_LOADING_FINISH";
	public static final String ARG_DEVICE_TYPE = "ARG_DEVICE_TYPE";


	private static final IntentFilter mDeviceStatusUpdateIntentFilter = new IntentFilter(ACTION_DEVICE_UPDATED);
	private static final IntentFilter mThermostatStatusUpdateIntentFilter = new IntentFilter(ACTION_THERMOSTAT_UPDATED);
	private static final IntentFilter mLoadingFinish = new IntentFilter(ACTION_LOADING_FINISH);

	private static final int UPDATE_SLEEP_TIME = 1000;
	private static final int UPDATE_LOOP_SLEEP_TIME = 1000;

	/**
	 * Code 1 runs the full poll queued on first bind; code 2 carries the category and list copied
	 * from a start intent.
	 */
	public static final int MSG_UPDATE_DEVICES_STATUS = 1;
	public static final int MSG_UPDATE_DEVICES_STATUS_LIST = 2;

	/**
	 * Values read from ARG_UPDATE_TYPE and echoed back as ARG_DEVICE_TYPE in the loading-finish
	 * broadcast; the full poll uses -1, which is none of these.
	 */
	public static final int UPDATE_LIGHTNING = 0;
	public static final int UPDATE_SHUTTER = 1;
	public static final int UPDATE_HEATING = 2;
	public static final int UPDATE_ALL = 3;

	/**
	 * Delays in milliseconds: IOS_UPDATE_SLEEP_TIME is the wait between asking a device to refresh
	 * and reading its status, IOS_UPDATE_LOOP_TIME the pause after each list item.
	 */
	public static final int IOS_UPDATE_LOOP_TIME = 750;
	public static final int IOS_UPDATE_SLEEP_TIME = 500;

    public static final String ARG_LOOP_TIME = "ARG_LOOP_TIME";
    public static final String ARG_SLEEP_TIME = "ARG_SLEEP_TIME";
    public static final String ARG_MSG = "ARG_MSG";

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Created in onCreate; every method that posts to mServiceHandler relies on onCreate having
	 * run first.
	 */
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;

	/**
	 * Only its 0 to 1 and 1 to 0 transitions matter: they start and stop polling.
	 */
	private int mClientCounter = 0;
	/**
	 * Written by the handler thread and read by bound clients through the getters, hence
	 * concurrent maps; entries are overwritten but never removed.
	 */
	private Map<String, DeviceStatus> mDevicesStatus = new ConcurrentHashMap<String, DeviceStatus>();
	private Map<Integer, ThermostatStatus> mThermostatsStatus = new ConcurrentHashMap<Integer, ThermostatStatus>();

	@Override
	public void onCreate() {
		// Network calls and sleeps run on this background thread, and its single looper runs
		// messages one at a time, so a queued message waits until the current pass finishes or
		// breaks.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY restarts can deliver a null intent, which queues nothing. A missing
		// ARG_UPDATE_TYPE reads as UPDATE_LIGHTNING.
		if (intent != null) {
			// Copies only the category and the list into a fresh Bundle; the handler reads nothing
			// else from the intent.
			Bundle bundle = new Bundle();
			bundle.putInt(ARG_UPDATE_TYPE, intent.getIntExtra(ARG_UPDATE_TYPE, UPDATE_LIGHTNING));
			bundle.putParcelableArrayList(ARG_DEVICES_ARRAY, intent.getParcelableArrayListExtra(ARG_DEVICES_ARRAY));
			Message message = new Message();
			message.what = MSG_UPDATE_DEVICES_STATUS_LIST;
			message.setData(bundle);
			mServiceHandler.sendMessage(message);
		}
		return START_STICKY;
	}

	/**
	 * Drops only pending list refreshes; a running pass, a queued full poll and the flag are left
	 * as they are.
	 */
	public void removeQueue() {
		mServiceHandler.removeMessages(MSG_UPDATE_DEVICES_STATUS_LIST);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the background loop; queued messages are discarded, but a pass already inside
		// handleMessage runs on until it returns.
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		incrementClientCounter();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		decrementClientCounter();
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		incrementClientCounter();
	}

	/**
	 * Hands in-process clients this instance, so they can read cached statuses and call
	 * stopUpdateDeviceStatus directly.
	 */
	public class LocalBinder extends Binder {
		public StatusUpdateService getService() {
			return StatusUpdateService.this;
		}
	}

	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Re-raises the flag at the start of every message, so a stop only affects the pass in
			// progress and whatever it removed from the queue.
			mUpdateDevices.set(true);
			switch (msg.what) {
				case MSG_UPDATE_DEVICES_STATUS:
					Response<List<Thermostat>> thermostatsResponse = EasylinkProvider.getThermostats().call();
					// A null response, missing data or non-zero error skips the whole thermostat
					// group; the device group below is still polled.
					if (thermostatsResponse != null && thermostatsResponse.data != null && thermostatsResponse.error == 0) {
						for (Thermostat thermostat : thermostatsResponse.data) {
							if (!mUpdateDevices.get()) break;
							if (thermostat.isUsed()) {
								Response<ThermostatStatus> thermostatStatusResponse = EasylinkProvider.getThermostatStatus(thermostat.getId()).call();
								if (thermostatStatusResponse.data != null && thermostatStatusResponse.error == 0) {
									mThermostatsStatus.put(thermostat.getId(), thermostatStatusResponse.data);
									broadcastThermostatStatusUpdate(thermostat.getId(), thermostatStatusResponse.data);
								}
							}
						}
					}

					Response<List<Device>> devicesResponse = EasylinkProvider.getDevices().call();
					if (devicesResponse != null && devicesResponse.data != null && devicesResponse.error == 0) {
						for (Device device : devicesResponse.data) {
							if (!mUpdateDevices.get()) break;
							// Only device types with a status reader factory are refreshed and
							// read; all others are skipped in both sweeps.
							if (device.getType().getStatusReaderFactory() != null) {
								EasylinkProvider.refreshDeviceStatus(device).call();
							} 
						}
						// One shared pause after all refresh requests, rather than one per device:
						// ten eligible devices cost a single 500 ms wait here.
						try {
							Thread.sleep(IOS_UPDATE_SLEEP_TIME);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						for (Device device : devicesResponse.data) {
							if (!mUpdateDevices.get()) break;
							if (device.getType().getStatusReaderFactory() != null) {
								Response<DeviceStatus> deviceStatusResponse = EasylinkProvider.getDeviceStatus(device).call();
								if (deviceStatusResponse.data != null && deviceStatusResponse.error == 0) {
									mDevicesStatus.put(device.getId(), deviceStatusResponse.data);
									broadcastDeviceStatusUpdate(device.getId(), deviceStatusResponse.data);
								}
							}
						}
					}
					// Sent even when both list calls failed, but not when a stop cleared the flag
					// midway; -1 tells receivers this was the full poll.
					if (mUpdateDevices.get()) broadcastLoadingFinish(-1);
					break;
				case MSG_UPDATE_DEVICES_STATUS_LIST:
					Bundle bundle = msg.getData();
					// A missing key reads as 0, that is UPDATE_LIGHTNING; an unknown value hits
					// default, does nothing and sends no finish broadcast.
					int updateType = bundle.getInt(ARG_UPDATE_TYPE);
					switch (updateType){
						case UPDATE_LIGHTNING:
							// Lighting, shutter and all take the same device path and differ only
							// in the category echoed back when it finishes.
							ArrayList<Device> lightDevices = bundle.getParcelableArrayList(ARG_DEVICES_ARRAY);
							updateAndRefreshDevices(lightDevices, IOS_UPDATE_SLEEP_TIME, UPDATE_LIGHTNING);
							break;
						case UPDATE_SHUTTER:
							ArrayList<Device> shutterDevices = bundle.getParcelableArrayList(ARG_DEVICES_ARRAY);
							updateAndRefreshDevices(shutterDevices, IOS_UPDATE_SLEEP_TIME, UPDATE_SHUTTER);
							break;
						case UPDATE_HEATING:
							// Heating reads the same ARG_DEVICES_ARRAY extra, but as thermostats.
							ArrayList<Thermostat> thermostats = bundle.getParcelableArrayList(ARG_DEVICES_ARRAY);
							updateAndRefreshThermostats(thermostats, IOS_UPDATE_SLEEP_TIME);
							break;
						case UPDATE_ALL:
							ArrayList<Device> allDevice = bundle.getParcelableArrayList(ARG_DEVICES_ARRAY);
							updateAndRefreshDevices(allDevice, IOS_UPDATE_SLEEP_TIME, UPDATE_ALL);
							break;
						default: break;
					}
					break;
			}
		}
	}

	/**
	 * Per eligible device: request a refresh, wait sleeptime, read and cache the status, broadcast
	 * it, then pause IOS_UPDATE_LOOP_TIME. Four eligible devices with sleeptime 500 take at least
	 * 4 × (500 + 750) = 5000 ms plus call time. A null list returns with no finish broadcast,
	 * while an empty list sends it at once.
	 */
	private void updateAndRefreshDevices(ArrayList<Device> devices, int sleeptime, int refreshType){
		if (devices == null) {
			return;
		}
		for (int i = 0; i < devices.size(); i++) {
			Device device = devices.get(i);
			if (!mUpdateDevices.get()) break;
			if (device.getType().getStatusReaderFactory() != null) {
				EasylinkProvider.refreshDeviceStatus(device).call();
				try {
					Thread.sleep(sleeptime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The second flag check lets a stop during the wait skip the status read.
				if (!mUpdateDevices.get()) break;
				if (device.getType().getStatusReaderFactory() != null) {
					Response<DeviceStatus> deviceStatusResponse = EasylinkProvider.getDeviceStatus(device).call();
					if (deviceStatusResponse.data != null && deviceStatusResponse.error == 0) {
						mDevicesStatus.put(device.getId(), deviceStatusResponse.data);
						broadcastDeviceStatusUpdate(device.getId(), deviceStatusResponse.data);
					}
				}
				try {
					Thread.sleep(IOS_UPDATE_LOOP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (mUpdateDevices.get()) {
			broadcastLoadingFinish(refreshType);
		}
	}

	/**
	 * Unlike the device path, the 750 ms pause follows every thermostat, used or not: three
	 * thermostats with one unused still take 2250 ms of sleep.
	 */
	private void updateAndRefreshThermostats (Collection<Thermostat> thermostats, int sleeptime){
		if (thermostats == null) {
			return;
		}
		for (Thermostat thermostat : thermostats) {
			if (!mUpdateDevices.get()) break;
			if (thermostat.isUsed()) {
				Response<ThermostatStatus> thermostatStatusResponse = EasylinkProvider.getThermostatStatus(thermostat.getId()).call();
				if (thermostatStatusResponse.data != null && thermostatStatusResponse.error == 0) {
					mThermostatsStatus.put(thermostat.getId(), thermostatStatusResponse.data);
					broadcastThermostatStatusUpdate(thermostat.getId(), thermostatStatusResponse.data);
				}
			}
			try {
				Thread.sleep(IOS_UPDATE_LOOP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mUpdateDevices.get()) {
			broadcastLoadingFinish(UPDATE_HEATING);
		}
	}
	/**
	 * Receivers registered here hear only ACTION_LOADING_FINISH, whose ARG_DEVICE_TYPE extra is
	 * the finished category or -1.
	 */
	public static void registerLoadingFinishReceiver(BroadcastReceiver broadcastReceiver) {
		LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).registerReceiver(broadcastReceiver, mLoadingFinish);
	}

	public static void unRegisterLoadingFinishReceiver(BroadcastReceiver broadcastReceiver){
		// LocalBroadcastManager.unregisterReceiver removes the receiver from every filter it
		// holds, so a receiver shared with another action stops hearing that one too.
		LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).unregisterReceiver(broadcastReceiver);
	}

	public static void registerDeviceStatusUpdateReceiver(BroadcastReceiver broadcastReceiver) {
		LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).registerReceiver(broadcastReceiver, mDeviceStatusUpdateIntentFilter);
	}

	public static void unregisterDeviceStatusUpdateReceiver(BroadcastReceiver broadcastReceiver) {
		LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process see it; receivers read
	 * ARG_DEVICE_ID and ARG_DEVICE_STATUS.
	 */
	private void broadcastDeviceStatusUpdate(String deviceId, DeviceStatus deviceStatus) {
		Intent intent = new Intent(ACTION_DEVICE_UPDATED);
		intent.putExtra(ARG_DEVICE_ID, deviceId);
		intent.putExtra(ARG_DEVICE_STATUS, deviceStatus);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
	private void broadcastLoadingFinish(int deviceType) {
		Intent intent = new Intent(ACTION_LOADING_FINISH);
		intent.putExtra(ARG_DEVICE_TYPE, deviceType);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	public static void registerThermostatStatusUpdateReceiver(BroadcastReceiver broadcastReceiver) {
		LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).registerReceiver(broadcastReceiver, mThermostatStatusUpdateIntentFilter);
	}

	public static void unregisterThermostatStatusUpdateReceiver(BroadcastReceiver broadcastReceiver) {
		LocalBroadcastManager.getInstance(ChaconDioApplication.getApplication()).unregisterReceiver(broadcastReceiver);
	}

	private void broadcastThermostatStatusUpdate(int thermostatId, ThermostatStatus thermostatStatus) {
		Intent intent = new Intent(ACTION_THERMOSTAT_UPDATED);
		intent.putExtra(ARG_THERMOSTAT_ID, thermostatId);
		intent.putExtra(ARG_THERMOSTAT_STATUS, thermostatStatus);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Returns the last successful status, or null if none has been fetched yet; the value may be
	 * stale once polling stops.
	 */
	public DeviceStatus getDeviceStatus(String deviceId) {
		return mDevicesStatus.get(deviceId);
	}

	/**
	 * The int id is boxed for the lookup, matching how updateAndRefreshThermostats and the full
	 * poll store keys.
	 */
	public ThermostatStatus getThermostatStatus(int thermostatId) {
		return mThermostatsStatus.get(thermostatId);
	}

	private void incrementClientCounter() {
		// The first client queues the full poll; later clients only raise the count.
		if (mClientCounter == 0) startUpdateDeviceStatus();
		mClientCounter++;
	}

	private void decrementClientCounter() {
		// Stops polling when the last client leaves; the count then drops to 0, so the next bind
		// starts again.
		if (mClientCounter == 1) stopUpdateDeviceStatus();
		mClientCounter--;
	}

	private void startUpdateDeviceStatus() {
		// The message is queued before the flag is set; handleMessage sets the flag again itself,
		// so either order leaves it true when the pass begins.
		mServiceHandler.sendEmptyMessage(MSG_UPDATE_DEVICES_STATUS);
		mUpdateDevices.set(true);
	}

	public void stopUpdateDeviceStatus() {
		// Clears every queued message of both kinds first, so none is taken after the flag is
		// cleared. A message already running stops at its next flag check.
		mServiceHandler.removeCallbacksAndMessages(null);
		mUpdateDevices.set(false);
	}
	
	
}
