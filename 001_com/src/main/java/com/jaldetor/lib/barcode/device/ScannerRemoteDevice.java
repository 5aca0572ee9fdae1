/*
 * Drives a barcode scanner reached through a RemoteController, turning each scanner operation into
 * a numbered command packet and returning the reply synchronously. Every command goes through
 * sendPacket, which clears the shared result fields, posts the packet to the controller's handler
 * and blocks in notifyUpdate until onResult stores the reply or syncTimeout milliseconds pass.
 * Callers then read syncResult and syncResultData. Unsolicited events arrive as Messages on a
 * Handler built in the constructor, and handleMessage forwards them to the listener. Every
 * packet-sending command except connect first checks isReady, so connect must succeed first; it
 * also learns the module type that getParams and setParams use to pick a parameter encoding.
 */
package com.jaldetor.lib.barcode.device;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.barcode.type.BarcodeType;
import com.jaldetor.lib.barcode.type.ConfigurationCode;
import com.jaldetor.lib.barcode.type.ScannerModuleType;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamName;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamName;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamValueList;
import com.jaldetor.lib.barcode.vendor.opticon.param.OpticonParamName;
import com.jaldetor.lib.barcode.vendor.opticon.param.OpticonParamValueList;
import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ScannerEventListener;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.util.LogUtil;

public class ScannerRemoteDevice extends ScannerDevice implements Handler.Callback, RemoteCallback {
    private static final String CLASS_NAME = "ScannerRemoteDevice";
    private static final boolean DEBUG = true;


    /**
     * Set to null by destroy, after which isRemoteAvailable is false and every command returns its
     * failure value without sending.
     */
    private RemoteController remoteController;
    /**
     * The controller's own handler, taken once in the constructor; sendPacket posts command
     * packets to it as message 102.
     */
    private final Handler remoteHandler;
    /**
     * Set only in the constructor, when the controller is connected or becomes connectable;
     * connect reads its packet version from it.
     */
    private RemoteDevice remoteDevice;
    /**
     * Stays NONE until connect gets a reply to command 14; for NONE, getParams and setParams send
     * a null parameter.
     */
    private ScannerModuleType moduleType = ScannerModuleType.NONE;

    /**
     * True only after connect succeeds; disconnect and destroy clear it, and isReady needs it.
     */
    private boolean connected = false;
    /**
     * Adds a second parameter byte, set to 1, to the connect command.
     */
    private final boolean useExtendedProtocol;

    /**
     * Guards syncResult, syncResultData and resultReady, which the waiting caller and onResult
     * share.
     */
    private final Object syncLock = new Object();
    /**
     * Milliseconds for Object.wait in notifyUpdate; 0 makes each command wait until a reply
     * arrives.
     */
    private final int syncTimeout;
    private boolean syncResult = false;
    private Object syncResultData = null;
    /**
     * Set by onResult and cleared after each wait, so a reply that lands before the caller starts
     * waiting is not lost.
     */
    private boolean resultReady = false;

    /**
     * Must run on a thread with a Looper, because new Handler(this) binds to the current thread's
     * Looper; that Handler delivers the controller's messages to handleMessage.
     */
    public ScannerRemoteDevice(@NonNull RemoteController remoteController, boolean useExtendedProtocol, @NonNull ScannerEventListener listener, int timeout) {
        super(listener);

        if (remoteController == null) {
            throw new NullPointerException();
        }

        this.remoteController = remoteController;
        this.useExtendedProtocol = useExtendedProtocol;
        this.syncTimeout = timeout;

        Handler handler = new Handler(this);
        this.remoteController.setCallbackHandler2(0, this, handler);
        this.remoteController.startController2();

        remoteHandler = this.remoteController.getHandler();
        // When not yet connected, waits up to timeout ms for onResult; without a successful
        // result, or if the device is not connectable, destroy leaves the object unavailable with
        // remoteDevice still null.
        if (this.remoteController.isConnected()) {
            remoteDevice = this.remoteController.getRemoteDevice();
        } else {
            onEvent(timeout);
            if (syncResult) {
                if (this.remoteController.isRemoteDeviceConnectable2()) {
                    remoteDevice = this.remoteController.getRemoteDevice();
                } else {
                    destroy();
                }
            } else {
                destroy();
            }
        }
    }

