package com.jaldetor.lib.rfid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.error.ConfigException;
import com.jaldetor.lib.error.ModuleException;
import com.jaldetor.lib.error.ReaderException;
import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.hardware.DeviceInfo;
import com.jaldetor.lib.provider.LocalStateDBHelper;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.e2s.E2sDevice;
import com.jaldetor.lib.remote.vendor.wiznet.WizDevice;
import com.jaldetor.lib.rfid.remote.ImpinjReader;
import com.jaldetor.lib.rfid.remote.ReaderRemoteDevice;
import com.jaldetor.lib.rfid.remote.RfidReader;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.PriorAuthentication;
import com.jaldetor.lib.rfid.type.PriorChallenge;
import com.jaldetor.lib.rfid.type.ReaderModuleType;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * The Reader class represents the RFID reader module object. It forwards the requests of the
 * user application to the RFID reader module driver and delivers the reader events to the
 * registered {@link ReaderEventListener}s.
 *
 */
public class Reader implements Handler.Callback {
    /**
     * Tag passed to every LogUtil.log call in this class.
     */
    private static final String LOG_TAG = "Reader";

    /**
     * Passed as the enable flag of every LogUtil.log call in this class.
     */
    private static final boolean ENABLE_LOG = true;

    /** The callback event is unknown. */
    public static final int READER_CALLBACK_EVENT_UNKNOWN = 0;
    /** The callback event is for inventory. */
    public static final int READER_CALLBACK_EVENT_INVENTORY = 1;
    /** The callback event is for stopping inventory. */
    public static final int READER_CALLBACK_EVENT_STOP_INVENTORY = 2;
    /** The callback event is for reading tag data. */
    public static final int READER_CALLBACK_EVENT_READ = 3;
    /** The callback event is for writing tag data. */
    public static final int READER_CALLBACK_EVENT_WRITE = 4;
    /** The callback event is for writing a tag's access password. */
    public static final int READER_CALLBACK_EVENT_WRITE_ACCESS_PASSWORD = 5;
    /** The callback event is for writing a tag's kill password. */
    public static final int READER_CALLBACK_EVENT_WRITE_KILL_PASSWORD = 6;
    /** The callback event is for block-writing tag data. */
    public static final int READER_CALLBACK_EVENT_BLOCK_WRITE = 7;
    /** The callback event is for setting permanent lock of blocked tag data. */
    public static final int READER_CALLBACK_EVENT_BLOCK_PERMALOCK = 8;
    /** The callback event is for erasing block tag data. */
    public static final int READER_CALLBACK_EVENT_BLOCK_ERASE = 9;
    /** The callback event is for locking/unlocking a tag. */
    public static final int READER_CALLBACK_EVENT_LOCK = 10;
    /** The callback event is for killing the tag. */
    public static final int READER_CALLBACK_EVENT_KILL = 11;

    /** The callback event indicates the start of region change. */
    public static final int READER_CALLBACK_EVENT_REGION_CHANGE_START = 12;
    /** The callback event indicates the completion of region change. */
    public static final int READER_CALLBACK_EVENT_REGION_CHANGE_END = 13;

    /** The callback event indicates that update of RF module firmware image starts. */
    public static final int READER_CALLBACK_EVENT_UPDATE_RF_FW_START = 14;
    /** The callback event indicates the status of update of RF module firmware image. */
    public static final int READER_CALLBACK_EVENT_UPDATE_RF_FW = 15;
    /** The callback event indicates that update of RF module firmware image ends. */
    public static final int READER_CALLBACK_EVENT_UPDATE_RF_FW_END = 16;
    /** The callback event indicates that the firmware image is invalid. */
    public static final int READER_CALLBACK_EVENT_INVALID_FW = 17;
    /** Started inventory. */
    public static final int READER_CALLBACK_EVENT_START_INVENTORY = 18;
    /** The callback event is for reading data from buffer. */
    public static final int READER_CALLBACK_EVENT_READBUFFER = 19;

    /** The callback event is for the file open response. */
    public static final int READER_CALLBACK_EVENT_FILEOPEN = 20;
    /** The callback event is for the challenge response. */
    public static final int READER_CALLBACK_EVENT_CHALLENGE = 21;
    /** The callback event is for the authenticate response. */
    public static final int READER_CALLBACK_EVENT_AUTHENTICATE = 22;
    /** The callback event is for the secure communication response. */
    public static final int READER_CALLBACK_EVENT_SECURECOMM = 23;
    /** The callback event is for the authenticated communication response. */
    public static final int READER_CALLBACK_EVENT_AUTHCOMM = 24;
    /** The callback event is for the untraceable response. */
    public static final int READER_CALLBACK_EVENT_UNTRACEABLE = 25;
    /** The callback event is for the file list response. */
    public static final int READER_CALLBACK_EVENT_FILELIST = 26;
    /** The callback event is for the key update response. */
    public static final int READER_CALLBACK_EVENT_KEYUPDATE = 27;
    /** The callback event is for the tag privilege response. */
    public static final int READER_CALLBACK_EVENT_TAGPRIVILEGE = 28;
    /** The callback event is for the file privilege response. */
    public static final int READER_CALLBACK_EVENT_FILEPRIVILEGE = 29;
    /** The callback event is for the file setup response. */
    public static final int READER_CALLBACK_EVENT_FILESETUP = 30;

    /** The callback event is for changing Fujitsu device word lock. */
    public static final int READER_CALLBACK_EVENT_FUJITSU_CHANGE_WORD_LOCK = 100;
    /** The callback event is for changing Fujitsu device block lock. */
    public static final int READER_CALLBACK_EVENT_FUJITSU_CHANGE_BLOCK_LOCK = 101;
    /** The callback event is for reading Fujitsu device block lock. */
    public static final int READER_CALLBACK_EVENT_FUJITSU_READ_BLOCK_LOCK = 102;
    /** The callback event is for changing Fujitsu device area or block group password. */
    public static final int READER_CALLBACK_EVENT_FUJITSU_CHANGE_AREA_OR_BLOCK_GROUP_PASSWROD = 103;
    /** The callback event is for Fujitsu device burst write. */
    public static final int READER_CALLBACK_EVENT_FUJITSU_BURST_WRITE = 104;
    /** The callback event is for Fujitsu device burst erase. */
    public static final int READER_CALLBACK_EVENT_FUJITSU_BURST_ERASE = 105;
    /** The callback event is for Fujitsu device area read lock. */
    public static final int READER_CALLBACK_EVENT_FUJITSU_AREA_READ_LOCK = 106;
    /** The callback event is for Fujitsu device area write lock. */
    public static final int READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK = 107;
    /** The callback event is for Fujitsu device area write lock without password. */
    public static final int READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK_WO_PASSWORD = 108;

    /**
     * Remote inventory events. toReaderEventType passes driver codes 200 to 202 through unchanged,
     * so these values must stay equal to the codes the driver posts.
     */
    public static final int READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_NOTIFY = 200;
    public static final int READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_START = 201;
    public static final int READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_END = 202;

    /**
     * These three codes are compared with Message.what in handleMessage before toReaderEventType
     * is reached. DEVICE_STATE goes to onReaderDeviceStateChanged with a DeviceEvent in obj.
     * REMOTE_KEY_EVENT goes to onReaderRemoteKeyEvent with arg1 and arg2. REMOTE_SETTING_EVENT
     * goes to onReaderRemoteSettingChanged with arg1 and obj. None of them ever reaches
     * onReaderEvent.
     */
    public static final int READER_CALLBACK_EVENT_DEVICE_STATE = 1000;
    public static final int READER_CALLBACK_EVENT_REMOTE_KEY_EVENT = 1001;
    public static final int READER_CALLBACK_EVENT_REMOTE_SETTING_EVENT = 1002;

    /**
     * Created on the constructing thread and handed to the driver in start(). Messages the driver
     * posts to it are dispatched by handleMessage. It is null only when creating it failed, and in
     * that case the constructor throws.
     */
    private Handler handler;
    
    /**
     * Listeners are called in insertion order. The list is not synchronized, and handleMessage
     * walks it with a for-each loop, so adding or removing a listener from inside a callback can
     * throw ConcurrentModificationException.
     */
    private final List<ReaderEventListener> eventListeners = new ArrayList<>();

    /**
     * Cleared by destroy() and by a failed remote readiness check. Every public method checks it
     * first and returns -100, -100L, null, false or RfidResult.ERROR_STR when it is null.
     */
    private RfidReader driver;
    /**
     * Fixed at construction. REMOTE means the actual module type must be asked of the remote
     * driver; see getReaderType().
     */
    private final ReaderModuleType moduleType;

    /**
     * Process-wide singleton shared by every getReader overload. The first overload that succeeds
     * wins, and later calls get the same object whatever arguments they pass. destroy() clears it
     * so the next call can build a new one.
     */
    private static Reader instance = null;
    /**
     * Static. It is overwritten on every call to the remote getReader overload, even when an
     * instance already exists, so it holds the device passed last. That is not necessarily the
     * device the current instance was built from.
     */
    private static RemoteDevice remoteDevice;

    /**
     * Holds the run state that start() writes as 1 and stop() writes as 0.
     */
    private final LocalStateDBHelper stateDbHelper;
    /**
     * Chooses which run-state column start() and stop() write, the HID one or the normal one. For
     * REMOTE it is also given to ReaderRemoteDevice.
     */
    private final boolean hidMode;

    /**
     * Builds the driver for the given module type. Callers fill the arguments that do not apply to
     * the chosen transport with -1, 0 or null. Failures are thrown as follows: ModuleException
     * when no Handler can be created, NullPointerException for a local module with a null context,
     * IllegalArgumentException for REMOTE without a controller, ReaderException when the remote
     * driver is not ready, and ConfigException for any other type. Every getReader overload
     * catches these and returns null instead.
     */
    protected Reader(@NonNull Context context,
            @NonNull ReaderModuleType type, @Nullable RemoteController controller, boolean isHidMode,
            String comPort, int vendorId, int productId, int baudrate,
            String ipAddress, int portNumber,
            int numberOfAntennaPorts, int remoteTimeout
            ) throws ModuleException, ReaderException, ConfigException {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG,
                "Reader() context=" + context + " type=" + type + " controller=" + controller + " isHidMode=" + isHidMode +
                        " comPort=" + comPort + " vendorId=" + vendorId + " productId=" + productId + " baudrate=" + baudrate +
                        " ipAddress=" + ipAddress + " portNumber=" + portNumber + " numberOfAntennaPorts=" + numberOfAntennaPorts +
                        " timeout=" + remoteTimeout);

        this.moduleType = type;
        this.hidMode = isHidMode;

        // Created before the Handler and the driver, so the helper exists even when a later step
        // throws.
        this.stateDbHelper = new LocalStateDBHelper(context);

        // new Handler(Callback) binds to the Looper of the current thread and throws when that
        // thread has none, as a plain worker thread does. That failure is reported as
        // ModuleException. Driver messages are later delivered on this thread, so every listener
        // runs there too.
        try {
            this.handler = new Handler(this);
        } catch (Exception e) {
            this.handler = null;
            throw new ModuleException();
        }

