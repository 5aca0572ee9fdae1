/*
 * Runs a bound Android service that looks for two groups of USB devices, asks the user for access
 * to them, and starts one resolver thread per group, reporting progress to a client Handler as
 * numbered messages. A scan starts two AsyncTask probes: one serial probe through
 * SerialProbeManager, and one plain listing of attached devices. Their callbacks run on the main
 * thread, match devices against two vendor/product tables and pick the first match. They then
 * either request permission or start a resolver. The permission broadcast, attach and detach
 * broadcasts, and a posted timeout drive the rest, all sharing the match lists and the
 * pending-permission map.
 */
package com.jaldetor.lib.remote.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.jaldetor.lib.remote.callback.serial.SerialProbeManager;
import com.jaldetor.lib.remote.callback.serial.SerialProbeResult;
import com.jaldetor.lib.remote.thread.SerialRemoteDeviceResolver;
import com.jaldetor.lib.remote.thread.UsbRemoteDeviceResolver;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.Setting;
import com.jaldetor.lib.remote.type.UsbAccessoryHelper;
import com.jaldetor.lib.remote.type.UsbDeviceId;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Probe callbacks run from onPostExecute and the receiver is registered without a Handler, so both
 * run on the main thread. The lists and map below therefore need no locking as long as they are
 * only touched there.
 */
public class UsbSerialRemoteService extends Service {
	private final static String TAG = "UsbSerialRemoteService";
	private final static boolean DEBUG = true;

	/**
	 * The same action string is used for the permission PendingIntent and for the receiver filter,
	 * so a grant or denial comes back to usbReceiver.
	 */
	private final static String ACTION_USB_PERMISSION = "com.jaldetor.USB_PERMISSION";

	/**
	 * Values stored in pendingPermissions and read back when permission is granted, to choose
	 * which resolver to start.
	 */
	private final static int TYPE_SERIAL = 0;
	private final static int TYPE_AOA = 1;

	/**
	 * Vendor/product tables filled in initialize; a device matches when both ids are equal to one
	 * entry.
	 */
	private final List<UsbDeviceId> serialDeviceIds = new ArrayList<>();
	private final List<UsbDeviceId> aoaDeviceIds = new ArrayList<>();

	/**
	 * Client Handler supplied through LocalBinder.getService; it receives every status message and
	 * runs the scan timeout.
	 */
	private Handler handler;
	private final IBinder binder = new LocalBinder();

	private Setting setting;
	private UsbManager usbManager;

	/**
	 * A null field means no probe of that kind is outstanding; the start methods use this to allow
	 * only one at a time.
	 */
	private UsbSerialDeviceProbeTask serialProbeTask;
	private UsbSerialProbeTask aoaProbeTask;
	private UsbDeviceProbeTask usbProbeTask;

	private Thread serialResolverThread;
	private Thread aoaResolverThread;

	private Runnable scanTimeoutTask = null;

	/**
	 * Passed to each new SerialRemoteDeviceResolver; set on every startRemoteDeviceScan call, even
	 * while a scan is already running.
	 */
	private boolean searchModuleSerial = false;
	private boolean scanning = false;
	/**
	 * Index 0 is the device handed to the serial resolver; the detach handler relies on that to
	 * tell whether the unplugged device was in use.
	 */
	private final List<SerialProbeResult> serialProbeResults = new ArrayList<>();
	private final List<UsbDevice> matchedSerialDevices = new ArrayList<>();
	private final List<UsbDevice> matchedAoaDevices = new ArrayList<>();
	/**
	 * Keyed by UsbDevice, whose equals and hashCode come from the device name. An entry is added
	 * when permission is requested and stays after a grant, so a key here means "requested or
	 * granted". A denial removes it so the next probe asks again.
	 */
	private final HashMap<UsbDevice, Integer> pendingPermissions = new HashMap<>();