    public boolean isRemoteAvailable() {
        return null != remoteController ? remoteController.isConnected() : false;
    }

    public boolean isReady() {
        return isRemoteAvailable() && connected;
    }

    @Override
    public void destroy() {
        LogUtil.log(3, DEBUG, CLASS_NAME, "destroy()");
        // A second call takes this early return, since the controller reference is already null.
        if (null == remoteController) {
            connected = false;
            return;
        }

        // Stops the controller, removes this object's callback and handler from slot 0, and asks
        // the controller to release itself if unused.
        remoteController.stopController2();
        remoteController.setCallbackHandler2(0, null, null);
        remoteController.releaseIfUnused();

        remoteController = null;

        connected = false;
    }

    /* Device control methods */
    @Override
    public boolean connect() {
        // Handshakes in two steps: command 2 with the packet version, then command 14 for the
        // module type, after which the device time zone and time are set.
        LogUtil.log(3, DEBUG, CLASS_NAME, "connect()");
        if (!isRemoteAvailable()) {
            return false;
        }

        RemotePacket syncPacket;
        byte[] param = useExtendedProtocol ? new byte[2] : new byte[1];
        // The version sits in the high nibble: with no device detail the default 6 gives 0x60, and
        // a detail version of 5 gives 0x50.
        param[0] = (byte)((null != remoteDevice.getDetail() ? remoteDevice.getDetail().mPacketVersion : 6) << 4);
        if (useExtendedProtocol) {
            param[1] = 1;
        }

        syncPacket = RemotePacket.makeCommandPacket(2, param);
        if (null == syncPacket) {
            return false;
        }

        sendPacket(syncPacket);
        if (!syncResult) {
            if (null != syncResultData) {
                // Retry with the next lower packet version reported by the device
                byte version = (byte)(((byte[]) syncResultData)[0] >> 4);
                --version;
                if (version >= 0) {
                    param[0] = (byte)(version << 4);

                    syncPacket = RemotePacket.makeCommandPacket(2, param);
                    if (null == syncPacket) {
                        return false;
                    }

                    sendPacket(syncPacket);
                }
            }
        }

        if (syncResult) {
            syncPacket = RemotePacket.makeCommandPacket(14, null);
            if (null == syncPacket) {
                return false;
            }

            sendPacket(syncPacket);
            if (syncResult) {
                // The reply data is unboxed as an int and mapped to a module type.
                moduleType = ScannerModuleType.valueOf((int)syncResultData);
            }

            // Sent only after a successful handshake; their outcome is not checked here.
            remoteController.setRemoteDeviceTimeZone();
            remoteController.setRemoteDeviceTime();
        }

        // connected and the return value follow syncResult as it stands after these steps, not
        // just the handshake reply.
        if (syncResult) {
            connected = true;
        }

        return syncResult;
    }

    @Override
    public void disconnect() {
        LogUtil.log(3, DEBUG, CLASS_NAME, "disconnect()");
        if (!isReady()) {
            return;
        }

        // Command 3 with one zero byte; connected is cleared even if the module does not confirm.
        RemotePacket packet = RemotePacket.makeCommandPacket(3, new byte[1]);
        if (null == packet) {
            return;
        }

        sendPacket(packet);
        if (!syncResult) {
            LogUtil.log(3, DEBUG, CLASS_NAME, "Failed to discconect module!");
        }

        connected = false;
    }

