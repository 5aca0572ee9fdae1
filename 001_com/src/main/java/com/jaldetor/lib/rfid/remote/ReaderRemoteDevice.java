package com.jaldetor.lib.rfid.remote;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.ReaderModuleType;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;

/**
 * Each RfidReader call is forwarded to the remote reader as one numbered command packet through
 * the RemoteController. Return codes are 0 for success, -1 when there is no connection, no packet
 * or no reply, -3 for an argument out of range, and -101 when the remote protocol is older than 4.
 * Any other value is the device's own response.
 */
public class ReaderRemoteDevice extends RfidReader
        implements Handler.Callback, RemoteCallback {
    private static final String TAG = "ReaderRemoteDevice";
    private static final boolean DEBUG = true;

    private final Object lock = new Object();

    private final boolean useExtendedProtocol;

    private final int connectionId;

    private RemoteController remoteController;
    private RemoteDevice remoteDevice;

    private ReaderModuleType moduleType;

    private final Handler deviceHandler;
    private Handler handler;

    /**
     * The value -1 means no region has been accepted by the device.
     */
    private int region = -1;
    private boolean connected = false;

    /**
     * These two fields hold the outcome of the latest exchange and are read after every send. Read
     * them before sending another packet, because the next exchange replaces what they hold.
     */
    private boolean succeeded = false;
    private Object response = null;

    /**
     * The null check throws before any field is set. The callback is registered in slot 1 with a
     * Handler built on the calling thread, so this must be constructed on a thread that has a
     * Looper.
     */
    public ReaderRemoteDevice(
            @NonNull RemoteController remoteController,
            boolean useExtendedProtocol,
            int connectionId) {
        if ( remoteController == null ) {
            throw new NullPointerException();
        }

        this.remoteController = remoteController;
        this.useExtendedProtocol = useExtendedProtocol;
        this.connectionId = connectionId;

        // The callback is registered before the controller starts, and deviceHandler is only taken
        // after the start.
        this.remoteController.setCallbackHandler2(1, this, new Handler(this));
        this.remoteController.startController2();
        this.deviceHandler = this.remoteController.getHandler();

        if ( this.remoteController.isConnected() ) {
            this.remoteDevice = this.remoteController.getRemoteDevice();
        } else {
            // When the link is down, onEvent runs synchronously here and its outcome is read from
            // succeeded. On failure, stop() nulls the controller, so every later command returns
            // its not-connected code.
            onEvent(connectionId);
            if ( succeeded ) {
                if ( this.remoteController.isRemoteDeviceConnectable2() ) {
                    this.remoteDevice = this.remoteController.getRemoteDevice();
                } else {
                    this.stop();
                }
            } else {
                this.stop();
            }
        }
    }

    public boolean isRemoteReady() {
        if ( this.remoteController != null ) {
            return this.remoteController.isConnected();
        }

        return false;
    }

    public boolean isConnectedAndReady() {
        if ( this.isRemoteReady() && this.connected ) {
            return true;
        }

        return false;
    }

    @Override
    public void setHandler(@NonNull Handler handler) {
        this.handler = handler;
    }

    @Override
    public void start() {
        // This clears any handler set earlier, so setHandler has to be called after start for
        // button messages to be posted.
        this.handler = null;
    }

    @Override
    public void stop() {
        // The order matters: the controller stops, its callback slot is cleared, and only then is
        // it released and dropped. After this, isRemoteReady is false, so every command method
        // bails out at its first check.
        LogUtil.log(3, DEBUG, TAG, "destroy()");

        this.remoteController.stopController2();
        this.remoteController.setCallbackHandler2(1, null, null);
        this.remoteController.releaseIfUnused();
        this.remoteController = null;

        this.handler = null;
        this.connected = false;
    }

    @Override
    public boolean isScanning() {
        LogUtil.log(3, DEBUG, TAG, "connect()");
        if ( !this.isRemoteReady() ) {
            return false;
        }

        // The extended protocol adds a second payload byte, always 1. The low nibble of the first
        // byte is also 1, so with the default version 6 the first byte is 0x61.
        byte[] buffer = this.useExtendedProtocol ? new byte[2] : new byte[1];
        // Version 6 is the fallback when the device has no detail to read a version from.
        int packetVersion = (this.remoteDevice.getDetail() != null) ?
                this.remoteDevice.getDetail().mPacketVersion : 6;
        // High nibble holds the packet version
        buffer[0] = (byte) ((packetVersion << 4) | 1);
        if ( this.useExtendedProtocol ) {
            buffer[1] = 1;
        }
        RemotePacket packet = RemotePacket.makeCommandPacket(2, buffer);
        if (packet == null) return false;

        this.sendPacket3(packet);

        // The retry is sent only when the first attempt failed and still produced a reply to read
        // the device's version from.
        if ( !this.succeeded && this.response != null ) {
            // Retry with the packet version below the one the device reported
            int connectedId = (((byte[]) this.response)[0] >> 4) - 1;

            if ( connectedId >= 0 ) {
                buffer[0] = (byte) ((connectedId << 4) | 1);
                packet = RemotePacket.makeCommandPacket(2, buffer);
                if (packet == null) return false;

                this.sendPacket3(packet);
            }
        }

        if ( this.succeeded ) {
            packet = RemotePacket.makeCommandPacket(102, null);
            if (packet == null) return false;

            this.sendPacket3(packet);

            if ( this.succeeded ) {
                // The reply to command 102 must be an Integer here, or the cast throws.
                this.moduleType = ReaderModuleType.valueOf((Integer) this.response);

                packet = RemotePacket.makeCommandPacket(38, null);
                if (packet == null) return false;

                this.sendPacket3(packet);
            }

            if ( this.succeeded ) {
                // A reply of 9 to command 38 lowers the global power ceiling to 24, any other
                // reply sets it to 30. This static value bounds the power checks in setAntennaPort
                // and configure for every reader, not just this one.
                if ( (Integer) this.response == 9 )
                    RFID.Power.MAX_POWER = 24;
                else
                    RFID.Power.MAX_POWER = 30;
            }

            // The device time zone and time are pushed whenever the first handshake succeeded,
            // whatever the module queries returned.
            this.remoteController.setRemoteDeviceTimeZone();
            this.remoteController.setRemoteDeviceTime();
        }

        // At this point succeeded holds the outcome of the last command sent above. A failed
        // follow-up query therefore leaves the reader unconnected even though the first handshake
        // was accepted.
        if ( this.succeeded ) {
            this.connected = true;
        }

        return this.succeeded;
    }

    @Override
    public boolean isConnected2() {
        LogUtil.log(3, DEBUG, TAG, "disconnect()");
        // This returns true when there is no live connection. The connected flag is cleared after
        // command 3 whether or not the device accepted it.
        if ( !this.isConnectedAndReady() ) {
            return true;
        }

        byte[] buffer = new byte[1];
        buffer[0] = 1;
        RemotePacket packet = RemotePacket.makeCommandPacket(3, buffer);
        if (packet == null) return false;

        this.sendPacket3(packet);

        this.connected = false;
        return this.succeeded;
    }

    @Override
    public boolean isEnabled() {
        LogUtil.log(3, DEBUG, TAG, "isConnected()");
        if ( !this.isConnectedAndReady() ) {
            return false;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(20, null);
        if (packet == null) return false;

        this.sendPacket3(packet);
        // A successful reply counts as true only when its value is 1.
        if ( this.succeeded && (Integer) this.response == 1 ) {
            return true;
        }

        return false;
    }

    public ReaderModuleType getModuleType() {
        return this.moduleType;
    }

    @Override
    public boolean isBusy() {
        LogUtil.log(3, DEBUG, TAG, "isOperationRunning()");
        if ( !this.isConnectedAndReady() ) {
            return false;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(23, null);
        if (packet == null) return false;

        this.sendPacket3(packet);
        LogUtil.log(3, DEBUG, TAG, "mResultData=" + this.response);

        if ( this.succeeded && (Integer) this.response == 1 ) {
            return true;
        }

        return false;
    }

    @Override
    public int getState() {
        LogUtil.log(3, DEBUG, TAG, "stopOperation()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(22, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);
        LogUtil.log(3, DEBUG, TAG, "mResultData=" + this.response);

        if ( this.succeeded && this.response != null ) {
            int buttonEvent = (Integer) this.response;

            // Only a positive value is forwarded, as message 200 delayed by one second with the
            // boxed value as obj, and only when a handler is set.
            if ( buttonEvent > 0 && this.handler != null ) {
                Message msg = this.handler.obtainMessage(
                        200, 0, 0, buttonEvent);
                this.handler.sendMessageDelayed(msg, 1000);
            }
        }

        // On failure the device's reply becomes the return value, so an error code and a success
        // of 0 share one int.
        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getStatus() {
        LogUtil.log(3, DEBUG, TAG, "getAccessRetryInterval()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(24, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        // The reply is returned whether or not the command succeeded; -1 means only that there was
        // no reply.
        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setState(int retryInterval) {
        LogUtil.log(3, DEBUG, TAG, "setAccessRetryInterval() retryInterval=" + retryInterval);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        byte[] buffer = new byte[4];
        try {
            // The value goes out as four little-endian bytes, so 300 is sent as 2C 01 00 00. Any
            // exception while encoding or sending ends in -1.
            ByteUtils.writeIntLittleEndian(retryInterval, buffer, 0);
            RemotePacket packet = RemotePacket.makeCommandPacket(25, buffer);
            if (packet == null) return -1;

            this.sendPacket3(packet);

            if ( this.succeeded ) {
                return 0;
            } else if ( this.response != null ) {
                return (Integer) this.response;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int getMode() {
        LogUtil.log(3, DEBUG, TAG, "getAccessTimeout()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(26, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setMode(int accessTimeout) {
        LogUtil.log(3, DEBUG, TAG, "setAccessRetryInterval() accessTimeout=" + accessTimeout);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        byte[] buffer = new byte[4];
        try {
            ByteUtils.writeIntLittleEndian(accessTimeout, buffer, 0);
            RemotePacket packet = RemotePacket.makeCommandPacket(27, buffer);
            if (packet == null) return -1;

            this.sendPacket3(packet);

            if ( this.succeeded ) {
                return 0;
            } else if ( this.response != null ) {
                return (Integer) this.response;
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public int getChannel() {
        LogUtil.log(3, DEBUG, TAG, "getRadioPower()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(28, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setChannel(int port) {
        LogUtil.log(3, DEBUG, TAG, "getRadioPower() port=" + port);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        // Per-port commands need a newer remote protocol
        if ( this.remoteController.getProtocolVersion() < 4 ) {
            return -101;
        }

        // Ports 0 to 7 are accepted.
        if ( port < 0 || port > 7 ) {
            LogUtil.log(0, DEBUG, TAG, "Invalid antenna port number!");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) port;
        RemotePacket packet = RemotePacket.makeCommandPacket(28, buffer);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setAntennaPort(int power) {
        LogUtil.log(3, DEBUG, TAG, "setRadioPower() power=" + power);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        // Power must lie between 5 and the MAX_POWER set at connect time, which is 24 or 30.
        if ( power > RFID.Power.MAX_POWER || power < 5 ) {
            LogUtil.log(0, DEBUG, TAG, "Invalid power value!");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) power;
        RemotePacket packet = RemotePacket.makeCommandPacket(29, buffer);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int configure(int port, int power) {
        LogUtil.log(3, DEBUG, TAG, "setRadioPower() port=" + port + " power=" + power);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        if ( this.remoteController.getProtocolVersion() < 4 ) {
            return -101;
        }

        if ( port < 0 || port > 7 ) {
            LogUtil.log(0, DEBUG, TAG, "Invalid antenna port number!");
            return -3;
        }

        if ( power > RFID.Power.MAX_POWER || power < 5 ) {
            LogUtil.log(0, DEBUG, TAG, "Invalid power value!");
            return -3;
        }

        // The payload is power first and port second. This is the same command 29 as the
        // single-argument form, with one more byte.
        byte[] buffer = new byte[2];
        buffer[0] = (byte) power;
        buffer[1] = (byte) port;
        RemotePacket packet = RemotePacket.makeCommandPacket(29, buffer);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getAntenna() {
        LogUtil.log(3, DEBUG, TAG, "getRfMode()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(30, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setAntenna(int mode) {
        LogUtil.log(3, DEBUG, TAG, "setRfMode() mode=" + mode);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        // Modes 0 to 3 are accepted.
        if ( mode > 3 || mode < 0 ) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.Mode.DSB_ASK_1 ~ RFID.Mode.DSB_ASK_2");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) mode;
        RemotePacket packet = RemotePacket.makeCommandPacket(31, buffer);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getSession2() {
        LogUtil.log(3, DEBUG, TAG, "getDrmModeState()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(124, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setSession2(int state) {
        LogUtil.log(3, DEBUG, TAG, "setDrmModeState() state=" + state);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        // Only 0 and 1 are accepted.
        if ( state > 1 || state < 0 ) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) state;
        RemotePacket packet = RemotePacket.makeCommandPacket(125, buffer);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getTimeout() {
        LogUtil.log(3, DEBUG, TAG, "getSingulation()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(32, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getRetryCount() {
        LogUtil.log(3, DEBUG, TAG, "getMinSingulation()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(33, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getDwellTime2() {
        LogUtil.log(3, DEBUG, TAG, "getMaxSingulation()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(34, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setTiming(int singulation, int minSingulation, int maxSingulation) {
        LogUtil.log(3, DEBUG, TAG, "setSingulation()" + " singulation=" + singulation + " minSingulation="
                + minSingulation + " maxSingulation=" + maxSingulation);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        // A maximum of 0 means the default of 15. So (4, 0, 0) is sent as 4, 0, 15, while (4, 5,
        // 0) is rejected because 4 is below the minimum.
        if (maxSingulation == 0) {
            maxSingulation = 15;
        }

        // All three values must stay within 0 to 15 with min <= singulation <= max. Since
        // singulation must be at least 0 and no more than max, a negative max can never pass.
        if ( singulation < minSingulation || singulation > maxSingulation
                || singulation > 15
                || singulation < 0
                || minSingulation > 15
                || minSingulation < 0
                || maxSingulation > 15 ) {
            LogUtil.log(0, DEBUG, TAG,
                    "Range: RFID.Singulation.MIN_SINGULATION ~ RFID.Singulation.MAX_SINGULATION");
            return -3;
        }

        byte[] buffer = new byte[3];
        buffer[0] = (byte) singulation;
        buffer[1] = (byte) minSingulation;
        buffer[2] = (byte) maxSingulation;
        RemotePacket packet = RemotePacket.makeCommandPacket(35, buffer);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getPowerLevel() {
        LogUtil.log(3, DEBUG, TAG, "resetSettings()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(36, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getTarget() {
        LogUtil.log(3, DEBUG, TAG, "getRegulatoryRegion()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(37, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getQValue() {
        LogUtil.log(3, DEBUG, TAG, "getRegion()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(38, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setTarget(int region) {
        LogUtil.log(3, DEBUG, TAG, "setRegion() region=" + region);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        // Regions 0 to 30 are accepted.
        if ( region > 30 || region < 0 ) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.Region.KOREA ~ RFID.Region.ALGERIA");
            this.region = -1;
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) region;
        RemotePacket packet = RemotePacket.makeCommandPacket(39, buffer);
        if (packet == null) {
            this.region = -1;
            return -1;
        }

        this.sendPacket3(packet);

        // The cached region is the value the device accepted, or -1 after any rejection, send
        // failure or error reply.
        this.region = this.succeeded ? region : -1;

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getMaxPower() {
        LogUtil.log(3, DEBUG, TAG, "getSession()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(42, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setDwellTime2(int session) {
        LogUtil.log(3, DEBUG, TAG, "setSession()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        // Sessions 0 to 3 are accepted.
        if ( session > 3 || session < 0 ) {
            LogUtil.log(0, DEBUG, TAG,
                    "Range: RFID.Session.SESSION_S0 ~ RFID.Session.SESSION_S3");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) session;
        RemotePacket packet = RemotePacket.makeCommandPacket(43, buffer);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getMinPower() {
        LogUtil.log(3, DEBUG, TAG, "getToggle()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(44, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setMaxPower(int toggle) {
        LogUtil.log(3, DEBUG, TAG, "setToggle() toggle=" + toggle);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        // Only 0 and 1 are accepted.
        if ( toggle > 1 || toggle < 0 ) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) toggle;
        RemotePacket packet = RemotePacket.makeCommandPacket(45, buffer);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getToggle2() {
        LogUtil.log(3, DEBUG, TAG, "removeSelectionMask()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(47, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setSelection(@NonNull SelectionCriterias selectionCriteria) {
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        // The connection check comes first, so a null argument with no link returns -1 rather than
        // -3.
        if (selectionCriteria == null) {
            LogUtil.log(0, DEBUG, TAG, "setSelectionMask() selectionCriteria is null!");
            return -3;
        }

        LogUtil.log(3, DEBUG, TAG, "setSelectionMask() selectionCriteria=" + selectionCriteria.toString());

        // Between 1 and 8 criteria are accepted.
        if (selectionCriteria.getCriteria().size() < 1
                || selectionCriteria.getCriteria().size() > 8) {
            LogUtil.log(0, DEBUG, TAG,
                    "size < SelectionCriterias.CRITERIA_MIN_COUNT or" + "size > SelectionCriterias.CRITERIA_MAX_COUNT");
            return -3;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(46, selectionCriteria.toBytes());
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    @Nullable
    public SelectionCriterias getSelection() {
        LogUtil.log(3, DEBUG, TAG, "getSelectionMask()");
        if ( !this.isConnectedAndReady() ) {
            return null;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(48, null);
        if (packet == null) return null;

        this.sendPacket3(packet);

        // A success with no payload means no criteria are set and yields an empty object. A
        // failure yields null.
        if ( this.succeeded ) {
            return (this.response != null) ?
                    SelectionCriterias.parseFrom((byte[]) this.response) : new SelectionCriterias();
        }

        return null;
    }

    @Override
    public int getFrequency() {
        LogUtil.log(3, DEBUG, TAG, "reboot()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(49, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int getReadCount() {
        LogUtil.log(3, DEBUG, TAG, "getDwellTime()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(50, null);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    @Override
    public int setReadCount(int port) {
        LogUtil.log(3, DEBUG, TAG, "getDwellTime() port=" + port);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        if ( this.remoteController.getProtocolVersion() < 4 ) {
            return -101;
        }

        if ( port < 0 || port > 7 ) {
            LogUtil.log(0, DEBUG, TAG, "Invalid antenna port number!");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) port;
        // This is the same command 50 as getReadCount, sent with a one-byte port payload.
        RemotePacket packet = RemotePacket.makeCommandPacket(50, buffer);
        if (packet == null) return -1;

        this.sendPacket3(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

}
