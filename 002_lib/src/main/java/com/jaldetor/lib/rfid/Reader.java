package com.jaldetor.lib.rfid;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.jaldetor.lib.ble.client.RemoteController;
import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.exception.PacketException;
import com.jaldetor.lib.exception.ReaderException;
import com.jaldetor.lib.exception.TransportException;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.rfid.reader.Ro900MiReader;
import com.jaldetor.lib.rfid.reader.ReaderRemoteDevice;
import com.jaldetor.lib.rfid.reader.RfidReader;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.ReaderModuleType;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class supports basic operations of the IDRO900 Reader module, and if the library wants to use
 *  IDRO900 Reader module, you need to get the proper instance of this class.
 */
public class Reader implements Handler.Callback {
    private static final String logTag = "Reader";
    private static final boolean debugLogging = false;

    /**
     * Unknown event.
     */
    public static final int READER_CALLBACK_EVENT_UNKNOWN = 0;

    /**
     * Inventory
     */
    public static final int READER_CALLBACK_EVENT_INVENTORY = 1;

    /**
     * Stop Inventory
     */
    public static final int READER_CALLBACK_EVENT_STOP_INVENTORY = 2;

    /**
     * Read the Tag Data in an RFID Tag's memory bank to a host.
     */
    public static final int READER_CALLBACK_EVENT_READ = 3;

    /**
     * Writes the EPC in an RFID Tag's EPC Memory Bank to a host.
     */
    public static final int READER_CALLBACK_EVENT_WRITE = 4;

    /**
     * Write Access Password
     */
    public static final int READER_CALLBACK_EVENT_WRITE_ACCESS_PASSWORD = 5;

    /**
     * Write Kill Password
     */
    public static final int READER_CALLBACK_EVENT_WRITE_KILL_PASSWORD = 6;

    /**
     * Write Data starting from a specific Offset Pointer in an RFID Tag's memory bank
     */
    public static final int READER_CALLBACK_EVENT_BLOCK_WRITE = 7;

    /**
     * Set Permalock
     */
    public static final int READER_CALLBACK_EVENT_BLOCK_PERMALOCK = 8;

    /**
     * Quickly erase an RFID Tag by writing logical zero's to a specific memory bank.
     */
    public static final int READER_CALLBACK_EVENT_BLOCK_ERASE = 9;

    /**
     * Lock
     */
    public static final int READER_CALLBACK_EVENT_LOCK = 10;

    /**
     * Kill
     */
    public static final int READER_CALLBACK_EVENT_KILL = 11;

    /**
     * Start RF Region change
     */
    public static final int READER_CALLBACK_EVENT_REGION_CHANGE_START = 12;

    /**
     * End RF Region change
     */
    public static final int READER_CALLBACK_EVENT_REGION_CHANGE_END = 13;

    /**
     * for FW Download START
     */
    public static final int READER_CALLBACK_EVENT_UPDATE_RF_FW_START = 14;

    /**
     * for FW Update Progress %
     */
    public static final int READER_CALLBACK_EVENT_UPDATE_RF_FW = 15;

    /**
     * for FW Update Complete
     */
    public static final int READER_CALLBACK_EVENT_UPDATE_RF_FW_END = 16;

    /**
     * for FW Invalid
     */
    public static final int READER_CALLBACK_EVENT_INVALID_FW = 17;

    /**
     * Change Word Lock
     */
    public static final int READER_CALLBACK_EVENT_FUJITSU_CHANGE_WORD_LOCK = 100;

    /**
     * Change Block Lock
     */
    public static final int READER_CALLBACK_EVENT_FUJITSU_CHANGE_BLOCK_LOCK = 101;

    /**
     * Read Block Lock
     */
    public static final int READER_CALLBACK_EVENT_FUJITSU_READ_BLOCK_LOCK = 102;

    /**
     * Change Area or Block Group Password
     */
    public static final int READER_CALLBACK_EVENT_FUJITSU_CHANGE_AREA_OR_BLOCK_GROUP_PASSWROD = 103;

    /**
     * Burst Write
     */
    public static final int READER_CALLBACK_EVENT_FUJITSU_BURST_WRITE = 104;

    /**
     * Burst Erase
     */
    public static final int READER_CALLBACK_EVENT_FUJITSU_BURST_ERASE = 105;

    /**
     * Area Read Lock
     */
    public static final int READER_CALLBACK_EVENT_FUJITSU_AREA_READ_LOCK = 106;

    /**
     * Area Write Lock
     */
    public static final int READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK = 107;

    /**
     * Area Write Lock without password. Delivered for module message 108.
     */
    public static final int READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK_WO_PASSWORD = 108;

    /**
     * Send inventory data from Remote device to current device
     */
    public static final int READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_NOTIFY = 200;
    /**
     * Start of inventory data sent from a remote device. Delivered for module message 201.
     */
    public static final int READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_START = 201;
    /**
     * End of inventory data sent from a remote device. Delivered for module message 202.
     */
    public static final int READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_END = 202;

    /**
     * Device State Changed
     */
    public static final int READER_CALLBACK_EVENT_DEVICE_STATE = 1000;

    /**
     * The single shared Reader. Both getReader overloads fill it under the class lock, and
     * destroy() clears it.
     */
    private static Reader instance = null;
    /**
     * The device last passed to the remote getReader. It is static, so it outlives destroy() and
     * any Reader instance.
     */
    private static RemoteDevice remoteDevice = null;

    private Context context;
    /**
     * Created in the constructor on the caller's Looper and handed to the module in start(). It
     * carries module events to handleMessage.
     */
    private Handler handler;

    private ReaderModuleType readerType;
    /**
     * Null after destroy(). Every public method checks it before delegating.
     */
    private RfidReader module;

    /**
     * Iterated in handleMessage on the Looper thread. It holds each listener once and at most one
     * null entry.
     */
    private List<ReaderEventListener> eventListeners = new ArrayList<ReaderEventListener>();

    /**
     * Creates a new Reader instance with reader type.
     * @param context the base class instance of the application environment
     * @param readerType the type of RFID module {@link com.jaldetor.lib.rfid.type.ReaderModuleType}
     */
    protected Reader(Context context, ReaderModuleType readerType)
            throws ReaderException, TransportException, PacketException {
        // Local readers pass no controller and a zero timeout. Both values are used only for the
        // REMOTE type.
        this(context, readerType, null, 0);
    }