    @Override
    public boolean isConnected() {
        LogUtil.log(3, DEBUG, CLASS_NAME, "isConnected()");
        if (!isReady()) {
            return false;
        }

        // Command 10; true only for a successful reply whose data is the int 1.
        RemotePacket packet = RemotePacket.makeCommandPacket(10, null);
        if (null == packet) {
            return false;
        }

        sendPacket(packet);
        // A timeout leaves the data null, and unboxing null to int would throw
        // NullPointerException.
        if (null == syncResultData) {
            return false;
        }

        boolean result = false;

        if (syncResult) {
            int data = (int)syncResultData;
            if (data == 1) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean startDecode(boolean timeout) {
        LogUtil.log(3, DEBUG, CLASS_NAME, "startDecode() handsfree=" + timeout);
        if (!isReady()) {
            return false;
        }

        // Command 11; the flag goes out as one byte, 1 for hands-free and 0 otherwise.
        RemotePacket packet = RemotePacket.makeCommandPacket(11, new byte[] { (byte)(timeout ? 1 : 0) });
        if (null == packet) {
            return false;
        }

        sendPacket(packet);
        return syncResult;
    }

    @Override
    public void stopDecode() {
        LogUtil.log(3, DEBUG, CLASS_NAME, "stopDecode()");
        if (!isReady()) {
            return;
        }

        // Command 12; a failure is only logged.
        RemotePacket packet = RemotePacket.makeCommandPacket(12, null);
        if (null == packet) {
            return;
        }

        sendPacket(packet);
        if (!syncResult) {
            LogUtil.log(3, DEBUG, CLASS_NAME, "Failed to stop decoding!");
        }
    }

    @Override
    public boolean isDecoding() {
        LogUtil.log(3, DEBUG, CLASS_NAME, "isDecoding()");
        if (!isReady()) {
            return false;
        }

        // Command 13 with one zero byte; true only when the reply succeeds with data 1.
        RemotePacket packet = RemotePacket.makeCommandPacket(13, new byte[1]);
        if (null == packet) {
            return false;
        }

        sendPacket(packet);

        boolean result = false;

        if (syncResult) {
            int data = (int)syncResultData;
            if (data == 1) {
                result = true;
            }
        }

        return result;
    }

    public @Nullable Object getParams(@NonNull Object named) {
        LogUtil.log(3, DEBUG, CLASS_NAME, "getParams()");
        if (!isReady()) {
            return null;
        }

        byte[] param = null;
        // named must be the array type of the module's vendor, or the cast throws
        // ClassCastException.
        switch (moduleType) {
            case BC1D955M:
            case BC2D5X80I:
            case BC2DN3600:
                param = HoneywellParamName.toBytes((HoneywellParamName[]) named);
                break;
            case BC2D4710M:
            case BC2D4710S:
                param = SSIParamName.toBytes((SSIParamName[]) named);
                break;
            case BC2DMDI3x00:
                param = OpticonParamName.toBytes((OpticonParamName[]) named);
                break;
            default:
                break;
        }

        // Command 18; only the two SSI modules have their reply decoded, so other module types
        // return null even on success.
        RemotePacket packet = RemotePacket.makeCommandPacket(18, param);
        if (null == packet) {
            return null;
        }

        sendPacket(packet);

        SSIParamValueList result = null;
        if (syncResult) {
            switch (moduleType) {
                case BC2D4710M:
                case BC2D4710S:
                    result = SSIParamValueList.parseParams((byte[]) syncResultData);
                    break;
                default:
                    break;
            }
        }

        return syncResult ? result : null;
    }

    public boolean setParams(@NonNull Object values) {
        LogUtil.log(3, DEBUG, CLASS_NAME, "setParams()");
        if (!isReady()) {
            return false;
        }

        byte[] param = null;
        // values must match the module's vendor list type, or the cast throws ClassCastException;
        // other module types send a null parameter.
        switch (moduleType) {
            case BC2D4710M:
            case BC2D4710S:
                param = ((SSIParamValueList)values).toBytes();
                break;
            case BC2DMDI3x00:
                param = ((OpticonParamValueList)values).toBytes();
                break;
            default:
                break;
        }

        // Command 19.
        RemotePacket packet = RemotePacket.makeCommandPacket(19, param);
        if (null == packet) {
            return false;
        }

        sendPacket(packet);

        return syncResult;
    }

    @Override
    public boolean setDefaultParams() {
        LogUtil.log(3, DEBUG, CLASS_NAME, "setDefaultParams()");
        // Returns false without contacting the device.
        return false;
    }

    @Override
    public boolean setAllParams(boolean on) {
        LogUtil.log(3, DEBUG, CLASS_NAME, "setAllParams()");
        // Returns false without contacting the device.
        return false;
    }

    @Override
    public @NonNull String getVersion() {
        LogUtil.log(3, DEBUG, CLASS_NAME, "getVersion()");
        if (!isReady()) {
            return "";
        }

        // Command 15; the reply data is cast to String, and any failure gives the empty string.
        RemotePacket packet = RemotePacket.makeCommandPacket(15, null);
        if (null == packet) {
            return "";
        }

        sendPacket(packet);

        String version = "";

        if (syncResult) {
            version = (String)syncResultData;
        }

        return version;
    }

    @Override
    public @NonNull String getCharacterSet() {
        LogUtil.log(3, DEBUG, CLASS_NAME, "getCharacterSet()");
        if (!isReady()) {
            return "";
        }

        // Command 16, read the same way as getVersion.
        RemotePacket packet = RemotePacket.makeCommandPacket(16, null);
        if (null == packet) {
            return "";
        }

        sendPacket(packet);

        String characterSet = "";

        if (syncResult) {
            characterSet = (String)syncResultData;
        }

        return characterSet;
    }

    @Override
    public boolean setCharacterSet(@NonNull String characterSet) {
        LogUtil.log(3, DEBUG, CLASS_NAME, "setCharacterSet()");
        if (!isReady()) {
            return false;
        }

        // Command 17; getBytes encodes with the platform default charset.
        RemotePacket packet = RemotePacket.makeCommandPacket(17, characterSet.getBytes());
        if (null == packet) {
            return false;
        }

        sendPacket(packet);

        return syncResult;
    }

    @Override
    public @Nullable String getConfigurationBarcode(ConfigurationCode type) {
        LogUtil.log(3, DEBUG, CLASS_NAME, "getConfigurationBarcode() code=" + type);
        if (!isReady()) {
            return "";
        }

        // The controller's send count must be at least 2, otherwise no packet goes out.
        if (remoteController.getSendCount() < 2) {
            return "";
        }

        // Command 1100 with the code's ordinal as one byte; not being ready or too low a send
        // count gives an empty string, while a failed or timed-out reply gives null.
        RemotePacket packet = RemotePacket.makeCommandPacket(1100, new byte[] { (byte) type.ordinal() });
        if (null == packet) {
            return "";
        }

        sendPacket(packet);

        // Decoded with the platform default charset.
        return syncResult ? new String((byte[])syncResultData) : null;
    }

    @Override
    public boolean setConfigurationBarcode(ConfigurationCode type, @NonNull String barcode) {
        LogUtil.log(3, DEBUG, CLASS_NAME, "setConfigurationBarcode() code=" + type + " barcode=" + barcode);
        if (!isReady()) {
            return false;
        }

        if (remoteController.getSendCount() < 2) {
            return false;
        }

        byte[] bytes = barcode.getBytes();
        // The parameter is the ordinal followed by the barcode bytes: ordinal 3 with "AB" gives
        // {3, 'A', 'B'}.
        byte[] param = new byte[bytes.length + 1];
        param[0] = (byte) type.ordinal();
        System.arraycopy(bytes, 0, param, 1, bytes.length);

        // Command 1101.
        RemotePacket packet = RemotePacket.makeCommandPacket(1101, param);
        if (null == packet) {
            return false;
        }

        sendPacket(packet);

        return syncResult;
    }

    public ScannerModuleType getModuleType() {
        return moduleType;
    }


    private void sendPacket(@NonNull RemotePacket packet) {
        LogUtil.log(3, DEBUG, CLASS_NAME, "sendPacket() packet=" + packet.toString());
        if (!isRemoteAvailable()) {
            return;
        }

        // The fields are cleared under the lock before posting, so a reply to this packet cannot
        // be wiped; without a controller connection or handler nothing is posted or awaited.
        if (null != remoteHandler) {
            synchronized (syncLock) {
                syncResult = false;
                syncResultData = null;
                resultReady = false;
            }
            // Message 102 carries the packet to the controller's handler; notifyUpdate then waits
            // for onResult.
            remoteHandler.obtainMessage(102, 0, 0, packet).sendToTarget();
            notifyUpdate();
        }
    }

    @Override
    public void notifyUpdate() {
        // Stale results are cleared before the packet is posted (sendPacket), so a timeout reads
        // as false with null data, and a reply that comes before the wait is kept.
        synchronized (syncLock) {
            try {
                LogUtil.log(3, DEBUG, CLASS_NAME, "waitSyncEvent() wait.");
                if (!resultReady) {
                    syncLock.wait(syncTimeout);
                }
                resultReady = false;
                LogUtil.log(3, DEBUG, CLASS_NAME, "waitSyncEvent() resumed.");
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    // RemoteCallback
    @Override
    public void onEvent(int timeout) {
        // Only the constructor waits here, before any result, so a connect reported between its
        // isConnected() check and this wait is kept.
        synchronized (syncLock) {
            try {
                LogUtil.log(3, DEBUG, CLASS_NAME, "waitSyncEvent() wait.");
                if (!resultReady) {
                    // On timeout syncResult keeps its field default false, so the constructor then
                    // calls destroy.
                    syncLock.wait(timeout);
                }
                resultReady = false;
                LogUtil.log(3, DEBUG, CLASS_NAME, "waitSyncEvent() resumed.");
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    @Override
    public void onResult(boolean result, Object resultData) {
        // Stores each reply, marks it ready and wakes one waiter, the caller blocked in
        // notifyUpdate or onEvent.
        synchronized (syncLock) {
            syncResult = result;
            syncResultData = resultData;
            resultReady = true;
            LogUtil.log(3, DEBUG, CLASS_NAME, "notifySyncEvent() notify[result=" + result + ", resultData=" + resultData + "]");
            syncLock.notify();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        LogUtil.log(3, DEBUG, CLASS_NAME, "handleMessage() msg=" + msg.what + ", arg1=" + msg.arg1 + ", arg2=" + msg.arg2 + ", obj=" + msg.obj);
        // Runs on the Looper thread of the Handler made in the constructor; 111 carries a
        // DeviceEvent, 112 a barcode type code in arg1 with its text in obj, and 113 and 114 pass
        // arg1 with arg2 or obj straight through.
        switch (msg.what) {
            case 111:
                if (null != listener) {
                    listener.onScannerDeviceStateChanged((DeviceEvent)msg.obj);
                }
                break;
            case 112:
                if (null != listener) {
                    listener.onScannerEvent(BarcodeType.from(msg.arg1), (String)msg.obj);
                }
                break;
            case 113:
                if (null != listener) {
                    listener.onScannerRemoteKeyEvent(msg.arg1, msg.arg2);
                }
                break;
            case 114:
                if (null != listener) {
                    listener.onScannerRemoteSettingChanged(msg.arg1, msg.obj);
                }
                break;
            default:
                break;
        }

        // Returning true marks every message, unknown codes included, as handled, so the Handler's
        // own handleMessage is not called.
        return true;
    }

}
