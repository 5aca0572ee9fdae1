/*
 * Runs a bound Android service that scans for remote devices and starts one resolver thread per
 * newly found supported device. A client binds, calls getService with its Handler, then calls
 * startRemoteDeviceScan; the scan runs until its timeout fires or stopRemoteDeviceScan is called.
 * Each device the scanner reports passes through handleDevice, which drops unsupported products
 * and repeated IP addresses, posts message 62 with the device and launches a resolver. Start and
 * finish are signalled to the same Handler as messages 60 and 61, and teardown stops the scanner
 * before the resolvers.
 */
package com.jaldetor.lib.remote.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.jaldetor.lib.remote.thread.E2sRemoteDeviceResolver;
import com.jaldetor.lib.remote.type.e2s.E2sDevice;
import com.jaldetor.lib.remote.vendor.wiznet.thread.WizDeviceScanner;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;

import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class E2sRemoteService extends Service implements WizDeviceScanner.DeviceFoundListener {

    private static final String     TAG = "E2sRemoteService";

    private static final boolean    DEBUG = true;

    /**
     * Binder returned by onBind. Clients cast to it and must call getService with a Handler to
     * receive scan messages and to let scans time out.
     */
    public class LocalBinder extends Binder {
        public E2sRemoteService getService(Handler handler) {
            // Replaces any handler given by an earlier getService call, so only the latest caller
            // receives messages and scan timeouts.
            mHandler = handler;
            return E2sRemoteService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private Handler     mHandler;

    private WizDeviceScanner mDeviceScanner;

    private final HashMap<String, Thread> mResolversByAddress = new HashMap<>();
    private final HashMap<Thread, PipedOutputStream> mStreamsByResolver = new HashMap<>();
    /**
     * Resolver threads started during the current scan. The list is interrupted, joined and
     * emptied when the scan stops.
     */
    private final List<Thread> mResolvers = new ArrayList<>();

    /**
     * Local IP addresses already handled. It is kept across scans until clearFilterList, so a
     * device found in an earlier scan is skipped in later ones.
     */
    private final List<String> mFilterList = new ArrayList<>();

    private Runnable        mScanTimeoutTask = null;
    private boolean         mIsScanning = false;

    @Override
    public void onCreate() {
        LogUtil.log(3, DEBUG, TAG, "onCreate()");
        super.onCreate();

        if (!initialize()) {
            LogUtil.log(0, DEBUG, TAG, "Failed to initialize a service!");
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log(3, DEBUG, TAG, "onStartCommand() intent=" + intent + ", flags="
                + String.format(Locale.US, "0x%08x", flags) + ", startId=" + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.log(3, DEBUG, TAG, "onDestroy()");

        destroy2();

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

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.log(3, DEBUG, TAG, "onBind() intent=" + intent);
        return mBinder;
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

    private boolean initialize() {
        LogUtil.log(3, DEBUG, TAG, "initialize()");

        return true;
    }

    /**
     * Called from onDestroy so a running scan and its threads are stopped before the service goes
     * away.
     */
    private void destroy2() {
        LogUtil.log(3, DEBUG, TAG, "destroy()");

        stopRemoteDeviceScan();
    }

    private void startDeviceScanner() {
        LogUtil.log(3, DEBUG, TAG, "startDeviceScanner()");

        // Creates the scanner only when none exists, so a second call while it runs does nothing.
        if (mDeviceScanner == null) {
            mDeviceScanner = new WizDeviceScanner(this);
            mDeviceScanner.start();
        }
    }

    private void stopDeviceScanner() {
        LogUtil.log(3, DEBUG, TAG, "stopDeviceScanner()");

        if (mDeviceScanner != null) {
            if (mDeviceScanner.isAlive()) {
                mDeviceScanner.requestStop();
                try {
                    // Blocks the caller until the scanner thread ends after requestStop.
                    mDeviceScanner.join();
                } catch (Exception e) {
                    // Nothing to do
                }
            }
            // Cleared so the next scan builds a new scanner, since a finished Java thread cannot
            // be started again.
            mDeviceScanner = null;
        }
    }

    /**
     * The timeout is in milliseconds because it is passed to Handler.postDelayed. For example,
     * 5000 finishes the scan about five seconds after the call.
     */
    public void startRemoteDeviceScan(int timeout) {
        LogUtil.log(3, DEBUG, TAG, "startRemoteDeviceScan() period=" + timeout);

        if (timeout <= 0) {
            return;
        }

        // A call made while a scan is running is ignored and does not extend the running timeout.
        if (!mIsScanning) {
            // Kill device scanner using timeout
            mScanTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    mIsScanning = false;

                    stopDeviceScanner();
                    stopRemoteDeviceResolvers();

                    // Notify scan finished
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(61);
                    }

                    mScanTimeoutTask = null;
                }
            };

            // With no handler the timeout task is never posted, so the scan continues until
            // stopRemoteDeviceScan is called.
            if (mHandler != null) {
                mHandler.postDelayed(mScanTimeoutTask, timeout);
            }
            // Set before the scanner starts so devices reported at once already pass the
            // mIsScanning check in handleDevice.
            mIsScanning = true;

            // Start device scanner
            startDeviceScanner();

            // Notify scan started
            if (mHandler != null) {
                mHandler.sendEmptyMessage(60);
            }
        }
    }

    public void stopRemoteDeviceScan() {
        LogUtil.log(3, DEBUG, TAG, "stopRemoteDeviceScan()");

        // Guarded so a second stop, or a stop after the timeout, sends no further finish message.
        if (mIsScanning) {
            mIsScanning = false;

            if (mHandler != null) {
                // Cancels the pending timeout so message 61 is not sent twice for one scan.
                mHandler.removeCallbacks(mScanTimeoutTask);
            }

            stopDeviceScanner();
            stopRemoteDeviceResolvers();

            // Notify scan finished
            if (mHandler != null) {
                mHandler.sendEmptyMessage(61);
            }
        }
    }

    private void stopRemoteDeviceResolvers() {
        LogUtil.log(3, DEBUG, TAG, "stopRemoteDeviceResolvers()");

        int numResolvers = mResolvers.size();
        if (numResolvers == 0) {
            return;
        }
        LogUtil.log(3, DEBUG, TAG, "Stop " + numResolvers + "resolvers.");

        for (Thread resolver : mResolvers) {
            if (resolver.isAlive()) {
                // Each thread is interrupted and then asked to stop. The cast holds because
                // handleDevice adds only E2sRemoteDeviceResolver instances.
                if (!resolver.isInterrupted()) {
                    resolver.interrupt();
                    ((E2sRemoteDeviceResolver) resolver).requestStop();
                }
                try {
                    // Waits at most 100 ms per thread, so five live resolvers can delay the caller
                    // by up to about 500 ms.
                    resolver.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        mResolvers.clear();
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    private boolean addToFilterList(final String host) {
        if (host == null) {
            return false;
        }

        if (mFilterList.size() > 0) {
            if (mFilterList.contains(host)) {
                return false;
            }
        }

        mFilterList.add(host);
        return true;
    }

    /**
     * Lets devices that were already handled be reported again in the next scan.
     */
    public void clearFilterList() {
        mFilterList.clear();
    }

    private void handleDevice(E2sDevice device) {
        // The product check runs first, so an unsupported device's address is never recorded. A
        // supported address is recorded even when no scan is running or no handler is set.
        if (DeviceUtil.remoteSupported(device.mProductName) && addToFilterList(device.mLocalIpAddress)) {
            if ((mHandler != null) && (mIsScanning)) {
                // Notify remote device found
                mHandler.obtainMessage(62, device).sendToTarget();

                // The resolver receives the same handler, so it can report back through the
                // client's message queue.
                Thread resolver = new E2sRemoteDeviceResolver(device.mLocalIpAddress, device.mLocalPort, mHandler);
                mResolvers.add(resolver);
                resolver.start();
            }
        }
    }

    // interface WizDeviceScanner.DeviceFoundListener
    @Override
    public void onDeviceFound(E2sDevice device) {
        LogUtil.log(3, DEBUG, TAG, "onDeviceFound() device: " + device.toString());

        handleDevice(device);
    }
}