    /**
     * Creates a new Reader instance with remote device RFID reader type.
     * @param context the base class instance of the application environment
     * @param readerType the type of remote device RFID module {@link com.jaldetor.lib.rfid.type.ReaderModuleType}
     * @param controller the remote device controller
     * @param timeout the timeout value for the remote device
     */
    protected Reader(Context context, ReaderModuleType readerType, RemoteController controller, int timeout)
            throws ReaderException, TransportException, PacketException {
        LogUtil.log(3, Reader.debugLogging, Reader.logTag, "Reader(): type=" + readerType);
        this.context = context;
        this.readerType = readerType;
        try {
            // new Handler(this) binds to the calling thread's Looper and throws a RuntimeException
            // when that thread has none. That exception becomes ReaderException, so a Reader can
            // only be built on a Looper thread, and that same thread later runs handleMessage.
            handler = new Handler(this);
        } catch (Exception e) {
            handler = null;
            throw new ReaderException();
        }

        // Only IDRO900MI and REMOTE produce a module. Any other type, NONE included, ends in
        // TransportException.
        switch (this.readerType) {
            case IDRO900MI:
                module = new Ro900MiReader();
                break;
            case REMOTE:
                module = new ReaderRemoteDevice(controller, timeout);
                // A remote reader whose transport is not ready is rejected with PacketException. A
                // REMOTE Reader that gets constructed therefore always starts with a ready
                // transport.
                if (!((ReaderRemoteDevice) module).isTransportReady()) {
                    module = null;
                    throw new PacketException();
                }
                break;
            default:
                LogUtil.log(0, Reader.debugLogging, Reader.logTag, "unsupported reader type: " + readerType);
                throw new TransportException();
        }
    }

    /**
     * Returns the Reader instance if it is initialized, creates a new Reader instance otherwise
     * @param context the base class instance of the application environment
     * @return an instance of {@link com.jaldetor.lib.rfid.Reader}
     */
    static public synchronized Reader getReader(Context context) {
        LogUtil.log(3, Reader.debugLogging, Reader.logTag, "getReader");

        // An existing instance is returned whatever context is passed, even if the remote overload
        // created it. A new one is built only when DeviceUtil reports support; otherwise null is
        // returned while no instance exists.
        if (instance == null && DeviceUtil.supported()) {
            // The module type comes from ConfigUtil. NONE yields null and caches nothing.
            ReaderModuleType type = ConfigUtil.getReaderModuleOverride();
            if (type == ReaderModuleType.NONE) {
                LogUtil.log(3, Reader.debugLogging, Reader.logTag, "failed get reader instance. type: " + type);
                return null;
            }

            try {
                // Any constructor failure, such as a missing Looper or an unsupported type, is
                // swallowed and reported as null. instance stays null, so the next call tries
                // again.
                instance = new Reader(context, type);
            } catch (Exception e) {
                instance = null;
                return null;
            }
        }

        return instance;
    }

    /**
     * Returns the remote device Reader instance if it is initialized, creates a new remote device Reader instance otherwise
     *
     * @param context the base class instance of the application environment
     * @param device the remote device
     * @param timeout the timeout value for the remote device
     * @return an instance of {@link com.jaldetor.lib.rfid.Reader}
     */
    public static synchronized Reader getReader(Context context, RemoteDevice device, int timeout) {
        LogUtil.log(3, Reader.debugLogging, Reader.logTag, "getReader");

        // The device is stored before the instance check. getRemoteDevice therefore returns the
        // most recently passed device, even when an instance built earlier is returned unchanged.
        Reader.remoteDevice = device;

        if (instance == null) {
            // A controller is fetched only when a new Reader must be built. The same timeout goes
            // to both the controller and the remote module.
            RemoteController controller = RemoteController.getInstance(context, device, timeout);
            try {
                instance = new Reader(context, ReaderModuleType.REMOTE, controller, timeout);
            } catch (Exception e) {
                instance = null;
                return null;
            }
        }

        return instance;
    }

    // Maps a module message code to the matching callback event code.
    private int toCallbackEvent(int msg) {
        // Module codes equal the public event constants one to one. For example, 104 gives
        // READER_CALLBACK_EVENT_FUJITSU_BURST_WRITE, which is also 104. Codes missing from the
        // table, such as 18 or 150, become READER_CALLBACK_EVENT_UNKNOWN (0). 1000 is not listed
        // because handleMessage handles the device-state event before this mapping.
        switch (msg) {
            case 1:
                return Reader.READER_CALLBACK_EVENT_INVENTORY;
            case 2:
                return Reader.READER_CALLBACK_EVENT_STOP_INVENTORY;
            case 3:
                return Reader.READER_CALLBACK_EVENT_READ;
            case 4:
                return Reader.READER_CALLBACK_EVENT_WRITE;
            case 5:
                return Reader.READER_CALLBACK_EVENT_WRITE_ACCESS_PASSWORD;
            case 6:
                return Reader.READER_CALLBACK_EVENT_WRITE_KILL_PASSWORD;
            case 7:
                return Reader.READER_CALLBACK_EVENT_BLOCK_WRITE;
            case 8:
                return Reader.READER_CALLBACK_EVENT_BLOCK_PERMALOCK;
            case 9:
                return Reader.READER_CALLBACK_EVENT_BLOCK_ERASE;
            case 10:
                return Reader.READER_CALLBACK_EVENT_LOCK;
            case 11:
                return Reader.READER_CALLBACK_EVENT_KILL;
            case 12:
                return Reader.READER_CALLBACK_EVENT_REGION_CHANGE_START;
            case 13:
                return Reader.READER_CALLBACK_EVENT_REGION_CHANGE_END;
            case 14:
                return Reader.READER_CALLBACK_EVENT_UPDATE_RF_FW_START;
            case 15:
                return Reader.READER_CALLBACK_EVENT_UPDATE_RF_FW;
            case 16:
                return Reader.READER_CALLBACK_EVENT_UPDATE_RF_FW_END;
            case 17:
                return Reader.READER_CALLBACK_EVENT_INVALID_FW;
            case 100:
                return Reader.READER_CALLBACK_EVENT_FUJITSU_CHANGE_WORD_LOCK;
            case 101:
                return Reader.READER_CALLBACK_EVENT_FUJITSU_CHANGE_BLOCK_LOCK;
            case 102:
                return Reader.READER_CALLBACK_EVENT_FUJITSU_READ_BLOCK_LOCK;
            case 103:
                return Reader.READER_CALLBACK_EVENT_FUJITSU_CHANGE_AREA_OR_BLOCK_GROUP_PASSWROD;
            case 104:
                return Reader.READER_CALLBACK_EVENT_FUJITSU_BURST_WRITE;
            case 105:
                return Reader.READER_CALLBACK_EVENT_FUJITSU_BURST_ERASE;
            case 106:
                return Reader.READER_CALLBACK_EVENT_FUJITSU_AREA_READ_LOCK;
            case 107:
                return Reader.READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK;
            case 108:
                return Reader.READER_CALLBACK_EVENT_FUJITSU_AREA_WRITE_LOCK_WO_PASSWORD;
            case 200:
                return Reader.READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_NOTIFY;
            case 201:
                return Reader.READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_START;
            case 202:
                return Reader.READER_CALLBACK_EVENT_REMOTE_INVENTORY_DATA_END;
        }
        return Reader.READER_CALLBACK_EVENT_UNKNOWN;
    }