        // IDRO900MI, A211, A212 and A213 share the local driver. The serial, USB and network
        // getReader overloads all pass A211.
        switch (this.moduleType) {
            case IDRO900MI:
            case A211:
            case A212:
            case A213:
                // Only the local driver needs the context. The REMOTE branch works entirely
                // through the controller.
                if (context == null) {
                    throw new NullPointerException();
                }

                // All transport arguments are passed through. Callers leave the ones that do not
                // apply to their transport as null or -1.
                this.driver = new ImpinjReader(context, comPort, vendorId, productId, baudrate, ipAddress, portNumber, numberOfAntennaPorts);
                break;
            case REMOTE:
                if (controller == null) {
                    throw new IllegalArgumentException();
                }

                this.driver = new ReaderRemoteDevice(controller, isHidMode, remoteTimeout);
                // Readiness is checked once, right after the driver is created. A driver that is
                // not ready is dropped so no wrapper ever calls it, and the ReaderException makes
                // getReader return null.
                if (!((ReaderRemoteDevice) this.driver).isRemoteReady()) {
                    this.driver = null;
                    throw new ReaderException();
                }
                break;
            // This branch also catches NONE. getReader(Context, boolean) filters NONE out and
            // returns null before it constructs anything.
            default:
                LogUtil.log(0, ENABLE_LOG, LOG_TAG, "Unsupported reader type: " + type);
                throw new ConfigException();
        }
    }

    /**
     * Used for the built-in module path. It passes -1 for the USB ids, the network port and the
     * antenna count, 0 for the baud rate and the timeout, and null for the port name, the address
     * and the controller.
     */
    protected Reader(@NonNull Context context, @NonNull ReaderModuleType type, boolean isHidMode)
            throws ModuleException, ReaderException, ConfigException {
        this(context, type, null, isHidMode, null, -1, -1, 0, null, -1, -1, 0);

        // Logged after the delegated constructor's own log line, so one construction through this
        // path produces two entries.
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Reader() context=" + context + " type=" + type + " isHidMode=" + isHidMode);
    }

    /**
     *
     * This method creates the RFID reader instance of the device with HID mode off.
     *
     * @param context A context of application
     *
     * @return A Reader object, or null if it could not be created.
     */
    public static synchronized Reader getReader(@NonNull Context context) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getReader() context=" + context);

        // HID mode is off for this overload. If an instance already exists it is returned as it
        // is, whatever mode it was created with.
        return getReader(context, false);
    }

    /**
     *
     * This method creates the RFID reader instance of the device. If an instance was already
     * created, that instance is returned.
     *
     * @param context A context of application
     * @param isHidMode A flag to indicate to create the reader with HID mode or not
     *
     * @return A Reader object, or null if it could not be created.
     */
    @Nullable
    public static synchronized Reader getReader(@NonNull Context context, boolean isHidMode) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getReader() context=" + context + " isHidMode=" + isHidMode);

        // A new instance is built only when none exists and DeviceUtil reports support. Otherwise
        // the existing instance is returned, possibly one created by another overload with other
        // settings, and isHidMode is ignored.
        if (instance == null && DeviceUtil.supported()) {
            String model = DeviceInfo.getRfidModuleType();
            // Anything from the first '-' on is cut off before the enum lookup, so "A212-01"
            // becomes "A212". A string without '-' is used whole.
            if (model.contains("-")) {
                model = model.substring(0, model.indexOf("-"));
            }

            // valueOf throws IllegalArgumentException when the prefix is not a ReaderModuleType
            // name. This call sits outside the try below, so that exception reaches the caller
            // instead of becoming a null return.
            ReaderModuleType type = ReaderModuleType.valueOf(model);

            LogUtil.log(3, ENABLE_LOG, LOG_TAG, "module type=" + type + " isHidMode=" + isHidMode);

            // NONE means the device reports no module. No instance is built and null is returned.
            if (type == ReaderModuleType.NONE) {
                LogUtil.log(0, ENABLE_LOG, LOG_TAG, "Failed get reader instance. type: " + type);
                return null;
            }

            // Any exception from the constructor leaves instance null, so a later call tries again
            // from scratch.
            try {
                instance = new Reader(context, type, isHidMode);
            } catch (Exception e) {
                instance = null;
                return null;
            }
        } else if (!DeviceUtil.supported()) {
            LogUtil.log(1, ENABLE_LOG, LOG_TAG, "Reader is not supported on this device!");
        }

        return instance;
    }

    /**
     *
     * This method creates a serial port reader instance with 8 antenna ports.
     *
     * @param context A context of application
     * @param comPort The COM port name
     * @param baudrate The serial port communication baud rate
     *
     * @return A Reader object if there is no previously created instance of the Reader, null otherwise.
     */
    @Nullable
    public static synchronized Reader getReader(@NonNull Context context, @Nullable String comPort, int baudrate) {
        // 8 is the antenna port count assumed when the caller gives none. The network overload
        // uses the same default, and so does the remote overload when the device carries no module
        // info.
        return getReader(context, comPort, baudrate, 8);
    }

    /**
     *
     * This method creates a serial port reader instance.
     *
     * @param context A context of application
     * @param comPort The COM port name
     * @param baudrate The serial port communication baud rate
     * @param numberOfAntennaPorts Number of RF ports connected to the antenna.
     *
     * @return The Reader object, or null if it could not be created.
     */
    @Nullable
    public static synchronized Reader getReader(@NonNull Context context, @Nullable String comPort, int baudrate, int numberOfAntennaPorts) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getReader() comPort=" + comPort +" baudrate=" + baudrate + " numberOfAntennaPorts=" + numberOfAntennaPorts);

        // An existing instance is returned unchanged, and comPort, baudrate and
        // numberOfAntennaPorts are ignored.
        if (instance == null) {
            try {
                // Serial readers always use the A211 type, that is the local driver, with HID off.
                // The USB and network fields are filled with -1 and null.
                instance = new Reader(context, ReaderModuleType.A211, null, false,
                        comPort, -1, -1, baudrate, null, -1, numberOfAntennaPorts, 0);
            } catch (Exception e) {
                instance = null;
                return null;
            }
        } else {
            LogUtil.log(3, ENABLE_LOG, LOG_TAG, "The reader instance for the device is already created!");
        }

        return instance;
    }

    /**
     *
     * This method creates a network reader instance with 8 antenna ports.
     *
     * @param context A context of application
     * @param ipAddress IP address
     * @param portNumber Port number
     * @param isUdpMode UDP mode flag
     *
     * @return The Reader object, or null if it could not be created.
     */
    @Nullable
    public static synchronized Reader getReader(@NonNull Context context, @Nullable String ipAddress, int portNumber, boolean isUdpMode) {
        return getReader(context, ipAddress, portNumber, isUdpMode, 8);
    }

    /**
     *
     * This method creates a network reader instance.
     *
     * @param context A context of application
     * @param ipAddress IP address
     * @param portNumber Port number
     * @param isUdpMode UDP mode flag
     * @param numberOfAntennaPorts Number of RF ports connected to the antenna.
     *
     * @return The Reader object, or null if it could not be created.
     */
    @Nullable
    public static synchronized Reader getReader(@NonNull Context context, @Nullable String ipAddress, int portNumber,
                                                boolean isUdpMode, int numberOfAntennaPorts) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getReader() ipAddress=" + ipAddress +" portNumber=" + portNumber +
                " isUdpMode=" + isUdpMode + " numberOfAntennaPorts=" + numberOfAntennaPorts);

        // An existing instance is returned unchanged, and the address, port and antenna count are
        // ignored.
        if (instance == null) {
            try {
                // Network readers use the A211 local driver with the given address and port. The
                // serial and USB fields get null, -1 and 0.
                instance = new Reader(context, ReaderModuleType.A211, null, false,
                        null, -1, -1, 0, ipAddress, portNumber, numberOfAntennaPorts, 0);
            } catch (Exception e) {
                instance = null;
                return null;
            }
        } else {
            LogUtil.log(3, ENABLE_LOG, LOG_TAG, "The reader instance for the device is already created!");
        }

        return instance;
    }

    /**
     *
     * This method creates a reader instance for a remote device.
     *
     * @param context A context of application
     * @param device A RemoteDevice object
     * @param remoteTimeout Timeout to wait for the response in msec
     *
     * @return The Reader object, or null if it could not be created.
     */
    @Nullable
    public static synchronized Reader getReader(@NonNull Context context, @NonNull RemoteDevice device, int remoteTimeout) {
        // HID mode is off for this overload.
        return getReader(context, device, false, remoteTimeout);
    }

    /**
     *
     * This method creates a reader instance for a remote device and handles HID mode.
     *
     * @param context A context of application
     * @param device A RemoteDevice object
     * @param isHidMode A flag to indicate to create the reader with HID mode or not
     * @param remoteTimeout Timeout to wait for the response in msec, at least 5000
     *
     * @return The Reader object, or null if it could not be created.
     */
    @Nullable
    public static synchronized Reader getReader(@NonNull Context context, @NonNull RemoteDevice device, boolean isHidMode,
                                                    int remoteTimeout) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getReader() context=" + context + " device=" + device +
                " isHidMode=" + isHidMode + " timeout=" + remoteTimeout);

        // Set before the existing-instance check. getRemoteDevice() and
        // isConfigurableMultiPortsDevice() therefore see this device even when the instance
        // returned was built earlier from another one.
        remoteDevice = device;

        if (instance == null) {
            // Values below 5000 ms are raised to 5000, so 3000 becomes 5000. Values of 5000 and
            // above are kept. Only the controller branch below passes the timeout on.
            if(remoteTimeout < 5000) {
                LogUtil.log(1, ENABLE_LOG, LOG_TAG, "The timeout value is smaller than 5000ms! Changing to 5000ms.");
               remoteTimeout = 5000;
            }

            try {
                // Types 7, 8 and 9 are modules driven through the local A211 driver with HID off,
                // over the network, over a port named by the device address, or over USB. Every
                // other type goes through a RemoteController.
                final int deviceType = device.getType();
                if (deviceType == 8) {
                    // Module attached to the port given by the device address
                    final RemoteDevice.ModuleDevice m = device.getModuleDevice();
                    // Falls back to 8 antenna ports when the device has no module info.
                    int numberOfAntennaPorts = (m != null) ? m.mNumberOfAntennaPorts : 8;
                    // The device address serves as the port name, and the device's serial speed as
                    // the baud rate.
                    instance = new Reader(context, ReaderModuleType.A211, null, false,
                            device.getAddress(), -1, -1, device.getSerialSpeed(), null, -1, numberOfAntennaPorts, 0);
                } else if (deviceType == 9) {
                    // USB module
                    final RemoteDevice.UsbDevice d = device.getUsbDevice();
                    final RemoteDevice.ModuleDevice m = device.getModuleDevice();
                    int numberOfAntennaPorts = (m != null) ? m.mNumberOfAntennaPorts : 8;
                    // The vendor and product ids come from the device's USB info, and the serial
                    // speed is passed as the baud rate here as well.
                    instance = new Reader(context, ReaderModuleType.A211, null, false,
                            null, d.mVendorId, d.mProductId, device.getSerialSpeed(), null, -1, numberOfAntennaPorts, 0);
                } else if (deviceType == 7) {
                    // Network module
                    final E2sDevice d2 = device.getE2sDevice();
                    // Without E2sDevice info the antenna count falls back to 8, and the local port
                    // below falls back to WizDevice.DEVICE_DEFAULT_LOCAL_PORT.
                    int numberOfAntennaPorts = (d2 != null) ? d2.mNumberOfAntennaPorts : 8;
                    instance = new Reader(context, ReaderModuleType.A211, null, false,
                           null, -1, -1, 0, device.getAddress(),
                           d2 != null ? d2.mLocalPort : WizDevice.DEVICE_DEFAULT_LOCAL_PORT, numberOfAntennaPorts, 0);
                } else {
                    // Only this branch passes isHidMode and the clamped remoteTimeout on; the
                    // three local branches build the reader with HID off and a timeout of 0.
                    RemoteController controller = RemoteController.getOrCreate(context, device, remoteTimeout);
                    instance = new Reader(context, ReaderModuleType.REMOTE, controller, isHidMode, null,
                            -1, -1, 0, null, -1, -1, remoteTimeout);
                }
            } catch (Exception e) {
                instance = null;
                return null;
            }
        } else {
            LogUtil.log(3, ENABLE_LOG, LOG_TAG, "The reader instance for the device is already created!");
        }

        return instance;
    }

    /**
     * Returns the device passed last to the remote getReader overload, or null if that overload
     * was never called. The field is static, so it is not tied to this instance and survives
     * destroy().
     */
    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    /**
     *
     * This method sets a {@link ReaderEventListener} to the reader instance.
     *
     * @param listener A {@link ReaderEventListener} to receive reader status notification
     */
    public void setEventListener(@NonNull ReaderEventListener listener) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setEventListener() listener=" + listener);

        // Null is ignored despite @NonNull.
        if (listener == null) return;

        // Duplicates are skipped, so one listener is never called twice for the same message.
        if (!this.eventListeners.contains(listener)) {
            this.eventListeners.add(listener);
        }
    }

    /**
     *
     * This method removes a {@link ReaderEventListener} from the reader instance.
     *
     * @param listener A {@link ReaderEventListener} to be removed
     */
    public void removeEventListener(@NonNull ReaderEventListener listener) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "removeEventListener() listener=" + listener);

        // Null is ignored. Removing a listener that was never added changes nothing.
        if (listener == null) return;

        this.eventListeners.remove(listener);
    }

    /**
     *
     * This method finalizes the reader instance and releases its resources.
     *
     */
    public void destroy() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "destroy()");

        // Uses the same order as stop(). When the driver is enabled, a busy operation is stopped
        // first through the call that stopOperation() also makes. Then comes the call whose result
        // stop() returns, and only after that are the driver's destroy() and clearHandler() invoked.
        if (this.driver != null) {
            if (this.driver.isConnected()) {
                if (this.driver.isOperationRunning()) {
                    this.driver.stopOperation();
                }
                this.driver.disconnect();
            }

            this.driver.destroy();
            this.driver.clearHandler();
            // From here on every call on this object gives the no-driver result, and
            // getReaderType() reports NONE.
            this.driver = null;
        }

        // Cleared even when the driver was already gone, and even when this object is not the
        // current singleton, so the next getReader call builds a fresh instance. Listeners and the
        // state DB helper are left untouched. handleMessage also calls this on DISCONNECTED.
        instance = null;
    }

    /**
     *
     * This method allows the user application to start the stopped operation.
     *
     * @return true success, false otherwise.
     *
     */
    public boolean start() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "start()");

        if (this.driver != null) {
            // The handler must reach the driver before driver.connect(), so that messages
            // raised while it starts already arrive at handleMessage.
            this.driver.setHandler(this.handler);

            boolean isReady = this.driver.connect();

            // The run state is written as 1 only on success. A failed start leaves the stored
            // state as it was.
            if (isReady && this.stateDbHelper != null) {
                if (hidMode) {
                    this.stateDbHelper.updateRfidHidRunState(1);
                } else
                    this.stateDbHelper.updateRfidRunState(1);
            }

            return isReady;
        } else {
            return false;
        }
    }

    /**
     *
     * This method allows the user application to stop the running operation.
     *
     * @return true success, false otherwise.
     *
     */
    public boolean stop() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "stop()");

        if (this.driver != null) {
            boolean isReady = false;

            // Only an enabled driver is asked to stop a busy operation and report a result. A
            // disabled driver makes stop() return false.
            if (this.driver.isConnected()) {
                if (this.driver.isOperationRunning()) {
                    this.driver.stopOperation();
                }

                isReady = this.driver.disconnect();
            }

            // Runs whether or not the driver was enabled.
            this.driver.clearHandler();

            // The run state is written as 0 whatever the outcome, so the stored state can read
            // stopped even when stop() returned false.
            if (this.stateDbHelper != null) {
                if (hidMode) {
                    this.stateDbHelper.updateRfidHidRunState(0);
                } else
                    this.stateDbHelper.updateRfidRunState(0);
            }

            return isReady;
        } else {
            return false;
        }
    }

    /**
     *
     * This method checks whether the RFID reader module is connected.
     *
     * @return true if the RFID reader module is connected, false otherwise
     */
    public boolean isConnected() {
        // Returns false after destroy(), because the driver is gone.
        if (this.driver != null) {
            return this.driver.isConnected();
        } else {
            return false;
        }
    }

    /**
     *
     * This method checks whether the RFID reader module is busy to perform a command.
     *
     * @return true if the RFID reader module is busy, false otherwise
     */
    public boolean isOperationRunning() {
        if (this.driver != null) {
            return this.driver.isOperationRunning();
        } else {
            return false;
        }
    }

    /**
     *
     * This method gets the reader module type.
     *
     * @return the reader module type
     * @see ReaderModuleType
     */
    @NonNull
    public ReaderModuleType getReaderType() {
        if (this.driver == null) {
            return ReaderModuleType.NONE;
        } else {
            // The cast holds because the REMOTE branch of the constructor builds nothing but
            // ReaderRemoteDevice. The remote driver reports the module type actually attached, so
            // this never returns REMOTE itself while a driver exists.
            if (this.moduleType == ReaderModuleType.REMOTE) {
                return ((ReaderRemoteDevice) this.driver).getModuleType();
            } else {
                return this.moduleType;
            }
        }
    }

    /**
     *
     * This method gets the reader property.
     *
     * @return true if the reader is remote, false otherwise.
     */
    public boolean isRemoteDevice() {
        // Depends only on the type given at construction, so it still returns true after destroy()
        // has dropped the driver.
        if (this.moduleType == ReaderModuleType.REMOTE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * This method stops the currently running operation.
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int stopOperation() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "stopOperation()");

        // -100 is the no-driver code used by every int wrapper in this class. Driver result codes
        // are passed through unchanged, so callers must handle -100 apart from them.
        if (this.driver != null) {
            return this.driver.stopOperation();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the access retry interval.
     *
     * @return A value of the access retry interval, -100 if there is no reader driver.
     */
    public int getAccessRetryInterval() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getAccessRetryInterval()");

        if (this.driver != null) {
            return this.driver.getAccessRetryInterval();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the access retry interval.
     *
     * @param retryTime A value of the access retry interval
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setAccessRetryInterval(int retryTime) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setAccessRetryInterval()");

        if (this.driver != null) {
            return this.driver.setAccessRetryInterval(retryTime);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the access timeout.
     *
     * @return A value of the access timeout, -100 if there is no reader driver.
     */
    public int getAccessTimeout() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getAccessTimeout()");

        if (this.driver != null) {
            return this.driver.getAccessTimeout();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the access timeout.
     *
     * @param accessTimeout A value of the access timeout
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setAccessTimeout(int accessTimeout) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setAccessTimeout() accessTimeout=" + accessTimeout);

        if (this.driver != null) {
            return this.driver.setAccessTimeout(accessTimeout);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets RF transmitter power.
     *
     * @return A value of RF transmitter power, -100 if there is no reader driver.
     */
    public int getRadioPower() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getRadioPower()");

        if (this.driver != null) {
            return this.driver.getRadioPower();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets RF transmitter power of the specified antenna port.
     *
     * @param port An antenna port
     * @return A value of RF transmitter power, -100 if there is no reader driver.
     */
    public int getRadioPower(int port) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getRadioPower() port=" + port);

        if (this.driver != null) {
            return this.driver.getRadioPower(port);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets RF transmitter power.
     *
     * @param radioPower A value of RF transmitter power
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setRadioPower(int radioPower) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setRadioPower() power=" + radioPower);

        if (this.driver != null) {
            return this.driver.setRadioPower(radioPower);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets RF transmitter power of the specified antenna port.
     *
     * @param port An antenna port
     * @param radioPower A value of RF transmitter power
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setRadioPower(int port, int radioPower) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setRadioPower() port=" + port + " power=" + radioPower);

        if (this.driver != null) {
            return this.driver.setRadioPower(port, radioPower);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets RF mode.
     *
     * @return A value of RF mode, -100 if there is no reader driver.
     */
    public int getRfMode() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getRfMode()");

        if (this.driver != null) {
            return this.driver.getRfMode();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets RF mode.
     *
     * @param mode A value of RF mode
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setRfMode(int mode) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setRfMode() mode=" + mode);

        if (this.driver != null) {
            return this.driver.setRfMode(mode);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the Dense Reader Mode state.
     *
     * @return DRM mode state, -100 if there is no reader driver.
     */
    public int getDrmModeState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getDrmModeState()");

        if (this.driver != null) {
            return this.driver.getDrmModeState();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the Dense Reader Mode state.
     *
     * @param enable DRM mode state
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setDrmModeState(int enable) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setDrmModeState() state=" + enable);

        if (this.driver != null) {
            return this.driver.setDrmModeState(enable);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the singulation value.
     *
     * @return A value of singulation, -100 if there is no reader driver.
     */
    public int getSingulation() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getSingulation()");

        if (this.driver != null) {
            return this.driver.getSingulation();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the min singulation value.
     *
     * @return A value of min singulation, -100 if there is no reader driver.
     */
    public int getMinSingulation() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getMinSingulation()");

        if (this.driver != null) {
            return this.driver.getMinSingulation();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the max singulation value.
     *
     * @return A value of max singulation, -100 if there is no reader driver.
     */
    public int getMaxSingulation() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getMaxSingulation()");

        if (this.driver != null) {
            return this.driver.getMaxSingulation();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the singulation values.
     *
     * @param singulation A value of singulation
     * @param minSingulation A value of min singulation
     * @param maxSingulation A value of max singulation
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setSingulation(int singulation, int minSingulation, int maxSingulation) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setSingulation() singulation=" + singulation +
                " minSingulation=" + minSingulation + " maxSingulation=" + maxSingulation);

        if (this.driver != null) {
            return this.driver.setSingulation(singulation, minSingulation, maxSingulation);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method resets RFID settings to default.
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int resetSettings() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "resetSettings()");

        if (this.driver != null) {
            return this.driver.resetSettings();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the regulatory region.
     *
     * @return A value of the regulatory region, -100 if there is no reader driver.
     */
    public int getRegulatoryRegion() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getRegulatoryRegion()");

        if (this.driver != null) {
            return this.driver.getRegulatoryRegion();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the region.
     *
     * @return A value of the region, -100 if there is no reader driver.
     */
    public int getRegion() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getRegion()");

        if (this.driver != null) {
            return this.driver.getRegion();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the region.
     *
     * @param region A value of the region
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setRegion(int region) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setRegion() region=" + region);

        if (this.driver != null) {
            return this.driver.setRegion(region);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the RSSI reporting state.
     *
     * @return A state of the RSSI reporting, -100 if there is no reader driver.
     */
    @Deprecated
    public int getRssiTracking() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getRssiTracking()");

        if (this.driver != null) {
            // Makes the same driver call as getInventoryRssiReportState(), so both return the same
            // value.
            return this.driver.getInventoryRssiReportState();
        } else {
            return -100;
        }
    }

    /**
     * Deprecated. It forwards the flag unchanged and returns the driver's result, or -100 without
     * a driver.
     */
    @Deprecated
    public int setRssiTracking(int flag) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setRssiTracking() rssi=" + flag);

        if (this.driver != null) {
            return this.driver.setInventoryRssiReportState(flag);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the session of tag inventory.
     *
     * @return A value of the session, -100 if there is no reader driver.
     */
    public int getSession() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getSession()");

        if (this.driver != null) {
            return this.driver.getSession();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the session of tag inventory.
     *
     * @param session A session value
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setSession(int session) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setSession() session=" + session);

        if (this.driver != null) {
            return this.driver.setSession(session);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the toggle A/B mode setting.
     *
     * @return A toggle value, -100 if there is no reader driver.
     */
    public int getToggle() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getToggle()");

        if (this.driver != null) {
            return this.driver.getToggle();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the toggle A/B mode.
     *
     * @param toggle A toggle value
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setToggle(int toggle) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setToggle() toggle=" + toggle);

        if (this.driver != null) {
            return this.driver.setToggle(toggle);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method removes the selection mask.
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int removeSelectionMask() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "removeSelectionMask()");

        if (this.driver != null) {
            return this.driver.removeSelectionMask();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the selection mask for tag inventory.
     *
     * @param criterias The selection mask
     *
     * @return A result code, -3 if the criteria is null, -100 if there is no reader driver.
     */
    public int setSelectionMask(@NonNull SelectionCriterias criterias) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setSelectionMask() criteria=" + criterias);

        // A null mask returns -3 before the driver is checked. That is why -3, not -100, comes
        // back for null even after destroy().
        if (criterias == null) {
            return -3;
        }

        if (this.driver != null) {
            return this.driver.setSelectionMask(criterias);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the selection mask for tag inventory.
     *
     * @return The selection criteria, null if there is no reader driver.
     */
    @Nullable
    public SelectionCriterias getSelectionMask() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getSelectionMask()");

        if (this.driver != null) {
            // Also null when there is no driver, so check isConnected() first when a null result
            // has to be told apart.
            return this.driver.getSelectionMask();
        } else {
            return null;
        }
    }

    /**
     *
     * This method reboots the RFID reader module.
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int reboot() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "reboot()");

        if (this.driver != null) {
            return this.driver.reboot();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the dwell time.
     *
     * @return A value of the dwell time, -100 if there is no reader driver.
     */
    public int getDwellTime() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getDwellTime()");

        if (this.driver != null) {
            return this.driver.getDwellTime();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the dwell time of the specified antenna port.
     *
     * @param port An antenna port
     *
     * @return A value of the dwell time, -100 if there is no reader driver.
     */
    public int getDwellTime(int port) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getDwellTime() port=" + port);

        if (this.driver != null) {
            return this.driver.getDwellTime(port);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the dwell time.
     *
     * @param dwellTime A value of the dwell time
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setDwellTime(int dwellTime) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setDwellTime() time=" + dwellTime);

        if (this.driver != null) {
            return this.driver.setDwellTime(dwellTime);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the dwell time of the specified antenna port.
     *
     * @param port An antenna port
     * @param dwellTime A value of the dwell time
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setDwellTime(int port, int dwellTime) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setDwellTime() port=" + port + " time=" + dwellTime);

        if (this.driver != null) {
            return this.driver.setDwellTime(port, dwellTime);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the RFID reader version.
     *
     * @return The version, or RfidResult.ERROR_STR if there is no reader driver.
     */
    @NonNull
    public String getRFIDVersion() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getRFIDVersion()");

        if (this.driver != null) {
            return this.driver.getRFIDVersion();
        } else {
            return RfidResult.ERROR_STR;
        }
    }

    /**
     *
     * This method updates RF module firmware.
     *
     * @param path A path of the firmware file
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int updateRFIDFirmware(@NonNull String path) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "updateRFIDFirmware() path=" + path);

        if (this.driver != null) {
            return this.driver.updateRFIDFirmware(path);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the inventory selection target.
     *
     * @return A value of the inventory selection target, -100 if there is no reader driver.
     */
    public int getInventorySelectionTarget() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventorySelectionTarget()");

        if (this.driver != null) {
            return this.driver.getInventorySelectionTarget();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the inventory selection target.
     *
     * @param invSelectionTarget A value of the inventory selection target
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventorySelectionTarget(int invSelectionTarget) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventorySelectionTarget() invSelectionTarget=" + invSelectionTarget);

        if (this.driver != null) {
            return this.driver.setInventorySelectionTarget(invSelectionTarget);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the inventory session target.
     *
     * @return A value of the inventory session target, -100 if there is no reader driver.
     */
    public int getInventorySessionTarget() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventorySessionTarget()");

        if (this.driver != null) {
            return this.driver.getInventorySessionTarget();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the inventory session target.
     *
     * @param invSessionTarget A value of the inventory session target
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventorySessionTarget(int invSessionTarget) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventorySessionTarget() target=" + invSessionTarget);

        if (this.driver != null) {
            return this.driver.setInventorySessionTarget(invSessionTarget);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the state of whether to receive RSSI value for tag inventory.
     *
     * @return The RSSI report state, -100 if there is no reader driver.
     */
    public int getInventoryRssiReportState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventoryRssiReportState()");

        if (this.driver != null) {
            return this.driver.getInventoryRssiReportState();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the state of whether to receive RSSI value for tag inventory.
     *
     * @param rssiReportState The RSSI report state
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventoryRssiReportState(int rssiReportState) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventoryRssiReportState() state=" + rssiReportState);

        if (this.driver != null) {
            return this.driver.setInventoryRssiReportState(rssiReportState);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the state of whether to receive tag phase value for tag inventory.
     *
     * @return The phase report state, -100 if there is no reader driver.
     */
    public int getInventoryPhaseReportState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventoryPhaseReportState()");

        if (this.driver != null) {
            return this.driver.getInventoryPhaseReportState();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the state of whether to receive tag phase value for tag inventory.
     *
     * @param phaseReportState The phase report state
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventoryPhaseReportState(int phaseReportState) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventoryPhaseReportState() state=" + phaseReportState);

        if (this.driver != null) {
            return this.driver.setInventoryPhaseReportState(phaseReportState);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the state of whether to receive Fast ID for tag inventory.
     *
     * @return The Fast ID report state, -100 if there is no reader driver.
     */
    public int getInventoryFastIdReportState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventoryFastIdReportState()");

        if (this.driver != null) {
            return this.driver.getInventoryFastIdReportState();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the state of whether to receive Fast ID for tag inventory.
     *
     * @param enabled The Fast ID report state
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventoryFastIdReportState(int enabled) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventoryFastIdReportState() state=" + enabled);

        if (this.driver != null) {
            return this.driver.setInventoryFastIdReportState(enabled);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the state of whether to receive channel value for tag inventory.
     *
     * @return The channel report state, -100 if there is no reader driver.
     */
    public int getInventoryChannelReportState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventoryChannelReportState()");

        if (this.driver != null) {
            return this.driver.getInventoryChannelReportState();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the state of whether to receive channel value for tag inventory.
     *
     * @param enabled The channel report state
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventoryChannelReportState(int enabled) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventoryChannelReportState() state=" + enabled);

        if (this.driver != null) {
            return this.driver.setInventoryChannelReportState(enabled);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the state of whether to receive the protocol control value for tag
     * inventory.
     *
     * @return The PC report state, -100 if there is no reader driver.
     */
    public int getInventoryPcReportState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventoryPcReportState()");

        if (this.driver != null) {
            return this.driver.getInventoryPcReportState();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the state of whether to receive the protocol control value for tag
     * inventory.
     *
     * @param enabled The PC report state
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventoryPcReportState(int enabled) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventoryPcReportState() state=" + enabled);

        if (this.driver != null) {
            return this.driver.setInventoryPcReportState(enabled);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the state of whether to receive antenna port value for tag inventory.
     *
     * @return The antenna port report state, -100 if there is no reader driver.
     */
    public int getInventoryAntennaPortReportState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventoryAntennaPortReportState()");

        if (this.driver != null) {
            return this.driver.getInventoryAntennaPortReportState();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the state of whether to receive antenna port value for tag inventory.
     *
     * @param enabled The antenna port report state
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventoryAntennaPortReportState(int enabled) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventoryAntennaPortReportState() state=" + enabled);

        if (this.driver != null) {
            return this.driver.setInventoryAntennaPortReportState(enabled);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the EPC filter state of the inventory report.
     *
     * @return The EPC filter state, -100 if there is no reader driver.
     */
    public int getInventoryEpcFilterState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventoryEpcFilterState()");

        if (this.driver != null) {
            return this.driver.getInventoryEpcFilterState();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the EPC filter state of the inventory report.
     *
     * @param enabled The EPC filter state
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventoryEpcFilterState(int enabled) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventoryEpcFilterState() state=" + enabled);

        if (this.driver != null) {
            return this.driver.setInventoryEpcFilterState(enabled);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets inventory mode.
     *
     * @return The inventory mode, -100 if there is no reader driver.
     */
    public int getInventoryMode() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventoryMode()");

        if (this.driver != null) {
            return this.driver.getInventoryMode();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets inventory mode.
     *
     * @param inventoryMode An inventory mode
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventoryMode(int inventoryMode) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventoryMode() mode=" + inventoryMode);

        if (this.driver != null) {
            return this.driver.setInventoryMode(inventoryMode);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the state of whether to beep only for unique tags for remote device
     * tag inventory.
     *
     * @return The beep state, -100 if there is no reader driver.
     */
    public int getRemoteInventoryBeepUniqueTagOnlyState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getRemoteInventoryBeepUniqueTagOnlyState()");

        if (this.driver != null) {
            return this.driver.getRemoteInventoryBeepUniqueTagOnlyState();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the state of whether to beep only for unique tags for remote device
     * tag inventory.
     *
     * @param beepUniqueTagOnlyState The beep state
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setRemoteInventoryBeepUniqueTagOnlyState(int beepUniqueTagOnlyState) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setRemoteInventoryBeepUniqueTagOnlyState() state=" + beepUniqueTagOnlyState);

        if (this.driver != null) {
            return this.driver.setRemoteInventoryBeepUniqueTagOnlyState(beepUniqueTagOnlyState);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method starts the inventory operation to find tags.
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int startInventory() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "startInventory()");

        if (this.driver != null) {
            return this.driver.startInventory();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method starts the inventory operation to find tags.
     *
     * @param continuousInventory Continuous mode flag
     * @param selectedOnly Selection flag
     * @param pcIncluded Whether to include a tag's PC bits in the tag reply
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int startInventory(boolean continuousInventory, boolean selectedOnly, boolean pcIncluded) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "startInventory() continuousMode=" + continuousInventory +
                " enableSelection=" + selectedOnly + " includePc=" + pcIncluded);

        if (this.driver != null) {
            return this.driver.startInventory(continuousInventory, selectedOnly, pcIncluded);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a block write operation on a tag.
     *
     * @param bank Specifies which memory bank should be accessed
     * @param wordOffset Specifies the starting word address
     * @param data The data string to be written into the bank
     * @param wordCount A block write mode
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int blockWrite(int bank, int wordOffset, @NonNull String data, int wordCount) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "blockWrite() bank=" + bank + " offset=" + wordOffset +
                " data=" + data + " mode=" + wordCount);

        if (this.driver != null) {
            // This is the form without a password. The deprecated overloads below add a per-call
            // access password and a selection flag.
            return this.driver.blockWrite(bank, wordOffset, data, wordCount);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a block write operation on a tag.
     * <b>Deprecated, use {@link Reader#blockWrite(int, int, String, int)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed
     * @param wordOffset Specifies the starting word address
     * @param data The data string to be written into the bank
     * @param wordCount A block write mode
     * @param accessPassword Access code to perform the operation
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int blockWrite(int bank, int wordOffset, @NonNull String data, int wordCount, @NonNull String accessPassword) {
        // The access password is logged only as ****. Bank, offset, data and count are logged in
        // clear.
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "blockWrite() bank=" + bank + " offset=" + wordOffset +
                " data=" + data + " mode=" + wordCount + " accessPassword=****");

        if (this.driver != null) {
            return this.driver.blockWrite(bank, wordOffset, data, wordCount, accessPassword);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a block write operation on a tag.
     * <b>Deprecated, use {@link Reader#blockWrite(int, int, String, int)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed
     * @param wordOffset Specifies the starting word address
     * @param data The data string to be written into the bank
     * @param wordCount A block write mode
     * @param accessPassword Access code to perform the operation
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int blockWrite(int bank, int wordOffset, @NonNull String data, int wordCount, @NonNull String accessPassword, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "blockWrite() bank=" + bank + " offset=" + wordOffset +
                " data=" + data + " mode=" + wordCount + " accessPassword=**** enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.blockWrite(bank, wordOffset, data, wordCount, accessPassword, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a block permalock operation on a tag.
     *
     * @param bank Specifies which memory bank should be accessed
     * @param blockPtr Points to the starting block
     * @param blockRange Specifies the number of blocks
     * @param action Specifies the permalock action
     * @param mask The permalock mask
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int blockPermalock(int bank, int blockPtr, int blockRange, int action, @NonNull String mask) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "blockPermalock() bank=" + bank + " blockPtr=" + blockPtr +
                " blockRange=" + blockRange + " action=" + action + " mask=" + mask);

        if (this.driver != null) {
           // This is the form without a password. The deprecated overloads add a per-call password
           // and a selection flag, and log the password masked.
           return this.driver.blockPermalock(bank, blockPtr, blockRange, action, mask);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a block permalock operation on a tag.
     * <b>Deprecated, use {@link Reader#blockPermalock(int, int, int, int, String)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed
     * @param blockPtr Points to the starting block
     * @param blockRange Specifies the number of blocks
     * @param action Specifies the permalock action
     * @param mask The permalock mask
     * @param password Access code to perform the operation
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int blockPermalock(int bank, int blockPtr, int blockRange, int action, @NonNull String mask, @NonNull String password) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "blockPermalock() bank=" + bank + " blockPtr=" + blockPtr +
                " blockRange=" + blockRange + " action=" + action + " mask=" + mask + " accessPassword=****");

        if (this.driver != null) {
            return this.driver.blockPermalock(bank, blockPtr, blockRange, action, mask, password);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a block permalock operation on a tag.
     * <b>Deprecated, use {@link Reader#blockPermalock(int, int, int, int, String)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed
     * @param blockPtr Points to the starting block
     * @param blockRange Specifies the number of blocks
     * @param action Specifies the permalock action
     * @param mask The permalock mask
     * @param password Access code to perform the operation
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int blockPermalock(int bank, int blockPtr, int blockRange, int action, @NonNull String mask, @NonNull String password, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "blockPermalock() bank=" + bank + " blockPtr=" + blockPtr +
                " blockRange=" + blockRange + " action=" + action + " mask=" + mask + " accessPassword=****" +
                " enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.blockPermalock(bank, blockPtr, blockRange, action, mask, password, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a block erase operation on a tag.
     *
     * @param bank Specifies which memory bank should be accessed
     * @param offset Specifies the starting word address
     * @param wordCount A number of words to be erased
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int blockErase(int bank, int offset, int wordCount) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "blockErase() bank=" + bank + " offset=" + offset +
                " count=" + wordCount);

        if (this.driver != null) {
            // This is the form without a password. The deprecated overloads call a different
            // driver method that also takes the access password.
            return this.driver.blockErase(bank, offset, wordCount);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a block erase operation on a tag.
     * <b>Deprecated, use {@link Reader#blockErase(int, int, int)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed
     * @param offset Specifies the starting word address
     * @param wordCount A number of words to be erased
     * @param accessPassword Access code to perform the operation
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int blockErase(int bank, int offset, int wordCount, @NonNull String accessPassword) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "blockErase() bank=" + bank + " offset=" + offset +
                " count=" + wordCount + " accessPassword=****");

        if (this.driver != null) {
            return this.driver.blockErase(bank, offset, wordCount, accessPassword);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a block erase operation on a tag.
     * <b>Deprecated, use {@link Reader#blockErase(int, int, int)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed
     * @param offset Specifies the starting word address
     * @param wordCount A number of words to be erased
     * @param accessPassword Access code to perform the operation
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int blockErase(int bank, int offset, int wordCount, @NonNull String accessPassword, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "blockErase() bank=" + bank + " offset=" + offset +
                " count=" + wordCount + " accessPassword=**** enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.blockErase(bank, offset, wordCount, accessPassword, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method kills a tag.
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int kill() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "kill()");

        if (this.driver != null) {
            // Takes no arguments. The deprecated overloads pass the kill and access passwords on
            // each call and log both as ****.
            return this.driver.kill();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method kills a tag.
     * <b>Deprecated, use {@link Reader#kill()} instead.</b>
     *
     * @param killPassword The kill password
     * @param accessPassword Access code to perform the operation
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int kill(@NonNull String killPassword, @NonNull String accessPassword) {
        // Both passwords are logged only as ****.
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "kill() killPassword=**** accessPassword=****");

        if (this.driver != null) {
            return this.driver.kill(killPassword, accessPassword);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method kills a tag.
     * <b>Deprecated, use {@link Reader#kill()} instead.</b>
     *
     * @param killPassword The kill password
     * @param accessPassword Access code to perform the operation
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int kill(@NonNull String killPassword, @NonNull String accessPassword, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "kill() killPassword=**** accessPassword=****" +
                " enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.kill(killPassword, accessPassword, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method locks or unlocks a tag's memory bank and password.
     *
     * @param lockMask The lock mask
     * @param lockAction The lock action
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int lock(@NonNull String lockMask, @NonNull String lockAction) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "lock() lockMask=" + lockMask + " action=" + lockAction);

        if (this.driver != null) {
            // This is the form without a password. Mask and action are logged in clear.
            return this.driver.lock(lockMask, lockAction);
        }  else {
            return -100;
        }
    }

    /**
     *
     * This method locks or unlocks a tag's memory bank and password.
     * <b>Deprecated, use {@link Reader#lock(String, String)} instead.</b>
     *
     * @param lockMask The lock mask
     * @param lockAction The lock action
     * @param accessPassword The tag’s current access password
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int lock(@NonNull String lockMask, @NonNull String lockAction, @NonNull String accessPassword) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "lock() lockMask=" + lockMask + " action=" + lockAction +
                " accessPassword=****");

        if (this.driver != null) {
            return this.driver.lock(lockMask, lockAction, accessPassword);
        }  else {
            return -100;
        }
    }

    /**
     *
     * This method locks or unlocks a tag's memory bank and password.
     * <b>Deprecated, use {@link Reader#lock(String, String)} instead.</b>
     *
     * @param lockMask The lock mask
     * @param lockAction The lock action
     * @param accessPassword The tag’s current access password
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int lock(@NonNull String lockMask, @NonNull String lockAction, @NonNull String accessPassword, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "lock() lockMask=" + lockMask + " action=" + lockAction +
                " accessPassword=**** enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.lock(lockMask, lockAction, accessPassword, includeSelection);
        }  else {
            return -100;
        }
    }

    /**
     *
     * This method performs a read operation on a tag.
     *
     * @param bank Specifies which memory bank should be accessed
     * @param offset Specifies the starting word address
     * @param wordCount A number of words to be read
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int read(int bank, int offset, int wordCount) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "read() bank=" + bank + " startLocation=" + offset + " length=" + wordCount);

        if (this.driver != null) {
            // This is the form without a password. The deprecated overloads call a different
            // driver method that also takes the access password.
            return this.driver.read(bank, offset, wordCount);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a read operation on a tag.
     * <b>Deprecated, use {@link Reader#read(int, int, int)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed.
     * @param offset Specifies the starting word address
     * @param wordCount A number of words to be read
     * @param accessPassword Access code to perform the operation
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int read(int bank, int offset, int wordCount, @NonNull String accessPassword) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "read() bank=" + bank + " startLocation=" + offset +
                " length=" + wordCount + " accessPassword=****");

        if (this.driver != null) {
            return this.driver.read(bank, offset, wordCount, accessPassword);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a read operation on a tag.
     * <b>Deprecated, use {@link Reader#read(int, int, int)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed.
     * @param offset Specifies the starting word address
     * @param wordCount A number of words to be read
     * @param accessPassword Access code to perform the operation
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int read(int bank, int offset, int wordCount, @NonNull String accessPassword, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "read() bank=" + bank + " startLocation=" + offset +
                " length=" + wordCount + " accessPassword=**** enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.read(bank, offset, wordCount, accessPassword, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a write operation.
     *
     * @param bank Specifies which memory bank should be accessed
     * @param wordOffset Specifies the starting word address
     * @param data A string of data that has to be written
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int write(int bank, int wordOffset, @NonNull String data) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "write() bank=" + bank + " startLocation=" + wordOffset + " data=" + data);

        if (this.driver != null) {
            // This is the form without a password. Data is logged in clear, and only the passwords
            // of the other overloads are masked.
            return this.driver.write(bank, wordOffset, data);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a write operation.
     * <b>Deprecated, use {@link Reader#write(int, int, String)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed
     * @param wordOffset Specifies the starting word address
     * @param data A string of data that has to be written
     * @param accessPassword Access code to perform the operation
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int write(int bank, int wordOffset, @NonNull String data, @NonNull String accessPassword) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "write() bank=" + bank + " startLocation=" + wordOffset +
                " data=" + data + " accessPassword=****");

        if (this.driver != null) {
            return this.driver.write(bank, wordOffset, data, accessPassword);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a write operation.
     * <b>Deprecated, use {@link Reader#write(int, int, String)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed
     * @param wordOffset Specifies the starting word address
     * @param data A string of data that has to be written
     * @param accessPassword Access code to perform the operation
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int write(int bank, int wordOffset, @NonNull String data, @NonNull String accessPassword, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "write() bank=" + bank + " startLocation=" + wordOffset +
                " data=" + data + " accessPassword=**** enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.write(bank, wordOffset, data, accessPassword, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method writes an access password of a tag.
     *
     * @param newAccessPassword Tag's new access password.
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int writeAccessPassword(@NonNull String newAccessPassword) {
        // The new password is logged only as ****.
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "writeAccessPassword() data=****");

        if (this.driver != null) {
            return this.driver.writeAccessPassword(newAccessPassword);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method writes an access password of a tag.
     * <b>Deprecated, use {@link Reader#writeAccessPassword(String)} instead.</b>
     *
     * @param newAccessPassword Tag's new access password.
     * @param accessPassword Tag's current access password.
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int writeAccessPassword(@NonNull String newAccessPassword, @NonNull String accessPassword) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "writeAccessPassword() data=**** accessPassword=****");

        if (this.driver != null) {
            return this.driver.writeAccessPassword(newAccessPassword, accessPassword);
        }  else {
            return -100;
        }
    }

    /**
     *
     * This method writes an access password of a tag.
     * <b>Deprecated, use {@link Reader#writeAccessPassword(String)} instead.</b>
     *
     * @param newAccessPassword Tag's new access password.
     * @param accessPassword Tag's current access password.
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int writeAccessPassword(@NonNull String newAccessPassword, @NonNull String accessPassword, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "writeAccessPassword() data=**** accessPassword=****" +
                " enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.writeAccessPassword(newAccessPassword, accessPassword, includeSelection);
        }  else {
            return -100;
        }
    }

    /**
     *
     * This method writes a kill password of a tag.
     *
     * @param newKillPassword Tag's new kill password.
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int writeKillPassword(@NonNull String newKillPassword) {
        // The new password is logged only as ****.
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "writeKillPassword() data=****");

        if (this.driver != null) {
            return this.driver.writeKillPassword(newKillPassword);
        }  else {
            return -100;
        }
    }

    /**
     *
     * This method writes a kill password of a tag.
     * <b>Deprecated, use {@link Reader#writeKillPassword(String)} instead.</b>
     *
     * @param newKillPassword Tag's new kill password.
     * @param accessPassword Tag's current access password.
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int writeKillPassword(@NonNull String newKillPassword, @NonNull String accessPassword) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "writeKillPassword() data=**** accessPassword=****");

        if (this.driver != null) {
            return this.driver.writeKillPassword(newKillPassword, accessPassword);
        }  else {
            return -100;
        }
    }

    /**
     *
     * This method writes a kill password of a tag.
     * <b>Deprecated, use {@link Reader#writeKillPassword(String)} instead.</b>
     *
     * @param newKillPassword Tag's new kill password.
     * @param accessPassword Tag's current access password.
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int writeKillPassword(@NonNull String newKillPassword, @NonNull String accessPassword, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "writeKillPassword() data=**** accessPassword=****" +
                " enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.writeKillPassword(newKillPassword, accessPassword, includeSelection);
        }  else {
            return -100;
        }
    }

    /**
     *
     * This method gets UART baudrate.
     *
     * @return A value of UART baudrate, -100 if there is no reader driver.
     */
    public int getBaudrate() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getBaudrate()");

        if (this.driver != null) {
            return this.driver.getBaudrate();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets UART baudrate.
     *
     * @param baudrate A value of UART baudrate
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setBaudrate(int baudrate) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setBaudrate() baudrate=" + baudrate);

        if (this.driver != null) {
            return this.driver.setBaudrate(baudrate);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets channel info table.
     *
     * @return A channel info array, null if there is no reader driver.
     */
    @Nullable
    public ChannelInfo[] getChannelInfo() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getChannelInfo()");

        if (this.driver != null) {
            return this.driver.getChannelInfo();
        } else {
            return null;
        }
    }

    /**
     *
     * This method sets channel info table.
     *
     * @param channelInfo A channel info array
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setChannelInfo(@NonNull ChannelInfo[] channelInfo) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setChannelInfo() channelInfo=" + channelInfo);

        if (this.driver != null) {
            return this.driver.setChannelInfo(channelInfo);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the access password.
     *
     * @return The access password, or RfidResult.ERROR_STR if there is no reader driver.
     */
    public String getAccessPassword() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getAccessPassword()");

        if (this.driver != null) {
            // Returns RfidResult.ERROR_STR when there is no driver.
            return this.driver.getAccessPassword();
        } else {
            return RfidResult.ERROR_STR;
        }
    }

    /**
     *
     * This method sets the access password.
     *
     * @param accessPassword The access password
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setAccessPassword(@NonNull String accessPassword) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setAccessPassword() password=****");

        // The password is logged only as ****.
        if (this.driver != null) {
            return this.driver.setAccessPassword(accessPassword);
        } else {
            return -100;
        }
    }

    /**
     * Counterpart of getAccessPassword(). Returns the driver's string, or RfidResult.ERROR_STR
     * when there is no driver.
     */
    @NonNull
    public String getKillPassword() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getKillPassword()");

        if (this.driver != null) {
            return this.driver.getKillPassword();
        } else {
            return RfidResult.ERROR_STR;
        }
    }

    /**
     * Counterpart of setAccessPassword(). The password is logged only as ****, and the method
     * returns -100 without a driver.
     */
    public int setKillPassword(@NonNull String killPassword) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setKillPassword() password=****");

        if (this.driver != null) {
            return this.driver.setKillPassword(killPassword);
        } else {
            return -100;
        }
    }

    /**
     * Returns null when there is no driver.
     */
    @Nullable
    public ProtocolScheduler getProtocolSchedulerConfiguration() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getProtocolSchedulerConfiguration()");

        if (this.driver != null) {
            return this.driver.getProtocolSchedulerConfiguration();
        } else {
            return null;
        }
    }

    /**
     *
     * This method gets TX ON time.
     *
     * @return A value of TX ON time, -100 if there is no reader driver.
     */
    public int getTxOnTime() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getTxOnTime()");

        if (this.driver != null) {
            return this.driver.getTxOnTime();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets TX ON time.
     *
     * @param txOnTime A value of TX ON time
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setTxOnTime(int txOnTime) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setTxOnTime() txOnTime=" + txOnTime);

        if (this.driver != null) {
            return this.driver.setTxOnTime(txOnTime);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets TX OFF time.
     *
     * @return A value of TX OFF time, -100 if there is no reader driver.
     */
    public int getTxOffTime() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getTxOffTime()");

        if (this.driver != null) {
            return this.driver.getTxOffTime();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets TX OFF time.
     *
     * @param txOffTime A value of TX OFF time
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setTxOffTime(int txOffTime) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setTxOffTime() txOffTime=" + txOffTime);

        if (this.driver != null) {
            return this.driver.setTxOffTime(txOffTime);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets transmit On overhead time.
     *
     * @return A value of transmit On overhead time, -100 if there is no reader driver.
     */
    public int getTxOnOverheadTime() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getTxOnOverheadTime()");

        if (this.driver != null) {
            return this.driver.getTxOnOverheadTime();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets transmit On overhead time.
     *
     * @param txOnOverheadTime A value of transmit On overhead time
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setTxOnOverheadTime(int txOnOverheadTime) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setTxOnOverheadTime() txOnOverheadTime=" + txOnOverheadTime);

        if (this.driver != null) {
            return this.driver.setTxOnOverheadTime(txOnOverheadTime);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets transmit Off overhead time.
     *
     * @return A value of transmit Off overhead time, -100 if there is no reader driver.
     */
    public int getTxOffOverheadTime() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getTxOffOverheadTime()");

        if (this.driver != null) {
            return this.driver.getTxOffOverheadTime();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets transmit Off overhead time.
     *
     * @param txOffOverheadTime A value of transmit Off overhead time
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setTxOffOverheadTime(int txOffOverheadTime) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setTxOffOverheadTime() txOffOverheadTime=" + txOffOverheadTime);

        if (this.driver != null) {
            return this.driver.setTxOffOverheadTime(txOffOverheadTime);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the adjust carrier time.
     *
     * @return A value of the adjust carrier time, -100 if there is no reader driver.
     */
    public int getAdjustCarrierTime() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getAdjustCarrierTime()");

        if (this.driver != null) {
            return this.driver.getAdjustCarrierTime();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the adjust carrier time.
     *
     * @param adjustTime A value of the adjust carrier time
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setAdjustCarrierTime(int adjustTime) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setAdjustCarrierTime() adjustTime=" + adjustTime);

        if (this.driver != null) {
            return this.driver.setAdjustCarrierTime(adjustTime);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the inventory count.
     *
     * @return The inventory count, -100 if there is no reader driver.
     */
    public int getInventoryCount() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventoryCount()");

        if (this.driver != null) {
            return this.driver.getInventoryCount();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the inventory count of an antenna port.
     *
     * @param antennaPort An antenna port to get
     *
     * @return The inventory count, -100 if there is no reader driver.
     */
    public int getInventoryCount(int antennaPort) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getInventoryCount() port=" + antennaPort);

        if (this.driver != null) {
            return this.driver.getInventoryCount(antennaPort);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the inventory count.
     *
     * @param inventoryCount The inventory count
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventoryCount(int inventoryCount) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventoryCount() inventoryCount=" + inventoryCount);

        if (this.driver != null) {
            return this.driver.setInventoryCount(inventoryCount);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the inventory count of an antenna port.
     *
     * @param antennaPort An antenna port
     * @param time The inventory count
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setInventoryCount(int antennaPort, int time) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setInventoryCount() port=" + antennaPort + " inventoryCount=" + time);

        if (this.driver != null) {
            return this.driver.setInventoryCount(antennaPort, time);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets LBT fallback time.
     *
     * @return A LBT fallback time, -100 if there is no reader driver.
     */
    public int getLbtFallbackTime() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getLbtFallbackTime()");

        if (this.driver != null) {
            return this.driver.getLbtFallbackTime();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets LBT fallback time.
     *
     * @param time A LBT fallback time
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setLbtFallbackTime(int time) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setLbtFallbackTime() fallbackTime=" + time);

        if (this.driver != null) {
            return this.driver.setLbtFallbackTime(time);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets LBT configuration.
     *
     * @return A LBT configuration, null if there is no reader driver.
     */
    @Nullable
    public LbtConfiguration getLbtConfiguration() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getLbtConfiguration()");

        if (this.driver != null) {
            return this.driver.getLbtConfiguration();
        } else {
            return null;
        }
    }

    /**
     *
     * This method sets LBT configuration.
     *
     * @param lbtConfig A LBT configuration
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setLbtConfiguration(@NonNull LbtConfiguration lbtConfig) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setLbtConfiguration() lbtConfiguration=" + lbtConfig);

        if (this.driver != null) {
            return this.driver.setLbtConfiguration(lbtConfig);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the selection mask state.
     *
     * @return The selection mask state, -100 if there is no reader driver.
     */
    public int getSelectionMaskState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getSelectionMaskState()");

        if (this.driver != null) {
            return this.driver.getSelectionMaskState();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the selection mask state.
     *
     * @param enable The selection mask state
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setSelectionMaskState(int enable) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setSelectionMaskState() selection=" + enable);

        if (this.driver != null) {
            return this.driver.setSelectionMaskState(enable);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets Epc match information.
     *
     * @return A Epc match information, null if there is no reader driver.
     */
    @Nullable
    public EpcMatch getEpcMatch() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getEpcMatch()");

        if (this.driver != null) {
            return this.driver.getEpcMatch();
        } else {
            return null;
        }
    }

    /**
     *
     * This method sets Epc match information.
     *
     * @param epcMatch A Epc match information
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setEpcMatch(@Nullable EpcMatch epcMatch) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setEpcMatch() epcMatch=" + epcMatch);

        if (this.driver != null) {
            // null is forwarded to the driver as it is. -100 is returned only when there is no
            // driver.
            return this.driver.setEpcMatch(epcMatch);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the antenna port count.
     *
     * @return The antenna port count, -100 if there is no reader driver.
     */
    public int getAntennaPortCount() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getAntennaPortCount()");

        if (this.driver != null) {
            return this.driver.getAntennaPortCount();
        } else {
            return -100;
        }
    }

    /**
     *
     * This method gets the enabled state of an antenna port.
     *
     * @param antennaPort An antenna port to get the enabled state
     *
     * @return The enabled state, -100 if there is no reader driver.
     */
    public int getAntennaPortState(int antennaPort) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setAntennaPortState() port=" + antennaPort);

        if (this.driver != null) {
            return this.driver.getAntennaPortState(antennaPort);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method sets the enabled state of an antenna port.
     *
     * @param antennaPort An antenna port to set the enabled state
     * @param enableState The enabled state
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int setAntennaPortState(int antennaPort, int enableState) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setAntennaPortState() port=" + antennaPort +
                " state=" + enableState);

        if (this.driver != null) {
            return this.driver.setAntennaPortState(antennaPort, enableState);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method enables the continuous carrier transmission for Rfmicron tags.
     *
     * @param isEnabled Set true to enable the continuous carrier transmission, false to disable
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int enableRfmicronCountiuousCarrier(boolean isEnabled) {
        // Deprecated alias: it calls the same driver method with the same flag as the method
        // below.
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "enableRfmicronCountiuousCarrier() enabled=" + isEnabled);

        if (this.driver != null) {
            return this.driver.Rfmicron_enableContinuousCarrier(isEnabled);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method enables the continuous carrier transmission for Rfmicron tags.
     *
     * @param isEnabled Set true to enable the continuous carrier transmission, false to disable
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int Rfmicron_enableContinuousCarrier(boolean isEnabled) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Rfmicron_enableContinuousCarrier() enabled=" + isEnabled);

        if (this.driver != null) {
            return this.driver.Rfmicron_enableContinuousCarrier(isEnabled);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method changes a Fujitsu tag's word lock.
     *
     * @param wordPtr Pointer to the word
     * @param lockAction The lock payload
     * @param accessPassword The tag’s current password
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int Fujitsu_changeWordLock(int wordPtr, @NonNull String lockAction, @NonNull String accessPassword) {
        // The password is logged only as ****. The deprecated overload adds a selection flag.
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_changeWordLock() wordPtr=" + wordPtr +
                " payload=" + lockAction + " password=****");

        if (this.driver != null) {
            return this.driver.Fujitsu_changeWordLock(wordPtr, lockAction, accessPassword);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method changes a Fujitsu tag's word lock.
     * <b>Deprecated, use {@link Reader#Fujitsu_changeWordLock(int, String, String)} instead.</b>
     *
     * @param wordPtr Pointer to the word
     * @param lockAction The lock payload
     * @param accessPassword The tag’s current password
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int Fujitsu_changeWordLock(int wordPtr, @NonNull String lockAction, @NonNull String accessPassword, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_changeWordLock() wordPtr=" + wordPtr + " payload=" + lockAction +
                " password=**** enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.Fujitsu_changeWordLock(wordPtr, lockAction, accessPassword, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method changes a tag’s block lock.
     *
     * @param blockGroupPtr Specifies which block group should be accessed
     * @param mask The lock mask
     * @param action The lock action
     * @param password The tag’s current password
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int Fujitsu_changeBlockLock(int blockGroupPtr, @NonNull String mask, @NonNull String action, @NonNull String password) {
        // The password is logged only as ****. Mask and action are logged in clear.
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_changeBlockLock() blockGroupPtr=" + blockGroupPtr +
                " mask=" + mask + " action=" + action + " password=****");

        if (this.driver != null) {
            return this.driver.Fujitsu_changeBlockLock(blockGroupPtr, mask, action, password);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method changes a tag’s block lock.
     * <b>Deprecated, use {@link Reader#Fujitsu_changeBlockLock(int, String, String, String)} instead.</b>
     *
     * @param blockGroupPtr Specifies which block group should be accessed
     * @param mask The lock mask
     * @param action The lock action
     * @param password The tag’s current password
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int Fujitsu_changeBlockLock(int blockGroupPtr, @NonNull String mask, @NonNull String action, @NonNull String password, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_changeBlockLock() blockGroupPtr=" + blockGroupPtr +
                " mask=" + mask + " action=" + action + " password=**** enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.Fujitsu_changeBlockLock(blockGroupPtr, mask, action, password, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method reads a tag’s block lock.
     *
     * @param blockGroupPtr Specifies which block group should be accessed
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int Fujitsu_readBlockLock(int blockGroupPtr) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_readBlockLock() blockGroupPtr=" + blockGroupPtr);

        // The deprecated overload calls a different driver method that also takes the selection
        // flag.
        if (this.driver != null) {
            return this.driver.Fujitsu_readBlockLock(blockGroupPtr);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method reads a tag’s block lock.
     * <b>Deprecated, use {@link Reader#Fujitsu_readBlockLock(int)} instead.</b>
     *
     * @param blockGroupPtr Specifies which block group should be accessed
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int Fujitsu_readBlockLock(int blockGroupPtr, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_readBlockLock() blockGroupPtr=" + blockGroupPtr +
                " enableSelection=" + includeSelection);


        if (this.driver != null) {
            return this.driver.Fujitsu_readBlockLock(blockGroupPtr, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method changes a tag’s area or a block group password.
     *
     * @param blockGroupPtr Specifies which block group should be accessed
     * @param newPassword Tag's new password
     * @param password Tag's current password
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int Fujitsu_changeAreaOrBlockGroupPassword(int blockGroupPtr, @NonNull String newPassword, @NonNull String password) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_changeAreaOrBlockGroupPassword() blockGroupPtr=" + blockGroupPtr +
                " newPassword=**** password=****");


        // Both passwords are logged only as ****.
        if (this.driver != null) {
            return this.driver.Fujitsu_changeAreaOrBlockGroupPassword(blockGroupPtr, newPassword, password);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method changes a tag’s area or a block group password.
     * <b>Deprecated, use {@link Reader#Fujitsu_changeAreaOrBlockGroupPassword(int, String, String)} instead.</b>
     *
     * @param blockGroupPtr Specifies which block group should be accessed
     * @param newPassword Tag's new password
     * @param password Tag's current password
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int Fujitsu_changeAreaOrBlockGroupPassword(int blockGroupPtr, @NonNull String newPassword, @NonNull String password, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_changeAreaOrBlockGroupPassword() blockGroupPtr=" + blockGroupPtr +
                " newPassword=**** password=**** enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.Fujitsu_changeAreaOrBlockGroupPassword(blockGroupPtr, newPassword, password, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a burst write operation on a tag.
     *
     * @param bank Specifies which memory bank should be accessed
     * @param wordOffset Specifies the starting word address
     * @param data The data string to be written into the bank
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int Fujitsu_burstWrite(int bank, int wordOffset, @NonNull String data) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_burstWrite() bank=" + bank +
                " wordPtr=" + wordOffset + " data=" + data);

        if (this.driver != null) {
            // Data is logged in clear. The deprecated overload adds a selection flag.
            return this.driver.Fujitsu_burstWrite(bank, wordOffset, data);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a burst write operation on a tag.
     * <b>Deprecated, use {@link Reader#Fujitsu_burstWrite(int, int, String)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed
     * @param wordOffset Specifies the starting word address
     * @param data The data string to be written into the bank
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int Fujitsu_burstWrite(int bank, int wordOffset, @NonNull String data, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_burstWrite() bank=" + bank +
                " wordPtr=" + wordOffset + " data=" + data + " enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.Fujitsu_burstWrite(bank, wordOffset, data, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a burst erase operation on a tag.
     *
     * @param bank Specifies which memory bank should be accessed
     * @param wordOffset Specifies the starting word address
     * @param count A number of words to be erased
     *
     * @return A result code, -100 if there is no reader driver.
     */
    public int Fujitsu_burstErase(int bank, int wordOffset, int count) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_burstErase() bank=" + bank +
                " wordPtr=" + wordOffset + " count=" + count);

        if (this.driver != null) {
            // The deprecated overload forwards the same three values plus the selection flag.
            return this.driver.Fujitsu_burstErase(bank, wordOffset, count);
        } else {
            return -100;
        }
    }

    /**
     *
     * This method performs a burst erase operation on a tag.
     * <b>Deprecated, use {@link Reader#Fujitsu_burstErase(int, int, int)} instead.</b>
     *
     * @param bank Specifies which memory bank should be accessed
     * @param wordOffset Specifies the starting word address
     * @param count A number of words to be erased
     * @param includeSelection Flag indicating whether the operation should include the current selection criteria
     *
     * @return A result code, -100 if there is no reader driver.
     */
    @Deprecated
    public int Fujitsu_burstErase(int bank, int wordOffset, int count, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_burstErase() bank=" + bank +
                " wordPtr=" + wordOffset + " count=" + count + " enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.Fujitsu_burstErase(bank, wordOffset, count, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     * Sets an area read lock from a mask, an action and the current password. The password is
     * logged only as ****, and the method returns -100 without a driver.
     */
    public int Fujitsu_areaReadLock(int areaGroupPtr, @NonNull String mask, @NonNull String action, @NonNull String password) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_areaReadLock() areaGroupPtr=" + areaGroupPtr +
                " mask=" + mask + " action=" + action + " password=****");

        if (this.driver != null) {
            return this.driver.Fujitsu_areaReadLock(areaGroupPtr, mask, action, password);
        } else {
            return -100;
        }
    }

    /**
     * Deprecated form of the area read lock with an explicit selection flag; the password is still
     * masked in the log.
     */
    @Deprecated
    public int Fujitsu_areaReadLock(int areaGroupPtr, @NonNull String mask, @NonNull String action, @NonNull String password, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_areaReadLock() areaGroupPtr=" + areaGroupPtr +
                " mask=" + mask + " action=" + action + " password=**** enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.Fujitsu_areaReadLock(areaGroupPtr, mask, action, password, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     * Sets an area write lock from a mask, an action and the current password. The password is
     * logged only as ****, and the method returns -100 without a driver.
     */
    public int Fujitsu_areaWriteLock(int areaGroupPtr, @NonNull String mask, @NonNull String action, @NonNull String password) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_areaWriteLock() areaGroupPtr=" + areaGroupPtr +
                " mask=" + mask + " action=" + action + " password=****");

        if (this.driver != null) {
            return this.driver.Fujitsu_areaWriteLock(areaGroupPtr, mask, action, password);
        } else {
            return -100;
        }
    }

    /**
     * Deprecated form of the area write lock with an explicit selection flag.
     */
    @Deprecated
    public int Fujitsu_areaWriteLock(int areaGroupPtr, @NonNull String mask, @NonNull String action, @NonNull String password, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_areaWriteLock() areaGroupPtr=" + areaGroupPtr +
                " mask=" + mask + " action=" + action + " password=**** enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.Fujitsu_areaWriteLock(areaGroupPtr, mask, action, password, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     * Area write lock without a password, so only the group pointer and the action are passed and
     * logged. Returns -100 without a driver.
     */
    public int Fujitsu_areaWriteLockWithoutPassword(int areaGroupPtr, @NonNull String action) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_areaWriteLockWithoutPassword() areaGroupPtr=" + areaGroupPtr +
                " action=" + action);

        if (this.driver != null) {
            return this.driver.Fujitsu_areaWriteLockWithoutPassword(areaGroupPtr, action);
        } else {
            return -100;
        }
    }

    /**
     * Deprecated form with an explicit selection flag.
     */
    @Deprecated
    public int Fujitsu_areaWriteLockWithoutPassword(int areaGroupPtr, @NonNull String action, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Fujitsu_areaWriteLockWithoutPassword() areaGroupPtr=" + areaGroupPtr +
                " action=" + action + " enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.Fujitsu_areaWriteLockWithoutPassword(areaGroupPtr, action, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     * Forwards the period unchanged. Returns -100 without a driver.
     */
    public int Longjing_ledTagSelect(int period) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Longjing_ledTagSelect() period=" + period);

        if (this.driver != null) {
            return this.driver.Longjing_ledTagSelect(period);
        } else {
            return -100;
        }
    }

    /**
     * Deprecated form with an explicit selection flag.
     */
    @Deprecated
    public int Longjing_ledTagSelect(int period, boolean includeSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Longjing_ledTagSelect() period=" + period + " enableSelection=" + includeSelection);

        if (this.driver != null) {
            return this.driver.Longjing_ledTagSelect(period, includeSelection);
        } else {
            return -100;
        }
    }

    /**
     * Takes no arguments and returns the driver's result code, or -100 without a driver.
     */
    public int Emmicron_getSensorData() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Emmicron_getSensorData()");

        if (this.driver != null) {
            return this.driver.Emmicron_getSensorData();
        } else {
            return -100;
        }
    }

    /**
     * Deprecated form with an explicit selection flag.
     */
    @Deprecated
    public int Emmicron_getSensorData(boolean enableSelection) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Emmicron_getSensorData() enableSelection=" + enableSelection);

        if (this.driver != null) {
            return this.driver.Emmicron_getSensorData(enableSelection);
        } else {
            return -100;
        }
    }

    /**
     * Returns the driver's crypto suite value, or -100 without a driver.
     */
    public int getCryptoSuite() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getCryptoSuite()");

        if (this.driver != null) {
            return this.driver.getCryptoSuite();
        } else {
            return -100;
        }
    }

    /**
     * Forwards the suite value unchanged. Returns -100 without a driver.
     */
    public int setCryptoSuite(int csi) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setCryptoSuite() csi=" + csi);

        if (this.driver != null) {
            return this.driver.setCryptoSuite(csi);
        } else {
            return -100;
        }
    }

    /**
     * Returns null when there is no driver. A non-null result is the driver's string for the given
     * key id.
     */
    @Nullable
    public String getEncryptionKey(int encryptionKeyId) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getEncryptionKey() index=" + encryptionKeyId);

        if (this.driver != null) {
            return this.driver.getEncryptionKey(encryptionKeyId);
        } else {
            return null;
        }
    }

    /**
     * The key is logged only as ****. encryptionKey carries no annotation and is forwarded as it
     * is, null included.
     */
    public int setEncryptionKey(int encryptionKeyId, String encryptionKey) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setEncryptionKey() index=" + encryptionKeyId + " key=****");

        if (this.driver != null) {
            return this.driver.setEncryptionKey(encryptionKeyId, encryptionKey);
        } else {
            return -100;
        }
    }

    /**
     * Returns null when there is no driver.
     */
    @Nullable
    public PriorChallenge getPriorChallenge() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getPriorChallenge()");

        if (this.driver != null) {
            return this.driver.getPriorChallenge();
        } else {
            return null;
        }
    }

    public int setPriorChallenge(@NonNull PriorChallenge priorChallenge) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setPriorChallenge() challenge=" + (priorChallenge != null ? priorChallenge.toString() : null));

        if (this.driver != null) {
            return this.driver.setPriorChallenge(priorChallenge);
        } else {
            return -100;
        }
    }

    /**
     * Forwards the state unchanged. Returns -100 without a driver.
     */
    public int setPriorChallengeState(int state) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setPriorChallengeState() state=" + state);

        if (this.driver != null) {
            return this.driver.setPriorChallengeState(state);
        } else {
            return -100;
        }
    }

    /**
     * Returns the driver's state value, or -100 without a driver.
     */
    public int getPriorChallengeState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getPriorChallengeState()");

        if (this.driver != null) {
            return this.driver.getPriorChallengeState();
        } else {
            return -100;
        }
    }

    /**
     * Returns null when there is no driver.
     */
    @Nullable
    public PriorAuthentication getPriorAuthentication() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getPriorAuthentication()");

        if (this.driver != null) {
            return this.driver.getPriorAuthentication();
        } else {
            return null;
        }
    }

    public int setPriorAuthentication(@NonNull PriorAuthentication priorAuthentication) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setPriorAuthentication() authentication=" +
                (priorAuthentication != null ? priorAuthentication.toString() : null));

        if (this.driver != null) {
            return this.driver.setPriorAuthentication(priorAuthentication);
        } else {
            return -100;
        }
    }

    /**
     * Only the method name is logged, not the state.
     */
    public int setPriorAuthenticationState(int state) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setPriorAuthenticationState()");

        if (this.driver != null) {
            return this.driver.setPriorAuthenticationState(state);
        } else {
            return -100;
        }
    }

    /**
     * Returns the driver's state value, or -100 without a driver.
     */
    public int getPriorAuthenticationState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getPriorAuthenticationState()");

        if (this.driver != null) {
            return this.driver.getPriorAuthenticationState();
        } else {
            return -100;
        }
    }

    /**
     * Forwards the message and its length unchanged. Returns -100 without a driver.
     */
    public int authenticate(@NonNull String message, int length) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "authenticate() message=" + message + " length=" + length);

        if (this.driver != null) {
            return this.driver.authenticate(message, length);
        } else {
            return -100;
        }
    }

    /**
     * Forwards the message and its length unchanged. Returns -100 without a driver.
     */
    public int authComm(@NonNull String message, int length) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "authComm() message=" + message + " length=" + length);

        if (this.driver != null) {
            return this.driver.authComm(message, length);
        } else {
            return -100;
        }
    }

    /**
     * Forwards the message and its length unchanged. Returns -100 without a driver.
     */
    public int secureComm(@NonNull String message, int length) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "secureComm() message=" + message + " length=" + length);

        if (this.driver != null) {
            return this.driver.secureComm(message, length);
        } else {
            return -100;
        }
    }

    /**
     * Forwards the key id, payload and length unchanged. Returns -100 without a driver.
     */
    public int keyUpdate(int encryptionKeyId, @NonNull String keyUpdatePayload, int keyLength) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "keyUpdate() keyId=" + encryptionKeyId + " message=" + keyUpdatePayload + " length=" + keyLength);

        if (this.driver != null) {
            return this.driver.keyUpdate(encryptionKeyId, keyUpdatePayload, keyLength);
        } else {
            return -100;
        }
    }

    /**
     * Forwards all four values unchanged. Returns -100 without a driver.
     */
    public int tagPrivilege(int target, int action, int keyId, int privilege) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "tagPrivilege() target=" + target + " action=" + action + " keyId=" + keyId + " privilege=" + privilege);

        if (this.driver != null) {
            return this.driver.tagPrivilege(target, action, keyId, privilege);
        } else {
            return -100;
        }
    }

    /**
     * Forwards the word pointer and bit count unchanged. Returns -100 without a driver.
     */
    public int readBuffer(int wordPtr, int bitCount) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "readBuffer() wordPtr=" + wordPtr + " bitCount=" + bitCount);

        if (this.driver != null) {
            return this.driver.readBuffer(wordPtr, bitCount);
        } else {
            return -100;
        }
    }

    /**
     * Forwards all six values unchanged. Returns -100 without a driver.
     */
    public int untraceable(int u, int epcLength, int epc, int tid, int user, int range) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "untraceable() u=" + u + " epcLength=" + epcLength +
                " epc=" + epc + " tid=" + tid + " user=" + user + " range=" + range);

        if (this.driver != null) {
            return this.driver.untraceable(u, epcLength, epc, tid, user, range);
        } else {
            return -100;
        }
    }

    /**
     * Forwards the file number unchanged. Returns -100 without a driver.
     */
    public int fileOpen(int fileNum) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "fileOpen() fileNum=" + fileNum);

        if (this.driver != null) {
            return this.driver.fileOpen(fileNum);
        } else {
            return -100;
        }
    }

    /**
     * Forwards both values unchanged. Returns -100 without a driver.
     */
    public int fileList(int fileNum, int addFiles) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "fileList() fileNum=" + fileNum + " addFiles=" + addFiles);

        if (this.driver != null) {
            return this.driver.fileList(fileNum, addFiles);
        } else {
            return -100;
        }
    }

    /**
     * Same argument layout as tagPrivilege(), but it calls a separate driver method.
     */
    public int filePrivilege(int target, int action, int keyId, int privilege) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "filePrivilege() target=" + target + " action=" + action +
                " keyId=" + keyId + " privilege=" + privilege);

        if (this.driver != null) {
            return this.driver.filePrivilege(target, action, keyId, privilege);
        } else {
            return -100;
        }
    }

    /**
     * Forwards the type and size unchanged. Returns -100 without a driver.
     */
    public int fileSetup(int type, int size) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "fileSetup() type=" + type + " size=" + size);

        if (this.driver != null) {
            return this.driver.fileSetup(type, size);
        } else {
            return -100;
        }
    }

    /**
     * The key is logged only as ****; tam is logged in clear.
     */
    public int Nxp_writeAuthenticationKey(int tam, @NonNull String key) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Nxp_writeAuthenticationKey() tam=" + tam + " key=****");

        if (this.driver != null) {
            return this.driver.Nxp_writeAuthenticationKey(tam, key);
        } else {
            return -100;
        }
    }

    /**
     * Forwards tam unchanged. Returns -100 without a driver.
     */
    public int Nxp_readAuthenticationKey(int tam) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Nxp_readAuthenticationKey() tam=" + tam);

        if (this.driver != null) {
            return this.driver.Nxp_readAuthenticationKey(tam);
        } else {
            return -100;
        }
    }

    /**
     * Forwards tam unchanged. Returns -100 without a driver.
     */
    public int Nxp_activateAuthenticationKey(int tam) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Nxp_activateAuthenticationKey() tam=" + tam);

        if (this.driver != null) {
            return this.driver.Nxp_activateAuthenticationKey(tam);
        } else {
            return -100;
        }
    }

    /**
     * Takes no arguments. Returns -100 without a driver.
     */
    public int Nxp_authenticateTam1() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Nxp_authenticateTam1()");

        if (this.driver != null) {
            return this.driver.Nxp_authenticateTam1();
        } else {
            return -100;
        }
    }

    /**
     * Forwards bank, pointer and length unchanged. Returns -100 without a driver.
     */
    public int Nxp_authenticateTam2(int bank, int ptr, int length) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "Nxp_authenticateTam2() bank=" + bank + " ptr=" + ptr + " length=" + length);

        if (this.driver != null) {
            return this.driver.Nxp_authenticateTam2(bank, ptr, length);
        } else {
            return -100;
        }
    }

    /**
     * Returns the driver's hopping state, or -100 without a driver.
     */
    public int getHoppingState() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getHoppingState()");

        if (this.driver != null) {
            return this.driver.getHoppingState();
        } else {
            return -100;
        }
    }

    /**
     * Forwards the state unchanged. Returns -100 without a driver.
     */
    public int setHoppingState(int hopping) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setHoppingState() hopping=" + hopping);

        if (this.driver != null) {
            return this.driver.setHoppingState(hopping);
        } else {
            return -100;
        }
    }

    /**
     * Returns the driver's hopping channel, or -100 without a driver.
     */
    public int getHoppingChannel() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getHoppingChannel()");

        if (this.driver != null) {
            return this.driver.getHoppingChannel();
        } else {
            return -100;
        }
    }

    /**
     * Forwards the channel unchanged. Returns -100 without a driver.
     */
    public int setHoppingChannel(int hoppingChannel) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setHoppingChannel() hoppingChannel=" + hoppingChannel);

        if (this.driver != null) {
            return this.driver.setHoppingChannel(hoppingChannel);
        } else {
            return -100;
        }
    }

    /**
     * Returns the driver's result, or -100 without a driver.
     */
    public int startCarrierWave() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "startCarrierWave()");

        if (this.driver != null) {
            return this.driver.startCarrierWave();
        } else {
            return -100;
        }
    }

    /**
     * Returns the driver's result, or -100 without a driver.
     */
    public int stopCarrierWave() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "stopCarrierWave()");

        if (this.driver != null) {
            return this.driver.stopCarrierWave();
        } else {
            return -100;
        }
    }

    /**
     * Forwards the flag unchanged. Returns -100 without a driver.
     */
    public int enableCertificationMode(boolean enable) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "enableCertificationMode() enabled=" + enable);

        if (this.driver != null) {
            return this.driver.enableCertificationMode(enable);
        } else {
            return -100;
        }
    }

    public int[] getAntennaInstalledStates() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getAntennaInstalledStates()");

        if (this.driver != null) {
            return this.driver.getAntennaInstalledStates();
        } else {
            return null;
        }
    }

    public int[] getForwardRfPowerAdcValues() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getForwardRfPowerAdcValues()");

        if (this.driver != null) {
            return this.driver.getForwardRfPowerAdcValues();
        } else {
            return null;
        }
    }

    public int[] getForwardRfPowerMeasurementValues() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getForwardRfPowerMeasurementValues()");

        if (this.driver != null) {
            return this.driver.getForwardRfPowerMeasurementValues();
        } else {
            return null;
        }
    }

    public int[] getReverseRfPowerAdcValues() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getReverseRfPowerAdcValues()");

        if (this.driver != null) {
            return this.driver.getReverseRfPowerAdcValues();
        } else {
            return null;
        }
    }

    public int[] getReverseRfPowerMeasurementValues() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getReverseRfPowerMeasurementValues()");

        if (this.driver != null) {
            return this.driver.getReverseRfPowerMeasurementValues();
        } else {
            return null;
        }
    }

    public int[] getAntennaSenseResistanceAdcValues() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getAntennaSenseResistanceAdcValues()");

        if (this.driver != null) {
            return this.driver.getAntennaSenseResistanceAdcValues();
        } else {
            return null;
        }
    }

    public int[] getAntennaSenseResistanceMeasurementValues() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getAntennaSenseResistanceMeasurementValues()");

        if (this.driver != null) {
            return this.driver.getAntennaSenseResistanceMeasurementValues();
        } else {
            return null;
        }
    }

    /**
     * The int measurement getters from here on use -100 as their no-driver result; check
     * isConnected() when a reading of -100 has to be told apart.
     */
    public int getAmbientTemperatureAdcValue() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getAmbientTemperatureAdcValue()");

        if (this.driver != null) {
            return this.driver.getAmbientTemperatureAdcValue();
        } else {
            return -100;
        }
    }

    public int getAmbientTemperatureMeasurementValue() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getAmbientTemperatureMeasurementValue()");

        if (this.driver != null) {
            return this.driver.getAmbientTemperatureMeasurementValue();
        } else {
            return -100;
        }
    }

    public int getPaTemperatureAdcValue() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getPaTemperatureAdcValue()");

        if (this.driver != null) {
            return this.driver.getPaTemperatureAdcValue();
        } else {
            return -100;
        }
    }

    public int getPaTemperatureMeasurementValue() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getPaTemperatureMeasurementValue()");

        if (this.driver != null) {
            return this.driver.getPaTemperatureMeasurementValue();
        } else {
            return -100;
        }
    }

    public int getPaCurrentMeasurementValue() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getPaCurrentMeasurementValue()");

        if (this.driver != null) {
            return this.driver.getPaCurrentMeasurementValue();
        } else {
            return -100;
        }
    }

    public int getTransceiverTemperatureAdcValue() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getTransceiverTemperatureAdcValue()");

        if (this.driver != null) {
            return this.driver.getTransceiverTemperatureAdcValue();
        } else {
            return -100;
        }
    }

    public int getTransceiverTemperatureMeasurementValue() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getTransceiverTemperatureMeasurementValue()");

        if (this.driver != null) {
            return this.driver.getTransceiverTemperatureMeasurementValue();
        } else {
            return -100;
        }
    }

    /**
     * Returns the driver's value, or -100 without a driver.
     */
    public int getRfPowerMeasurementFrequency() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getRfPowerMeasurementFrequency()");

        if (this.driver != null) {
            return this.driver.getRfPowerMeasurementFrequency();
        } else {
            return -100;
        }
    }

    /**
     * Forwards the frequency unchanged. Returns -100 without a driver.
     */
    public int setRfPowerMeasurementFrequency(int frequency) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setRfPowerMeasurementFrequency() frequency=" + frequency);

        if (this.driver != null) {
            return this.driver.setRfPowerMeasurementFrequency(frequency);
        } else {
            return -100;
        }
    }

    /**
     * Returns the driver's value, or -100 without a driver.
     */
    public int getRfPowerMeasurementOutputPower() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getRfPowerMeasurementOutputPower()");

        if (this.driver != null) {
            return this.driver.getRfPowerMeasurementOutputPower();
        } else {
            return -100;
        }
    }

    /**
     * Forwards the power unchanged. Returns -100 without a driver.
     */
    public int setRfPowerMeasurementOutputPower(int txPower) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "setRfPowerMeasurementOutputPower() power=" + txPower);

        if (this.driver != null) {
            return this.driver.setRfPowerMeasurementOutputPower(txPower);
        } else {
            return -100;
        }
    }

    /**
     * Returns RfidResult.ERROR_STR when there is no driver.
     */
    public String getModuleName() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getModuleName()");

        if (this.driver != null) {
            return this.driver.getModuleName();
        } else {
            return RfidResult.ERROR_STR;
        }
    }

    /**
     * Returns RfidResult.ERROR_STR when there is no driver.
     */
    public String getModuleManufacturer() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getModuleManufacturer()");

        if (this.driver != null) {
            return this.driver.getModuleManufacturer();
        } else {
            return RfidResult.ERROR_STR;
        }
    }

    /**
     * Returns RfidResult.ERROR_STR when there is no driver.
     */
    public String getModuleSn() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getModuleSn()");

        if (this.driver != null) {
            return this.driver.getModuleSn();
        } else {
            return RfidResult.ERROR_STR;
        }
    }

    /**
     * Makes the same driver call that isConfigurableMultiPortsDevice() compares against 2.
     */
    public int getNumberOfAntennaPorts() {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "getNumberOfAntennaPorts()");

        if (this.driver != null) {
            return this.driver.getNumberOfAntennaPorts();
        } else {
            return -100;
        }
    }

    /**
     * Returns true only when a driver exists, the port count is at least 2 and the model is not
     * the excluded one. For REMOTE the excluded model is recognised by the string check on the
     * static remoteDevice name, which the remote getReader overload sets before it builds a REMOTE
     * instance. Otherwise DeviceInfo.isModelA712() decides. Without a driver the result is false.
     */
    public boolean isConfigurableMultiPortsDevice() {
        if (this.driver != null) {
            if ((this.driver.getNumberOfAntennaPorts() >= 2) &&
                    ((this.moduleType == ReaderModuleType.REMOTE) ?
                    (!remoteDevice.getDeviceName().contains("a712")) :
                    (!DeviceInfo.isModelA712()))) {
                return true;
            }
        }

        return false;
    }

    /**
     * The only wrapper that returns a long; -100L stands for no driver.
     */
    public long readRegister(int type, int address) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "readRegister() type=" + type + " address=" + address);

        if (this.driver != null) {
            return this.driver.readRegister(type, address);
        } else {
            return -100L;
        }
    }

    /**
     * Forwards type, address and value unchanged. Returns -100 without a driver.
     */
    public int writeRegister(int type, int address, int value) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "writeRegister() type=" + type + " address=" + address +
                " value=" + value);

        if (this.driver != null) {
            return this.driver.writeRegister(type, address, value);
        } else {
            return -100;
        }
    }

    // Maps the driver's message code to the READER_CALLBACK_EVENT_* value.
    private int toReaderEventType(int msg) {
        // Codes 1 to 7 map to themselves. For example, driver code 13 becomes 12
        // (REGION_CHANGE_START), and 120 becomes 3 (READ).
        switch (msg) {
            case 1:
                return 1;
            case 2:
                return 2;
            // Driver code 120 is also reported as READ.
            case 3: case 120:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            // Codes 8 and 9 both become BLOCK_PERMALOCK. From 10 up to 28 the event value is one
            // less than the driver code: 10 becomes 9 (BLOCK_ERASE), 15 to 17 become 14 to 16 (the
            // firmware update events) and 18 becomes 17 (INVALID_FW).
            case 8: case 9:
                return 8;
            case 10:
                return 9;
            case 11:
                return 10;
            case 12:
                return 11;
            case 13:
                return 12;
            case 14:
                return 13;
            case 15:
                return 14;
            case 16:
                return 15;
            case 17:
                return 16;
            case 18:
                return 17;
            case 19:
                return 18;
            case 20:
                return 19;
            case 21:
                return 20;
            case 22:
                return 21;
            case 23:
                return 22;
            case 24:
                return 23;
            case 25:
                return 24;
            case 26:
                return 25;
            case 27:
                return 26;
            case 28:
                return 27;
            // Codes 29 and 30 both become TAGPRIVILEGE (28), 31 and 32 both become FILEPRIVILEGE
            // (29), and 33 becomes FILESETUP (30).
            case 29: case 30:
                return 28;
            case 31: case 32:
                return 29;
            case 33:
                return 30;
            // The vendor codes 100 to 108 pass through unchanged, so they must equal the
            // READER_CALLBACK_EVENT_ constants with the same values.
            case 100:
                return 100;
            case 101:
                return 101;
            case 102:
                return 102;
            case 103:
                return 103;
            case 104:
                return 104;
            case 105:
                return 105;
            case 106:
                return 106;
            case 107:
                return 107;
            case 108:
                return 108;
            case 200:
                return READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_NOTIFY;
            case 201:
                return READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_START;
            case 202:
                return READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_END;
            // Every unmapped code, 0 included, becomes READER_CALLBACK_EVENT_UNKNOWN and is still
            // delivered to onReaderEvent.
            default:
                return 0;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        LogUtil.log(3, ENABLE_LOG, LOG_TAG, "handleMessage() msg=" + msg.what +
                ", arg1=" + msg.arg1 + ", arg2=" + msg.arg2 + ", obj=" + msg.obj);

        // With no listener registered the message is dropped entirely, and that includes the
        // destroy() on DISCONNECTED, so a disconnect then leaves the driver in place.
        if (eventListeners.size() > 0) {
               for (ReaderEventListener listener : new ArrayList<>(eventListeners)) {
                    if (listener != null) {
                        if (msg.what == READER_CALLBACK_EVENT_DEVICE_STATE) {
                            // For this code obj must be a DeviceEvent; anything else throws
                            // ClassCastException here.
                            DeviceEvent event = (DeviceEvent) msg.obj;
                            if (event == DeviceEvent.DISCONNECTED) {
                                // destroy() runs before the listener hears of the event, so the
                                // listener already sees isConnected() as false and getReaderType()
                                // as NONE. With several listeners it runs once per listener, and
                                // the later runs only clear instance again. destroy() never
                                // touches eventListeners, so the loop stays valid.
                                this.destroy();
                            }

                            listener.onReaderDeviceStateChanged(event);
                        } else if (msg.what == READER_CALLBACK_EVENT_REMOTE_KEY_EVENT) {
                            listener.onReaderRemoteKeyEvent(msg.arg1, msg.arg2);
                        } else if (msg.what == READER_CALLBACK_EVENT_REMOTE_SETTING_EVENT) {
                            listener.onReaderRemoteSettingChanged(msg.arg1, msg.obj);
                        } else {
                            // obj is cast to String, so the driver must post a String or null for
                            // every other code. arg1 is passed on as it is.
                            listener.onReaderEvent(toReaderEventType(msg.what), msg.arg1, (String) msg.obj);
                        }
                    }
                }
        }

        // Returning false lets the Handler also run its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }
}