	/**
	 * Handles the serial probe result: keeps it, takes the first device, and either asks for
	 * permission or starts the serial resolver if none is alive.
	 */
	private final UsbSerialDeviceProbeCallback serialProbeCallback =new UsbSerialDeviceProbeCallback() {
		@Override
		public void onCompleteProbe(List<SerialProbeResult> result) {
			LogUtil.log(3,DEBUG, TAG, "mUsbSerialDeviceProbeCallback.onCompleteProbe() result="+result);

			// Cleared before the null check so a failed probe leaves no stale devices for the
			// detach handler to match.
			serialProbeResults.clear();

			if (result == null) {
				LogUtil.log(3,DEBUG, TAG, "No device found!");
				return;
			}
			serialProbeResults.addAll(result);

			PendingIntent permissionIntent = PendingIntent.getBroadcast(UsbSerialRemoteService.this, 0,
					new Intent(ACTION_USB_PERMISSION), 0);

			if (serialProbeResults.size() == 0) {
				LogUtil.log(3,DEBUG, TAG, "No USB serial device found!");
				return;
			}

			// Only the first probed device is used; e.g. with two serial adapters attached, the
			// second is ignored until the first is unplugged and a new probe runs.
			UsbDevice device = serialProbeResults.get(0).getDevice();
			// A device already in the map is taken as permitted here; the grant itself is handled
			// in usbReceiver, which starts the resolver on that first pass.
			if (!pendingPermissions.containsKey(device)) {
				LogUtil.log(3,DEBUG, TAG, "Permission not granted yet! Reqest a permission.");
				pendingPermissions.put(device, TYPE_SERIAL);
				usbManager.requestPermission(device, permissionIntent);
			} else if (serialResolverThread == null || !serialResolverThread.isAlive()) {
				RemoteDevice.UsbDevice usbDevice=new RemoteDevice.UsbDevice(device.getDeviceName(),
						device.getVendorId(),device.getProductId());

				// 2: serial remote device added
				handler.obtainMessage(2, usbDevice).sendToTarget();
				// The resolver gets the baud rate from Setting and the module-search flag from the
				// latest startRemoteDeviceScan call.
				serialResolverThread = new SerialRemoteDeviceResolver(UsbSerialRemoteService.this,handler,
						device, setting.getSerialBaudrate(), searchModuleSerial);

				serialResolverThread.start();
			}
		}
	};

	/**
	 * Handles the plain device listing by splitting it into serial-table and AoA-table matches,
	 * then working with a single chosen device.
	 */
	private final UsbDeviceProbeCallback usbProbeCallback = new UsbDeviceProbeCallback() {
		@Override
		public void onCompleteProbe(List<UsbDevice> result) {
			LogUtil.log(3,DEBUG, TAG, "UsbDeviceProbeCallback.onCompleteProbe() result="+result);

			matchedSerialDevices.clear();
			matchedAoaDevices.clear();

			if (result == null) {
				LogUtil.log(3,DEBUG, TAG, "No device found!");
				return;
			}
			
			// The inner break stops at the first matching table entry, so a device is added at
			// most once per list.
			for (UsbDevice device : result) {
				for (UsbDeviceId usbDeviceId : serialDeviceIds) {
					if (usbDeviceId.vendorId == device.getVendorId() && usbDeviceId.productId == device.getProductId()) {
						matchedSerialDevices.add(device);
						break;
					}
				}
			}
			
			for (UsbDevice device : result) {
				for (UsbDeviceId usbDeviceId : aoaDeviceIds) {
					if (usbDeviceId.vendorId == device.getVendorId() && usbDeviceId.productId == device.getProductId()) {
						matchedAoaDevices.add(device);
						break;
					}
				}
			}

			PendingIntent permissionIntent = PendingIntent.getBroadcast(UsbSerialRemoteService.this, 0,
					new Intent(ACTION_USB_PERMISSION), 0);

			// AoA matches win over serial ones. For example, a listing with 0x1F3A/0x1000 and
			// 0x18D1/0x2D01 picks the 0x18D1 device, and the serial one is not acted on in this
			// pass.
			boolean isSerialMatched = !matchedSerialDevices.isEmpty();
			boolean isAoaMatched = !matchedAoaDevices.isEmpty();
			if (!isSerialMatched && !isAoaMatched) {
				LogUtil.log(3,DEBUG, TAG, "No USB device found!");
				return;
			}

			// When two or more devices detected, only one device will be used.
			UsbDevice device = isAoaMatched ? matchedAoaDevices.get(0) : matchedSerialDevices.get(0);
			LogUtil.log(3,DEBUG, TAG, "Connected valid USB device: name=" + device.getDeviceName() + " vid=" + device.getVendorId() + " pid=" + device.getProductId());

			// TYPE_AOA is recorded even when the chosen device came from the serial table; the
			// grant handler tells the two apart by checking matchedSerialDevices.
			if (!pendingPermissions.containsKey(device)) {
				LogUtil.log(3,DEBUG, TAG, "Permission not granted yet! Reqest a permission.");
				pendingPermissions.put(device, TYPE_AOA);
				usbManager.requestPermission(device, permissionIntent);
			} else if (aoaResolverThread == null || !aoaResolverThread.isAlive()) {
				// An AoA-table device goes straight to the AoA resolver; a serial-table device is
				// passed to UsbAccessoryHelper.setupAccessory and the bus is listed again by
				// aoaProbeTask.
				if(isAoaMatched) {
					RemoteDevice.UsbDevice usbDevice=new RemoteDevice.UsbDevice(device.getDeviceName(),
							device.getVendorId(),device.getProductId());

					// 12: AoA device added
					handler.obtainMessage(12, usbDevice).sendToTarget();
					aoaResolverThread = new UsbRemoteDeviceResolver(UsbSerialRemoteService.this, handler);
					aoaResolverThread.start();
				}
				else {
					UsbAccessoryHelper.setupAccessory(usbManager, device);
					aoaProbeTask = new UsbSerialProbeTask(aoaProbeCallback);
					aoaProbeTask.execute(usbManager);
				}
			}
		}
	};