    /**
     * Returns the instance of RemoteDevice.
     * @return RemoteDevice instance.
     */
    public RemoteDevice getRemoteDevice() {
        return Reader.remoteDevice;
    }

    /**
     * Add new listener to receive the results of each operation.
     * @param listener to set {@link com.jaldetor.lib.event.ReaderEventListener}
     */
    public void setEventListener(ReaderEventListener listener) {
        if (!eventListeners.contains(listener)) {
            // A listener already in the list is not added again, so each one receives every event
            // exactly once.
            eventListeners.add(listener);
        }
    }

    /**
     * Remove listener not to receive the results of each operation.
     * @param listener to remove {@link com.jaldetor.lib.event.ReaderEventListener}
     */
    public void removeEventListener(ReaderEventListener listener) {
        if (eventListeners.contains(listener)) {
            eventListeners.remove(listener);
        }
    }

    /**
     * Stop any running operation, release the module and clear the reader instance.
     */
    public void destroy() {
        // Shutdown order is to stop a running operation while the module is still connected, then
        // release and disconnect it. isSelected and isTriggered are the same checks behind
        // isConnected() and isOperationRunning(), and getAntennaCount is the call behind
        // stopOperation().
        if (module != null) {
            if (module.isSelected()) {
                if (module.isTriggered()) {
                    module.getAntennaCount();
                }

                // The result is discarded here, while stop() returns the result of the same call.
                module.isReading();
            }

            module.release();
            module.disconnect2();
            // Once module is cleared, every wrapper returns -100, null or RfidResult.ERROR_STR
            // until a new Reader is obtained through getReader.
            module = null;
        }

        // Clearing the singleton makes the next getReader call build a fresh Reader with a new
        // module. remoteDevice is left as it was.
        instance = null;
    }

    /**
     * Start operation, connect the reader.
     * @return true if success to connect
     */
    public boolean start() {
        if (module != null) {
            // The handler is attached before connecting, so messages the module posts are routed
            // to handleMessage on this Reader's Looper thread.
            module.setHandler(handler);
            // Returns false after destroy(), because the module is gone. The Reader must then be
            // obtained again through getReader.
            return module.isConnected2();
        }

        return false;
    }

    /**
     * Stop operation, You need this method to stop reading.
     * @return true if stopped successfully
     */
    public boolean stop() {
        boolean isReading = false;
        // Unlike destroy(), stop keeps the module and the singleton, so start() can connect again
        // later. It returns false when the module was not connected or has been released.
        if (module != null) {
            if (module.isSelected()) {
                if (module.isTriggered()) {
                    module.getAntennaCount();
                }

                // Only this result is returned. Stopping a running operation first mirrors
                // stopOperation().
                isReading = module.isReading();
            }
            module.disconnect2();
            return isReading;
        }

        return false;
    }

    /**
     * Returns the connection state of the module.
     * @return true if module is connected.
     */
    public boolean isConnected() {
        if (module != null) {
            return module.isSelected();
        }

        return false;
    }

    /**
     * Returns the operation running state of the module.
     * @return true if module is running operation.
     */
    public boolean isOperationRunning() {
        if (module != null) {
            return module.isTriggered();
        }

        return false;
    }

    /**
     * Returns reader type of module.
     * @return reader type of module.
     */
    public ReaderModuleType getReaderType() {
        if (module == null) {
            // After destroy() the type reads as NONE even though readerType is still set.
            return ReaderModuleType.NONE;
        }

        // A remote reader reports the module type of the far device instead of REMOTE.
        // isRemoteDevice() still tells the two cases apart.
        if (readerType == ReaderModuleType.REMOTE) {
            return ((ReaderRemoteDevice) module).getModuleType();
        }

        return readerType;
    }

    /**
     * Returns the RFID device is Remote Device or not
     * @return true if it is remote device.
     */
    public boolean isRemoteDevice() {
        // Based on the constructor type alone, so this stays true after destroy() for a reader
        // built as REMOTE.
        return readerType == ReaderModuleType.REMOTE;
    }

    /**
     * Stop the currently running operation.
     * @return RESULT_XXXX codes
     */
    public int stopOperation() {
        if (module != null) {
            // -100 from this and every other wrapper means there is no module. Any other result
            // comes straight from the module.
            return module.getAntennaCount();
        }

        return -100;
    }

    /**
     * The get vendor-specific time in usec from which an RFID tag is retrying in issuing response.
     * @return the value of access retry interval if success, negative number if failure
     */
    public int getAccessRetryInterval() {
        if (module != null) {
            return module.getPower();
        }

        return -100;
    }

    /**
     * Set the vendor-specific time in usec from which an RFID tag is retrying in issuing response.
     * @param interval to set for the access retry interval.
     * @return RFIDResult code
     */
    public int setAccessRetryInterval(int interval) {
        if (module != null) {
            return module.setPower(interval);
        }

        return -100;
    }

    /**
     * Get the length of time in usec that the reader waits to receive response from an RFID tag.
     * @return the value of access timeout if success, negative number if failure.
     */
    public int getAccessTimeout() {
        if (module != null) {
            return module.getQValue();
        }

        return -100;
    }

