/*
 * Wraps one barcode scanner device behind a single facade that picks a device implementation by
 * module type and keeps one local instance plus one instance per remote device. Device callbacks
 * go to an anonymous listener that posts numbered messages to a Handler on the creating thread.
 * handleMessage then passes them on to a static listener list shared by all Scanner objects. When
 * the reported local type fails, creation falls back to probing known types in a fixed order.
 * start and stop connect or disconnect and record a run state in a local database, while destroy
 * releases the device and clears the static slots.
 */
package com.jaldetor.lib.barcode;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.error.ModuleException;
import com.jaldetor.lib.error.ReaderException;
import com.jaldetor.lib.error.ScannerException;
import com.jaldetor.lib.barcode.device.ScannerDevice;
import com.jaldetor.lib.barcode.device.ScannerIT5x80Device;
import com.jaldetor.lib.barcode.device.ScannerMDI3x00Device;
import com.jaldetor.lib.barcode.device.ScannerRemoteDevice;
import com.jaldetor.lib.barcode.device.ScannerSE4710Device;
import com.jaldetor.lib.barcode.device.ScannerSE955Device;
import com.jaldetor.lib.barcode.type.BarcodeType;
import com.jaldetor.lib.barcode.type.ConfigurationCode;
import com.jaldetor.lib.barcode.type.ScannerModuleType;
import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ScannerEventListener;
import com.jaldetor.lib.hardware.DeviceInfo;
import com.jaldetor.lib.provider.LocalStateDBHelper;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements Handler.Callback so that device events, which may arrive on any thread, are handled
 * in handleMessage on the thread whose Looper the handler uses.
 */
public class Scanner implements Handler.Callback {

    private static final String TAG = "Scanner";

    /**
     * Passed to every LogUtil.log call in this class together with a level number.
     */
    private static final boolean logEnabled = true;

    /**
     * Used only by start and stop to record whether the scanner is running.
     */
    private final LocalStateDBHelper dbHelper;

    private final ScannerModuleType moduleType;

    /**
     * Chooses which run-state update start and stop call: the HID one or the regular one.
     */
    private final boolean hidMode;

    /**
     * Null after destroy, after a DISCONNECTED event, or when the remote branch of the constructor
     * fails. Each public method checks it first and returns false, "", null or NONE instead of
     * throwing.
     */
    private ScannerDevice device;

    /**
     * Written directly inside the device callback, before the message is posted, so getState can
     * already report an event that listeners have not yet received.
     */
    private DeviceEvent state;

    /**
     * Static, so it is shared by the local instance and every remote scanner: each scanner's
     * events reach every registered listener, whichever Scanner they were registered through.
     */
    private static final List<ScannerEventListener> eventListeners = new ArrayList<>();

    private Handler handler;

    /**
     * Slot for the single local scanner. Remote scanners are never stored here; they live in
     * remoteScanners.
     */
    private static Scanner instance = null;

    private RemoteDevice remoteDevice;

    /**
     * One Scanner per remote device, so lookups depend on the equals and hashCode of RemoteDevice.
     */
    private static final HashMap<RemoteDevice, Scanner> remoteScanners = new HashMap<>();

