/*
 * Finds devices on the local network by UDP broadcast. startDiscovery launches a background
 * DiscoveryRunnable. That thread binds a socket on the subclass's port, rebroadcasts the
 * subclass's message at a fixed interval, and passes each reply to processResponse. New non-null
 * results are stored in mDevices and posted to a Handler, which calls the listener on the thread
 * that built this object. That same Handler carries the stop message, both for an optional time
 * limit and for when the worker ends by itself. Subclasses supply the port, the payload and the
 * reply parsing, and may override the timing and size getters.
 */
package com.sollevia.chacondio.api.provider;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BroadcastDiscovery<T> {

    /**
     * Short receive timeout in milliseconds, so the worker loop checks its running flag at least
     * this often even when no replies come.
     */
    private static final int DEFAULT_SOCKET_READ_TIMEOUT = 300;
    private static final int DEFAULT_SOCKET_SEND_RETRY_DELAY = 3000;

    private static final int DEFAULT_SOCKET_BIND_RETRY_DELAY = 100;
    private static final int DEFAULT_SOCKET_BIND_RETRY_COUNT = 3;
    private static final int DEFAULT_MAX_RESPONSE_SIZE = 1024;
    /**
     * Broadcast target, which can be overridden with the "easylink.discovery.address" system
     * property.
     */
    private static final String LOCAL_BROADCAST_ADDRESS = System.getProperty("easylink.discovery.address", "255.255.255.255");

    private static final int MSG_STOP_DISCOVERY = 1;
    private static final int MSG_NOTIFY_DISCOVERY = 2;

    private WifiManager mWifiManager;

    /**
     * Replaced with a fresh list on each start. It is written by the worker thread and read by
     * callers on other threads.
     */
    private volatile CopyOnWriteArrayList<T> mDevices = new CopyOnWriteArrayList<T>();

    /**
     * Built with the looper of the constructing thread, so that thread must have one, and every
     * listener callback runs on it.
     */
    private final Handler mHandler;
    
    /**
     * Non-null while a discovery run is active, and used as the guard against starting twice.
     */
    private DiscoveryRunnable mDiscoveryRunnable = null;
    private Listener<T> mListener;

    public BroadcastDiscovery(Context context, Listener<T> listener) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mHandler = new Handler(new HandlerCallback());
        setListener(listener);
    }

    public BroadcastDiscovery(Context context) {
        this(context, null);
    }

	public void setListener(Listener<T> listener) {
        mListener = listener;
	}
    
    public void startDiscovery() {
        startDiscovery(0);
    }
    
    /**
     * Does nothing if a run is already active. A timeLimit in milliseconds greater than 0
     * schedules an automatic stop; 0 or less runs until stopDiscovery is called. For example,
     * startDiscovery(10000) stops itself after ten seconds.
     */
    public void startDiscovery(int timeLimit) {
        if (mDiscoveryRunnable == null) {
            mDevices = new CopyOnWriteArrayList<T>();
            mDiscoveryRunnable = new DiscoveryRunnable();
            new Thread(mDiscoveryRunnable).start();
            if (timeLimit > 0) {
                mHandler.sendEmptyMessageDelayed(MSG_STOP_DISCOVERY, timeLimit);
            }
            if (mListener != null) {
                mListener.onDiscoveryStarted();
            }
        }
    }

    /**
     * Only clears the worker's flag. The thread ends by itself within about one read timeout.
     * Removing all queued messages also drops device notifications that have not been delivered
     * yet.
     */
    public void stopDiscovery() {
        if (mDiscoveryRunnable != null) {
            mDiscoveryRunnable.stop();
            mDiscoveryRunnable = null;
            mHandler.removeCallbacksAndMessages(null);
            if (mListener != null) {
                mListener.onDiscoveryStopped();
            }
        }
    }
    
    public void restartDiscovery() {
        if (isRunning()) {
            stopDiscovery();
        }
        startDiscovery();
    }
    
    /**
     * Read-only view of the current list. A later restart swaps in a new list, so a view taken
     * earlier keeps showing the old run's devices.
     */
    public List<T> getDiscoveredDevices() {
        return Collections.unmodifiableList(mDevices);
    }

    public boolean isRunning() {
        return mDiscoveryRunnable != null && mDiscoveryRunnable.isRunning();
    }
    
    protected int getSocketReadTimeOut() {
        return DEFAULT_SOCKET_READ_TIMEOUT;
    }

    protected int getSocketSendRetryDelay() {
        return DEFAULT_SOCKET_SEND_RETRY_DELAY;
    }
    
    protected int getSocketBindRetryDelay() {
        return DEFAULT_SOCKET_BIND_RETRY_DELAY;
    }

    protected int getSocketBindRetryCount() {
        return DEFAULT_SOCKET_BIND_RETRY_COUNT;
    }
    
    protected int getMaxResponseSize() {
        return DEFAULT_MAX_RESPONSE_SIZE;
    }

    /**
     * Duplicates are found with equals on T, so subclasses control what counts as the same device.
     * The contains-then-add pair runs only on the worker thread.
     */
    private void addDiscoveredDevices(T device) {
        if (device != null && !mDevices.contains(device)) {
            mDevices.add(device);
            Message msg = Message.obtain(mHandler, MSG_NOTIFY_DISCOVERY, device);
            mHandler.sendMessage(msg);
        }
    }

    protected abstract int getPort();
    protected abstract byte[] getMessage();
    protected abstract T processResponse(String hostAddress, int port, String response);

    private class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
        	boolean handled = false;
            switch (msg.what) {
            case MSG_STOP_DISCOVERY:
                stopDiscovery();
                handled = true;
                break;

            case MSG_NOTIFY_DISCOVERY:
                @SuppressWarnings("unchecked")
				T device = (T)msg.obj;
                if (mListener != null) {
                    mListener.onDeviceDiscovered(device);
                }
                handled = true;
                break;
            default:
                break;
            }

            return handled;
        }
    }

    private class DiscoveryRunnable implements Runnable {

        private volatile boolean mRunning;

        public DiscoveryRunnable() {
            // Set here, not in run, so a stop that comes before the thread runs is kept.
            mRunning = true;
        }

        @Override
        public void run() {
            WifiManager.MulticastLock lock = null;
            DatagramSocket socket = null;
            try {
                // A Wi-Fi multicast lock is held for the whole run. On Android, without it the
                // device may filter out the broadcast replies.
                lock = mWifiManager.createMulticastLock(BroadcastDiscovery.class.getSimpleName());
                lock.setReferenceCounted(false);
                lock.acquire();
                // The count goes up before each attempt, and the error is rethrown once it exceeds
                // the retry count. With the default of 3, that allows up to four bind attempts
                // with 100 ms pauses between them.
                int socketBindCount = 0;
                while (socket == null) {
                    socketBindCount ++;
                    try {
                        socket = new DatagramSocket(getPort());
                        socket.setBroadcast(true);
                    } catch (BindException e) {
                        if (socketBindCount > getSocketBindRetryCount()) {
                            throw e;
                        } else {
                            try {
                                Thread.sleep(getSocketBindRetryDelay());
                            } catch (InterruptedException ie) {
                                // Do nothing
                            }
                        }
                    }
                }

                socket.setSoTimeout(getSocketReadTimeOut());
                long sentTime = 0;
                // A single buffer is reused for every reply. A datagram longer than
                // getMaxResponseSize is cut to that many bytes.
                DatagramPacket readPacket = new DatagramPacket(new byte[getMaxResponseSize()], getMaxResponseSize());
                while (mRunning) {
                    // With sentTime at 0, the first pass sends at once whenever uptime is above
                    // the retry delay. After that the message is repeated every
                    // getSocketSendRetryDelay milliseconds, 3000 by default.
                    if ((SystemClock.elapsedRealtime() - sentTime) > getSocketSendRetryDelay()) {
                        byte[] message = getMessage();
                        DatagramPacket sentPacket = new DatagramPacket(message, message.length,
                            InetAddress.getByName(LOCAL_BROADCAST_ADDRESS), getPort());
                        socket.send(sentPacket);
                        sentTime = SystemClock.elapsedRealtime();
                    }
                    try {
                        socket.receive(readPacket);
                        // Only the received length is decoded, using the platform default charset,
                        // so leftovers from a longer earlier reply are not included.
                        String response = new String(readPacket.getData(), 0, readPacket.getLength());
                        onResponseReceived(readPacket.getAddress().getHostAddress(), readPacket.getPort(), response);
                    } catch (SocketTimeoutException e) {
                        // Do nothing
                    }
                }
            } catch (IOException e) {
                // Do nothing
            } finally {
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
                if (socket != null) {
                    if (socket.isConnected()) {
                        socket.disconnect();
                    }
                    if (socket.isBound()) {
                        socket.close();
                    }
                }
                // If discovery process has be stopped from internal error, we notify it
                if (mRunning) {
                    mHandler.sendEmptyMessage(MSG_STOP_DISCOVERY);
                }
            }
        }

        /**
         * Runs on the worker thread. processResponse returns null for replies it cannot use, and
         * addDiscoveredDevices ignores them.
         */
        private void onResponseReceived(String hostAddress, int port, String response) {
            T device = processResponse(hostAddress, port, response);
            addDiscoveredDevices(device);
        }

        public void stop() {
            mRunning = false;
        }
        
        public boolean isRunning() {
            return mRunning;
        }
    }

    public interface Listener<T> {
        public void onDiscoveryStopped();
        public void onDiscoveryStarted();
        public void onDeviceDiscovered(T device);
    }
}