    /**
     * Set the length of time in usec that the reader waits to receive response from an RFID tag.
     * @param timeout to set for the access time out.
     * @return RFIDResult code
     */
    public int setAccessTimeout(int timeout) {
        if (module != null) {
            return module.setQValue(timeout);
        }

        return -100;
    }

    /**
     * Returns the radio power value of the module.
     * @return the value of radio power if success, negative number if failure.
     */
    public int getRadioPower() {
        if (module != null) {
            return module.getSession2();
        }

        return -100;
    }

    /**
     * Set the radio power value of the module.
     * @param radioPower int value to set for the RFID module
     * @return RFIDResult code
     */
    public int setRadioPower(int radioPower) {
        if (module != null) {
            return module.setSession2(radioPower);
        }

        return -100;
    }

    /**
     * Reads the RF mode which is configured on the module.
     * @return mode of currently configured on the module.
     */
    public int getRfMode() {
        if (module != null) {
            return module.getInventoryRound();
        }

        return -100;
    }

    /**
     * Set the specified new RF mode to the module.
     * @param mode the RF mode to set for the RFID module
     * @return RFIDResult code
     */
    public int setRfMode(int mode) {
        if (module != null) {
            return module.setInventoryRound(mode);
        }

        return -100;
    }

    /**
     * Reads the Dense Reader Mode(DRM) state which is configured on the module.
     * @return DRM which is configured for current module.
     */
    public int getDrmModeState() {
        if (module != null) {
            return module.getMode();
        }

        return -100;
    }

    /**
     * Enable/Disable DRM mode of the module.
     * @param mode the drm mode state to change the configuration.
     * @return RFIDResult code
     */
    public int setDrmModeState(int mode) {
        if (module != null) {
            return module.setMode(mode);
        }

        return -100;
    }

    /**
     * Reads current singulation power value of the module.
     * @return the value of current singulation power.
     */
    public int getSingulation() {
        if (module != null) {
            return module.getMaxPower();
        }

        return -100;
    }

    /**
     * Reads minimum singulation power value of the module.
     * @return the value of minimum singulation power.
     */
    public int getMinSingulation() {
        if (module != null) {
            return module.getMinPower();
        }

        return -100;
    }

    /**
     * Reads maximum singulation power value of the module.
     * @return the value of maximum singulation power.
     */
    public int getMaxSingulation() {
        if (module != null) {
            return module.getRegionCode();
        }

        return -100;
    }

    /**
     * Set the scope of singulation power for the module.
     * @param current to set singulation power.
     * @param minimum to set minimum singulation power value.
     * @param maximum to set maximum singulation power value.
     * @return RFIDResult code
     */
    public int setSingulation(int current, int minimum, int maximum) {
        if (module != null) {
            return module.configure(current, minimum, maximum);
        }

        return -100;
    }

    /**
     * Revert the current settings to the factory default settings.
     * @return RFIDResult code
     */
    public int resetSettings() {
        if (module != null) {
            return module.getLinkProfile();
        }

        return -100;
    }

    /**
     * Get the current regulatory region of the reader.
     * @return current regulatory region of the reader if there is no error
     */
    public int getRegulatoryRegion() {
        if (module != null) {
            return module.getAntenna();
        }

        return -100;
    }

    /**
     * Get the current region code value of the reader.
     * @return current RF region of the reader if there is no error
     */
    public int getRegion() {
        if (module != null) {
            return module.getFilter();
        }

        return -100;
    }

    /**
     * Set the region to the reader.
     * @param regionCode to change the regulatory setting for the module.
     * @return RFIDResult code
     */
    public int setRegion(int regionCode) {
        if (module != null) {
            return module.setFilter(regionCode);
        }

        return -100;
    }

    /**
     * Get the RSSI tracking of the reader.
     * @return value of the RSSI tracking
     */
    @Deprecated
    public int getRssiTracking() {
        if (module != null) {
            // Reads the same module value as getInventoryRssiReportState.
            return module.getRssi();
        }

        return -100;
    }

    /**
     * Writes the same module setting as setInventoryRssiReportState, so calls to the two
     * methods overwrite each other.
     */
    @Deprecated
    public int setRssiTracking(int alpha) {
        if (module != null) {
            return module.setRssiThreshold(alpha);
        }

        return -100;
    }

    /**
     * Get the session of the RFID module.
     * @return current session
     */
    public int getSession() {
        if (module != null) {
            return module.getLastError();
        }

        return -100;
    }

    /**
     * Set the session of the RFID module.
     * @param session to for the RFID module operation.
     * @return RFIDResult code
     */
    public int setSession(int session) {
        if (module != null) {
            return module.setAccessPassword2(session);
        }

        return -100;
    }

    /**
     * get command in a toggle target reader(to enable access to all class of tags).
     * @return RFIDResult code
     */
    public int getToggle() {
        if (module != null) {
            return module.getNumTags();
        }

        return -100;
    }

    /**
     * set command in a toggle target reader(to enable access to all class of tags).
     * @param toggle to change the toggle setting for the module.
     * @return RFIDResult code
     */
    public int setToggle(int toggle) {
        if (module != null) {
            return module.setKillPassword2(toggle);
        }

        return -100;
    }

    /**
     * Remove the selection criteria from the module.
     * @return RFIDResult code
     */
    public int removeSelectionMask() {
        if (module != null) {
            return module.getBank();
        }

        return -100;
    }

    /**
     * Set the selection criteria for the module.
     * @param criterias to set the selection criteria for the RFID module operation.
     * @return RFIDResult code
     */
    public int setSelectionMask(SelectionCriterias criterias) {
        if (module != null) {
            return module.setSelectionCriterias(criterias);
        }

        return -100;
    }

    /**
     * Get the current selection criteria of the module.
     * @return the selection criteria, or null if there is no module
     */
    public SelectionCriterias getSelectionMask() {
        if (module != null) {
            // Returns null when there is no module, so callers must check before using the
            // criteria.
            return module.getSelectionCriterias();
        }

        return null;
    }

    /**
     * Reboot the reader.
     * @return RFIDResult code
     */
    public int reboot() {
        if (module != null) {
            return module.getTxLevel();
        }

        return -100;
    }

    /**
     * get the time period to dwell on a frequency
     * @return value of the dwell time
     */
    public int getDwellTime() {
        if (module != null) {
            return module.getEpcLength();
        }

        return -100;
    }