    /**
     * Builds the device object but does not connect it. Throws ModuleException if no Handler can
     * be made, ScannerException for a type with no local implementation, and ReaderException if a
     * remote device is unreachable.
     */
    protected Scanner(@NonNull Context context, @NonNull ScannerModuleType moduleType, @Nullable RemoteController remoteController, boolean isHidMode, int requestTimeout)
            throws ScannerException, ModuleException, ReaderException {
        LogUtil.log(3, logEnabled, TAG, "scanner() context=" + context + " type=" + moduleType
                + " controller=" + remoteController + " isHidMode=" + isHidMode + " timeout=" + requestTimeout);

        this.moduleType = moduleType;
        this.hidMode = isHidMode;

        dbHelper = new LocalStateDBHelper(context);

        try {
            // new Handler(this) binds to the calling thread's Looper and throws on a thread
            // without one; that failure is reported as ModuleException.
            handler = new Handler(this);
        } catch (Exception e) {
            handler = null;
            throw new ModuleException();
        }

        state = DeviceEvent.UNKNOWN;

        // Turns each device callback into a message: what 1 is a scan result, 2 a state change and
        // 3 a remote key. These codes must match the cases in handleMessage.
        ScannerEventListener scannerEventListener = new ScannerEventListener() {
            @Override
            public void onScannerDeviceStateChanged(DeviceEvent event) {
                state = event;
                handler.sendMessage(handler.obtainMessage(2, event));
            }

            @Override
            public void onScannerEvent(BarcodeType type, String data) {
                handler.sendMessage(handler.obtainMessage(1, new ScanResult2(type, data)));
            }

            @Override
            public void onScannerRemoteKeyEvent(int state, int key) {
                // State and key travel in arg1 and arg2, so this message needs no object.
                handler.sendMessage(handler.obtainMessage(3, state, key));
            }

            // Remote setting changes are dropped here and never reach the listeners.
            @Override
            public void onScannerRemoteSettingChanged(int param, Object value) {

            }
        };

        switch (moduleType) {
            case BC2D5X80I:
                device = new ScannerIT5x80Device(scannerEventListener);
                break;

            case BC2DMDI3x00:
                device = new ScannerMDI3x00Device(scannerEventListener);
                break;

            case BC2D4710M:
                // The second argument, 0 here and 1 in the BC2D4710S case, is the only difference
                // between the M and S variants of this device class.
                device = new ScannerSE4710Device(context, 0, scannerEventListener);
                break;

            case BC2D4710S:
                device = new ScannerSE4710Device(context, 1, scannerEventListener);
                break;

            case BC1D955M:
                device = new ScannerSE955Device(scannerEventListener);
                break;

            case REMOTE:
                // A remote scanner cannot work without a controller; the three-argument
                // constructor passes null, so REMOTE fails there.
                if (remoteController == null) {
                    throw new NullPointerException();
                }

                device = new ScannerRemoteDevice(remoteController, isHidMode, scannerEventListener, requestTimeout);
                // Reachability is checked at construction, which is why createScanner returns
                // remote scanners without calling connectDevice.
                if (!((ScannerRemoteDevice)device).isRemoteAvailable()) {
                    device = null;
                    throw new ReaderException();
                }
                break;

            default:
                LogUtil.log(0, logEnabled, TAG, "Unsupported scanner type: " + moduleType);
                throw new ScannerException();
        }
    }

    /**
     * Local-only shortcut: no controller and a timeout of 0.
     */
    protected Scanner(@NonNull Context context, @NonNull ScannerModuleType moduleType, boolean isHidMode)
            throws ModuleException, ScannerException, ReaderException {
        this(context, moduleType, null, isHidMode, 0);

        LogUtil.log(3, logEnabled, TAG, "Scanner() context=" + context + " type=" + moduleType + " isHidMode=" + isHidMode);
    }

    public static synchronized Scanner getScanner(@NonNull Context context) {
        LogUtil.log(3, logEnabled, TAG, "getScanner() context=" + context);

        return getScanner(context, false);
    }

    /**
     * When a local instance exists it is returned as is, and a different isHidMode is ignored. On
     * unsupported hardware the method returns whatever the slot holds, normally null, without
     * creating anything.
     */
    public static synchronized Scanner getScanner(@NonNull Context context, boolean isHidMode) {
        LogUtil.log(3, logEnabled, TAG, "getScanner() context=" + context + " isHidMode=" + isHidMode);

        if (instance != null || !DeviceUtil.supported()) {
            if (!DeviceUtil.supported()) {
                LogUtil.log(1, logEnabled, TAG, "Scanner is not supported on this device!");
            }
            return instance;
        }

        ScannerModuleType moduleType = ScannerModuleType.valueOf(DeviceInfo.getBarcodeModuleType());
        LogUtil.log(3, logEnabled, TAG, "module type=" + moduleType + " isHidMode=" + isHidMode);
        // NONE means the hardware reports no barcode module, so no probing is attempted and null
        // is returned.
        if (moduleType != ScannerModuleType.NONE) {
            return createScannerOfType(context, moduleType, isHidMode);
        } else {
            LogUtil.log(0, logEnabled, TAG, "Failed to get a scanner instance!");
        }

        return null;
    }