	/**
	 * Second-stage listing after setupAccessory: matches only against the AoA table and starts the
	 * AoA resolver for the first match.
	 */
	private final UsbDeviceProbeCallback aoaProbeCallback = new UsbDeviceProbeCallback() {
		@Override
		public void onCompleteProbe(List<UsbDevice> result) {
			LogUtil.log(3,DEBUG, TAG, "AoADeviceProbeCallback.onCompleteProbe() result="+result);

			// Only the AoA list is cleared; matchedSerialDevices keeps the entries from
			// usbProbeCallback.
			matchedAoaDevices.clear();

			if (result == null) {
				LogUtil.log(3,DEBUG, TAG, "No device found!");
				return;
			}
			for (UsbDevice device : result) {
				for (UsbDeviceId usbDeviceId : aoaDeviceIds) {
					if (usbDeviceId.vendorId == device.getVendorId() && usbDeviceId.productId == device.getProductId()) {
						matchedAoaDevices.add(device);
						break;
					}
				}
			}

			PendingIntent permissionIntent = PendingIntent.getBroadcast(UsbSerialRemoteService.this, 0,
					new Intent(ACTION_USB_PERMISSION), 0);

			if (matchedAoaDevices.size() == 0) {
				LogUtil.log(3,DEBUG, TAG, "No USB AoA device found!");
				return;
			}
			
			UsbDevice device = matchedAoaDevices.get(0);
			LogUtil.log(3,DEBUG, TAG, "Connected valid USB device: name=" + device.getDeviceName() + " vid=" + device.getVendorId() + " pid=" + device.getProductId());

			// A device that shows up under new ids after setupAccessory is a different UsbDevice
			// key, so it gets its own permission request here.
			if (!pendingPermissions.containsKey(device)) {
				LogUtil.log(3,DEBUG, TAG, "Permission not granted yet! Reqest a permission.");
				pendingPermissions.put(device, TYPE_AOA);
				usbManager.requestPermission(device, permissionIntent);
			} else {
				// Unlike usbProbeCallback, this branch does not check whether an AoA resolver is
				// already alive before starting a new one.
				RemoteDevice.UsbDevice usbDevice=new RemoteDevice.UsbDevice(device.getDeviceName(),
						device.getVendorId(),device.getProductId());

				handler.obtainMessage(12, usbDevice).sendToTarget();
				aoaResolverThread = new UsbRemoteDeviceResolver(UsbSerialRemoteService.this, handler);
				aoaResolverThread.start();
			}
		}
	};