    /**
     * Set the time period to dwell on a frequency
     * @param dwellTime to change the configuration.
     * @return RFIDResult code
     */
    public int setDwellTime(int dwellTime) {
        if (module != null) {
            return module.setEpcLength(dwellTime);
        }

        return -100;
    }

    /**
     * Returns the version of the RF firmware located on the device.
     * @return String value for the version
     */
    public String getRFIDVersion() {
        if (module != null) {
            return module.getFirmwareVersion();
        }

        // Returns RfidResult.ERROR_STR rather than null when there is no module, so callers
        // compare against that constant.
        return RfidResult.ERROR_STR;
    }

    /**
     * Update the RF firmware with the given file.
     * @param fileName the name of the firmware file
     * @return RFIDResult code
     */
    public int updateRFIDFirmware(String fileName) {
        if (module != null) {
            return module.setFirmwareName(fileName);
        }

        return -100;
    }

    /**
     * Get the Inventory Select Target
     *
     * @return the inventory selection target
     */
    public int getInventorySelectionTarget() {
        if (module != null) {
            return module.getAccessPassword2();
        }

        return -100;
    }

    /**
     * Set the Inventory Select Target
     *
     * @param accessPassword the inventory selection target to set.
     * @return RFIDResult code
     */
    public int setInventorySelectionTarget(int accessPassword) {
        if (module != null) {
            return module.setMemoryBank(accessPassword);
        }

        return -100;
    }

    /**
     * Get the Inventory Session Target
     *
     * @return the inventory session target
     */
    public int getInventorySessionTarget() {
        if (module != null) {
            return module.getKillPassword2();
        }

        return -100;
    }

    /**
     * Set the Inventory Session Target
     *
     * @param killPassword the inventory session target to set.
     * @return RFIDResult code
     */
    public int setInventorySessionTarget(int killPassword) {
        if (module != null) {
            return module.setWordCount(killPassword);
        }

        return -100;
    }

    /**
     * This method provides control of the Inventory operation.
     * Tag information is sent to the listeners with READER_CALLBACK_EVENT_INVENTORY.
     * @param repeat whether to repeat the inventory
     * @param inventoryDelay whether to use the inventory delay
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int startInventory(boolean repeat, boolean inventoryDelay, boolean continuousCarrier) {
        if (module != null) {
            return module.startInventory2(repeat, inventoryDelay, continuousCarrier);
        }

        return -100;
    }

    /**
     * Write a block of data to a tag's memory bank.
     * @param timeout for the operation
     * @param bank for the operation
     * @param password for the operation
     * @param epc for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int blockWrite(int timeout, int bank, String password, String epc, boolean continuousCarrier) {
        if (module != null) {
            return module.startRead(timeout, bank, password, epc, continuousCarrier);
        }

        return -100;
    }

    /**
     * Permanently lock blocks of a tag's memory bank.
     * @param timeout for the operation
     * @param address for the operation
     * @param range for the operation
     * @param bank for the operation
     * @param password for the operation
     * @param epc for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int blockPermalock(int timeout, int address, int range, int bank, String password, String epc, boolean continuousCarrier) {
        if (module != null) {
            return module.startWrite(timeout, address, range, bank, password, epc, continuousCarrier);
        }

        return -100;
    }

    /**
     * Erase blocks of a tag's memory bank.
     * @param timeout for the operation
     * @param bank for the operation
     * @param address for the operation
     * @param accessCode for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int blockErase(int timeout, int bank, int address, String accessCode, boolean continuousCarrier) {
        if (module != null) {
            return module.startLock(timeout, bank, address, accessCode, continuousCarrier);
        }

        return -100;
    }

    /**
     * Kill a tag.
     * @param killCode for the operation
     * @param epc for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int kill(String killCode, String epc, boolean continuousCarrier) {
        if (module != null) {
            return module.startKill(killCode, epc, continuousCarrier);
        }

        return -100;
    }

    /**
     * Lock a tag.
     * @param accessPassword for the operation
     * @param epc for the operation
     * @param lockCode for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int lock(String accessPassword, String epc, String lockCode, boolean continuousCarrier) {
        if (module != null) {
            return module.startSelect(accessPassword, epc, lockCode, continuousCarrier);
        }

        return -100;
    }

    /**
     * Read data from a tag's memory bank.
     * @param timeout for the operation
     * @param bank for the operation
     * @param address for the operation
     * @param password for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int read(int timeout, int bank, int address, String password, boolean continuousCarrier) {
        if (module != null) {
            return module.stopRead(timeout, bank, address, password, continuousCarrier);
        }

        return -100;
    }

    /**
     * Write data to a tag's memory bank.
     * @param timeout for the operation
     * @param bank for the operation
     * @param accessPassword for the operation
     * @param data for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int write(int timeout, int bank, String accessPassword, String data, boolean continuousCarrier) {
        if (module != null) {
            return module.stopWrite(timeout, bank, accessPassword, data, continuousCarrier);
        }

        return -100;
    }

    /**
     * Write the access password to a tag.
     * @param timeout for the operation
     * @param accessPassword for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int writeAccessPassword(String timeout, String accessPassword, boolean continuousCarrier) {
        if (module != null) {
            return module.stopKill(timeout, accessPassword, continuousCarrier);
        }

        return -100;
    }

    /**
     * Write the kill password to a tag.
     * @param timeout for the operation
     * @param killPassword for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int writeKillPassword(String timeout, String killPassword, boolean continuousCarrier) {
        if (module != null) {
            return module.stopLock(timeout, killPassword, continuousCarrier);
        }

        return -100;
    }

    /**
     * Get the baudrate of reader.
     * @return current baudrate of reader if there is no error, negative number if failure.
     */
    public int getBaudrate() {
        if (module != null) {
            return module.getTimeout();
        }

        return -100;
    }

    /**
     * Set the baudrate to reader.
     * @param baudrate to change the setting.
     * @return RFIDResult code
     */
    public int setBaudrate(int baudrate) {
        if (module != null) {
            return module.setTimeout(baudrate);
        }

        return -100;
    }

    /**
     * Get current channel information.
     * @return ChannelInfo object
     */
    public ChannelInfo[] getChannelInfo() {
        if (module != null) {
            // Returns null, not an empty array, when there is no module.
            return module.getChannels();
        }

        return null;
    }