    /**
     * For REMOTE this builds a new Scanner on every call and leaves storing it to the caller. For
     * local types it builds only while the slot is empty, and otherwise returns the existing
     * instance.
     */
    private static Scanner createScanner(@NonNull Context context, @NonNull ScannerModuleType type, @Nullable RemoteController remoteController, boolean isHidMode, int requestTimeout) {
        LogUtil.log(3, logEnabled, TAG, "getScanner() context=" + context + " type=" + type + " remoteController=" + remoteController + " isHidMode=" + isHidMode + " timeout=" + requestTimeout);

        if (type == ScannerModuleType.REMOTE) {
            try {
                return new Scanner(context, type, remoteController, isHidMode, requestTimeout);
            } catch (ScannerException | ModuleException | ReaderException e) {
                LogUtil.log(0, logEnabled, TAG, "failed to create remote scanner device!");
                return null;
            }
        }

        if (instance == null) {
            try {
                instance = new Scanner(context, type, remoteController, isHidMode, requestTimeout);
            } catch (ScannerException e) {
                LogUtil.log(0, logEnabled, TAG, "failed to get Scanner instance with type: " + type);
                // An unsupported reported type is not final: the known types are probed and the
                // first one that connects is used. Execution then continues to the connect step
                // below.
                instance = findAvailableScanner(context, isHidMode);
                if (instance == null) {
                    return null;
                }
            } catch (ModuleException e) {
                LogUtil.log(0, logEnabled, TAG, "failed to create handler for scanner!");
                instance = null;
                return null;
            } catch (ReaderException e) {
                LogUtil.log(0, logEnabled, TAG, "failed to create remote scanner device!");
                instance = null;
                return null;
            }

            // Remote scanners returned above, unconnected, because reachability was already checked
            // in the constructor. A local device that fails to connect falls back to probing.
            if (!instance.connectDevice()) {
                LogUtil.log(0, logEnabled, TAG, "failed to connect device!");
                instance = findAvailableScanner(context, isHidMode);
                if (instance == null) {
                    return null;
                }
            }

            LogUtil.log(2, logEnabled, TAG, "Scanner instance is successfully created!");
        }

        return instance;
    }

    private static Scanner createScannerOfType(@NonNull Context context, @NonNull ScannerModuleType type, boolean isHidMode) {
        LogUtil.log(3, logEnabled, TAG, "getScanner() context=" + context + " type=" + type + " isHidMode=" + isHidMode);

        return createScanner(context, type, null, isHidMode, 0);
    }

    /**
     * Remote entry point. Timeouts below the floor are raised: 2000 becomes 5000, while 8000 stays
     * 8000, and the same value goes to both the controller and the Scanner.
     */
    public static synchronized Scanner getScanner(@NonNull Context context, @NonNull RemoteDevice device, boolean isHidMode, int requestTimeout) {
        LogUtil.log(2, logEnabled, TAG, "getScanner() context=" + context + " device=" + device.toString() + " isHidMode=" + isHidMode + " timeout=" + requestTimeout);

        // Keyed by RemoteDevice, so repeated calls for an equal device return the same Scanner
        // until it is destroyed. Later timeout and isHidMode values are then ignored.
        if (!remoteScanners.containsKey(device)) {
            LogUtil.log(2, logEnabled, TAG, "The scanner instance for the device is not exists. Create new one.");

            // remote requests need at least 5000 ms
            if (requestTimeout < 5000) {
                LogUtil.log(2, logEnabled, TAG, "The timeout value is smaller than 5000ms! Changing to 5000ms.");
                requestTimeout = 5000;
            }

            // The controller is obtained before the Scanner exists. If createScanner returns null,
            // nothing is put in the map, so a later call for the same device tries again.
            RemoteController remoteController = RemoteController.getOrCreate(context, device, requestTimeout);
            Scanner scanner = createScanner(context, ScannerModuleType.REMOTE, remoteController, isHidMode, requestTimeout);
            if (scanner != null) {
                // Set after construction because destroy needs it to find and remove this
                // scanner's map entry.
                scanner.remoteDevice = device;
                remoteScanners.put(device, scanner);
            }
            return scanner;
        } else {
            LogUtil.log(2, logEnabled, TAG, "The scanner instance for the device is already created!");
            return remoteScanners.get(device);
        }
    }

    @Nullable
    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    /**
     * Probes a type by creating and connecting a throwaway Scanner. On success it is destroyed
     * again.
     */
    private static boolean detectDevice(@NonNull Context context, @NonNull ScannerModuleType type) {
        // Probes always use HID mode false and timeout 0. They never pass REMOTE, so no controller
        // is needed.
        LogUtil.log(2, logEnabled, TAG, "detect(): type=" + type);
        Scanner scanner;
        try {
            scanner = new Scanner(context, type, null, false, 0);
        } catch (ScannerException e) {
            LogUtil.log(0, logEnabled, TAG, "No device found for " + type + ".");
            return false;
        } catch (ModuleException e) {
            LogUtil.log(0, logEnabled, TAG, "failed to detect scanner due to handler error!");
            return false;
        } catch (ReaderException e) {
            return false;
        }

        if (!scanner.connectDevice()) {
            LogUtil.log(0, logEnabled, TAG, "unable to connect " + type + " device.");
            return false;
        }

        scanner.destroy();
        return true;
    }

