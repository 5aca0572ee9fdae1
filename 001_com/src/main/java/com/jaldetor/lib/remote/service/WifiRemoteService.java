/*
 * Runs as a bound Android service that finds peers on the local network with NSD (DNS-SD),
 * resolves each one, and hands resolved hosts to resolver threads and, through pipes, to client
 * threads. A scan starts with startRemoteDeviceScan, which begins discovery and posts a timeout;
 * each found service goes through resolveService, then onServiceResolved, then startResolver,
 * which filters hosts and starts a WifiRemoteDeviceResolver. Progress is reported to the Handler
 * given through LocalBinder.getService, using message codes 40 (scan started), 41 (scan ended), 42
 * (service accepted) and 43 (service lost). The scanning flag, the resolver list and the host
 * filter are shared by the scan methods and the NSD callbacks.
 */
package com.jaldetor.lib.remote.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.jaldetor.lib.remote.thread.WifiRemoteClient;
import com.jaldetor.lib.remote.thread.WifiRemoteDeviceResolver;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class WifiRemoteService extends Service {
	private static final String TAG = "WifiRemoteService";
	private static final boolean DEBUG_ENABLED = true;

	/**
	 * Passed to discoverServices and compared with each found service's type, so services of any
	 * other type are logged and skipped.
	 */
	private final String SERVICE_TYPE = "_wifiserial._tcp.";

	public class LocalBinder extends Binder {
		/**
		 * Every status message goes to the handler stored here. While it is null, a scan still
		 * runs but no timeout is posted, and startResolver starts no resolvers.
		 */
		public WifiRemoteService getService(Handler handler) {
			mHandler = handler;
			return WifiRemoteService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	private NsdManager nsdManager;
	private Handler mHandler;
	/**
	 * Together with streamsByThread this maps a host to its client thread and that thread to the
	 * write end of its pipe. connectDevice fills both maps, and the disconnect methods remove from
	 * both.
	 */
	private final HashMap<InetAddress, Thread> threadsByAddress = new HashMap<>();
	private final HashMap<Thread, PipedOutputStream> streamsByThread = new HashMap<>();
	/**
	 * Holds resolvers started during the current scan. The list is cleared each time the scan
	 * ends.
	 */
	private final List<Thread> resolverThreads = new ArrayList<>();
	/**
	 * Holds hosts already accepted, so each host is passed on at most once until clearFilterList
	 * or onUnbind empties the list.
	 */
	private final List<InetAddress> filterList = new ArrayList<>();
	/**
	 * Maps a service name to its resolved address, so onServiceLost can report which host left.
	 */
	private final HashMap<String, InetAddress> hostsByName = new HashMap<>();

	private Runnable scanTimeoutTask = null;
	private boolean scanning = false;

	private final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
		@Override
		public void onDiscoveryStarted(String serviceType) {
			LogUtil.log(3, DEBUG_ENABLED, TAG, "Discovery started.");
		}

		@Override
		public void onServiceFound(final NsdServiceInfo serviceInfo) {
			LogUtil.log(3, DEBUG_ENABLED, TAG,
					"Device(service) found." + "(" + serviceInfo + ")");

			// Only services of SERVICE_TYPE are resolved.
			if (serviceInfo.getServiceType().equals(SERVICE_TYPE)) {
				resolveService(serviceInfo);
			} else {
				LogUtil.log(3, DEBUG_ENABLED, TAG,
						"Unsupported Device(service)." + "(" + serviceInfo.getServiceType() + ")");
			}
		}

		@Override
		public void onServiceLost(final NsdServiceInfo serviceInfo) {
			LogUtil.log(3, DEBUG_ENABLED, TAG,
					"Device(service) lost." + "(" + serviceInfo + ")");

			if (DeviceUtil.remoteSupported(serviceInfo.getServiceName())) {
				if (mHandler != null) {
					// The message object is null when the lost service was never resolved, because
					// hostsByName has no entry for its name.
					mHandler.obtainMessage(43, hostsByName.get(serviceInfo.getServiceName())).sendToTarget();
				}
			}
		}

		@Override
		public void onDiscoveryStopped(String serviceType) {
			LogUtil.log(3, DEBUG_ENABLED, TAG,
					"Discovery stopped." + "(" + serviceType + ")");
		}

		@Override
		public void onStartDiscoveryFailed(String serviceType, int errorCode) {
			LogUtil.log(0, DEBUG_ENABLED, TAG,
					"Failed to start discovery!" + "(" + errorCode + ")");
			// Discovery never started, so the flag and the timeout are reset, and 41 is sent just
			// as at a normal scan end.
			scanning = false;
			if (mHandler != null) {
				mHandler.removeCallbacks(scanTimeoutTask);
				mHandler.sendEmptyMessage(41);
			}
		}

		@Override
		public void onStopDiscoveryFailed(String serviceType, int errorCode) {
			LogUtil.log(0, DEBUG_ENABLED, TAG,
					"Failed to stop discovery!" + "(" + errorCode + ")");
			// Retries the stop with the same listener.
			nsdManager.stopServiceDiscovery(this);
		}
	};

	@Override
	public void onCreate() {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "onCreate()");

		super.onCreate();

		if (!initialize()) {
			LogUtil.log(0, true, TAG, "Failed to intialize a service!");
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "onStartCommand()"
				+ " intent=" + intent
				+ ", flags=" + String.format(Locale.US, "0x%08x", flags)
				+ ", startId=" + startId);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "onDestroy()");

		destroy2();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "onConfigurationChanged()"
				+ " newConfig=" + newConfig.toString());

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "onLowMemory()");

		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "onTrimMemory() level=" + level);

		super.onTrimMemory(level);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "onBind()"
				+ " intent=" + intent);

		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "onUnbind()"
				+ " intent=" + intent);

		// Clearing the filter lets the next bound client receive every host again.
		filterList.clear();

		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "onRebind()"
				+ " intent=" + intent);

		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "onTaskRemoved()"
				+ " rootIntent=" + rootIntent);

		super.onTaskRemoved(rootIntent);
	}

	private boolean initialize() {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "initialize()");

		nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);

		return true;
	}

	private void destroy2() {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "destroy()");

		// The scan stops first so no new resolvers start, then each client thread is joined.
		stopRemoteDeviceScan();
		disconnectAllDevices();
	}

	public void startRemoteDeviceScan(final int scan_period) {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "startRemoteDeviceScan()" + 
				" period=" + scan_period);

		// Periods of zero or less are ignored and send no message.
		if (scan_period <= 0) {
			return;
		}

		// A call made while a scan is running does nothing, and its timeout is not rescheduled.
		if (!scanning) {
			// Does what stopRemoteDeviceScan does when the period expires, then drops its own
			// reference.
			scanTimeoutTask = new Runnable() {
				public void run() {
					scanning = false;
					nsdManager.stopServiceDiscovery(discoveryListener);
					stopRemoteDeviceResolvers();

					if (mHandler != null) {
						mHandler.sendEmptyMessage(41);
					}

					scanTimeoutTask = null;
				}
			};

			if (mHandler != null) {
				// The period is in milliseconds, so a period of 10000 ends the scan after 10
				// seconds.
				mHandler.postDelayed(scanTimeoutTask, scan_period);
			}

			// The flag is set before discoverServices, so onStartDiscoveryFailed can reset it.
			scanning = true;
			nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);

			if (mHandler != null) {
				mHandler.sendEmptyMessage(40);
			}
		}
	}

	public void stopRemoteDeviceScan() {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "stopRemoteDeviceScan()");

		if (scanning) {
			scanning = false;

			if (mHandler != null) {
				// Removing the pending timeout keeps it from stopping discovery a second time.
				mHandler.removeCallbacks(scanTimeoutTask);
			}

			nsdManager.stopServiceDiscovery(discoveryListener);
			stopRemoteDeviceResolvers();

			if (mHandler != null) {
				mHandler.sendEmptyMessage(41);
			}
		}
	}

	private void stopRemoteDeviceResolvers() {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "stopRemoteDeviceResolvers()");

		int resolvers = resolverThreads.size();
		if (resolvers == 0) {
			return;
		}

		LogUtil.log(3, DEBUG_ENABLED, TAG, "Stop " + resolvers + "resolvers.");

		// Each live resolver is interrupted and cancelled, then waited on for up to 100 ms. Three
		// live resolvers can block this call for about 300 ms. Threads still alive after the wait
		// are dropped from the list anyway.
		for (Thread thread : resolverThreads) {
			if (thread.isAlive()) {
				if (!thread.isInterrupted()) {
					thread.interrupt();
					((WifiRemoteDeviceResolver) thread).cancel();
				}

				try {
					thread.join(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		resolverThreads.clear();
	}

	public boolean isScanning() {
		return scanning;
	}

	/**
	 * Builds a pipe whose read end goes to the new WifiRemoteClient and whose write end is stored
	 * for writePacket. Data written for this host reaches the client through that pipe.
	 */
	private boolean connectDevice(final InetAddress host, final int port, final int clientMode) {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "connectDevice()" +
				" address=" + host + ", port=" + port);

		if (host == null) {
			LogUtil.log(0, true, TAG, "Null address!");
			return false;
		}

		PipedInputStream inputStream;
		PipedOutputStream outputStream = new PipedOutputStream();

		try {
			inputStream = new PipedInputStream(outputStream);

			Thread thread = new WifiRemoteClient(host, port, inputStream, mHandler, clientMode);
			thread.start();

			threadsByAddress.put(host, thread);
			streamsByThread.put(thread, outputStream);
		} catch (IOException e) {
			LogUtil.log(0, true, TAG, "Failed to create writer stream to client!");
			e.printStackTrace();
		}

		return true;
	}

	private boolean disconnectDevice(final InetAddress host) {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "disconnectDevice()" +
				" address=" + host);

		if (host == null) {
			LogUtil.log(0, true, TAG, "Null address!");
			return false;
		}

		Thread thread = threadsByAddress.get(host);
		if (thread == null) {
			LogUtil.log(1, true, TAG, "No matched client found!");
			return false;
		}

		// The join has no timeout, so this call blocks until the client thread ends.
		if (thread.isAlive()) {
			if (!thread.isInterrupted()) {
				thread.interrupt();
				((WifiRemoteClient) thread).cancel();
			}

			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Both entries are removed so the two maps stay in step.
		streamsByThread.remove(thread);
		threadsByAddress.remove(host);

		return true;
	}

	private void disconnectAllDevices() {
		LogUtil.log(3, DEBUG_ENABLED, TAG, "disconnectAllDevices()");

		int clients = threadsByAddress.size();

		if (clients > 0) {
			LogUtil.log(3, DEBUG_ENABLED, TAG, "Closing " + clients + " clients.");
		}

		// Clients are stopped one at a time, and each join waits until that thread ends.
		for (Thread thread : threadsByAddress.values()) {
			if (thread.isAlive()) {
				if (!thread.isInterrupted()) {
					thread.interrupt();
					((WifiRemoteClient) thread).cancel();
				}

				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		streamsByThread.clear();
		threadsByAddress.clear();
	}

	private boolean acceptService(NsdServiceInfo serviceInfo) {
		if (serviceInfo == null) {
			return false;
		}

		// The first host is always accepted, and a host already in the list is rejected. An
		// accepted host is added even if startResolver then starts no thread.
		if (filterList.size() > 0 && filterList.contains(serviceInfo.getHost())) {
			return false;
		}

		filterList.add(serviceInfo.getHost());

		return true;
	}

	public void clearFilterList() {
		filterList.clear();
	}

	private void startResolver(final NsdServiceInfo serviceInfo) {
		// The filter runs before the handler and scanning checks, so a host resolved after the
		// scan ends is still recorded and stays blocked until the list is cleared.
		if (DeviceUtil.remoteSupported(serviceInfo.getServiceName()) && acceptService(serviceInfo)) {
			if (mHandler != null) {
				if (scanning) {
					// Message 42 carries the resolved service info and is sent before the resolver
					// thread starts.
					mHandler.obtainMessage(42, serviceInfo).sendToTarget();

					Thread thread = new WifiRemoteDeviceResolver(serviceInfo.getHost(), serviceInfo.getPort(), mHandler);
					resolverThreads.add(thread);
					thread.start();
				}
			}
		}
	}

	private boolean writePacket(final String address, final byte[] packet) {
		if (packet == null) {
			LogUtil.log(1, true, TAG, "Null packet!");
			return false;
		}

		LogUtil.log(3, DEBUG_ENABLED, TAG, "writePacket()"
				+ " address=" + address
				+ ", packet=" + ArrayUtil.toHexString(packet));

		PipedOutputStream stream;
		try {
			// Any failure to parse or look up the address makes this method return false. If no
			// client exists for the address, the lookups yield a null stream.
			Thread thread = threadsByAddress.get(InetAddress.getByName(address));
			stream = streamsByThread.get(thread);
		} catch (Exception e) {
			return false;
		}

		if (stream == null) {
			LogUtil.log(1, true, TAG, "No stream pipe for device[" + address + "]");
			return false;
		}

		try {
			// PipedOutputStream.write blocks while the pipe buffer is full, until the client
			// thread reads from it.
			stream.write(packet);
		} catch (IOException e) {
			LogUtil.log(1, true, TAG, "Failed to write packet to remote controller!");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private boolean writePacket(final String address, final RemotePacket remotePacket) {
		if (remotePacket == null) {
			LogUtil.log(1, true, TAG, "Null packet!");
			return false;
		}

		LogUtil.log(3, DEBUG_ENABLED, TAG, "writePacket()"
				+ " address=" + address
				+ ", packet=" + remotePacket);

		// Serializes the packet with toBytes and sends it through the byte-array overload.
		return writePacket(address, remotePacket.toBytes());
	}

	private void resolveService(final NsdServiceInfo serviceInfo) {
		nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
			@Override
			public void onResolveFailed(NsdServiceInfo failedInfo, int errorCode) {
				LogUtil.log(0, true, TAG,
						"Resolve failed!" + "(" + errorCode + ")");

				// Only FAILURE_ALREADY_ACTIVE is retried, at once and with the same service info.
				// Other error codes are only logged.
				switch (errorCode) {
					case NsdManager.FAILURE_ALREADY_ACTIVE:
						resolveService(serviceInfo);
						break;
				}
			}

			@Override
			public void onServiceResolved(NsdServiceInfo resolveInfo) {
				LogUtil.log(3, DEBUG_ENABLED, TAG,
						"Resolve Succeeded." + "(" + resolveInfo + ")");
				// The name is recorded before filtering, so onServiceLost can still map it even
				// when startResolver rejects the host.
				hostsByName.put(resolveInfo.getServiceName(), resolveInfo.getHost());
				startResolver(resolveInfo);
			}
		});
	}
}