    /**
     * Set current channel information.
     * @param channelInfos to set the configuration
     * @return RFIDResult code
     */
    public int setChannelInfo(ChannelInfo[] channelInfos) {
        if (module != null) {
            return module.setChannels(channelInfos);
        }

        return -100;
    }

    /**
     * Get the state of Frequency hopping.
     * @return the frequency hopping state
     */
    public int getHoppingState() {
        if (module != null) {
            return module.getAutoMode();
        }

        return -100;
    }

    /**
     * Set the state of Frequency hopping.
     * @param hoppingState to change the configuration
     * @return RFIDResult code
     */
    public int setHoppingState(int hoppingState) {
        if (module != null) {
            return module.setAutoMode(hoppingState);
        }

        return -100;
    }

    /**
     * Get the frequency hopping channel.
     * @return the frequency hopping channel
     */
    public int getHoppingChannel() {
        if (module != null) {
            return module.getSensitivity();
        }

        return -100;
    }

    /**
     * Set the frequency hopping channel.
     * @param hoppingChannel to change the configuration.
     * @return RFIDResult code
     */
    public int setHoppingChannel(int hoppingChannel) {
        if (module != null) {
            return module.setSensitivity(hoppingChannel);
        }

        return -100;
    }

    /**
     * Start carrier wave.
     * @return RFIDResult code
     */
    public int startCarrierWave() {
        if (module != null) {
            return module.getStartupMode();
        }

        return -100;
    }

    /**
     * Stop carrier wave.
     * @return RFIDResult code
     */
    public int stopCarrierWave() {
        if (module != null) {
            return module.getShutdownMode();
        }

        return -100;
    }

    /**
     * Get the access password of reader.
     * @return the access password if success, RfidResult.ERROR_STR if failure.
     */
    public String getAccessPassword() {
        if (module != null) {
            // Returns RfidResult.ERROR_STR instead of a password when there is no module.
            return module.getReaderName();
        }

        return RfidResult.ERROR_STR;
    }

    /**
     * Set the access password to reader.
     * @param password to change the setting.
     * @return RFIDResult code
     */
    public int setAccessPassword(String password) {
        if (module != null) {
            return module.setReaderName(password);
        }

        return -100;
    }

    /**
     * Get the kill password of reader.
     * @return the kill password if successful, RfidResult.ERROR_STR if not
     */
    public String getKillPassword() {
        if (module != null) {
            // Returns RfidResult.ERROR_STR instead of a password when there is no module.
            return module.getSerialNumber();
        }

        return RfidResult.ERROR_STR;
    }

    /**
     * Set the kill password to reader.
     * @param password to change the setting.
     * @return RFIDResult code
     */
    public int setKillPassword(String password) {
        if (module != null) {
            return module.setSerialNumber(password);
        }

        return -100;
    }

    /**
     * Returns the module's protocol scheduler configuration, or null when there is no module.
     */
    public ProtocolScheduler getProtocolSchedulerConfiguration() {
        if (module != null) {
            return module.getProtocolScheduler();
        }

        return null;
    }

    /**
     * Get the proprietary duration used to specify the length of RF transmit ON for LBT.
     * @return value of RF transmit on time
     */
    public int getTxOnTime() {
        if (module != null) {
            return module.getTxOnTime();
        }

        return -100;
    }

    /**
     * Set the proprietary duration used to specify the length of RF transmit ON for LBT.
     * @param txOnTime to change the setting
     * @return integer of result code
     */
    public int setTxOnTime(int txOnTime) {
        if (module != null) {
            return module.setRegion2(txOnTime);
        }

        return -100;
    }

    /**
     * Get the proprietary duration used to specify the length of RF transmit OFF for LBT.
     * @return value of RF transmit off time
     */
    public int getTxOffTime() {
        if (module != null) {
            return module.getDwellTime2();
        }

        return -100;
    }

    /**
     * Set the proprietary duration used to specify the length of RF transmit OFF for LBT.
     * @param txOffTime to change the setting
     * @return integer of result code
     */
    public int setTxOffTime(int txOffTime) {
        if (module != null) {
            return module.setDwellTime(txOffTime);
        }

        return -100;
    }

    /**
     * Get the proprietary setting to control CPU overhead for LBT.
     * @return value of the TX Overhead time (ms)
     */
    public int getTxOnOverheadTime() {
        if (module != null) {
            return module.getHopTime();
        }

        return -100;
    }

    /**
     * Set the proprietary setting to control CPU overhead for LBT.
     * @param txOnOverheadTime to change the setting.
     * @return integer of result code
     */
    public int setTxOnOverheadTime(int txOnOverheadTime) {
        if (module != null) {
            return module.setHopTime(txOnOverheadTime);
        }

        return -100;
    }

    /**
     * Get the proprietary setting to control CPU overhead for LBT.
     * @return value of the TX Overhead time (ms)
     */
    public int getTxOffOverheadTime() {
        if (module != null) {
            return module.getBeep();
        }

        return -100;
    }

    /**
     * Set the proprietary setting to control CPU overhead for LBT.
     * @param txOffOverheadTime to change the setting.
     * @return integer of result code
     */
    public int setTxOffOverheadTime(int txOffOverheadTime) {
        if (module != null) {
            return module.setBeep(txOffOverheadTime);
        }

        return -100;
    }

    /**
     * Get the adjust carrier time.
     * @return value of the adjust carrier time
     */
    public int getAdjustCarrierTime() {
        if (module != null) {
            return module.getVolume();
        }

        return -100;
    }

    /**
     * Set the adjust carrier time.
     * @param txOffOverheadTime to change the setting.
     * @return integer of result code
     */
    public int setAdjustCarrierTime(int txOffOverheadTime) {
        if (module != null) {
            return module.setVolume(txOffOverheadTime);
        }

        return -100;
    }

    /**
     * Get the proprietary setting of the number of inventories to be executed for LBT.
     * @return value of the count
     */
    public int getInventoryCount() {
        if (module != null) {
            return module.getTemperature();
        }

        return -100;
    }

    /**
     * Set the proprietary setting of the number of inventories to be executed for LBT.
     * @param inventoryCount to change the setting.
     * @return integer of result code
     */
    public int setInventoryCount(int inventoryCount) {
        if (module != null) {
            return module.setSleepTime(inventoryCount);
        }

        return -100;
    }