    /**
     * Types are tried in the order BC2D4710S, BC2D4710M, BC2DMDI3x00, BC2D5X80I, BC1D955M, and the
     * first success wins. For example, if the S probe fails and M connects, MDI3x00 and the later
     * types are never probed, and M is returned. The returned Scanner is newly built and not
     * connected.
     */
    private static Scanner findAvailableScanner(@NonNull Context context, boolean isHidMode) {
        ScannerModuleType type = ScannerModuleType.NONE;

        if (detectDevice(context, ScannerModuleType.BC2D4710S)) {
            type = ScannerModuleType.BC2D4710S;
        } else if (detectDevice(context, ScannerModuleType.BC2D4710M)) {
            type = ScannerModuleType.BC2D4710M;
        } else if (detectDevice(context, ScannerModuleType.BC2DMDI3x00)) {
            type = ScannerModuleType.BC2DMDI3x00;
        } else if (detectDevice(context, ScannerModuleType.BC2D5X80I)) {
            type = ScannerModuleType.BC2D5X80I;
        } else if (detectDevice(context, ScannerModuleType.BC1D955M)) {
            type = ScannerModuleType.BC1D955M;
        }

        if (type != ScannerModuleType.NONE) {
            try {
                // The probe scanner was destroyed, so the device is built again, this time with
                // the caller's isHidMode.
                Scanner scanner = new Scanner(context, type, null, isHidMode, 0);
                LogUtil.log(2, logEnabled, TAG, "found scanner with type: " + type);
                return scanner;
            } catch (ScannerException e) {
                LogUtil.log(0, logEnabled, TAG, "failed to get scanner instance with type: " + type);
            } catch (ModuleException e) {
                LogUtil.log(0, logEnabled, TAG, "failed to get scanner instance due to handler error!");
            } catch (ReaderException e) {
                return null;
            }
        } else {
            LogUtil.log(0, logEnabled, TAG, "failed to search scanner type!");
        }

        return null;
    }

    /**
     * Decoding is stopped before disconnecting, and disconnecting happens before the device is
     * released. The static slot holding this scanner is cleared, even when no device was
     * present.
     */
    public void destroy() {
        LogUtil.log(3, logEnabled, TAG, "destroy()");

        if (device != null) {
            if (device.isConnected()) {
                if (device.isDecoding()) {
                    device.stopDecode();
                }

                device.disconnect();
            }

            device.destroy();
            device = null;
        }

        // Uses the same lock as the static synchronized getScanner methods, so clearing a slot
        // cannot interleave with a lookup. Reference checks make sure only slots that point at
        // this exact object are cleared.
        synchronized (Scanner.class) {
            if (instance == this) {
                instance = null;
            }
            if (remoteDevice != null && remoteScanners.get(remoteDevice) == this) {
                remoteScanners.remove(remoteDevice);
            }
        }
    }

    /**
     * Connects and then records run state 1. If the connect fails, it returns false without
     * touching the database.
     */
    public boolean start() {
        LogUtil.log(3, logEnabled, TAG, "start()");

        if (device != null) {
            if (!device.connect()) {
                LogUtil.log(0, logEnabled, TAG, "failed to connect scanner device!");
                return false;
            }

            if (dbHelper != null) {
                if (hidMode) {
                    dbHelper.updateBarcodeHidRunState(1);
                } else {
                    dbHelper.updateBarcodeRunState(1);
                }
            }

        } else {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return false;
        }

        return true;
    }

    /**
     * Returns true even when the device was not connected, and always writes run state 0 once a
     * device exists.
     */
    public boolean stop() {
        LogUtil.log(3, logEnabled, TAG, "stop()");

        if (device == null) {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return false;
        }

        if (device.isConnected()) {
            if (device.isDecoding()) {
                device.stopDecode();
            }

            device.disconnect();
        }

        if (dbHelper != null) {
            if (hidMode) {
                dbHelper.updateBarcodeHidRunState(0);
            } else {
                dbHelper.updateBarcodeRunState(0);
            }
        }

        return true;
    }

    /**
     * Used by the factory methods. It connects without recording any run state, unlike start.
     */
    private boolean connectDevice() {
        if (device == null) {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return false;
        } else {
            return device.connect();
        }
    }

    private void disconnectDevice() {
        if (device == null) {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
        } else {
            device.disconnect();
        }
    }

    public boolean isConnected() {
        if (device == null) {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return false;
        } else {
            return device.isConnected();
        }
    }

    public boolean isDecoding() {
        if (device == null) {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return false;
        } else {
            return device.isDecoding();
        }
    }

    @NonNull
    public DeviceEvent getState() {
        // Last event reported by the device, or UNKNOWN if none has arrived. destroy does not
        // reset it.
        return state;
    }

