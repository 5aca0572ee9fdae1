/*
 * A bound service that scans for two kinds of USB remote devices: serial devices reported by
 * UsbSerialDeviceProber, and plain USB devices whose vendor and product ids match
 * supportedDevices. startRemoteDeviceScan launches one AsyncTask per kind. Each task waits,
 * enumerates devices, and hands the list to a listener on the main thread. The listener asks for
 * USB permission for the first device, and usbReceiver starts the matching resolver thread once
 * permission is granted. Progress goes to the Handler a client supplies through
 * LocalBinder.getService: 0/10 scan started, 1/11 scan stopped, 2/12 device being resolved, 3/13
 * device lost. The listeners and usbReceiver use that handler without a null check, so getService
 * must be called before a scan.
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

import androidx.annotation.Nullable;

import com.jaldetor.lib.ble.client.SerialRemoteDeviceResolver;
import com.jaldetor.lib.ble.client.UsbRemoteDeviceResolver;
import com.jaldetor.lib.device.serial.driver.UsbSerialDevice;
import com.jaldetor.lib.device.serial.driver.UsbSerialDeviceProber;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.Setting;
import com.jaldetor.lib.remote.type.RemoteDeviceSpec;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class UsbSerialRemoteService extends Service {
    private static final String TAG = "UsbSerialRemoteService";
    private static final boolean DEBUG = false;

    /**
     * The same string is used for the PendingIntent and the IntentFilter, so the permission result
     * broadcast reaches usbReceiver only while the two match.
     */
    private static final String ACTION_USB_PERMISSION = "com.jaldetor.USB_PERMISSION";

    /**
     * Tags stored in permissionRequests so that usbReceiver knows which resolver to start when a
     * grant arrives for a device.
     */
    private static final int SERIAL_TYPE = 0;
    private static final int DEVICE_TYPE = 1;

    /**
     * Filled in initialize. Both entries carry the same ids, so a device that matches one also
     * matches the other.
     */
    private final List<RemoteDeviceSpec> supportedDevices = new ArrayList<RemoteDeviceSpec>();

    /**
     * Set only by LocalBinder.getService. It receives the status messages and runs scanStopTask.
     */
    private Handler handler = null;

    private final IBinder binder = new LocalBinder();

    private UsbManager usbManager = null;

    /**
     * Only the element at index 0 of each list is ever acted on; it counts as the in-use device
     * when a detach arrives.
     */
    private List<UsbSerialDevice> serialDevices = new ArrayList<UsbSerialDevice>();
    private List<android.hardware.usb.UsbDevice> usbDevices = new ArrayList<UsbDevice>();

    /**
     * A device enters this map when its permission is first requested and leaves only on denial.
     * Later probe results for the same device therefore skip the request and go straight to the
     * resolver branch.
     */
    private HashMap<UsbDevice, Integer> permissionRequests = new HashMap<UsbDevice, Integer>();

    private UsbSerialProbeTask serialProbeTask = null;
    private UsbDeviceProbeTask deviceProbeTask = null;

    /**
     * At most one thread of each kind is started while the previous one is alive; a new one
     * replaces the field only after the old one has died or was cleared.
     */
    private Thread serialResolverThread = null;
    private Thread deviceResolverThread = null;

    /**
     * Non-null only between startRemoteDeviceScan and the timeout firing.
     */
    private Runnable scanStopTask = null;

    private boolean scanning = false;

    private Setting settings = null;

    /**
     * Runs from onPostExecute, so it is on the main thread and touches the service fields without
     * locking.
     */
    private SerialDeviceListListener serialProbeListener = new SerialDeviceListListener() {
        @Override
        public void onSerialDevicesFound(List<UsbSerialDevice> list) {
            serialDevices.clear();
            serialDevices.addAll(list);

            Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(UsbSerialRemoteService.this, 0, permissionIntent, 0);

            // An empty result leaves the list cleared and does nothing else.
            if (serialDevices.size() == 0)
                return;

            UsbDevice device = serialDevices.get(0).getUsbDevice();

            // On first sight only permission is requested. The resolver is started later by
            // usbReceiver when the grant broadcast arrives.
            if (!permissionRequests.containsKey(device)) {
                permissionRequests.put(device, SERIAL_TYPE);
                usbManager.requestPermission(device, pendingIntent);
            } else if (serialResolverThread == null || !serialResolverThread.isAlive()) {
                RemoteDevice.UsbDevice remoteDevice = new RemoteDevice.UsbDevice(device.getDeviceName(), device.getVendorId(), device.getProductId());
                // Message 2 announces the device before the resolver thread starts.
                handler.obtainMessage(2, remoteDevice).sendToTarget();
                // The baud rate is read from settings each time a resolver is created, so a
                // changed setting applies to the next resolver.
                serialResolverThread = new SerialRemoteDeviceResolver(UsbSerialRemoteService.this, handler, settings.getSerialBaudrate());
                serialResolverThread.start();
            }
        }
    };

    /**
     * Works like serialProbeListener, but first filters the raw device list against
     * supportedDevices and reports with message 12.
     */
    private DeviceListListener deviceProbeListener = new DeviceListListener() {
        @Override
        public void onDevicesFound(List<UsbDevice> list) {
            usbDevices.clear();

            // A device is kept only if its vendor id and product id equal one entry in
            // supportedDevices.
            for (UsbDevice device: list) {
                for (RemoteDeviceSpec spec: supportedDevices) {
                    if (spec.vendorId == device.getVendorId() && spec.productId == device.getProductId()) {
                        usbDevices.add(device);
                        // The break keeps a device from being added twice when more than one spec
                        // matches it, as the two entries here do.
                        break;
                    }
                }
            }

            Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(UsbSerialRemoteService.this, 0, permissionIntent, 0);
            if (usbDevices.size() == 0)
                return;

            UsbDevice device = usbDevices.get(0);

            if (!permissionRequests.containsKey(device)) {
                permissionRequests.put(device, DEVICE_TYPE);
                usbManager.requestPermission(device, pendingIntent);
            } else if (deviceResolverThread == null || !deviceResolverThread.isAlive()) {
                RemoteDevice.UsbDevice remoteDevice = new RemoteDevice.UsbDevice(device.getDeviceName(), device.getVendorId(), device.getProductId());
                // Message 12 is the plain USB counterpart of message 2.
                handler.obtainMessage(12, remoteDevice).sendToTarget();
                deviceResolverThread = new UsbRemoteDeviceResolver(UsbSerialRemoteService.this, handler);
                deviceResolverThread.start();
            }
        }
    };

    /**
     * Handles three actions: the permission result, device attach, and device detach.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    LogUtil.log(3, DEBUG, TAG, "permission granted.");
                    // A grant for a device this service never asked about is only logged, so no
                    // resolver starts for it.
                    if (permissionRequests.containsKey(device)) {
                        int type = permissionRequests.get(device);
                        if (type == SERIAL_TYPE) {
                            RemoteDevice.UsbDevice remoteDevice = new RemoteDevice.UsbDevice(device.getDeviceName(), device.getVendorId(), device.getProductId());
                            handler.obtainMessage(2, remoteDevice).sendToTarget();
                            serialResolverThread = new SerialRemoteDeviceResolver(context, handler, settings.getSerialBaudrate());
                            serialResolverThread.start();
                        } else if (type == DEVICE_TYPE) {
                            RemoteDevice.UsbDevice remoteDevice = new RemoteDevice.UsbDevice(device.getDeviceName(), device.getVendorId(), device.getProductId());
                            handler.obtainMessage(12, remoteDevice).sendToTarget();
                            deviceResolverThread = new UsbRemoteDeviceResolver(context, handler);
                            deviceResolverThread.start();
                        } else {
                            LogUtil.log(1, DEBUG, TAG, "Unsupported device type!");
                        }
                    } else {
                        LogUtil.log(1, DEBUG, TAG, "Not requested device!");
                    }
                } else {
                    LogUtil.log(1, DEBUG, TAG, "permission denied.");
                    // Removing the entry lets the next probe result request permission again
                    // instead of starting a resolver without permission.
                    permissionRequests.remove(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // start returns early while a task exists, so a running probe is stopped first and
                // then restarted. The restart brings another 3000 ms wait before the new
                // enumeration. Nothing restarts when no scan is active.
                if (serialProbeTask != null && scanning) {
                    stopUsbSerialDeviceProbe();
                    startUsbSerialDeviceProbe();
                }

                if (deviceProbeTask != null && scanning) {
                    stopUsbDeviceProbe();
                    startUsbDeviceProbe();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                LogUtil.log(3, DEBUG, TAG, "device unplugged!");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The iterator allows removal while looping. Every matching entry is dropped, but
                // only the head of the list ends its resolver.
                for (Iterator<UsbSerialDevice> iterator = serialDevices.iterator(); iterator.hasNext();) {
                    UsbSerialDevice serialDevice = iterator.next();
                    if (serialDevice.getUsbDevice().equals(device)) {
                        // inUse is taken before remove, while get(0) still returns the original
                        // head, by reference.
                        boolean inUse = serialDevice == serialDevices.get(0);
                        iterator.remove();
                        if (!inUse)
                            continue;
                        // Joins the resolver thread, so this broadcast blocks the main thread
                        // until the resolver has exited. Message 3 follows.
                        stopUsbSerialRemoteDeviceResolver();
                        RemoteDevice.UsbDevice remoteDevice = new RemoteDevice.UsbDevice(device.getDeviceName(), device.getVendorId(), device.getProductId());
                        handler.obtainMessage(3, remoteDevice).sendToTarget();
                    }
                }

                // Same handling for plain USB devices, ending the other resolver and sending
                // message 13.
                for (Iterator<UsbDevice> iterator = usbDevices.iterator(); iterator.hasNext();) {
                    UsbDevice usbDevice = iterator.next();
                    if (usbDevice.equals(device)) {
                        boolean inUse = usbDevice == usbDevices.get(0);
                        iterator.remove();
                        if (!inUse)
                            continue;
                        stopUsbRemoteDeviceResolver();
                        RemoteDevice.UsbDevice remoteDevice = new RemoteDevice.UsbDevice(device.getDeviceName(), device.getVendorId(), device.getProductId());
                        handler.obtainMessage(13, remoteDevice).sendToTarget();
                    }
                }
            }
        }
    };

    /**
     * Registers usbReceiver before settings exists. Both are in place before any client can bind
     * and start a scan, since onCreate runs first.
     */
    private boolean initialize() {
        LogUtil.log(3, DEBUG, TAG, "initialize()");

        supportedDevices.add(new RemoteDeviceSpec("a711", 0x18d1, 0x0001));
        supportedDevices.add(new RemoteDeviceSpec("a811", 0x18d1, 0x0001));

        usbManager = (UsbManager) getSystemService(USB_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);

        settings = new Setting(UsbSerialRemoteService.this);

        return true;
    }

    /**
     * The scan is stopped first so that probes are cancelled and stop messages are sent. The
     * resolver stops that follow do nothing if the scan stop already ended them. The receiver is
     * unregistered last.
     */
    private void destroy() {
        LogUtil.log(3, DEBUG, TAG, "destroy()");

        stopRemoteDeviceScan();
        stopUsbSerialRemoteDeviceResolver();
        stopUsbRemoteDeviceResolver();

        unregisterReceiver(usbReceiver);
    }

    /**
     * Only one serial probe task exists at a time. usbManager is passed as params[0] of
     * doInBackground.
     */
    private void startUsbSerialDeviceProbe() {
        LogUtil.log(3, DEBUG, TAG, "startUsbSerialDeviceProbe()");

        if (serialProbeTask != null) {
            LogUtil.log(3, DEBUG, TAG, "USB serial device probe process is already start!");
            return;
        }

        serialProbeTask = new UsbSerialProbeTask(serialProbeListener);
        serialProbeTask.execute(usbManager);
    }

    /**
     * cancel(true) interrupts the background sleep. A cancelled AsyncTask skips onPostExecute, so
     * its listener is not called. Clearing the field lets startUsbSerialDeviceProbe run again.
     */
    private void stopUsbSerialDeviceProbe() {
        LogUtil.log(3, DEBUG, TAG, "stopUsbSerialDeviceProbe()");

        if (serialProbeTask == null) {
            LogUtil.log(3, DEBUG, TAG, "USB serial device probe process is not started!");
            return;
        }

        serialProbeTask.cancel(true);
        serialProbeTask = null;
    }

    /**
     * Same single-task guard as the serial probe, for plain USB enumeration.
     */
    private void startUsbDeviceProbe() {
        LogUtil.log(3, DEBUG, TAG, "startUsbDeviceProbe()");

        if (deviceProbeTask != null) {
            LogUtil.log(3, DEBUG, TAG, "USB device probe process is already start!");
            return;
        }

        deviceProbeTask = new UsbDeviceProbeTask(deviceProbeListener);
        deviceProbeTask.execute(usbManager);
    }

    /**
     * Same cancel-and-clear as stopUsbSerialDeviceProbe.
     */
    private void stopUsbDeviceProbe() {
        LogUtil.log(3, DEBUG, TAG, "stopUsbDeviceProbe()");

        if (deviceProbeTask == null) {
            LogUtil.log(3, DEBUG, TAG, "USB device probe process is not started!");
            return;
        }

        deviceProbeTask.cancel(true);
        deviceProbeTask = null;
    }

    /**
     * Interrupts the thread and calls shutdown, then joins, which blocks the caller until the
     * thread ends. The field is cleared only when the thread was alive. A dead thread stays
     * referenced, which the listeners treat as not running.
     */
    private void stopUsbSerialRemoteDeviceResolver() {
        LogUtil.log(3, DEBUG, TAG, "stopUsbSerialRemoteDeviceResolver()");

        if (serialResolverThread != null && serialResolverThread.isAlive()) {
            // An interrupt already set is not sent again, and shutdown is skipped with it.
            if (!serialResolverThread.isInterrupted()) {
                serialResolverThread.interrupt();
                ((SerialRemoteDeviceResolver)serialResolverThread).shutdown();
            }

            try {
                serialResolverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            serialResolverThread = null;
        }
    }

    /**
     * Same stop-and-join sequence for the plain USB resolver.
     */
    private void stopUsbRemoteDeviceResolver() {
        LogUtil.log(3, DEBUG, TAG, "stopUsbRemoteDeviceResolver()");

        if (deviceResolverThread != null && deviceResolverThread.isAlive()) {
            if (!deviceResolverThread.isInterrupted()) {
                deviceResolverThread.interrupt();
                ((UsbRemoteDeviceResolver)deviceResolverThread).shutdown();
            }

            try {
                deviceResolverThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            deviceResolverThread = null;
        }
    }

    @Override
    public void onCreate() {
        LogUtil.log(3, DEBUG, TAG, "onCreate()");

        super.onCreate();

        // initialize returns true in every case shown, so the service is not stopped here.
        if (!initialize()) {
            LogUtil.log(0, DEBUG, TAG, "Failed to intialize a service!");
            stopSelf();
        }
    }

    /**
     * Returns the default start mode from Service. Work begins only through bound calls.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(3, DEBUG, TAG, "onStartCommand() intent=" + intent + ", flags=" + String.format(Locale.US, "0x%08x", flags) + ", startId=" + startId);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * destroy runs before super.onDestroy, so the receiver is unregistered while the service is
     * still alive.
     */
    @Override
    public void onDestroy() {
        LogUtil.log(3, DEBUG, TAG, "onDestroy()");

        destroy();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.log(3, DEBUG, TAG, "onConfigurationChanged() newConfig=" + newConfig.toString());

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        LogUtil.log(3, DEBUG, TAG, "onLowMemory()");

        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.log(3, DEBUG, TAG, "onTrimMemory() level=" + level);

        super.onTrimMemory(level);
    }

    /**
     * Every client gets the same binder. The client must then call getService with its Handler.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.log(3, DEBUG, TAG, "onBind() intent=" + intent);

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.log(3, DEBUG, TAG, "onUnbind() intent=" + intent);

        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        LogUtil.log(3, DEBUG, TAG, "onRebind() intent=" + intent);

        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtil.log(3, DEBUG, TAG, "onTaskRemoved() rootIntent=" + rootIntent);

        super.onTaskRemoved(rootIntent);
    }

    private interface SerialDeviceListListener {
        void onSerialDevicesFound(List<UsbSerialDevice> list);
    }

    private interface DeviceListListener {
        void onDevicesFound(List<UsbDevice> list);
    }

    /**
     * Static, so the task holds no implicit service reference of its own. The listener it is given
     * is an anonymous class of the service, though.
     */
    private static class UsbSerialProbeTask extends AsyncTask<Object, Void, List<UsbSerialDevice>> {
        private SerialDeviceListListener listener = null;

        UsbSerialProbeTask(SerialDeviceListListener listener) {
            this.listener = listener;
        }

        @Override
        protected List<UsbSerialDevice> doInBackground(Object... params) {
            // Waits 3000 ms on the background thread before enumerating. This also gives freshly
            // attached devices time to appear.
            SysUtil.sleep(3000);

            // The prober's result is passed unchanged to onPostExecute, which calls the listener
            // on the main thread.
            return UsbSerialDeviceProber.getDefault().findDevices((UsbManager)params[0]);
        }

        @Override
        protected void onPostExecute(List<UsbSerialDevice> list) {
            if (listener != null)
                listener.onSerialDevicesFound(list);
        }
    }

    private static class UsbDeviceProbeTask extends AsyncTask<Object, Void, List<UsbDevice>> {
        private DeviceListListener listener = null;

        UsbDeviceProbeTask(DeviceListListener listener) {
            this.listener = listener;
        }

        @Override
        protected List<UsbDevice> doInBackground(Object... params) {
            SysUtil.sleep(3000);
            // The map values are copied into a new list, so the listener works on a snapshot of
            // the devices.
            return new ArrayList<UsbDevice>(((UsbManager)params[0]).getDeviceList().values());
        }

        @Override
        protected void onPostExecute(List<UsbDevice> list) {
            if (listener != null)
                listener.onDevicesFound(list);
        }
    }

    /**
     * Gives in-process clients the service instance directly.
     */
    public class LocalBinder extends Binder {
        final private UsbSerialRemoteService service = UsbSerialRemoteService.this;

        public LocalBinder() {

        }

        /**
         * Each call replaces the service's handler, so the most recent caller receives all later
         * messages.
         */
        public UsbSerialRemoteService getService(Handler handler) {
            service.handler = handler;
            return service;
        }
    }

    /**
     * timeout is in milliseconds for postDelayed. Zero or negative values are ignored, and so is a
     * call while a scan is already running. For example, with timeout 10000 the probes report
     * after about 3000 ms and the scan stops at 10000 ms.
     */
    public void startRemoteDeviceScan(int timeout) {
        LogUtil.log(3, DEBUG, TAG, "startRemoteDeviceScan()");

        if (timeout <= 0)
            return;

        if (!scanning) {
            // Stops the scan once the timeout has elapsed
            scanStopTask = new Runnable() {
                @Override
                public void run() {
                    stopUsbSerialDeviceProbe();
                    stopUsbDeviceProbe();
                    scanning = false;
                    stopUsbSerialRemoteDeviceResolver();
                    stopUsbRemoteDeviceResolver();

                    if (handler != null) {
                        // Messages 1 and 11 report the end of the serial and USB scans.
                        handler.sendEmptyMessage(1);
                        handler.sendEmptyMessage(11);
                    }
                    scanStopTask = null;
                }
            };

            // With no handler, no timeout is posted, so the scan runs until stopRemoteDeviceScan.
            if (handler != null)
                handler.postDelayed(scanStopTask, timeout);

            startUsbSerialDeviceProbe();
            startUsbDeviceProbe();

            // The flag is set after both probes start, then messages 0 and 10 announce the start.
            scanning = true;
            if (handler != null) {
                handler.sendEmptyMessage(0);
                handler.sendEmptyMessage(10);
            }
        }
    }

    /**
     * Does nothing when no scan is active. Removing scanStopTask keeps the timeout from firing
     * later and sending a second pair of stop messages.
     */
    public void stopRemoteDeviceScan() {
        LogUtil.log(3, DEBUG, TAG, "stopRemoteDeviceScan()");

        if (scanning) {
            if (handler != null)
                handler.removeCallbacks(scanStopTask);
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

    /**
     * Reflects only the scan flag, not whether a resolver thread is still running.
     */
    public boolean isScanning() {
        return scanning;
    }
}