    /**
     * Get the proprietary setting of fallback time to be executed for LBT.
     * @return value of the fallback time
     */
    public int getLbtFallbackTime() {
        if (module != null) {
            return module.getBatteryLevel();
        }

        return -100;
    }

    /**
     * Set the proprietary setting of fallback time to be executed for LBT.
     * @param lbtFallbackTime to change the setting.
     * @return integer of result code
     */
    public int setLbtFallbackTime(int lbtFallbackTime) {
        if (module != null) {
            return module.setBatteryThreshold(lbtFallbackTime);
        }

        return -100;
    }

    /**
     * Get the LBT configuration.
     * @return value of the LBT configuration
     */
    public LbtConfiguration getLbtConfiguration() {
        if (module != null) {
            // Returns null when there is no module.
            return module.getLbtConfiguration2();
        }

        return null;
    }

    /**
     * Set the LBT configuration.
     * @param lbtConfiguration to change the configuration
     * @return integer of result code
     */
    public int setLbtConfiguration(LbtConfiguration lbtConfiguration) {
        if (module != null) {
            return module.setLbtConfiguration2(lbtConfiguration);
        }

        return -100;
    }

    /**
     * Get the state of selection mask.
     * @return the selection mask state
     */
    public int getSelectionMaskState() {
        if (module != null) {
            return module.getAntennaPower();
        }

        return -100;
    }

    /**
     * Set the state of selection mask.
     * @param selectionMaskState to change the configuration
     * @return RFIDResult code
     */
    public int setSelectionMaskState(int selectionMaskState) {
        if (module != null) {
            return module.setAntennaPower(selectionMaskState);
        }

        return -100;
    }

    /**
     * Get the EPC match configuration.
     * @return the EPC match, or null if there is no module
     */
    public EpcMatch getEpcMatch() {
        if (module != null) {
            // Returns null when there is no module.
            return module.getEpcMatch2();
        }

        return null;
    }

    /**
     * Set the EPC match configuration.
     * @param epcMatch to change the configuration
     * @return RFIDResult code
     */
    public int setEpcMatch(EpcMatch epcMatch) {
        if (module != null) {
            return module.setEpcMatch2(epcMatch);
        }

        return -100;
    }

    /**
     * GEN 2.0 Rfmicron Operation
     * @param continuousCarrier to turn on/off continous carrier
     * @return RFIDResult code
     */
    @Deprecated
    public int enableRfmicronCountiuousCarrier(boolean continuousCarrier) {
        if (module != null) {
            // Makes the same module call as Rfmicron_enableContinuousCarrier, which is the
            // non-deprecated form.
            return module.setFilterEnabled(continuousCarrier);
        }

        return -100;
    }

    /**
     * GEN 2.0 Rfmicron Operation
     * @param continuousCarrier to turn on/off continous carrier
     * @return RFIDResult code
     */
    public int Rfmicron_enableContinuousCarrier(boolean continuousCarrier) {
        if (module != null) {
            return module.setFilterEnabled(continuousCarrier);
        }

        return -100;
    }

    /**
     * GEN 2.0 Fujitsu Operation
     * @param timeout for the operation
     * @param accessPassword for the operation
     * @param lockCode for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int Fujitsu_changeWordLock(int timeout, String accessPassword, String lockCode, boolean continuousCarrier) {
        if (module != null) {
            return module.fujitsuChangeWordLock(timeout, accessPassword, lockCode, continuousCarrier);
        }

        return -100;
    }

    /**
     * GEN 2.0 Fujitsu Operation
     * @param timeout for the operation
     * @param accessPassword for the operation
     * @param blockAddress for the operation
     * @param blockCode for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int Fujitsu_changeBlockLock(int timeout, String accessPassword, String blockAddress, String blockCode, boolean continuousCarrier) {
        if (module != null) {
            return module.fujitsuChangeBlockLock(timeout, accessPassword, blockAddress, blockCode, continuousCarrier);
        }

        return -100;
    }

    /**
     * GEN 2.0 Fujitsu Operation
     * @param timeout for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int Fujitsu_readBlockLock(int timeout, boolean continuousCarrier) {
        if (module != null) {
            return module.fujitsuReadBlockLock(timeout, continuousCarrier);
        }

        return -100;
    }

    /**
     * GEN 2.0 Fujitsu Operation
     * @param timeout for the operation
     * @param password for the operation
     * @param newPassword for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int Fujitsu_changeAreaOrBlockGroupPassword(int timeout, String password, String newPassword, boolean continuousCarrier) {
        if (module != null) {
            return module.fujitsuChangeAreaOrBlockGroupPassword(timeout, password, newPassword, continuousCarrier);
        }

        return -100;
    }

    /**
     * GEN 2.0 Fujitsu Operation
     * @param timeout for the operation
     * @param startBlockAddress for the operation
     * @param dataToWrite for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int Fujitsu_burstWrite(int timeout, int startBlockAddress, String dataToWrite, boolean continuousCarrier) {
        if (module != null) {
            return module.fujitsuBurstWrite(timeout, startBlockAddress, dataToWrite, continuousCarrier);
        }

        return -100;
    }

    /**
     * GEN 2.0 Fujitsu Operation
     * @param timeout for the operation
     * @param startBlockAddress for the operation
     * @param endBlockAddress for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int Fujitsu_burstErase(int timeout, int startBlockAddress, int endBlockAddress, boolean continuousCarrier) {
        if (module != null) {
            return module.fujitsuBurstErase(timeout, startBlockAddress, endBlockAddress, continuousCarrier);
        }

        return -100;
    }

    /**
     * GEN 2.0 Fujitsu Operation
     * @param timeout for the operation
     * @param bank for the operation
     * @param startBlockAddress for the operation
     * @param areaCode for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int Fujitsu_areaReadLock(int timeout, String bank, String startBlockAddress, String areaCode, boolean continuousCarrier) {
        if (module != null) {
            return module.fujitsuAreaReadLock(timeout, bank, startBlockAddress, areaCode, continuousCarrier);
        }

        return -100;
    }

    /**
     * GEN 2.0 Fujitsu Operation
     * @param timeout for the operation
     * @param bank for the operation
     * @param startBlockAddress for the operation
     * @param areaCode for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int Fujitsu_areaWriteLock(int timeout, String bank, String startBlockAddress, String areaCode, boolean continuousCarrier) {
        if (module != null) {
            return module.fujitsuAreaWriteLock(timeout, bank, startBlockAddress, areaCode, continuousCarrier);
        }

        return -100;
    }

    /**
     * GEN 2.0 Fujitsu Operation
     * @param timeout for the operation
     * @param areaCode for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int Fujitsu_areaWriteLockWithoutPassword(int timeout, String areaCode, boolean continuousCarrier) {
        if (module != null) {
            return module.fujitsuAreaWriteLockWithoutPassword(timeout, areaCode, continuousCarrier);
        }

        return -100;
    }

    /**
     * GEN 2.0 Longjing Operation
     * @param timeout for the operation
     * @param continuousCarrier whether or not send continuous carrier
     * @return RFIDResult code
     */
    public int Longjing_ledTagSelect(int timeout, boolean continuousCarrier) {
        if (module != null) {
            return module.longjingLedTagSelect(timeout, continuousCarrier);
        }

        return -100;
    }