	/**
	 * Handles the permission result for devices this service asked about, plus attach and detach
	 * events used to re-probe during a scan or to stop resolvers.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				
				// The device comes from the permission broadcast's EXTRA_DEVICE, so an intent
				// without it ends handling here.
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (device == null) {
					LogUtil.log(1,DEBUG, TAG, "device is null!");
					return;
				}
				
				boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if(permission) {
					
					LogUtil.log(3,DEBUG, TAG, "permission granted.");

					Integer deviceType = null;
					// A grant for a device never requested by this service is logged and dropped.
					if (pendingPermissions.containsKey(device)) {
						deviceType = pendingPermissions.get(device);
					}
					else {
						LogUtil.log(1,DEBUG, TAG, "Not requested device!");
						return;
					}

					
					if(deviceType != null) {

						// Unboxing deviceType against the int constants is safe here because the
						// null case was checked just above.
						if(deviceType == TYPE_SERIAL) {
							RemoteDevice.UsbDevice usbDevice=new RemoteDevice.UsbDevice(device.getDeviceName(),
									device.getVendorId(),device.getProductId());

							handler.obtainMessage(2, usbDevice).sendToTarget();
							serialResolverThread = new SerialRemoteDeviceResolver(context,handler,
									device, setting.getSerialBaudrate(), searchModuleSerial);
							serialResolverThread.start();

						}else if(deviceType == TYPE_AOA) {
							RemoteDevice.UsbDevice usbDevice=new RemoteDevice.UsbDevice(device.getDeviceName(),
									device.getVendorId(),device.getProductId());

							// Message 12 is sent before either branch. In the accessory-setup
							// branch, aoaProbeCallback sends 12 again once the re-listed AoA
							// device is granted.
							handler.obtainMessage(12, usbDevice).sendToTarget();

							// The serial-table check comes first, so a device in both lists goes
							// through accessory setup.
							if(matchedSerialDevices.contains(device)) {
								UsbAccessoryHelper.setupAccessory(usbManager, device);
								aoaProbeTask = new UsbSerialProbeTask(aoaProbeCallback);
								aoaProbeTask.execute(usbManager);
							}
							else if(matchedAoaDevices.contains(device)) {
								aoaResolverThread = new UsbRemoteDeviceResolver(context, handler);
								aoaResolverThread.start();
							}

						}else {
							LogUtil.log(1,DEBUG, TAG, "Unsupported device type!");
						}
					}
					else {
						LogUtil.log(1,DEBUG, TAG, "Null device type!");
					}
					
				}
				else {
					LogUtil.log(1,DEBUG, TAG, "permission denied.");

					// Removing the entry lets the next probe request permission for this device
					// again instead of treating it as granted.
					pendingPermissions.remove(device);
				}

			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				
				// Attach re-probes only while a scan runs and only after the earlier probe has
				// been started. A finished task is cleared so the start call creates a new one; a
				// task still running makes the start call return without doing anything.
				if(null != serialProbeTask && scanning) {
					if (serialProbeTask.getStatus() == AsyncTask.Status.FINISHED)
						serialProbeTask = null;
					startUsbSerialDeviceProbe();
				}
				
				if(null != usbProbeTask && scanning) {
					if (usbProbeTask.getStatus() == AsyncTask.Status.FINISHED)
						usbProbeTask = null;
					startUsbDeviceProbe();
				}

			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

				LogUtil.log(3,DEBUG, TAG, "device unplugged!");

				// A null extra never equals a stored device, so both loops below then do nothing.
				UsbDevice unplugged = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				
				for (Iterator<SerialProbeResult> iterator = serialProbeResults.iterator(); iterator.hasNext(); ) {
					SerialProbeResult probeResult = iterator.next();
					if(probeResult.getDevice().equals(unplugged)){
						// inUse must be computed before iterator.remove; after removal get(0)
						// would point at the next entry or fail on an empty list.
						boolean inUse = probeResult == serialProbeResults.get(0);
						iterator.remove();
						if (!inUse)
							continue;
						// Only unplugging the device at index 0 stops the serial resolver and
						// sends message 3; other matches are just dropped.
						stopUsbSerialRemoteDeviceResolver();
						
						RemoteDevice.UsbDevice usbDevice=new RemoteDevice.UsbDevice(unplugged.getDeviceName(),
								unplugged.getVendorId(),unplugged.getProductId());

						// 3: serial remote device removed
						handler.obtainMessage(3, usbDevice)
								.sendToTarget();
					}
				}


				// Walks a copy of matchedAoaDevices, so removing from the list does not disturb the
				// loop.
				for (UsbDevice tmp : new ArrayList<>(matchedAoaDevices)) {
					if(tmp.equals(unplugged)) {
						// As in the serial loop, the index-0 test happens before the removal
						// shifts the list.
						boolean inUse = tmp == matchedAoaDevices.get(0);
						matchedAoaDevices.remove(tmp);
						if (!inUse)
							continue;
						stopUsbRemoteDeviceResolver();
						
						RemoteDevice.UsbDevice usbDevice=new RemoteDevice.UsbDevice(unplugged.getDeviceName(),
								unplugged.getVendorId(),unplugged.getProductId());

						// 13: AoA device removed
						handler.obtainMessage(13, usbDevice)
								.sendToTarget();

					}
				}

			}
		}
	};

	/**
	 * initialize registers the receiver and builds the id tables; on a false result the service
	 * stops itself.
	 */
	@Override
	public void onCreate() {
		LogUtil.log(3,DEBUG, TAG, "onCreate()");

		super.onCreate();

		if (!initialize()) {
			LogUtil.log(0,DEBUG, TAG, "Failed to intialize a service!");
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.log(3,DEBUG, TAG, "onStartCommand() intent=" + intent + ", flags=" + String.format(Locale.US, "0x%08x", flags) + ", startId=" + startId);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		LogUtil.log(3,DEBUG, TAG, "onDestroy()");

		// Scan and resolvers are stopped before super.onDestroy so their threads are joined while
		// the service is still valid.
		destroy2();

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtil.log(3,DEBUG, TAG, "onConfigurationChanged() newConfig="+newConfig.toString());

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		LogUtil.log(3,DEBUG, TAG, "onLowMemory()");

		super.onLowMemory();
	}
	
	@Override
	public void onTrimMemory(int level) {
		LogUtil.log(3,DEBUG, TAG, "onTrimMemory() level=" + level);

		super.onTrimMemory(level);
	}
	
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		LogUtil.log(3,DEBUG, TAG, "onBind() intent="+intent);
		
		// The same LocalBinder is returned to every client; the client must call getService with
		// its Handler to receive messages.
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.log(3,DEBUG, TAG, "onUnbind() intent="+intent);

		return super.onUnbind(intent);
	}
	