    public boolean startDecode(boolean sleepMode) {
        if (device == null) {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return false;
        } else {
            return device.startDecode(sleepMode);
        }
    }

    public void stopDecode() {
        if (device == null) {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
        } else {
            device.stopDecode();
        }
    }

    @Nullable
    public ScannerDevice getDevice() {
        if (device == null) {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return null;
        } else {
            return device;
        }
    }

    /**
     * For a remote scanner this asks the remote side for its actual module. The cast holds because
     * the REMOTE branch of the constructor is the only one that assigns a ScannerRemoteDevice.
     */
    @NonNull
    public ScannerModuleType getScannerType() {
        if (device == null) {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return ScannerModuleType.NONE;
        } else {
            if (moduleType == ScannerModuleType.REMOTE) {
                return ((ScannerRemoteDevice) device).getModuleType();
            } else {
                return moduleType;
            }
        }
    }

    /**
     * Based on the requested type, not on the device, so it stays true after destroy.
     */
    public boolean isRemoteDevice() {
        if (moduleType == ScannerModuleType.REMOTE) {
            return true;
        }
        return false;
    }

    @NonNull
    public String getVersion() {
        if (device != null) {
            return device.getVersion();
        } else {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return "";
        }
    }

    @NonNull
    public String getCharacterSet() {
        if (device != null) {
            return device.getCharacterSet();
        } else {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return "";
        }
    }

    public boolean setCharacterSet(@NonNull String encoding) {
        if (device != null) {
            return device.setCharacterSet(encoding);
        } else {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return false;
        }
    }

    public boolean setDefaultParams() {
        if (device != null) {
            return device.setDefaultParams();
        } else {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return false;
        }
    }

    public boolean setAllParams(boolean factoryDefaults) {
        if (device == null) {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return false;
        }
        return device.setAllParams(factoryDefaults);
    }

    @Nullable
    public String getConfigurationBarcode(ConfigurationCode code) {
        if (device != null) {
            return device.getConfigurationBarcode(code);
        } else {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return null;
        }
    }

    public boolean setConfigurationBarcode(ConfigurationCode code, @NonNull String param) {
        if (device != null) {
            return device.setConfigurationBarcode(code, param);
        } else {
            LogUtil.log(0, logEnabled, TAG, "Null scanner device object!");
            return false;
        }
    }

    /**
     * Duplicates are ignored. Because the list is static, registering through one Scanner also
     * subscribes to every other Scanner's events.
     */
    public void setEventListener(@NonNull ScannerEventListener listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public void removeEventListener(@NonNull ScannerEventListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // With no listeners, messages are dropped rather than kept. Events before the first
        // registration are lost, and a DISCONNECTED event then does not trigger destroy either.
        if (eventListeners.size() == 0) {
            return false;
        }

        switch (msg.what) {
            case 1: { // scan result
                ScanResult2 result = (ScanResult2) msg.obj;
                // Iterates over a copy, so a listener may add or remove listeners during its
                // callback without a ConcurrentModificationException.
                for (ScannerEventListener listener : new ArrayList<>(eventListeners)) {
                    if (listener != null) {
                        listener.onScannerEvent(result.getType(), result.getData());
                    }
                }
                break;
            }

            case 2: { // device state change
                DeviceEvent state = (DeviceEvent) msg.obj;

                // A DISCONNECTED event tears the device down before listeners hear about it.
                // Listener code reacting to this state will find this Scanner without a device,
                // and its static slot already cleared.
                if (state == DeviceEvent.DISCONNECTED) {
                    destroy();
                }

                for (ScannerEventListener listener : new ArrayList<>(eventListeners)) {
                    if (listener != null) {
                        listener.onScannerDeviceStateChanged(state);
                    }
                }
                break;
            }

            case 3: { // remote key event
                // arg1 holds the key state and arg2 the key code, in the order packed by the
                // device callback.
                for (ScannerEventListener listener : new ArrayList<>(eventListeners)) {
                    if (listener != null) {
                        listener.onScannerRemoteKeyEvent(msg.arg1, msg.arg2);
                    }
                }
                break;
            }
        }

        // Returning false lets the Handler fall through to its own handleMessage, which does
        // nothing for a plain Handler.
        return false;
    }

    /**
     * Carries a barcode type and its data together as a single Message.obj from the device
     * callback to handleMessage.
     */
    protected static class ScanResult2 {
        private final BarcodeType type;
        private final String data;

        protected ScanResult2(BarcodeType type, String data) {
            this.type = type;
            this.data = data;
        }

        protected BarcodeType getType() {
            return type;
        }

        protected String getData() {
            return data;
        }
    }
}