    /**
     * Get the state of RSSI report.
     * @return the RSSI report state
     */
    public int getInventoryRssiReportState() {
        if (module != null) {
            return module.getRssi();
        }

        return -100;
    }

    /**
     * Set the state of RSSI report.
     * @param rssiState to change the configuration
     * @return integer of result code
     */
    public int setInventoryRssiReportState(int rssiState) {
        if (module != null) {
            return module.setRssiThreshold(rssiState);
        }

        return -100;
    }

    /**
     * Get the state of phase report.
     * @return the phase report state
     */
    public int getInventoryPhaseReportState() {
        if (module != null) {
            return module.getPhase();
        }

        return -100;
    }

    /**
     * Set the state of phase report.
     * @param phaseState to change the configuration.
     * @return integer of result code
     */
    public int setInventoryPhaseReportState(int phaseState) {
        if (module != null) {
            return module.setPhase(phaseState);
        }

        return -100;
    }

    /**
     * Get the state of FastId report.
     * @return the FastId report state
     */
    public int getInventoryFastIdReportState() {
        if (module != null) {
            return module.getFrequencyHop();
        }

        return -100;
    }

    /**
     * Set the state of FastId report.
     * @param fastIdState to change the configuration.
     * @return integer of result code
     */
    public int setInventoryFastIdReportState(int fastIdState) {
        if (module != null) {
            return module.setFrequencyHop(fastIdState);
        }
        return -100;
    }

    /**
     * Get the state of Channel report.
     * @return the channel report state
     */
    public int getInventoryChannelReportState() {
        if (module != null) {
            return module.getRetryCount();
        }

        return -100;
    }

    /**
     * Set the state of Channel report.
     * @param state to change the configuration.
     * @return integer of result code
     */
    public int setInventoryChannelReportState(int state) {
        if (module != null) {
            return module.setRetryCount(state);
        }

        return -100;
    }

    /**
     * Get the state of EPC filter.
     * @return the EPC filter state
     */
    public int getInventoryEpcFilterState() {
        if (module != null) {
            return module.getTagFocus();
        }

        return -100;
    }

    /**
     * Set the state of EPC filter.
     * @param state to change the configuration.
     * @return integer of result code
     */
    public int setInventoryEpcFilterState(int state) {
        if (module != null) {
            return module.setTagFocus(state);
        }

        return -100;
    }

    /**
     * To Support Diagnostics : Read RF Register Command.
     * @param address for the register.
     * @param register for the operation
     * @return RFIDResult code
     */
    public int readRegister(int address, int register) {
        if (module != null) {
            return module.configureTiming(address, register);
        }

        return -100;
    }

    /**
     * To Support Diagnostics : Write RF Register Command.
     * @param address for the register.
     * @param mask for the operation
     * @param data for the operation
     * @return RFIDResult code
     */
    public int writeRegister(int address, int mask, int data) {
        if (module != null) {
            return module.configureLimits(address, mask, data);
        }

        return -100;
    }

    /**
     * Enable Certification Mode
     * @param enabled to be enabled / disabled
     * @return RFIDResult code
     */
    public int enableCertificationMode(boolean enabled) {
        if (module != null) {
            return module.setAutoReport(enabled);
        }

        return -100;
    }

    /**
     * Called on the handler's Looper thread for each message the module posts through the handler
     * attached in start().
     */
    @Override
    public boolean handleMessage(Message msg) {
        LogUtil.log(3, Reader.debugLogging, Reader.logTag, "handleMessage()" +
                " msg=" + msg.what +
                ", arg1=" + msg.arg1 +
                ", arg2=" + msg.arg2 +
                ", obj=" + msg.obj
        );

        // Dispatch happens only when at least one listener is registered. With no listener, a
        // DISCONNECTED event does not reach destroy() and the module stays in place.
        if (eventListeners.size() > 0) {
            // Listeners run on the thread of the handler's Looper, in registration order. The
            // loop runs over a copy, so a callback may call setEventListener or removeEventListener.
            for (ReaderEventListener listener : new ArrayList<>(eventListeners)) {
                // setEventListener accepts null once, so null entries are skipped here instead of
                // being called.
                if (listener == null) continue;

                switch (msg.what) {
                    case Reader.READER_CALLBACK_EVENT_DEVICE_STATE:
                        // For the device-state event msg.obj must hold a DeviceEvent. Any other
                        // type fails this cast with ClassCastException.
                        DeviceEvent event = (DeviceEvent)msg.obj;
                        if (event == DeviceEvent.DISCONNECTED) {
                            // destroy() runs before the listener is told, so
                            // onReaderDeviceStateChanged already sees a released reader:
                            // isConnected() is false and every wrapper returns -100. With several
                            // listeners destroy() runs once per listener. After the first pass
                            // module is null, so later passes only clear instance again.
                            destroy();
                        }
                        listener.onReaderDeviceStateChanged(event);
                        break;
                    default:
                        // Every other code goes through toCallbackEvent and arg1 is passed on
                        // unchanged. obj must be a String or null, or the cast throws
                        // ClassCastException.
                        listener.onReaderEvent(toCallbackEvent(msg.what), msg.arg1, (String)msg.obj);
                        break;
                }
            }
        }

        // Returning false lets the Handler also run its own handleMessage, as Handler.Callback
        // defines.
        return false;
    }
}