	@Override
	public void onRebind(Intent intent) {
		LogUtil.log(3,DEBUG, TAG, "onRebind() intent="+intent);
		
		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		LogUtil.log(3,DEBUG, TAG, "onTaskRemoved() rootIntent=" + rootIntent);

		super.onTaskRemoved(rootIntent);
	}
	
	/* public functions */
	public class LocalBinder extends Binder {
		/**
		 * Replaces the Handler used by every message and by the scan timeout. The callbacks call
		 * it without a null check, so it should be set before a scan finds devices.
		 */
		public UsbSerialRemoteService getService(Handler handler) {
			UsbSerialRemoteService.this.handler = handler;

			return UsbSerialRemoteService.this;
		}
	}

	/* private functions */
	private boolean initialize() {
		LogUtil.log(3,DEBUG, TAG, "initialize()");

		// Serial-table ids: vendor 0x1F3A with the listed product ids, matched exactly.
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x1000));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x1001));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x1002));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x1006));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x1007));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x1008));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x1009));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x100A));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x100B));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x100C));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x100D));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x100E));
		serialDeviceIds.add(new UsbDeviceId(0x1F3A, 0x100F));

		aoaDeviceIds.add(new UsbDeviceId(0x18D1, 0x2D00)); // Android AoA
		aoaDeviceIds.add(new UsbDeviceId(0x18D1, 0x2D01)); // Android AoA
		aoaDeviceIds.add(new UsbDeviceId(0x18D1, 0x2D02)); // Android AoA
		aoaDeviceIds.add(new UsbDeviceId(0x18D1, 0x2D03)); // Android AoA
		aoaDeviceIds.add(new UsbDeviceId(0x18D1, 0x2D04)); // Android AoA
		aoaDeviceIds.add(new UsbDeviceId(0x18D1, 0x2D05)); // Android AoA

		// Shared UsbManager passed to every probe task and used for permission requests.
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		// register my BroadcastReceiver for USB permission
		
		IntentFilter filter = new IntentFilter(); 
		filter.addAction(ACTION_USB_PERMISSION); 
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); 
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		
		// Registered for the custom permission action plus attach and detach, and unregistered in
		// destroy2.
		registerReceiver(usbReceiver, filter);

		setting = new Setting(this);

		return true;
	}

	/**
	 * The resolvers are also stopped outside stopRemoteDeviceScan because a permission grant can
	 * start one even when no scan is running.
	 */
	private void destroy2() {
		LogUtil.log(3,DEBUG, TAG, "destroy()");

		stopRemoteDeviceScan();
		stopUsbSerialRemoteDeviceResolver();
		stopUsbRemoteDeviceResolver();

		unregisterReceiver(usbReceiver);
	}

	public void startRemoteDeviceScan(int period) {
		startRemoteDeviceScan(period, false);
	}

	/**
	 * A scan runs until stopRemoteDeviceScan or until period elapses on the Handler (the posted
	 * Runnable's delay). Both end by stopping probes and resolvers and sending 1 and 11.
	 */
	public void startRemoteDeviceScan(int period, boolean searchForModuleBasedSerialDevice) {
		LogUtil.log(3,DEBUG, TAG, "startRemoteDeviceScan() period="+period+" searchForModuleBasedSerialDevice="+searchForModuleBasedSerialDevice);

		// A zero or negative period is ignored entirely, and searchModuleSerial is left unchanged.
		if (period <= 0)
			return;

		this.searchModuleSerial = searchForModuleBasedSerialDevice;

		// A call while a scan is running only updates searchModuleSerial; it neither restarts the
		// probes nor extends the timeout.
		if (!scanning) {
			// The timeout runs on the Handler's thread and does the same work as
			// stopRemoteDeviceScan without removing callbacks. It clears its own field so a later
			// scan builds a new one.
			scanTimeoutTask = new Runnable() {
				public void run() {
					stopUsbSerialDeviceProbe();
					stopUsbDeviceProbe();
					
					scanning = false;

					stopUsbSerialRemoteDeviceResolver();
					stopUsbRemoteDeviceResolver();
							
					if (handler != null) {
						// 1: serial scan completed, 11: AoA scan completed
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(11);
					}

					scanTimeoutTask = null;
				}
			};

			// Without a Handler no timeout is posted, so the scan lasts until stopRemoteDeviceScan
			// is called.
			if (handler != null) {
				handler.postDelayed(scanTimeoutTask, period);
			}

			startUsbSerialDeviceProbe();
			startUsbDeviceProbe();
			
			scanning = true;

			if (handler != null) {
				// 0: serial scan started, 10: AoA scan started
				handler.sendEmptyMessage(0);
				handler.sendEmptyMessage(10);
			}
		}
	}

	public void stopRemoteDeviceScan() {
		LogUtil.log(3,DEBUG, TAG,"stopRemoteDeviceScan()");

		if (scanning) {
			if (handler != null) {
				// The pending timeout is removed first so it cannot fire later and send 1 and 11 a
				// second time.
				handler.removeCallbacks(scanTimeoutTask);
			}
			
			stopUsbSerialDeviceProbe();
			stopUsbDeviceProbe();
			
			scanning = false;

			stopUsbSerialRemoteDeviceResolver();
			stopUsbRemoteDeviceResolver();
				
			if (handler != null) {
				handler.sendEmptyMessage(1);
				handler.sendEmptyMessage(11);
			}
		}
	}

	public boolean isScanning() {
		return scanning;
	}

	private void startUsbSerialDeviceProbe() {
		LogUtil.log(3,DEBUG, TAG, "startUsbSerialDeviceProbe()");

		// At most one serial probe runs at a time. A second start is ignored until
		// stopUsbSerialDeviceProbe, or an attach after the probe finished, clears the field.
		if (serialProbeTask != null) {
			LogUtil.log(3,DEBUG, TAG, "USB serial device probe process is already start!");
			return;
		}

		serialProbeTask = new UsbSerialDeviceProbeTask(serialProbeCallback);
		serialProbeTask.execute(usbManager);

	}

	/**
	 * cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute, so a
	 * cancelled probe never reaches its callback.
	 */
	private void stopUsbSerialDeviceProbe() {

		LogUtil.log(3,DEBUG, TAG, "stopUsbSerialDeviceProbe()");

		if (serialProbeTask == null) {
			LogUtil.log(3,DEBUG, TAG, "USB serial device probe process is not started!");
			return;
		}

		serialProbeTask.cancel(true);
		serialProbeTask = null;
	}

	private void startUsbDeviceProbe() {
		LogUtil.log(3,DEBUG, TAG, "startUsbDeviceProbe()");

		// At most one USB probe runs at a time. A second start is ignored until stopUsbDeviceProbe,
		// or an attach after the probe finished, clears the field.
		if (usbProbeTask != null) {
			LogUtil.log(3,DEBUG, TAG, "USB device probe process is already start!");
			return;
		}

		usbProbeTask = new UsbDeviceProbeTask(usbProbeCallback);
		usbProbeTask.execute(usbManager);
	}

	/**
	 * Cancels both the plain listing and the second-stage AoA listing, but returns before touching
	 * aoaProbeTask when usbProbeTask is already null.
	 */
	private void stopUsbDeviceProbe() {

		LogUtil.log(3,DEBUG, TAG, "stopUsbDeviceProbe()");

		if (usbProbeTask == null) {
			LogUtil.log(3,DEBUG, TAG, "USB device probe process is not started!");
			return;
		}

		if (usbProbeTask != null) {
			usbProbeTask.cancel(true);
			usbProbeTask = null;
		}

		if (aoaProbeTask != null) {
			aoaProbeTask.cancel(true);
			aoaProbeTask = null;
		}

	}
	

	/**
	 * Stops the serial resolver by interrupt plus requestStop, then waits for it. The join blocks
	 * the calling thread, usually the main thread, until the resolver exits.
	 */
	private void stopUsbSerialRemoteDeviceResolver() {
		LogUtil.log(3,DEBUG, TAG, "stopUsbSerialRemoteDeviceResolver()");

		if (serialResolverThread != null && serialResolverThread.isAlive()) {
			// An already interrupted thread is not signalled again, but the join below still waits
			// for it to finish.
			if (!serialResolverThread.isInterrupted()) {
				serialResolverThread.interrupt();
				((SerialRemoteDeviceResolver) serialResolverThread).requestStop();
			}

			try {
				serialResolverThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The field is cleared even when the join was interrupted, so a still-running resolver
			// may be left without a reference.
			serialResolverThread = null;
		}
	}

	/**
	 * Same stop-and-join sequence as the serial resolver, for the AoA resolver thread.
	 */
	private void stopUsbRemoteDeviceResolver() {
		LogUtil.log(3,DEBUG, TAG, "stopUsbRemoteDeviceResolver()");

		if (aoaResolverThread != null && aoaResolverThread.isAlive()) {
			if (!aoaResolverThread.isInterrupted()) {
				aoaResolverThread.interrupt();
				((UsbRemoteDeviceResolver) aoaResolverThread).requestStop();
			}

			try {
				aoaResolverThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			aoaResolverThread = null;
		}
	}
	
	
	/**
	 * Result hooks for the probe tasks, called on the main thread from onPostExecute.
	 */
	private interface UsbSerialDeviceProbeCallback {
		public void onCompleteProbe(List<SerialProbeResult> result);
	}

	private interface UsbDeviceProbeCallback {
		public void onCompleteProbe(List<UsbDevice> result);
	}

	/**
	 * Static, so the task holds only its callback; the callback is an anonymous field of the
	 * service and so still refers to it.
	 */
	private static class UsbSerialDeviceProbeTask extends AsyncTask<Object,Void,List<SerialProbeResult>> {

		private final UsbSerialDeviceProbeCallback callback;

		UsbSerialDeviceProbeTask(UsbSerialDeviceProbeCallback callback) {
			this.callback = callback;
		}


		protected List<SerialProbeResult> listSerialDevices(Object... args) {
			// Waits via SysUtil2.sleep(3000) before probing, on the background thread.
			SysUtil2.sleep(3000);
			// args[0] must be the UsbManager passed to execute; any other first argument fails
			// this cast.
			return SerialProbeManager.getInstance().probe((UsbManager) args[0]);
		}

		protected void deliverResult(List<SerialProbeResult> result) {
			if(callback != null) {
				callback.onCompleteProbe(result);
			}
		}

		// background thread
		@Override
		protected List<SerialProbeResult> doInBackground(Object... args) {
			return listSerialDevices(args);
		}

		// UI thread
		@Override
		protected void onPostExecute(List<SerialProbeResult> result) {
			deliverResult(result);
		}
	}

	/**
	 * Same listing as UsbDeviceProbeTask; here it is used only for the second-stage AoA listing
	 * with aoaProbeCallback.
	 */
	private static class UsbSerialProbeTask extends AsyncTask<Object, Void, List<UsbDevice>> {
		private final UsbDeviceProbeCallback callback;

		UsbSerialProbeTask(UsbDeviceProbeCallback callback) {
			this.callback = callback;
		}

		protected List<UsbDevice> listUsbDevices(Object... params) {
			SysUtil2.sleep(3000);

			// Copies the values of getDeviceList into a new list so the callback can index it by
			// position.
			List<UsbDevice> devices = new ArrayList<>(((UsbManager) params[0]).getDeviceList().values());

			if(devices.size() > 0) {
				LogUtil.log(3,DEBUG, TAG, "Connected USB device: name=" + devices.get(0).getDeviceName()
						+ " vid=" + devices.get(0).getVendorId()
						+ " pid=" + devices.get(0).getProductId());
			}

			return devices;
		}

		protected void deliverResult(List<UsbDevice> result) {
			if (callback != null) {
				callback.onCompleteProbe(result);
			}
		}

		@Override
		protected List<UsbDevice> doInBackground(Object... args) {
			return listUsbDevices(args);
		}

		@Override
		protected void onPostExecute(List<UsbDevice> result) {
			deliverResult(result);
		}
	}

	/**
	 * First-stage listing of every attached device, handed to usbProbeCallback for matching
	 * against both tables.
	 */
	private static class UsbDeviceProbeTask extends AsyncTask<Object, Void, List<UsbDevice>> {
		private final UsbDeviceProbeCallback callback;

		UsbDeviceProbeTask(UsbDeviceProbeCallback callback) {
			this.callback = callback;
		}

		protected List<UsbDevice> listUsbDevices(Object... params) {
			SysUtil2.sleep(3000);

			// The order of the copied list follows the HashMap iteration order of getDeviceList,
			// so "first match" in the callbacks is not tied to plug-in order.
			List<UsbDevice> devices = new ArrayList<>(((UsbManager) params[0]).getDeviceList().values());
			
			if(devices.size() > 0) {
				LogUtil.log(3,DEBUG, TAG, "Connected USB device: name=" + devices.get(0).getDeviceName()
						+ " vid=" + devices.get(0).getVendorId()
						+ " pid=" + devices.get(0).getProductId());
			}

			return devices;
		}

		protected void deliverResult(List<UsbDevice> result) {
			if (callback != null) {
				callback.onCompleteProbe(result);
			}
		}

		@Override
		protected List<UsbDevice> doInBackground(Object... args) {
			return listUsbDevices(args);
		}

		@Override
		protected void onPostExecute(List<UsbDevice> result) {
			deliverResult(result);
		}
	}
}
