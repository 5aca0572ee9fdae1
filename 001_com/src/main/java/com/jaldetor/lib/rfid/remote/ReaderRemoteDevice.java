/*
 * Drives an RFID reader that sits behind a RemoteController link. Each reader API call becomes a
 * numbered command packet, and the caller blocks until the matching reply arrives. Most public
 * methods follow one path: check readiness (isConnectedAndReady, or the weaker isRemoteReady),
 * reject bad arguments mostly with -3, pack a little-endian payload, call sendPacket, then turn
 * the shared succeeded and response fields into 0, the reply's Integer code, or -1. sendPacket
 * clears those fields under lock, posts the packet to the controller's handler and waits in
 * notifyUpdate; onResult, the RemoteCallback entry point, fills them and wakes the waiter. connect
 * must succeed before any isConnectedAndReady-gated call sends anything, and it also sets the
 * static RFID.Power.MAX_POWER that later power checks use, while device events arriving on
 * handleMessage are re-posted to the handler given by setHandler.
 */
package com.jaldetor.lib.rfid.remote;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.PriorAuthentication;
import com.jaldetor.lib.rfid.type.PriorChallenge;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.ReaderModuleType;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.util.RfidUtil;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.rfid.vendor.protocol.ParamCodec;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Implements two interfaces. Handler.Callback receives event messages relayed from the controller,
 * and RemoteCallback handles the request/reply exchange. One set of reply fields serves every
 * command, so a result read after sendPacket is only meaningful when a single command is in flight
 * at a time.
 */
public class ReaderRemoteDevice extends RfidReader
        implements Handler.Callback, RemoteCallback {
    private static final String TAG = "ReaderRemoteDevice";
    /**
     * Passed to LogUtil.log by the earlier methods. Most later methods pass the literal true
     * instead, so changing this flag does not silence them.
     */
    private static final boolean DEBUG = true;

    /**
     * Bounds read lengths and erase counts, and also erase offsets when getSendCount reports below
     * 3. It equals the largest value one unsigned payload byte can carry.
     */
    private static final int MAX_BLOCK_READ_SIZE = 255;

    /**
     * Monitor for succeeded, response and resultReady. sendPacket, notifyUpdate, onEvent and
     * onResult all take it, and onResult calls notify on it to release the thread waiting for a
     * reply.
     */
    private final Object lock = new Object();

    /**
     * Only affects the connect handshake. When true, the command-2 payload grows from one byte to
     * two, with a trailing 1.
     */
    private final boolean useExtendedProtocol;

    /**
     * Used only as the wait limit in milliseconds: by the constructor's onEvent call and by every
     * notifyUpdate. A value of 0 makes lock.wait block until onResult notifies.
     */
    private final int connectionId;

    /**
     * Non-null from construction until destroy. isRemoteReady tests it, so the getSendCount calls
     * that follow a passing readiness check never see null.
     */
    private RemoteController remoteController;
    /**
     * Read by connect for getDetail().mPacketVersion. It is assigned in the constructor only when
     * the controller reports a connected device, or a connectable one after the wait.
     */
    private RemoteDevice remoteDevice;

    /**
     * Filled by connect from the Integer reply to command 102. It stays null until a connect gets
     * that far, and it is never refreshed afterwards.
     */
    private ReaderModuleType moduleType;

    /**
     * The controller's handler, taken after startController2. sendPacket posts message 102 to it,
     * and when it is null sendPacket posts nothing and does not wait.
     */
    private final Handler deviceHandler;
    /**
     * Client handler that receives the events relayed by handleMessage and the delayed button
     * event from stopOperation. While it is null, those events are dropped.
     */
    private Handler handler;

    /**
     * Holds the region last accepted by setRegion, or -1. handleMessage consumes it when an event
     * with arg1 14 arrives, to pick the power ceiling, and then resets it to -1.
     */
    private int region = -1;
    /**
     * Set only when every step of connect succeeds, and cleared by disconnect and destroy.
     * Together with isRemoteReady it gates the older command methods.
     */
    private boolean connected = false;

    /**
     * Outcome of the latest reply, written by onResult. sendPacket resets it to false before each
     * send, so a wait that times out leaves it false.
     */
    private boolean succeeded = false;
    /**
     * Set by onResult and cleared by the waiter. Because of it, a reply that is stored before the
     * waiting thread reaches lock.wait still ends the wait at once.
     */
    private boolean resultReady = false;
    /**
     * Payload of the latest reply. Status and error codes arrive as Integer, structured data as
     * byte[]. Each method casts it to the type it expects for its own command.
     */
    private Object response = null;

    /**
     * Registers this object as callback slot 1 on the controller, with a Handler built on the
     * calling thread's Looper, so handleMessage runs on that thread. new Handler(Callback) needs a
     * Looper on the current thread. It then starts the controller and captures its handler. A null
     * controller throws before anything is registered.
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

        this.remoteController.setCallbackHandler2(1, this, new Handler(this));
        this.remoteController.startController2();
        // Read only after startController2 returns. deviceHandler is final, so a handler the
        // controller creates later is never picked up.
        this.deviceHandler = this.remoteController.getHandler();

        // On a live link the device is taken at once and no wait happens.
        if ( this.remoteController.isConnected() ) {
            this.remoteDevice = this.remoteController.getRemoteDevice();
        } else {
            // When the link is down, onEvent runs synchronously here and its outcome is read from
            // succeeded. On failure, destroy() nulls the controller, so every later command returns
            // its not-connected code.
            onEvent(connectionId);
            if ( succeeded ) {
                // After a reported connect, the device is used only if isRemoteDeviceConnectable2
                // also agrees. Otherwise the controller is released just as on failure.
                if ( this.remoteController.isRemoteDeviceConnectable2() ) {
                    this.remoteDevice = this.remoteController.getRemoteDevice();
                } else {
                    this.destroy();
                }
            } else {
                this.destroy();
            }
        }
    }

    /**
     * Tests only that a controller is present and its link is up; connect() plays no part.
     * setInventoryCount(port, count), and the methods from getLbtConfiguration onward except the
     * hopping and carrier-wave ones, gate on this alone, so they can send before the reader
     * handshake.
     */
    public boolean isRemoteReady() {
        if ( this.remoteController != null ) {
            return this.remoteController.isConnected();
        }

        return false;
    }

    /**
     * Requires both a live link and a completed connect. It reads local state only; isConnected is
     * the variant that asks the device.
     */
    public boolean isConnectedAndReady() {
        if ( this.isRemoteReady() && this.connected ) {
            return true;
        }

        return false;
    }

    /**
     * Takes effect for the next message handleMessage processes. Messages already posted to the
     * previous handler stay with it.
     */
    @Override
    public void setHandler(@NonNull Handler handler) {
        this.handler = handler;
    }

    /**
     * After this, handleMessage drops relayed events and also skips the region-based power-ceiling
     * update, which runs only while a handler is set.
     */
    @Override
    public void clearHandler() {
        this.handler = null;
    }

    /**
     * Stops the controller, clears callback slot 1 and calls releaseIfUnused, then forgets the
     * controller. A second call finds remoteController null and only clears handler and connected
     * again. No disconnect command is sent, so disconnect has to run first if the device should be
     * told.
     */
    @Override
    public void destroy() {
        LogUtil.log(3, DEBUG, TAG, "destroy()");

        if ( this.remoteController != null ) {
            this.remoteController.stopController2();
            this.remoteController.setCallbackHandler2(1, null, null);
            this.remoteController.releaseIfUnused();
            this.remoteController = null;
        }

        this.handler = null;
        this.connected = false;
    }

    /**
     * Runs a handshake of up to four steps. Command 2 opens the session, with one retry at a lower
     * packet version. Command 102 reads the module type, command 38 returns the value that sets
     * the power ceiling, and then the device's time zone and clock are set. The return value and
     * the connected flag follow the last command sent, so a failed 102 or 38 makes connect return
     * false even though command 2 succeeded.
     */
    @Override
    public boolean connect() {
        LogUtil.log(3, DEBUG, TAG, "connect()");
        if ( !this.isRemoteReady() ) {
            return false;
        }

        // Byte 0 carries the packet version and a flag bit. The extended protocol appends a second
        // byte.
        byte[] buffer = this.useExtendedProtocol ? new byte[2] : new byte[1];
        // Falls back to version 6 when the device has no detail. With 6, byte 0 becomes (6 << 4) |
        // 1 = 0x61.
        int packetVersion = (this.remoteDevice.getDetail() != null) ?
                this.remoteDevice.getDetail().mPacketVersion : 6;
        // High nibble holds the packet version
        buffer[0] = (byte) ((packetVersion << 4) | 1);
        if ( this.useExtendedProtocol ) {
            buffer[1] = 1;
        }
        RemotePacket packet = RemotePacket.makeCommandPacket(2, buffer);
        if (packet == null) return false;

        this.sendPacket(packet);

        // A failed reply that carries a payload is read as a version hint. A failure without a
        // payload skips the retry.
        if ( !this.succeeded && this.response != null ) {
            // Retry with the packet version below the one the device reported
            int connectedId = (((byte[]) this.response)[0] >> 4) - 1;

            // Example: a reply byte of 0x51 gives 5 - 1 = 4, so byte 0 becomes 0x41. A reply byte
            // of 0x10 gives 0 and still retries with 0x01. 0x0F, or any byte whose top bit is set
            // (the shift sign-extends it), gives a negative value, and no retry is sent. The
            // second byte of an extended payload is reused unchanged.
            if ( connectedId >= 0 ) {
                buffer[0] = (byte) ((connectedId << 4) | 1);
                packet = RemotePacket.makeCommandPacket(2, buffer);
                if (packet == null) return false;

                this.sendPacket(packet);
            }
        }

        // The remaining steps run only after command 2 succeeds, on either the first attempt or
        // the retry.
        if ( this.succeeded ) {
            packet = RemotePacket.makeCommandPacket(102, null);
            if (packet == null) return false;

            this.sendPacket(packet);

            if ( this.succeeded ) {
                this.moduleType = ReaderModuleType.valueOf((Integer) this.response);

                // The same request getRegion sends. Its Integer reply chooses the power ceiling in
                // the block that follows.
                packet = RemotePacket.makeCommandPacket(38, null);
                if (packet == null) return false;

                this.sendPacket(packet);
            }

            if ( this.succeeded ) {
                // A reply of 9 to command 38 lowers the global power ceiling to 24, any other
                // reply sets it to 30. This static value bounds the power checks in setRadioPower
                // and configure for every reader, not just this one.
                if ( (Integer) this.response == 9 )
                    RFID.Power.MAX_POWER = 24;
                else
                    RFID.Power.MAX_POWER = 30;
            }

            // The time zone and clock are pushed whenever command 2 succeeded, even if command 102
            // or 38 then failed.
            this.remoteController.setRemoteDeviceTimeZone();
            this.remoteController.setRemoteDeviceTime();
        }

        if ( this.succeeded ) {
            this.connected = true;
        }

        return this.succeeded;
    }

    /**
     * Sends command 3 with payload byte 1 and returns that reply's outcome. connected is cleared
     * whatever the reply, so after a failed disconnect the isConnectedAndReady-gated calls still
     * refuse to send. It returns true without sending when there is nothing to disconnect.
     */
    @Override
    public boolean disconnect() {
        LogUtil.log(3, DEBUG, TAG, "disconnect()");
        if ( !this.isConnectedAndReady() ) {
            return true;
        }

        byte[] buffer = new byte[1];
        buffer[0] = 1;
        RemotePacket packet = RemotePacket.makeCommandPacket(3, buffer);
        if (packet == null) return false;

        this.sendPacket(packet);

        this.connected = false;
        return this.succeeded;
    }

    /**
     * Asks the device with command 20, unlike isConnectedAndReady. The result is true only for a
     * successful reply carrying Integer 1. Any other value, or a failed reply, gives false.
     */
    @Override
    public boolean isConnected() {
        LogUtil.log(3, DEBUG, TAG, "isConnected()");
        if ( !this.isConnectedAndReady() ) {
            return false;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(20, null);
        if (packet == null) return false;

        this.sendPacket(packet);
        if ( this.succeeded && (Integer) this.response == 1 ) {
            return true;
        }

        return false;
    }

    /**
     * Returns the value stored by the last connect that reached command 102. It is kept after
     * disconnect and may be null.
     */
    public ReaderModuleType getModuleType() {
        return this.moduleType;
    }

    /**
     * Command 23. The result is true only for a successful reply whose Integer payload is 1.
     */
    @Override
    public boolean isOperationRunning() {
        LogUtil.log(3, DEBUG, TAG, "isOperationRunning()");
        if ( !this.isConnectedAndReady() ) {
            return false;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(23, null);
        if (packet == null) return false;

        this.sendPacket(packet);
        LogUtil.log(3, DEBUG, TAG, "mResultData=" + this.response);

        if ( this.succeeded && (Integer) this.response == 1 ) {
            return true;
        }

        return false;
    }

    /**
     * Sends command 22. A successful reply with a positive Integer is re-posted to the client
     * handler as message 200 (arg1 0, obj the value) after one second, and the method still
     * returns 0. On failure it returns the reply's Integer code, or -1 when there is none.
     */
    @Override
    public int stopOperation() {
        LogUtil.log(3, DEBUG, TAG, "stopOperation()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(22, null);
        if (packet == null) return -1;

        this.sendPacket(packet);
        LogUtil.log(3, DEBUG, TAG, "mResultData=" + this.response);

        if ( this.succeeded && this.response != null ) {
            int buttonEvent = (Integer) this.response;

            if ( buttonEvent > 0 && this.handler != null ) {
                Message msg = this.handler.obtainMessage(
                        200, 0, 0, buttonEvent);
                // The message goes into the handler's queue now, so a later clearHandler does not
                // stop its delivery.
                this.handler.sendMessageDelayed(msg, 1000);
            }
        }

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 24. Like most getters here, it returns the Integer reply without checking succeeded.
     * A failed reply that carries a code is therefore returned as if it were the interval; only a
     * missing payload gives -1.
     */
    @Override
    public int getAccessRetryInterval() {
        LogUtil.log(3, DEBUG, TAG, "getAccessRetryInterval()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(24, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 25, with the interval as a 4-byte little-endian int and no range check. For example,
     * 100 is sent as 64 00 00 00. The try turns an exception from the byte writer or the reply
     * cast into -1.
     */
    @Override
    public int setAccessRetryInterval(int retryInterval) {
        LogUtil.log(3, DEBUG, TAG, "setAccessRetryInterval() retryInterval=" + retryInterval);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        byte[] buffer = new byte[4];
        try {
            ByteUtils.writeIntLittleEndian(retryInterval, buffer, 0);
            RemotePacket packet = RemotePacket.makeCommandPacket(25, buffer);
            if (packet == null) return -1;

            this.sendPacket(packet);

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

    /**
     * Command 26. The Integer reply is returned as is, whether or not succeeded is set, and -1
     * means no payload came back.
     */
    @Override
    public int getAccessTimeout() {
        LogUtil.log(3, DEBUG, TAG, "getAccessTimeout()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(26, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 27, with the timeout as 4 little-endian bytes and no range check. The result is 0 on
     * success, otherwise the reply's Integer code, or -1.
     */
    @Override
    public int setAccessTimeout(int accessTimeout) {
        LogUtil.log(3, DEBUG, TAG, "setAccessRetryInterval() accessTimeout=" + accessTimeout);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        byte[] buffer = new byte[4];
        try {
            ByteUtils.writeIntLittleEndian(accessTimeout, buffer, 0);
            RemotePacket packet = RemotePacket.makeCommandPacket(27, buffer);
            if (packet == null) return -1;

            this.sendPacket(packet);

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

    /**
     * Command 28 with an empty payload. The per-port overload sends the same command with one port
     * byte, so an empty payload asks without naming a port.
     */
    @Override
    public int getRadioPower() {
        LogUtil.log(3, DEBUG, TAG, "getRadioPower()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(28, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 28 with a one-byte port payload. It returns -101 when getSendCount is below 4, and
     * -3 for ports outside 0..7, before anything is sent. The reply's Integer is returned without
     * checking succeeded.
     */
    @Override
    public int getRadioPower(int port) {
        LogUtil.log(3, DEBUG, TAG, "getRadioPower() port=" + port);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        // Per-port commands need a newer remote protocol
        if ( this.remoteController.getSendCount() < 4 ) {
            return -101;
        }

        if ( port < 0 || port > 7 ) {
            LogUtil.log(0, DEBUG, TAG, "Invalid antenna port number!");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) port;
        RemotePacket packet = RemotePacket.makeCommandPacket(28, buffer);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 29 with one power byte. The lower bound 5 is fixed, but the upper bound is the
     * static RFID.Power.MAX_POWER that connect and handleMessage set. After a connect whose
     * command-38 reply was 9 the ceiling is 24, so setRadioPower(27) returns -3; otherwise 27
     * passes the ceiling of 30.
     */
    @Override
    public int setRadioPower(int power) {
        LogUtil.log(3, DEBUG, TAG, "setRadioPower() power=" + power);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        if ( power > RFID.Power.MAX_POWER || power < 5 ) {
            LogUtil.log(0, DEBUG, TAG, "Invalid power value!");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) power;
        RemotePacket packet = RemotePacket.makeCommandPacket(29, buffer);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Same command 29, told apart by a two-byte payload with power first and port second, so port
     * 2 at power 20 sends 14 02. Checks run in this order: getSendCount (-101), port range (-3),
     * power range (-3). A bad port is therefore reported before the power is looked at.
     */
    @Override
    public int setRadioPower(int port, int power) {
        LogUtil.log(3, DEBUG, TAG, "setRadioPower() port=" + port + " power=" + power);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        if ( this.remoteController.getSendCount() < 4 ) {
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

        byte[] buffer = new byte[2];
        buffer[0] = (byte) power;
        buffer[1] = (byte) port;
        RemotePacket packet = RemotePacket.makeCommandPacket(29, buffer);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 30. The mode is returned straight from the Integer reply, and -1 means no payload
     * came back.
     */
    @Override
    public int getRfMode() {
        LogUtil.log(3, DEBUG, TAG, "getRfMode()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(30, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 31 with one byte. Only 0..3 are accepted; anything else returns -3 before sending.
     * The result is 0, the reply's code, or -1.
     */
    @Override
    public int setRfMode(int mode) {
        LogUtil.log(3, DEBUG, TAG, "setRfMode() mode=" + mode);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        if ( mode > 3 || mode < 0 ) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.Mode.DSB_ASK_1 ~ RFID.Mode.DSB_ASK_2");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) mode;
        RemotePacket packet = RemotePacket.makeCommandPacket(31, buffer);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 124. The Integer reply is the state, returned without checking succeeded.
     */
    @Override
    public int getDrmModeState() {
        LogUtil.log(3, DEBUG, TAG, "getDrmModeState()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(124, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 125 with one byte that must be 0 or 1. Other values give -3 and nothing is sent.
     */
    @Override
    public int setDrmModeState(int state) {
        LogUtil.log(3, DEBUG, TAG, "setDrmModeState() state=" + state);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        if ( state > 1 || state < 0 ) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) state;
        RemotePacket packet = RemotePacket.makeCommandPacket(125, buffer);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 32 reads the current singulation value. The two getters that follow use 33 and 34
     * for the minimum and maximum.
     */
    @Override
    public int getSingulation() {
        LogUtil.log(3, DEBUG, TAG, "getSingulation()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(32, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 33. The Integer reply is returned as is, and -1 means no payload.
     */
    @Override
    public int getMinSingulation() {
        LogUtil.log(3, DEBUG, TAG, "getMinSingulation()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(33, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 34. The Integer reply is returned as is, and -1 means no payload.
     */
    @Override
    public int getMaxSingulation() {
        LogUtil.log(3, DEBUG, TAG, "getMaxSingulation()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(34, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 35 with three bytes in the order singulation, minimum, maximum. All three must fit
     * 0..15, with the minimum no greater than singulation and singulation no greater than the
     * maximum.
     */
    @Override
    public int setSingulation(int singulation, int minSingulation, int maxSingulation) {
        LogUtil.log(3, DEBUG, TAG, "setSingulation()" + " singulation=" + singulation + " minSingulation="
                + minSingulation + " maxSingulation=" + maxSingulation);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        // A maximum of 0 is replaced by 15 before validation, so setSingulation(4, 0, 0) sends 04
        // 00 0F.
        if (maxSingulation == 0) {
            maxSingulation = 15;
        }

        // A minimum above the maximum can never pass, since singulation would have to lie between
        // them. For example, (5, 6, 4) fails because 5 < 6, and (2, 0, 1) fails because 2 > 1.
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

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 36 with no payload. The local connected flag and cached module type are left as they
     * are.
     */
    @Override
    public int resetSettings() {
        LogUtil.log(3, DEBUG, TAG, "resetSettings()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(36, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 37, a separate request from getRegion's 38. The Integer reply is returned without
     * checking succeeded.
     */
    @Override
    public int getRegulatoryRegion() {
        LogUtil.log(3, DEBUG, TAG, "getRegulatoryRegion()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(37, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 38, the same request connect uses to pick the power ceiling. Calling it here changes
     * no local state.
     */
    @Override
    public int getRegion() {
        LogUtil.log(3, DEBUG, TAG, "getRegion()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(38, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 39 with one byte in 0..30. The accepted value is also remembered in region, so the
     * event that later confirms it can set the matching power ceiling.
     */
    @Override
    public int setRegion(int region) {
        LogUtil.log(3, DEBUG, TAG, "setRegion() region=" + region);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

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

        this.sendPacket(packet);

        // Only a region the device accepted is kept. Any failure, including the -3 and null-packet
        // paths, leaves -1, and then the later event changes nothing.
        this.region = this.succeeded ? region : -1;

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 42. The session number is taken from the Integer reply without looking at succeeded.
     */
    @Override
    public int getSession() {
        LogUtil.log(3, DEBUG, TAG, "getSession()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(42, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 43 with one byte in 0..3. The log line does not include the argument.
     */
    @Override
    public int setSession(int session) {
        LogUtil.log(3, DEBUG, TAG, "setSession()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        if ( session > 3 || session < 0 ) {
            LogUtil.log(0, DEBUG, TAG,
                    "Range: RFID.Session.SESSION_S0 ~ RFID.Session.SESSION_S3");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) session;
        RemotePacket packet = RemotePacket.makeCommandPacket(43, buffer);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 44. The Integer reply is returned as the toggle state, and -1 means no payload.
     */
    @Override
    public int getToggle() {
        LogUtil.log(3, DEBUG, TAG, "getToggle()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(44, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 45 with one byte, 0 or 1.
     */
    @Override
    public int setToggle(int toggle) {
        LogUtil.log(3, DEBUG, TAG, "setToggle() toggle=" + toggle);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        if ( toggle > 1 || toggle < 0 ) {
            LogUtil.log(0, DEBUG, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) toggle;
        RemotePacket packet = RemotePacket.makeCommandPacket(45, buffer);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 47 with no payload. The result follows the usual mapping: 0, the reply's code, or
     * -1.
     */
    @Override
    public int removeSelectionMask() {
        LogUtil.log(3, DEBUG, TAG, "removeSelectionMask()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(47, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 46 carrying selectionCriteria.toBytes(). The readiness check comes before the null
     * check, so a null argument on a disconnected reader returns -1 rather than -3. Between 1 and
     * 8 criteria are accepted.
     */
    @Override
    public int setSelectionMask(@NonNull SelectionCriterias selectionCriteria) {
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        if (selectionCriteria == null) {
            LogUtil.log(0, DEBUG, TAG, "setSelectionMask() selectionCriteria is null!");
            return -3;
        }

        LogUtil.log(3, DEBUG, TAG, "setSelectionMask() selectionCriteria=" + selectionCriteria.toString());

        if (selectionCriteria.getCriteria().size() < 1
                || selectionCriteria.getCriteria().size() > 8) {
            LogUtil.log(0, DEBUG, TAG,
                    "size < SelectionCriterias.CRITERIA_MIN_COUNT or" + "size > SelectionCriterias.CRITERIA_MAX_COUNT");
            return -3;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(46, selectionCriteria.toBytes());
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 48. A successful reply with no payload yields an empty SelectionCriterias, not null.
     * null comes back only when the reader is not ready, the packet cannot be built, or the reply
     * failed.
     */
    @Override
    @Nullable
    public SelectionCriterias getSelectionMask() {
        LogUtil.log(3, DEBUG, TAG, "getSelectionMask()");
        if ( !this.isConnectedAndReady() ) {
            return null;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(48, null);
        if (packet == null) return null;

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return (this.response != null) ?
                    SelectionCriterias.parseFrom((byte[]) this.response) : new SelectionCriterias();
        }

        return null;
    }

    /**
     * Command 49 with no payload. The local connected flag stays true afterwards; only disconnect
     * or destroy clears it.
     */
    @Override
    public int reboot() {
        LogUtil.log(3, DEBUG, TAG, "reboot()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(49, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.succeeded ) {
            return 0;
        } else if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 50 with no payload. The overload below sends the same command with a port byte.
     */
    @Override
    public int getDwellTime() {
        LogUtil.log(3, DEBUG, TAG, "getDwellTime()");
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(50, null);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Needs getSendCount 4 or more, otherwise returns -101, and a port in 0..7, otherwise -3. The
     * dwell value comes from the Integer reply without checking succeeded.
     */
    @Override
    public int getDwellTime(int port) {
        LogUtil.log(3, DEBUG, TAG, "getDwellTime() port=" + port);
        if ( !this.isConnectedAndReady() ) {
            return -1;
        }

        if ( this.remoteController.getSendCount() < 4 ) {
            return -101;
        }

        if ( port < 0 || port > 7 ) {
            LogUtil.log(0, DEBUG, TAG, "Invalid antenna port number!");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) port;
        // This is the same command 50 as getDwellTime, sent with a one-byte port payload.
        RemotePacket packet = RemotePacket.makeCommandPacket(50, buffer);
        if (packet == null) return -1;

        this.sendPacket(packet);

        if ( this.response != null ) {
            return (Integer) this.response;
        }

        return -1;
    }

    /**
     * Command 51 with the dwell as a 2-byte little-endian short, limited to 0..400. For example,
     * 300 is sent as 2C 01. The return is taken from response alone, without reading succeeded,
     * and -1 means no payload.
     */
    @Override

    public int setDwellTime(int dwell) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setDwellTime() dwell=" + dwell);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (dwell > 400 || dwell < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.Dwell.MIN_DWELL ~ RFID.Dwell.MAX_DWELL");
            return -3;
        }

        try {
            byte[] param = new byte[2];
            ByteUtils.writeShortLittleEndian((short) dwell, param, 0);

            // Same command 51 as setDwellTime. That method adds a third byte, so the payload length
            // tells the two forms apart.
            RemotePacket packet = RemotePacket.makeCommandPacket(51, param);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return (response != null) ? (Integer) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Despite the parameter names, id is the antenna port (0..7) and goes in byte 2, while port is
     * the dwell (0..400) and fills bytes 0..1. For example, (2, 300) sends 2C 01 02. As in the
     * one-argument form, the result is the Integer in response whatever succeeded says.
     */
    @Override

    public int setDwellTime(int id, int port) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setDwellTime() port=" + " dwell=" + port);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 4) {
            return -101;
        }

        if (id < 0 || id > 7) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid antenna port number!");
            return -3;
        }

        if (port > 400 || port < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.Dwell.MIN_DWELL ~ RFID.Dwell.MAX_DWELL");
            return -3;
        }

        try {
            byte[] param = new byte[3];
            param[2] = (byte) id;
            ByteUtils.writeShortLittleEndian((short) port, param, 0);

            RemotePacket packet = RemotePacket.makeCommandPacket(51, param);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return (response != null) ? (Integer) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 52. On success the reply bytes are decoded with the platform default charset. A
     * failed reply or an empty one gives RfidResult.ERROR_STR rather than null.
     */
    @Override
    @NonNull
    public String getRFIDVersion() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getRFIDVersion()");

        if (!isConnectedAndReady()) {
            return RfidResult.ERROR_STR;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(52, null);
        if (packet == null) {
            return RfidResult.ERROR_STR;
        }

        sendPacket(packet);

        return (succeeded) ? ((response != null) ? new String((byte[]) response) : RfidResult.ERROR_STR) : RfidResult.ERROR_STR;
    }

    /**
     * Streams a firmware file with command 53. The first packet carries the total length; each
     * following packet carries a 64-byte chunk. The first failed reply stops the transfer and
     * returns its code. A missing path or file gives -3. I/O exceptions are caught, and the result
     * is then taken from the last reply received.
     */
    @Override

    public int updateRFIDFirmware(@NonNull String filepath) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "updateRFIDFirmware() filePath=" + filepath);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (filepath == null) {
            return -3;
        }

        try {
            File file = new File(filepath);
            if (!file.exists()) {
                return -3;
            }

            FileInputStream fis = new FileInputStream(file);
            // remained counts the bytes still to send. It goes out first as 4 little-endian bytes,
            // so a 130-byte file announces 82 00 00 00.
            int remained = (int) file.length();

            byte[] buffer = new byte[4];
            ByteUtils.writeIntLittleEndian(remained, buffer, 0);

            RemotePacket packet = RemotePacket.makeCommandPacket(53, buffer);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            if (!succeeded) {
                return (response != null) ? (Integer) response : -1;
            }

            // Each pass sends a fresh 64-byte array whatever read returned, and remained drops by
            // the count actually read. A 130-byte file becomes chunks of 64, 64 and 2 data bytes,
            // and the last packet carries 62 trailing zero bytes.
            while (remained > 0) {
                byte[] chunk = new byte[64];
                int read = fis.read(chunk);
                if (read == 0) break;

                packet = RemotePacket.makeCommandPacket(53, chunk);
                if (packet == null) {
                    return -1;
                }
                sendPacket(packet);
                if (!succeeded) {
                    fis.close();
                    return (response != null) ? (Integer) response : -1;
                }
                remained -= read;
            }
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after the loop or after a caught exception. The result is the outcome of the
        // last packet whose reply arrived.
        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Command 54. The Integer reply is the target, returned without checking succeeded.
     */
    @Override

    public int getInventorySelectionTarget() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventorySelectionTarget()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(54, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    /**
     * Command 55 with one byte in 0..2, a wider range than the 0..1 of the session-target setter
     * below.
     */
    @Override

    public int setInventorySelectionTarget(int invSelectionTarget) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventorySelectionTarget() invSelectionTarget=" + invSelectionTarget);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (invSelectionTarget < 0 || invSelectionTarget > 2) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid inventory selection target value.");
            return -3;
        }


        byte[] buffer = new byte[1];
        buffer[0] = (byte) (invSelectionTarget);

        RemotePacket packet = RemotePacket.makeCommandPacket(55, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Command 56. The reply's Integer is returned as is, and -1 means no payload.
     */
    @Override

    public int getInventorySessionTarget() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventorySessionTarget()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(56, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    /**
     * Command 57 with one byte, 0 or 1.
     */
    @Override

    public int setInventorySessionTarget(int invSessionTarget) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventorySessionTarget() invSessionTarget=" + invSessionTarget);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (invSessionTarget > 1 || invSessionTarget < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid inventory session target value.");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (invSessionTarget);

        RemotePacket packet = RemotePacket.makeCommandPacket(57, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Command 40. The state is the Integer reply, and -1 means no payload arrived.
     */
    @Override

    public int getInventoryRssiReportState() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryRssiReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(40, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    /**
     * Command 41 with one byte, 0 or 1. The report-state setters that follow share this pattern,
     * each with its own command number.
     */
    @Override

    public int setInventoryRssiReportState(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryRssiReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(41, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Command 113. The Integer reply is returned whether or not succeeded is set.
     */
    @Override

    public int getInventoryPhaseReportState() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryPhaseReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(113, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    /**
     * Command 114 with a single 0 or 1 byte.
     */
    @Override

    public int setInventoryPhaseReportState(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryPhaseReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(114, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Command 115. The reply value is returned without consulting succeeded.
     */
    @Override

    public int getInventoryFastIdReportState() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryFastIdReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(115, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    /**
     * Command 116 with a single 0 or 1 byte.
     */
    @Override

    public int setInventoryFastIdReportState(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryFastIdReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(116, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Command 117. The state comes straight from the Integer reply.
     */
    @Override

    public int getInventoryChannelReportState() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryChannelReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(117, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    /**
     * Command 118 with a single 0 or 1 byte.
     */
    @Override

    public int setInventoryChannelReportState(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryChannelReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(118, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Command 129. The Integer reply is the state, and -1 means no payload.
     */
    @Override

    public int getInventoryPcReportState() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryPcReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(129, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    /**
     * Command 130 with a single 0 or 1 byte.
     */
    @Override

    public int setInventoryPcReportState(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryPcReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(130, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Command 163, available only when getSendCount is at least 4; below that it returns -101
     * without sending.
     */
    @Override

    public int getInventoryAntennaPortReportState() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryAntennaPortReportState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 4) {
            return -101;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(163, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    /**
     * Command 164. The getSendCount gate (-101) is checked before the 0..1 range (-3), so an
     * out-of-range state on an older link reports -101.
     */
    @Override

    public int setInventoryAntennaPortReportState(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryAntennaPortReportState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 4) {
            return -101;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(164, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Command 119. The Integer reply is returned as the filter state.
     */
    @Override

    public int getInventoryEpcFilterState() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryEpcFilterState()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(119, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    /**
     * Command 120 with a single 0 or 1 byte.
     */
    @Override

    public int setInventoryEpcFilterState(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryEpcFilterState() state=" + state);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (state > 1 || state < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (state);

        RemotePacket packet = RemotePacket.makeCommandPacket(120, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Command 127. The mode is returned from the Integer reply without checking succeeded.
     */
    @Override

    public int getInventoryMode() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryMode()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(127, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (response != null) ? (Integer) response : -1;
    }

    /**
     * Command 128 with one byte, 0 or 1.
     */
    @Override

    public int setInventoryMode(int mode) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setInventoryMode() mode=" + mode);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (mode > 1 || mode < 0) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.InventoryMode.MULTI or RFID.InventoryMode.SINGLE");
            return -3;
        }

        byte[] buffer = new byte[1];
        buffer[0] = (byte) (mode);

        RemotePacket packet = RemotePacket.makeCommandPacket(128, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    @Override

    public int startInventory() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "startInventory()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        // Command 21 with no payload. startInventory reuses command 21 with a one-byte flag payload.
        RemotePacket packet = RemotePacket.makeCommandPacket(21, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Command 21 with one flag byte: toggleBuffer sets 0x04, autoReadMode 0x02 and
     * dumpBufferAfterIdle 0x01. For example, (true, false, true) sends 05, and all false sends 00.
     * A single byte of 00 is still a payload, unlike the empty one the no-argument form sends.
     */
    @Override

    public int startInventory(boolean toggleBuffer, boolean autoReadMode, boolean dumpBufferAfterIdle) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "startInventory() continuousMode=" + toggleBuffer
                + " enableSelection=" + autoReadMode + " includePc=" + dumpBufferAfterIdle);

        if (!isConnectedAndReady()) {
            return -1;
        }

        byte[] buffer = new byte[1];

        if (toggleBuffer) {
            buffer[0] |= 0x04;
        }

        if (autoReadMode) {
            buffer[0] |= 0x02;
        }

        if (dumpBufferAfterIdle) {
            buffer[0] |= 0x01;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(21, buffer);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
    }

    /**
     * Writes the characters of desc to a tag bank with command 134 and no password. getSendCount
     * selects the form: below 2 returns -101, 3 and up widens the offset to 16 bits, and 5 and up
     * lifts the 128-character limit. desc is sent as its character bytes, not parsed as hex, so
     * "ABCD" travels as 41 42 43 44.
     */
    @Override

    public int blockWrite(int bank, int pool, @NonNull String desc, int ver) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "blockWrite() bank=" + bank
                + " offset=" + pool + " data=" + desc + " mode=" + ver);

        if (!isConnectedAndReady()) {
            return -1;
        }

        int version = remoteController.getSendCount();
        if (version < 2) {
            return -101;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        boolean enable16bitOffset = version >= 3;
        // Without the 16-bit form the offset must fit one byte. pool 300 is rejected while
        // getSendCount is 2 but accepted from 3 on. Anything above 0xFFFF is rejected in every
        // form.
        if (pool < 0 || (pool > 0xFF && !enable16bitOffset)) {
            return -3;
        }

        if (pool > 0xFFFF) {
            return -3;
        }

        if (desc == null || desc.length() == 0) {
            return -3;
        }

        if (version < 5) {
            if (desc.length() > 128) {
                return -3;
            }
        }

        if (ver < 0 || ver > 2) {
            return -3;
        }

        byte[] bytes = desc.getBytes();
        // The header is 4 bytes in the 16-bit form and 3 otherwise: bank, offset, ver, then the
        // text. Example at getSendCount 3 with bank 3, pool 0x0102 and ver 1: 03 02 01 01,
        // followed by the text bytes.
        byte[] data = new byte[bytes.length + (enable16bitOffset ? 4 : 3)];
        data[0] = (byte) bank;

        try {
            if (enable16bitOffset) {
                ByteUtils.writeShortLittleEndian((short) pool, data, 1);
                data[3] = (byte) ver;
            } else {
                data[1] = (byte) pool;
                data[2] = (byte) ver;
            }

            if (bytes.length > 0) {
                System.arraycopy(bytes, 0, data, (enable16bitOffset ? 4 : 3), bytes.length);
            }

            RemotePacket packet = RemotePacket.makeCommandPacket(134, data);
            if (packet == null) return -1;

            sendPacket(packet);

            return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Older form on command 58 with an access password. It does not check getSendCount for the
     * -101 case the newer form has, but still uses it for the offset width and the text limit.
     */
    @Override
    @Deprecated

    public int blockWrite(int bank, int pool, @NonNull String desc, int ver, @NonNull String magnitude) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "blockWrite() bank=" + bank
                + " offset=" + pool + " data=" + desc
                + " accessPassword=" + magnitude);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        boolean enable16bitOffset = remoteController.getSendCount() >= 3;
        if (pool < 0 || (pool > 0xFF && !enable16bitOffset)) {
            return -3;
        }

        if (pool > 0xFFFF) {
            return -3;
        }

        if (desc == null || desc.length() == 0) {
            return -3;
        }

        if (remoteController.getSendCount() < 5) {
            if (desc.length() > 128) {
                return -3;
            }
        }

        if (ver < 0 || ver > 2) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(magnitude)) {
            return -3;
        }

        byte[] bytes = desc.getBytes();
        // With the 16-bit offset the layout is bank, offset (2 bytes), ver, password (4 bytes),
        // text. With a one-byte offset every field after bank moves down by one, so the text
        // starts at 7 instead of 8.
        byte[] data = new byte[bytes.length + (enable16bitOffset ? 8 : 7)];
        data[0] = (byte) bank;

        try {
            if (enable16bitOffset) {
                ByteUtils.writeShortLittleEndian((short) pool, data, 1);
                data[3] = (byte) ver;
            } else {
                data[1] = (byte) pool;
                data[2] = (byte) ver;
            }

            if (bytes.length > 0) {
                System.arraycopy(bytes, 0, data, (enable16bitOffset ? 8 : 7), bytes.length);
            }

            // parseLong followed by the int cast keeps all 32 bits. "12345678" is written as 78 56
            // 34 12, and "FFFFFFFF" becomes -1 and is written FF FF FF FF.
            int password = (int) Long.parseLong(magnitude, 16);
            ByteUtils.writeIntLittleEndian(password, data, (enable16bitOffset ? 4 : 3));

            RemotePacket packet = RemotePacket.makeCommandPacket(58, data);
            if (packet == null) return -1;

            sendPacket(packet);

            return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same command 58 as the five-argument form, with an errorMasking flag byte after the
     * password. The text therefore starts at 9 with a 16-bit offset and at 8 without.
     */
    @Override
    @Deprecated

    public int blockWrite(int bank, int pool, @NonNull String desc, int ver, @NonNull String magnitude, boolean errorMasking) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "blockWrite() bank=" + bank
                + " offset=" + pool + " data=" + desc
                + " accessPassword=" + magnitude + " enableSelection=" + errorMasking);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        boolean enable16bitOffset = remoteController.getSendCount() >= 3;
        if (pool < 0 || (pool > 0xFF && !enable16bitOffset)) {
            return -3;
        }

        if (pool > 0xFFFF) {
            return -3;
        }

        if (desc == null || desc.length() == 0) {
            return -3;
        }

        if (remoteController.getSendCount() < 5) {
            if (desc.length() > 128) {
                return -3;
            }
        }

        if (ver < 0 || ver > 2) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(magnitude)) {
            return -3;
        }

        byte[] bytes = desc.getBytes();
        byte[] data = new byte[bytes.length + (enable16bitOffset ? 9 : 8)];
        data[0] = (byte) bank;

        try {
            if (enable16bitOffset) {
                ByteUtils.writeShortLittleEndian((short) pool, data, 1);
                data[3] = (byte) ver;
                data[8] = (byte) (errorMasking ? 0x01 : 0x00);
            } else {
                data[1] = (byte) pool;
                data[2] = (byte) ver;
                data[7] = (byte) (errorMasking ? 0x01 : 0x00);
            }

            if (bytes.length > 0) {
                System.arraycopy(bytes, 0, data, (enable16bitOffset ? 9 : 8), bytes.length);
            }

            int password = (int) Long.parseLong(magnitude, 16);
            ByteUtils.writeIntLittleEndian(password, data, (enable16bitOffset ? 4 : 3));

            RemotePacket packet = RemotePacket.makeCommandPacket(58, data);
            if (packet == null) return -1;

            sendPacket(packet);

            return (succeeded) ? 0 : ((response != null) ? (Integer) response : -1);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 135, needing getSendCount 2 or more. The layout is bank, offset as a 4-byte
     * little-endian int, length as a 4-byte little-endian int, action, then the mask characters,
     * for a 10-byte header. offset and length are sent as given, with no range check.
     */
    @Override
    public int blockPermalock(int bank, int offset, int length, int action, @NonNull String maskString) {
        LogUtil.log(3, true, TAG, "blockPermalock() bank=" + bank + " blockPtr=" + offset + " blockRange=" + length + " action=" + action + " mask=" + maskString);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 2) {
            return -101;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if ((action != 0) && (action != 1)) {
            return -3;
        }

        // A mask is checked only for action 1, where its length must be a non-zero multiple of 4
        // characters. With action 0 any mask, even an empty one, is appended unchanged.
        if ((action == 1) && ((maskString.length() == 0) || ((maskString.length() % 4) != 0))) {
            return -3;
        }

        // Example: bank 3, offset 0, length 1, action 1, mask "FFFF" gives 03 00 00 00 00 01 00 00
        // 00 01, followed by 46 46 46 46.
        int size = maskString.length() + 10;
        byte[] data = new byte[size];

        data[0] = (byte) bank;  // Selected Bank
        data[9] = (byte) action;    // Action

        try {
            ByteUtils.writeIntLittleEndian(offset, data, 1);
            ByteUtils.writeIntLittleEndian(length, data, 5);
            byte[] bytes = maskString.getBytes();
            System.arraycopy(bytes, 0, data, 10, bytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(135, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            // The result is read from succeeded and response only after sendPacket returns, so
            // both must already hold this command's reply. A non-null response that is not an
            // Integer throws on the cast, and the catch below turns that into -1.
            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Older form on command 59. The access password is inserted between action and mask at bytes
     * 10..13, so the mask starts at 14. This form does not test getSendCount at all.
     */
    @Override
    @Deprecated
    public int blockPermalock(int bank, int offset, int length, int action, @NonNull String maskString, @NonNull String password) {
        LogUtil.log(3, true, TAG, "blockPermalock() bank=" + bank + " blockPtr=" + offset + " blockRange=" + length + " action=" + action + " mask=" + maskString + " accessPassword=****");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if ((action != 0) && (action != 1)) {
            return -3;
        }

        if ((action == 1) && ((maskString.length() == 0) || ((maskString.length() % 4) != 0))) {
            return -3;
        }

        int size = maskString.length() + 14;
        byte[] data = new byte[size];

        data[0] = (byte) bank;  // Selected Bank
        data[9] = (byte) action;    // Action

        long val = Long.parseLong(password, 16);
        int val2 = (int) val;

        try {
            ByteUtils.writeIntLittleEndian(offset, data, 1);
            ByteUtils.writeIntLittleEndian(length, data, 5);
            ByteUtils.writeIntLittleEndian(val2, data, 10);
            byte[] bytes = maskString.getBytes();
            System.arraycopy(bytes, 0, data, 14, bytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(59, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 59 as the six-argument form, with isLocked as byte 14. The password stays at
     * 10..13 and the mask moves to 15.
     */
    @Override
    @Deprecated
    public int blockPermalock(int bank, int offset, int length, int action, @NonNull String maskString, @NonNull String password, boolean isLocked) {
        LogUtil.log(3, true, TAG, "blockPermalock() bank=" + bank + " blockPtr=" + offset + " blockRange=" + length + " action=" + action + " mask=" + maskString + " accessPassword=**** enableSelection=" + isLocked);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if ((action != 0) && (action != 1)) {
            return -3;
        }

        if ((action == 1) && ((maskString.length() == 0) || ((maskString.length() % 4) != 0))) {
            return -3;
        }

        int size = maskString.length() + 15;
        byte[] data = new byte[size];

        data[0] = (byte) bank;  // Selected Bank
        data[9] = (byte) action;    // Action
        data[14] = (byte) (isLocked ? 1 : 0); // Enable selection
        long val = Long.parseLong(password, 16);
        int val2 = (int) val;

        try {
            ByteUtils.writeIntLittleEndian(offset, data, 1);
            ByteUtils.writeIntLittleEndian(length, data, 5);
            ByteUtils.writeIntLittleEndian(val2, data, 10);
            byte[] bytes = maskString.getBytes();
            System.arraycopy(bytes, 0, data, 15, bytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(59, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 60 with no password. The offset goes out as one byte while getSendCount is below 3
     * and as a 2-byte little-endian short from 3 on; writeMask is always one byte.
     */
    @Override
    public int blockErase(int bank, int offset, int writeMask) {
        LogUtil.log(3, true, TAG, "blockErase() bank=" + bank + " offset=" + offset + " count=" + writeMask);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        boolean isLongCommand = remoteController.getSendCount() >= 3;

        // Offsets up to 255 fit either form. 256..65535 need getSendCount 3 or more, so offset 300
        // at getSendCount 2 returns -3.
        if ((offset < 0) || ((offset > MAX_BLOCK_READ_SIZE) && !isLongCommand) || (offset > 65535)) {
            return -3;
        }

        // writeMask is sent as one byte in both forms, which is why it is held to 0..255.
        if ((writeMask < 0) || (writeMask > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        // Example at getSendCount 3 with bank 3, offset 0x0100 and writeMask 4: 03 00 01 04. At
        // getSendCount 2 with offset 5: 03 05 04.
        byte[] data = new byte[isLongCommand ? 4 : 3];

        data[0] = (byte) bank;

        try {
            if (isLongCommand) {
                ByteUtils.writeShortLittleEndian((short) offset, data, 1);
                data[3] = (byte) writeMask;
            } else {
                data[1] = (byte) offset;
                data[2] = (byte) writeMask;
            }

            RemotePacket packet = RemotePacket.makeCommandPacket(60, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 60 with the access password after writeMask, at byte 4 in the long form and
     * byte 3 in the short one. The payload grows to 8 or 7 bytes.
     */
    @Override
    @Deprecated
    public int blockErase(int bank, int offset, int writeMask, @NonNull String password) {
        LogUtil.log(3, true, TAG, "blockErase() bank=" + bank + " offset=" + offset + " count=" + writeMask + " accessPassword=****");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        boolean isLongCommand = remoteController.getSendCount() >= 3;

        if ((offset < 0) || ((offset > MAX_BLOCK_READ_SIZE) && !isLongCommand) || (offset > 65535)) {
            return -3;
        }

        if ((writeMask < 0) || (writeMask > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] data = new byte[isLongCommand ? 8 : 7];

        data[0] = (byte) bank;

        try {
            if (isLongCommand) {
                ByteUtils.writeShortLittleEndian((short) offset, data, 1);
                data[3] = (byte) writeMask;
            } else {
                data[1] = (byte) offset;
                data[2] = (byte) writeMask;
            }

            long val = Long.parseLong(password, 16);
            int val2 = (int) val;

            ByteUtils.writeIntLittleEndian(val2, data, isLongCommand ? 4 : 3);

            RemotePacket packet = RemotePacket.makeCommandPacket(60, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Adds the isLocked flag after the password, at byte 8 in the long form and 7 in the short
     * one. All three erase forms share command 60 and differ only in payload length.
     */
    @Override
    @Deprecated
    public int blockErase(int bank, int offset, int writeMask, @NonNull String password, boolean isLocked) {
        LogUtil.log(3, true, TAG, "blockErase() bank=" + bank + " offset=" + offset + " count=" + writeMask + " accessPassword=**** enableSelection=" + isLocked);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        boolean isLongCommand = remoteController.getSendCount() >= 3;

        if ((offset < 0) || ((offset > MAX_BLOCK_READ_SIZE) && !isLongCommand) || (offset > 65535)) {
            return -3;
        }

        if ((writeMask < 0) || (writeMask > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] data = new byte[isLongCommand ? 9 : 8];

        data[0] = (byte) bank;

        try {
            if (isLongCommand) {
                ByteUtils.writeShortLittleEndian((short) offset, data, 1);
                data[3] = (byte) writeMask;
                data[8] = (byte) (isLocked ? 1 : 0);
            } else {
                data[1] = (byte) offset;
                data[2] = (byte) writeMask;
                data[7] = (byte) (isLocked ? 1 : 0);
            }

            long val = Long.parseLong(password, 16);
            int val2 = (int) val;

            ByteUtils.writeIntLittleEndian(val2, data, isLongCommand ? 4 : 3);

            RemotePacket packet = RemotePacket.makeCommandPacket(60, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 61 with no payload. This is the only kill form that sends no password bytes.
     */
    @Override
    public int kill() {
        LogUtil.log(3, true, TAG, "kill()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        try {
            // This sends code 61 with no payload. The kill variants reuse code 61 with password
            // bytes attached.
            RemotePacket packet = RemotePacket.makeCommandPacket(61, null);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 61 with 8 bytes: the kill password at 0..3 and the access password at 4..7, each
     * parsed as 32-bit hex and written little-endian.
     */
    @Override
    @Deprecated
    public int kill(@NonNull String killPassword, @NonNull String accessPassword) {
        LogUtil.log(3, true, TAG, "kill() killpassword=**** accessPassword=****");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(killPassword)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        byte[] data = new byte[8];

        try {
            long val1 = Long.parseLong(killPassword, 16);
            long val2 = Long.parseLong(accessPassword, 16);
            int value1 = (int) val1;
            int value2 = (int) val2;

            ByteUtils.writeIntLittleEndian(value1, data, 0);
            ByteUtils.writeIntLittleEndian(value2, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(61, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * The 9-byte form of command 61. isLocked fills byte 8, after the two passwords.
     */
    @Override
    @Deprecated
    public int kill(@NonNull String killPassword, @NonNull String accessPassword, boolean isLocked) {
        LogUtil.log(3, true, TAG, "kill() killpassword=**** accessPassword=**** enableSelection=" + isLocked);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(killPassword)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return -3;
        }

        byte[] data = new byte[9];

        data[8] = (byte) (isLocked ? 1 : 0);

        try {
            long val1 = Long.parseLong(killPassword, 16);
            long val2 = Long.parseLong(accessPassword, 16);
            int value1 = (int) val1;
            int value2 = (int) val2;

            ByteUtils.writeIntLittleEndian(value1, data, 0);
            ByteUtils.writeIntLittleEndian(value2, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(61, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 62 with two 16-bit values parsed from exactly four hex characters each and written
     * little-endian. For example, mask "00C0" with action "0080" sends C0 00 80 00. Non-hex text
     * throws inside the try and returns -1, not -3.
     */
    @Override
    public int lock(@NonNull String mask, @NonNull String action) {
        LogUtil.log(3, true, TAG, String.format("lock() lockMask=%s action=%s", mask, action));

        if (!isConnectedAndReady()) {
            return -1;
        }

        if ((mask == null) || (mask.length() != 4)) {
            LogUtil.log(0, true, TAG, "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");
            return -3;
        }

        if ((action == null) || (action.length() != 4)) {
            LogUtil.log(0, true, TAG, "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");
            return -3;
        }

        byte[] data = new byte[4];

        try {
            short value1 = (short) Integer.parseInt(mask, 16);
            short value2 = (short) Integer.parseInt(action, 16);

            ByteUtils.writeShortLittleEndian(value1, data, 0);
            ByteUtils.writeShortLittleEndian(value2, data, 2);

            RemotePacket packet = RemotePacket.makeCommandPacket(62, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 62 with the access password appended at 4..7, giving an 8-byte payload.
     */
    @Override
    @Deprecated
    public int lock(@NonNull String mask, @NonNull String action, @NonNull String password) {
        LogUtil.log(3, true, TAG, "lock() lockMask=" + mask + " action=" + action + " accessPassword=****");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if ((mask == null) || (mask.length() != 4)) {
            LogUtil.log(0, true, TAG, "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");
            return -3;
        }

        if ((action == null) || (action.length() != 4)) {
            LogUtil.log(0, true, TAG, "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] data = new byte[8];

        try {
            short value1 = (short) Integer.parseInt(mask, 16);
            short value2 = (short) Integer.parseInt(action, 16);
            long val1 = Long.parseLong(password, 16);
            int value3 = (int) val1;

            ByteUtils.writeShortLittleEndian(value1, data, 0);
            ByteUtils.writeShortLittleEndian(value2, data, 2);
            ByteUtils.writeIntLittleEndian(value3, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(62, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * The 9-byte form of command 62. isLocked sits at byte 8, after mask, action and password.
     */
    @Override
    @Deprecated
    public int lock(@NonNull String mask, @NonNull String action, @NonNull String password, boolean isLocked) {
        LogUtil.log(3, true, TAG, "lock() lockMask=" + mask + " action=" + action + " accessPassword=**** enableSelection=" + isLocked);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if ((mask == null) || (mask.length() != 4)) {
            LogUtil.log(0, true, TAG, "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");
            return -3;
        }

        if ((action == null) || (action.length() != 4)) {
            LogUtil.log(0, true, TAG, "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] data = new byte[9];
        data[8] = (byte) (isLocked ? 1 : 0);

        try {
            short value1 = (short) Integer.parseInt(mask, 16);
            short value2 = (short) Integer.parseInt(action, 16);
            long val1 = Long.parseLong(password, 16);
            int value3 = (int) val1;

            ByteUtils.writeShortLittleEndian(value1, data, 0);
            ByteUtils.writeShortLittleEndian(value2, data, 2);
            ByteUtils.writeIntLittleEndian(value3, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(62, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }


    /**
     * Command 63. Unlike blockErase and the older writes, the offset is always 2 little-endian
     * bytes, whatever getSendCount reports. Example: bank 1, offset 2, length 6 sends 01 02 00 06.
     * A length of 0 passes the checks.
     */
    @Override
    public int read(int bank, int offset, int length) {
        LogUtil.log(3, true, TAG, "read() bank=" + bank + " startLocation=" + offset + " length=" + length);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if ((offset < 0) || (offset > 65535)) {
            return -3;
        }

        if ((length < 0) || (length > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        byte[] data = new byte[4];

        data[0] = (byte) bank;
        data[3] = (byte) length;

        try {
            ByteUtils.writeShortLittleEndian((short) offset, data, 1);

            RemotePacket packet = RemotePacket.makeCommandPacket(63, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 63 with the access password at 4..7, after bank, offset and length.
     */
    @Override
    @Deprecated
    public int read(int bank, int offset, int length, @NonNull String password) {
        LogUtil.log(3, true, TAG, "read() bank=" + bank + " startLocation=" + offset + " length=" + length + " accessPassword=****");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if ((offset < 0) || (offset > 65535)) {
            return -3;
        }

        if ((length < 0) || (length > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] data = new byte[8];

        data[0] = (byte) bank;
        data[3] = (byte) length;

        try {
            long val = Long.parseLong(password, 16);
            int val2 = (int) val;

            ByteUtils.writeShortLittleEndian((short) offset, data, 1);
            ByteUtils.writeIntLittleEndian(val2, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(63, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * The 9-byte form of command 63, with isLocked at byte 8.
     */
    @Override
    @Deprecated
    public int read(int bank, int offset, int length, @NonNull String password, boolean isLocked) {
        LogUtil.log(3, true, TAG, "read() bank=" + bank + " startLocation=" + offset + " length=" + length + " accessPassword=**** enableSelection=" + isLocked);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(bank)) {
            return -3;
        }

        if ((offset < 0) || (offset > 65535)) {
            return -3;
        }

        if ((length < 0) || (length > MAX_BLOCK_READ_SIZE)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] data = new byte[9];

        data[0] = (byte) bank;
        data[3] = (byte) length;
        data[8] = (byte) (isLocked ? 1 : 0);

        try {
            long val = Long.parseLong(password, 16);
            int val2 = (int) val;

            ByteUtils.writeShortLittleEndian((short) offset, data, 1);
            ByteUtils.writeIntLittleEndian(val2, data, 4);

            RemotePacket packet = RemotePacket.makeCommandPacket(63, data);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int) response : -1;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 133 with no password. It needs getSendCount 2 or more, and while getSendCount is
     * below 5 the text is limited to 64 characters. The word pointer is always 2 bytes. As with
     * blockWrite, the characters of data are sent as they are.
     */
    @Override
    public int write(int dataBank, int wordPointer, @NonNull String data) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "write() " +
                "bank=" + dataBank +
                " startLocation=" + wordPointer +
                " data=" + data);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 2) {
            return -101;
        }

        if (!RfidUtil.isValidBank(dataBank)) {
            return -3;
        }

        if (wordPointer < 0x0 || wordPointer > 0xFFFF) {
            return -3;
        }

        if (data == null || data.length() == 0) {
            return -3;
        }

        boolean legacy = remoteController.getSendCount() < 5;

        if (legacy && data.length() > 64) {
            return -3;
        }

        byte[] dataBytes = data.getBytes();
        // Layout: bank (1 byte), word pointer (2 bytes), data
        byte[] writeData = new byte[dataBytes.length + 3];

        writeData[0] = (byte) dataBank;

        try {
            if (dataBytes.length > 0) {
                System.arraycopy(dataBytes, 0, writeData, 3, dataBytes.length);
            }
            ByteUtils.writeShortLittleEndian((short) wordPointer, writeData, 1);

            RemotePacket cmd = RemotePacket.makeCommandPacket(133, writeData);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        // The result comes from the stored reply fields after sendPacket returns. 0 means
        // success, otherwise the Integer in response is returned as the error code, and -1 when
        // there is none. These fields must hold the reply to the command just sent.
        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 64 with an access password. The word pointer is 2 bytes when getSendCount is 3 or
     * more and 1 byte otherwise, so pointers above 255 need the wider form. Only null data is
     * rejected, so an empty string is sent with no text bytes.
     */
    @Override
    @Deprecated
    public int write(int dataBank, int wordPointer, @NonNull String data, @NonNull String password) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "write() " +
                "bank=" + dataBank +
                " startLocation=" + wordPointer +
                " data=" + data +
                " accessPassword=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(dataBank)) {
            return -3;
        }

        // Newer protocol versions take a 2-byte word pointer
        boolean extendedAddr = remoteController.getSendCount() >= 3;

        if (wordPointer < 0x0 || ((wordPointer > 0xFF) && !extendedAddr) || wordPointer > 0xFFFF) {
            return -3;
        }

        if (data == null) {
            return -3;
        }

        boolean legacy = remoteController.getSendCount() < 5;

        if (legacy && data.length() > 64) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] dataBytes = data.getBytes();
        // The header is bank, pointer and password: 7 bytes with a 2-byte pointer, 6 with a 1-byte
        // one. The password sits at 3 or 2 accordingly, and the text follows.
        byte[] writeData = new byte[dataBytes.length + (extendedAddr ? 7 : 6)];

        writeData[0] = (byte) dataBank;

        try {
            if (extendedAddr) {
                ByteUtils.writeShortLittleEndian((short) wordPointer, writeData, 1);
            } else {
                writeData[1] = (byte) wordPointer;
            }

            if (dataBytes.length > 0) {
                System.arraycopy(dataBytes, 0, writeData, (extendedAddr ? 7 : 6), dataBytes.length);
            }

            long passwordLong = Long.parseLong(password, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, (extendedAddr ? 3 : 2));

            RemotePacket cmd = RemotePacket.makeCommandPacket(64, writeData);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Same command 64 with useSelectOnly placed after the password, at byte 7 with the wide
     * pointer and 6 with the narrow one. The text then starts one byte later.
     */
    @Override
    @Deprecated
    public int write(int dataBank, int wordPointer, @NonNull String data, @NonNull String password, boolean useSelectOnly) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "write() " +
                "bank=" + dataBank +
                " startLocation=" + wordPointer +
                " data=" + data +
                " accessPassword=********" +
                " enableSelection=" + useSelectOnly);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidBank(dataBank)) {
            return -3;
        }

        // Newer protocol versions take a 2-byte word pointer
        boolean extendedAddr = remoteController.getSendCount() >= 3;

        if (wordPointer < 0x0 || ((wordPointer > 0xFF) && !extendedAddr) || wordPointer > 0xFFFF) {
            return -3;
        }

        if (data == null) {
            return -3;
        }

        boolean legacy = remoteController.getSendCount() < 5;

        if (legacy && data.length() > 64) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        byte[] dataBytes = data.getBytes();
        byte[] writeData = new byte[dataBytes.length + (extendedAddr ? 8 : 7)];

        writeData[0] = (byte) dataBank;

        try {
            if (extendedAddr) {
                ByteUtils.writeShortLittleEndian((short) wordPointer, writeData, 1);
                writeData[7] = (byte) (useSelectOnly ? 0x01 : 0x00);
            } else {
                writeData[1] = (byte) wordPointer;
                writeData[6] = (byte) (useSelectOnly ? 0x01 : 0x00);
            }

            if (dataBytes.length > 0) {
                System.arraycopy(dataBytes, 0, writeData, (extendedAddr ? 8 : 7), dataBytes.length);
            }

            long passwordLong = Long.parseLong(password, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, (extendedAddr ? 3 : 2));

            RemotePacket cmd = RemotePacket.makeCommandPacket(64, writeData);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Sends the new access password, parsed from hex, as 4 little-endian bytes. The parameter
     * holds the password despite its name, so "12345678" goes out as 78 56 34 12.
     */
    @Override
    public int writeAccessPassword(@NonNull String epc) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeAccessPassword() " +
                "data=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(epc)) {
            return -3;
        }

        byte[] writeData = new byte[4];

        try {
            long passwordLong = Long.parseLong(epc, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 0);

            // Command 65 is also sent by both writeAccessPassword forms. Only the payload length differs:
            // 4, 8 or 9 bytes.
            RemotePacket cmd = RemotePacket.makeCommandPacket(65, writeData);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Sends the new password at 0..3 and the current access password at 4..7. An invalid new
     * password returns -3, but an invalid access password returns 4, so the two rejections come
     * back with different codes.
     */
    @Override
    @Deprecated
    public int writeAccessPassword(@NonNull String userData, @NonNull String accessPassword) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeAccessPassword() " +
                "data=********" +
                " accessPassword=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(userData)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            // This rejection returns positive 4, where the other argument checks in this class
            // return -3.
            return 4;
        }

        byte[] writeData = new byte[8];

        try {
            long dataLong = Long.parseLong(userData, 16);
            long passwordLong = Long.parseLong(accessPassword, 16);

            ByteUtils.writeIntLittleEndian((int) dataLong, writeData, 0);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 4);

            RemotePacket cmd = RemotePacket.makeCommandPacket(65, writeData);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));

    }

    /**
     * The 9-byte form of command 65. useSelectOnly fills byte 8, and the same split between -3 and
     * 4 applies to invalid passwords.
     */
    @Override
    @Deprecated
    public int writeAccessPassword(@NonNull String userData, @NonNull String accessPassword, boolean useSelectOnly) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeAccessPassword() " +
                "data=********" +
                " accessPassword=********" +
                " enableSelection=" + useSelectOnly);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(userData)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        byte[] writeData = new byte[9];
        writeData[8] = (byte) (useSelectOnly ? 0x01 : 0x00);

        try {
            long dataLong = Long.parseLong(userData, 16);
            long passwordLong = Long.parseLong(accessPassword, 16);

            ByteUtils.writeIntLittleEndian((int) dataLong, writeData, 0);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 4);

            RemotePacket cmd = RemotePacket.makeCommandPacket(65, writeData);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 66 with the new kill password as 4 little-endian bytes. The parameter carries the
     * password even though it is named tid.
     */
    @Override
    public int writeKillPassword(@NonNull String tid) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeKillPassword() data=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(tid)) {
            return -3;
        }

        byte[] writeData = new byte[4];

        try {
            long passwordLong = Long.parseLong(tid, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 0);

            // Command 66 is shared with both writeKillPassword forms, told apart by a payload of 4, 8 or
            // 9 bytes.
            RemotePacket cmd = RemotePacket.makeCommandPacket(66, writeData);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 66 with the new kill password at 0..3 and the access password at 4..7. As with
     * writeAccessPassword, an invalid access password gives 4 rather than -3.
     */
    @Override
    @Deprecated
    public int writeKillPassword(@NonNull String password, @NonNull String accessPassword) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeKillPassword() " +
                "data=********" +
                " accessPassword=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        byte[] writeData = new byte[8];

        try {
            long dataLong = Long.parseLong(password, 16);
            long passwordLong = Long.parseLong(accessPassword, 16);

            ByteUtils.writeIntLittleEndian((int) dataLong, writeData, 0);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 4);

            RemotePacket cmd = RemotePacket.makeCommandPacket(66, writeData);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * The 9-byte form of command 66, with useSelectOnly at byte 8.
     */
    @Override
    @Deprecated
    public int writeKillPassword(@NonNull String password, @NonNull String accessPassword, boolean useSelectOnly) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeKillPassword() " +
                "data=********" +
                " accessPassword=********" +
                " enableSelection=" + useSelectOnly);

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(password)) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(accessPassword)) {
            return 4;
        }

        byte[] writeData = new byte[9];
        writeData[8] = (byte) (useSelectOnly ? 0x01 : 0x00);

        try {
            long dataLong = Long.parseLong(password, 16);
            long passwordLong = Long.parseLong(accessPassword, 16);

            ByteUtils.writeIntLittleEndian((int) dataLong, writeData, 0);
            ByteUtils.writeIntLittleEndian((int) passwordLong, writeData, 4);

            RemotePacket cmd = RemotePacket.makeCommandPacket(66, writeData);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 67. The baud rate is the Integer reply, returned without checking succeeded.
     */
    @Override
    public int getBaudrate() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getBaudrate()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(67, null);
        if (cmd != null) {
            sendPacket(cmd);
        } else {
            return -1;
        }

        return ((response != null) ? ((int) response) : -1);
    }

    /**
     * Accepts only a value found in ConfigUtil's supported list. Anything else returns -3 without
     * sending. The accepted rate goes out as command 68 in 4 little-endian bytes, so 115200
     * becomes 00 C2 01 00.
     */
    @Override
    public int setBaudrate(int baudrate) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setBaudrate() baudrate=" + baudrate);

        if (!isConnectedAndReady()) {
            return -1;
        }

        int[] baudrateList = ConfigUtil.getRfidSerialPortSupportedBaudrateList();

        boolean valid = false;
        for (int iBaudrate : baudrateList) {
            if (iBaudrate == baudrate) {
                valid = true;
                break;
            }
        }

        if (!valid) {
            return -3;
        }

        byte[] baudrateBytes = new byte[4];

        try {
            ByteUtils.writeIntLittleEndian(baudrate, baudrateBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(68, baudrateBytes);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 69. The array is parsed from the reply bytes only on a successful reply with a
     * payload; every other outcome gives null.
     */
    @Override
    @Nullable
    public ChannelInfo[] getChannelInfo() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getChanneInfo()");

        if (!isConnectedAndReady()) {
            return null;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(69, null);
        if (cmd != null) {
            sendPacket(cmd);
        } else {
            return null;
        }

        if (succeeded) {
            if (response != null) {
                return ChannelInfo.parseArraysFrom((byte[]) response);
            }
        }

        return null;
    }

    /**
     * Command 70 carrying ChannelInfo.toBytes of the whole array. A null array returns -1, not the
     * -3 other argument checks use.
     */
    @Override
    public int setChannelInfo(@NonNull ChannelInfo channelInfo[]) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setChannelInfo()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (channelInfo == null) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "channelInfo is null!");
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(70, ChannelInfo.toBytes(channelInfo));
        if (cmd != null) {
            sendPacket(cmd);
        } else {
            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 77. On success the first 4 reply bytes are read little-endian and formatted as eight
     * upper-case hex digits, so 78 56 34 12 becomes "12345678". A payload that is missing, not a
     * byte[], or too short throws inside the try and yields ERROR_STR.
     */
    @Override
    @NonNull
    public String getAccessPassword() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAccessPassword()");

        if (!isConnectedAndReady()) {
            return RfidResult.ERROR_STR;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(77, null);
        if (cmd != null) {
            sendPacket(cmd);
        } else {
            return RfidResult.ERROR_STR;
        }

        if (succeeded) {
            try {
                int accessPassword = ByteUtils.readIntLittleEndian((byte[]) response, 0);
                return String.format("%08X", accessPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return RfidResult.ERROR_STR;
    }

    /**
     * Command 78 with the new access password as 4 little-endian bytes. The parameter holds the
     * password despite its name.
     */
    @Override
    public int setAccessPassword(@NonNull String firmwareName) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setAccessPassword() password=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(firmwareName)) {
            return -3;
        }

        byte[] passwordBytes = new byte[4];

        try {
            long passwordLong = Long.parseLong(firmwareName, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, passwordBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(78, passwordBytes);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 79. The reply is decoded the same way as in getAccessPassword: 4 little-endian bytes
     * formatted as "%08X", so a negative int prints as its two's-complement hex.
     */
    @Override
    @NonNull
    public String getKillPassword() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getKillPassword()");

        if (!isConnectedAndReady()) {
            return RfidResult.ERROR_STR;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(79, null);
        if (cmd != null) {
            sendPacket(cmd);
        } else {
            return RfidResult.ERROR_STR;
        }

        if (succeeded) {
            try {
                int killPassword = ByteUtils.readIntLittleEndian((byte[]) response, 0);
                return String.format("%08X", killPassword);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return RfidResult.ERROR_STR;
    }

    /**
     * Command 80 with the kill password as 4 little-endian bytes. The parameter named serialNumber
     * carries the password.
     */
    @Override
    public int setKillPassword(@NonNull String serialNumber) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setKillPassword() password=********");

        if (!isConnectedAndReady()) {
            return -1;
        }

        if (!RfidUtil.isValidPassword(serialNumber)) {
            return -3;
        }

        byte[] passwordBytes = new byte[4];

        try {
            long passwordLong = Long.parseLong(serialNumber, 16);
            ByteUtils.writeIntLittleEndian((int) passwordLong, passwordBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(80, passwordBytes);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 81. On success the raw reply is handed to ProtocolScheduler.parseFrom; otherwise the
     * result is null.
     */
    @Override
    @Nullable
    public ProtocolScheduler getProtocolSchedulerConfiguration() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getProtocolSchedulerConfiguration()");

        if (!isConnectedAndReady()) {
            return null;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(81, null);
        if (cmd != null) {
            sendPacket(cmd);
        } else {
            return null;
        }

        if (succeeded) {
            return ProtocolScheduler.parseFrom((byte[]) response);
        }

        return null;
    }

    /**
     * Command 82. The Integer reply is returned as is, and -1 means no payload.
     */
    @Override
    public int getTxOnTime() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTxOnTime()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(82, null);
        if (cmd != null) {
            sendPacket(cmd);
        } else {
            return -1;
        }

        return ((response != null) ? ((int) response) : -1);
    }

    /**
     * Command 83 with the time as a 4-byte little-endian int and no range check.
     */
    @Override
    public int setTxOnTime(int txOnTime) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setTxOnTime() txOnTime=" + txOnTime);

        if (!isConnectedAndReady()) {
            return -1;
        }

        byte[] txOnTimeBytes = new byte[4];

        try {
            ByteUtils.writeIntLittleEndian(txOnTime, txOnTimeBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(83, txOnTimeBytes);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 84. The value is taken from the Integer reply without checking succeeded.
     */
    @Override
    public int getTxOffTime() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTxOffTime()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(84, null);
        if (cmd != null) {
            sendPacket(cmd);
        } else {
            return -1;
        }

        return ((response != null) ? ((int) response) : -1);
    }

    /**
     * Command 85 with the time as 4 little-endian bytes.
     */
    @Override
    public int setTxOffTime(int txOffTime) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setTxOffTime() txOffTime=" + txOffTime);

        if (!isConnectedAndReady()) {
            return -1;
        }

        byte[] txOffTimeBytes = new byte[4];

        try {
            ByteUtils.writeIntLittleEndian(txOffTime, txOffTimeBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(85, txOffTimeBytes);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 86. The Integer reply is returned as the overhead time.
     */
    @Override
    public int getTxOnOverheadTime() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTxOnOverheadTime()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(86, null);
        if (cmd != null) {
            sendPacket(cmd);
        } else {
            return -1;
        }

        return ((response != null) ? ((int) response) : -1);
    }

    /**
     * Command 87 with 4 little-endian bytes. For example, 10 is sent as 0A 00 00 00.
     */
    @Override
    public int setTxOnOverheadTime(int txOnOverheadTimeMs) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setTxOnOverheadTime() txOnOverheadTime=" + txOnOverheadTimeMs);

        if (!isConnectedAndReady()) {
            return -1;
        }

        byte[] txOnOverheadTimeBytes = new byte[4];

        try {
            ByteUtils.writeIntLittleEndian(txOnOverheadTimeMs, txOnOverheadTimeBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(87, txOnOverheadTimeBytes);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 88. The Integer reply is returned without checking succeeded.
     */
    @Override
    public int getTxOffOverheadTime() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTxOffOverheadTime()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(88, null);
        if (cmd != null) {
            sendPacket(cmd);
        } else {
            return -1;
        }

        return ((response != null) ? ((int) response) : -1);
    }

    /**
     * Command 89 with the value as a 4-byte little-endian int.
     */
    @Override
    public int setTxOffOverheadTime(int txOffOverheadTimeMs) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setTxOffOverheadTime() txOffOverheadTime=" + txOffOverheadTimeMs);

        if (!isConnectedAndReady()) {
            return -1;
        }

        byte[] txOffOverheadTimeMsBytes = new byte[4];

        try {
            ByteUtils.writeIntLittleEndian(txOffOverheadTimeMs, txOffOverheadTimeMsBytes, 0);

            RemotePacket cmd = RemotePacket.makeCommandPacket(89, txOffOverheadTimeMsBytes);
            if (cmd != null) {
                sendPacket(cmd);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();

            return -1;
        }

        return (succeeded ? 0 : ((response != null) ? ((int) response) : -1));
    }

    /**
     * Command 90. The adjust time is the Integer reply, and -1 means no payload.
     */
    @Override
    public int getAdjustCarrierTime() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAdjustCarrierTime()");

        if (!isConnectedAndReady()) {
            return -1;
        }

        RemotePacket cmd = RemotePacket.makeCommandPacket(90, null);
        if (cmd != null) {
            sendPacket(cmd);
        } else {
            return -1;
        }

        return ((response != null) ? ((int) response) : -1);
    }

    /**
     * Command 91 with 4 little-endian bytes. An exception from the byte writer or the reply cast
     * falls through to -1.
     */
    @Override
    public int setAdjustCarrierTime(int adjustTime) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setAdjustCarrierTime() adjustTime=").append(adjustTime).toString());
        if (!isConnectedAndReady()) return -1;

        byte[] payload = new byte[4];
        try {
            ByteUtils.writeIntLittleEndian(adjustTime, payload, 0);
            RemotePacket pkt = RemotePacket.makeCommandPacket(91, payload);
            if (pkt == null) return -1;

            sendPacket(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 94, which is not numbered next to its setter 95. The Integer reply is returned as
     * is.
     */
    @Override
    public int getLbtFallbackTime() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getLbtFallbackTime()");
        if (!isConnectedAndReady()) return -1;

        RemotePacket pkt = RemotePacket.makeCommandPacket(94, null);
        if (pkt == null) return -1;

        sendPacket(pkt);

        return response != null ? (int) response : -1;
    }

    /**
     * Command 95 with the fallback time as 4 little-endian bytes.
     */
    @Override
    public int setLbtFallbackTime(int fallbackTime) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setLbtFallbackTime() fallbackTime=").append(fallbackTime).toString());
        if (!isConnectedAndReady()) return -1;

        byte[] payload = new byte[4];
        try {
            ByteUtils.writeIntLittleEndian(fallbackTime, payload, 0);
            RemotePacket pkt = RemotePacket.makeCommandPacket(95, payload);
            if (pkt == null) return -1;

            sendPacket(pkt);
            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 92 with no payload. The per-port overload below sends the same command with one
     * byte.
     */
    @Override
    public int getInventoryCount() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getInventoryCount()");
        if (!isConnectedAndReady()) return -1;

        RemotePacket pkt = RemotePacket.makeCommandPacket(92, null);
        if (pkt == null) return -1;

        sendPacket(pkt);
        return response != null ? (int) response : -1;
    }

    /**
     * Needs getSendCount 4 or more (else -101) and a port in 0..7 (else -3). The count comes from
     * the Integer reply without checking succeeded.
     */
    @Override
    public int getInventoryCount(int port) {
        LogUtil.log(3, true, "ReaderRemoteDevice", new StringBuilder("getInventoryCount() port=").append(port).toString());
        if (!isConnectedAndReady()) return -1;
        if (remoteController.getSendCount() < 4) return -101;

        if (port < 0 || port > 7) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid antenna port number!");
            return -3;
        }

        byte[] payload = new byte[1];
        payload[0] = (byte) port;

        // Uses the same command 92 as getInventoryCount; only the one-byte payload differs from the empty
        // one.
        RemotePacket pkt = RemotePacket.makeCommandPacket(92, payload);
        if (pkt == null) return -1;

        sendPacket(pkt);
        return response != null ? (int) response : -1;
    }

    /**
     * Command 93 with the count as a 4-byte little-endian int and no range check.
     */
    @Override
    public int setInventoryCount(int inventoryCount) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setInventoryCount() inventoryCount=").append(inventoryCount).toString());
        if (!isConnectedAndReady()) return -1;

        byte[] payload = new byte[4];
        try {
            ByteUtils.writeIntLittleEndian(inventoryCount, payload, 0);
            RemotePacket pkt = RemotePacket.makeCommandPacket(93, payload);
            if (pkt == null) return -1;

            sendPacket(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * The count fills bytes 0..3 and the port goes in byte 4, so port 1 with count 5 sends 05 00
     * 00 00 01. This form gates on isRemoteReady only, so it can send before connect has
     * succeeded.
     */
    @Override
    public int setInventoryCount(int port, int inventoryCount) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setInventoryCount() port=").append(port).append(" inventoryCount=").append(inventoryCount)
                .toString());
        if (!isRemoteReady()) return -1;
        if (remoteController.getSendCount() < 4) return -101;

        if (port < 0 || port > 7) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid antenna port number!");
            return -3;
        }

        byte[] payload = new byte[5];
        payload[4] = (byte) port;
        try {
            ByteUtils.writeIntLittleEndian(inventoryCount, payload, 0);
            // Shares command 93 with setInventoryCount; only the payload length differs, 5 bytes here
            // against 4.
            RemotePacket pkt = RemotePacket.makeCommandPacket(93, payload);
            if (pkt == null) return -1;

            sendPacket(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 96. A LbtConfiguration is parsed only from a successful reply that carries a
     * payload; every other outcome returns null.
     */
    @Override
    @Nullable
    public LbtConfiguration getLbtConfiguration() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getLbtConfiguration()");
        if (!isRemoteReady()) return null;

        RemotePacket pkt = RemotePacket.makeCommandPacket(96, null);
        if (pkt == null) return null;

        sendPacket(pkt);

        if (succeeded) {
            return response != null ? LbtConfiguration.parseFrom((byte[]) response) : null;
        }

        return null;
    }

    /**
     * Command 97 carrying lbtConfiguration.toBytes(). A null argument returns -1, not -3.
     */
    @Override
    public int setLbtConfiguration(@NonNull LbtConfiguration lbtConfiguration) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setLbtConfiguration() lbtConfiguration=").append(lbtConfiguration).toString());
        if (!isRemoteReady()) return -1;

        if (lbtConfiguration == null) return -1;

        RemotePacket pkt = RemotePacket.makeCommandPacket(97, lbtConfiguration.toBytes());
        if (pkt == null) return -1;

        sendPacket(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    /**
     * Command 98. The state is the Integer reply, returned without checking succeeded.
     */
    @Override
    public int getSelectionMaskState() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getSelectionMaskState()");
        if (!isRemoteReady()) return -1;

        RemotePacket pkt = RemotePacket.makeCommandPacket(98, null);
        if (pkt == null) return -1;

        sendPacket(pkt);

        return response != null ? (int) response : -1;
    }

    /**
     * Command 99 with one byte, 0 or 1.
     */
    @Override
    public int setSelectionMaskState(int selection) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setSelectionMaskState() selection=").append(selection).toString());
        if (!isRemoteReady()) return -1;

        if (selection < 0 || selection > 1) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "selection range = ON or OFF");
            return -3;
        }

        byte[] payload = new byte[1];
        payload[0] = (byte) selection;

        RemotePacket pkt = RemotePacket.makeCommandPacket(99, payload);
        if (pkt == null) return -1;

        sendPacket(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    /**
     * Command 100. On success the reply bytes go to EpcMatch.parseFrom, whether or not a payload
     * arrived; a failed reply gives null.
     */
    @Override
    @Nullable
    public EpcMatch getEpcMatch() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getEpcMatch()");
        if (!isRemoteReady()) return null;

        RemotePacket pkt = RemotePacket.makeCommandPacket(100, null);
        if (pkt == null) return null;

        sendPacket(pkt);

        return succeeded ? EpcMatch.parseFrom((byte[]) response) : null;
    }

    /**
     * Command 101. A null argument is replaced by a new EpcMatch, and its bytes are sent instead.
     */
    @Override
    public int setEpcMatch(@Nullable EpcMatch epcMatch) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setEpcMatch() epcMatch=").append(epcMatch).toString());
        if (!isRemoteReady()) return -1;

        if (epcMatch == null) {
            epcMatch = new EpcMatch();
        }

        RemotePacket pkt = RemotePacket.makeCommandPacket(101, epcMatch.toBytes());
        if (pkt == null) return -1;

        sendPacket(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    /**
     * Command 165 with no payload. It needs getSendCount 4 or more, otherwise -101.
     */
    @Override
    public int getAntennaPortCount() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAntennaPortCount()");
        if (!isRemoteReady()) return -1;
        if (remoteController.getSendCount() < 4) return -101;

        RemotePacket pkt = RemotePacket.makeCommandPacket(165, null);
        if (pkt == null) return -1;

        sendPacket(pkt);

        return response != null ? (int) response : -1;
    }

    /**
     * Command 166 with one port byte in 0..7. The Integer reply is returned without checking
     * succeeded.
     */
    @Override
    public int getAntennaPortState(int port) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("getAntennaPortState() port=").append(port).toString());
        if (!isRemoteReady()) return -1;
        if (remoteController.getSendCount() < 4) return -101;

        if (port < 0 || port > 7) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid antenna port number!");
            return -3;
        }

        byte[] payload = new byte[1];
        payload[0] = (byte) port;

        RemotePacket pkt = RemotePacket.makeCommandPacket(166, payload);
        if (pkt == null) return -1;

        sendPacket(pkt);

        return response != null ? (int) response : -1;
    }

    /**
     * Command 167 with two bytes: port (0..7), then state (0 or 1). For example, port 3 off sends
     * 03 00.
     */
    @Override
    public int setAntennaPortState(int port, int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("setAntennaPortState() port=").append(port).append(" state=").append(state).toString());
        if (!isRemoteReady()) return -1;
        if (remoteController.getSendCount() < 4) return -101;

        if (port < 0 || port > 7) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Invalid antenna port number!");
            return -3;
        }
        if (state < 0 || state > 1) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] payload = new byte[2];
        payload[0] = (byte) port;
        payload[1] = (byte) state;

        RemotePacket pkt = RemotePacket.makeCommandPacket(167, payload);
        if (pkt == null) return -1;

        sendPacket(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    /**
     * Command 103 with one byte: 1 to enable, 0 to disable.
     */
    @Override
    public int Rfmicron_enableContinuousCarrier(boolean enabled) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Rfmicron_enableContinuousCarrier() enabled=").append(enabled).toString());
        if (!isRemoteReady()) return -1;

        byte[] payload = new byte[1];
        payload[0] = (byte) (enabled ? 1 : 0);
        RemotePacket pkt = RemotePacket.makeCommandPacket(103, payload);
        if (pkt == null) return -1;

        sendPacket(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    /**
     * Command 104 with 9 bytes: wordPointer as a 4-byte little-endian int, one byte holding the
     * single hex digit in payload, then the password at 5..8. wordPointer must be even and
     * non-negative. Example: (4, "A", "12345678") sends 04 00 00 00 0A 78 56 34 12.
     */
    @Override
    public int Fujitsu_changeWordLock(int wordPointer, @NonNull String payload, @NonNull String accessPassword) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeWordLock() wordPtr=").append(wordPointer).append(" payload=").append(payload)
                .append(" password=****").toString());
        if (!isRemoteReady()) return -1;

        if (wordPointer < 0 || wordPointer % 2 != 0) return -3;
        if (payload == null || payload.length() != 1) return -3;
        if (!RfidUtil.isValidPassword(accessPassword)) return -3;

        int _payload = 0;
        try {
            _payload = Integer.valueOf(payload, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] buffer = new byte[9];

        try {
            ByteUtils.writeIntLittleEndian(wordPointer, buffer, 0);

            buffer[4] = (byte) _payload;

            ByteUtils.writeIntLittleEndian((int) Long.parseLong(accessPassword, 16), buffer, 5);

            RemotePacket pkt = RemotePacket.makeCommandPacket(104, buffer);
            if (pkt == null) return -1;

            sendPacket(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 104 with enableSelection appended as byte 9, making 10 bytes.
     */
    @Override
    public int Fujitsu_changeWordLock(int wordPointer, @NonNull String payload, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeWordLock() wordPtr=").append(wordPointer).append(" payload=").append(payload)
                .append(" password=****").append(" enableSelection=").append(enableSelection).toString());
        if (!isRemoteReady()) return -1;

        if (wordPointer < 0 || wordPointer % 2 != 0) return -3;
        if (payload == null || payload.length() != 1) return -3;
        if (!RfidUtil.isValidPassword(accessPassword)) return -3;

        int _payload = 0;
        try {
            _payload = Integer.valueOf(payload, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] buffer = new byte[10];

        try {
            ByteUtils.writeIntLittleEndian(wordPointer, buffer, 0);

            buffer[4] = (byte) _payload;

            ByteUtils.writeIntLittleEndian((int) Long.parseLong(accessPassword, 16), buffer, 5);

            buffer[9] = (byte) (enableSelection ? 1 : 0);

            RemotePacket pkt = RemotePacket.makeCommandPacket(104, buffer);
            if (pkt == null) return -1;

            sendPacket(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 105. The two 4-character hex strings are joined into one 32-bit value, so "FFFF"
     * with "0001" gives 0xFFFF0001, sent little-endian as 01 00 FF FF at bytes 1..4. The block
     * group, 0..15, is byte 0, and the password fills 5..8. A non-hex string returns -3 before
     * anything is built.
     */
    @Override
    public int Fujitsu_changeBlockLock(int blockGroupNumber, @NonNull String userExtension, @NonNull String memLock, @NonNull String accessPassword) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeBlockLock() blockGroupPtr=").append(blockGroupNumber).append(" mask=").append(userExtension)
                .append(" action=").append(memLock).append(" password=****").toString());
        if (!isRemoteReady()) return -1;

        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;
        if (userExtension == null || userExtension.length() != 4) return -3;
        if (memLock == null || memLock.length() != 4) return -3;
        if (!RfidUtil.isValidPassword(accessPassword)) return -3;

        int _payload = 0;
        try {
            _payload = (int) Long.parseLong(String.valueOf(userExtension) + memLock, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] buffer = new byte[9];

        try {
            buffer[0] = (byte) blockGroupNumber;

            ByteUtils.writeIntLittleEndian(_payload, buffer, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(accessPassword, 16), buffer, 5);

            RemotePacket pkt = RemotePacket.makeCommandPacket(105, buffer);
            if (pkt == null) return -1;

            sendPacket(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 105 with enableSelection at byte 9.
     */
    @Override
    public int Fujitsu_changeBlockLock(int blockGroupNumber, @NonNull String userExtension, @NonNull String memLock, @NonNull String accessPassword, boolean enableSelection) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeBlockLock() blockGroupPtr=").append(blockGroupNumber).append(" mask=").append(userExtension)
                .append(" action=").append(memLock).append(" password=****").append(" enableSelection=").append(enableSelection)
                .toString());
        if (!isRemoteReady()) return -1;

        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;
        if (userExtension == null || userExtension.length() != 4) return -3;
        if (memLock == null || memLock.length() != 4) return -3;
        if (!RfidUtil.isValidPassword(accessPassword)) return -3;

        int _payload = 0;
        try {
            _payload = (int) Long.parseLong(String.valueOf(userExtension) + memLock, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] buffer = new byte[10];

        try {
            buffer[0] = (byte) blockGroupNumber;

            ByteUtils.writeIntLittleEndian(_payload, buffer, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(accessPassword, 16), buffer, 5);

            buffer[9] = (byte) (enableSelection ? 1 : 0);

            RemotePacket pkt = RemotePacket.makeCommandPacket(105, buffer);
            if (pkt == null) return -1;

            sendPacket(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 106 with one byte, the block group in 0..15. The result is the usual 0, code or -1
     * rather than the lock state itself.
     */
    @Override
    public int Fujitsu_readBlockLock(int blockGroupNumber) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_readBlockLock() blockGroupPtr=").append(blockGroupNumber).toString());
        if (!isRemoteReady()) return -1;

        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;

        byte[] buffer = new byte[1];
        buffer[0] = (byte) blockGroupNumber;

        RemotePacket pkt = RemotePacket.makeCommandPacket(106, buffer);
        if (pkt == null) return -1;

        sendPacket(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    /**
     * Same command 106 with a second byte for enableSelection.
     */
    @Override
    public int Fujitsu_readBlockLock(int blockGroupNumber, boolean enableSelection) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_readBlockLock() blockGroupPtr=").append(blockGroupNumber).append(" enableSelection=")
                .append(enableSelection).toString());
        if (!isRemoteReady()) return -1;

        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;

        byte[] buffer = new byte[2];
        buffer[0] = (byte) blockGroupNumber;
        buffer[1] = (byte) (enableSelection ? 1 : 0);

        RemotePacket pkt = RemotePacket.makeCommandPacket(106, buffer);
        if (pkt == null) return -1;

        sendPacket(pkt);

        return succeeded ? 0 : response != null ? (int) response : -1;
    }

    /**
     * Command 107 with 9 bytes: block group, new password at 1..4, old password at 5..8. Both
     * passwords are parsed as 32-bit hex and written little-endian.
     */
    @Override
    public int Fujitsu_changeAreaOrBlockGroupPassword(int blockGroupNumber, @NonNull String newPassword, @NonNull String oldPassword) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeAreaOrBlockGroupPassword() blockGroupPtr=").append(blockGroupNumber)
                .append(" newPassword=****").append(" password=****").toString());
        if (!isRemoteReady()) return -1;

        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;
        if (!RfidUtil.isValidPassword(newPassword)) return -3;
        if (!RfidUtil.isValidPassword(oldPassword)) return -3;

        byte[] buffer = new byte[9];

        try {
            buffer[0] = (byte) blockGroupNumber;

            ByteUtils.writeIntLittleEndian((int) Long.parseLong(newPassword, 16), buffer, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(oldPassword, 16), buffer, 5);

            RemotePacket pkt = RemotePacket.makeCommandPacket(107, buffer);
            if (pkt == null) return -1;

            sendPacket(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 107 with enableSelection as byte 9.
     */
    @Override
    public int Fujitsu_changeAreaOrBlockGroupPassword(int blockGroupNumber, @NonNull String newPassword, @NonNull String oldPassword, boolean enableSelection) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_changeAreaOrBlockGroupPassword() blockGroupPtr=").append(blockGroupNumber)
                .append(" newPassword=****").append(" password=****").append(" enableSelection=").append(enableSelection)
                .toString());
        if (!isRemoteReady()) return -1;

        if (blockGroupNumber < 0 || blockGroupNumber > 15) return -3;
        if (!RfidUtil.isValidPassword(newPassword)) return -3;
        if (!RfidUtil.isValidPassword(oldPassword)) return -3;

        byte[] buffer = new byte[10];

        try {
            buffer[0] = (byte) blockGroupNumber;

            ByteUtils.writeIntLittleEndian((int) Long.parseLong(newPassword, 16), buffer, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(oldPassword, 16), buffer, 5);

            buffer[9] = (byte) (enableSelection ? 1 : 0);

            RemotePacket pkt = RemotePacket.makeCommandPacket(107, buffer);
            if (pkt == null) return -1;

            sendPacket(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 108. bank must be 1..3, the word pointer even and non-negative, and the text a
     * non-empty multiple of 4 characters. The text is sent as its character bytes after a 5-byte
     * header.
     */
    @Override
    public int Fujitsu_burstWrite(int bank, int wordPointer, @NonNull String mAPGPO_K_Config) {
        LogUtil.log(3, true, "ReaderRemoteDevice",
                new StringBuilder("Fujitsu_burstWrite() bank=").append(bank).append(" wordPtr=").append(wordPointer)
                .append(" data=").append(mAPGPO_K_Config).toString());
        if (!isRemoteReady()) return -1;

        if (bank < 1 || bank > 3) return -3;
        if (wordPointer < 0 || wordPointer % 2 != 0) return -3;
        if (mAPGPO_K_Config == null || mAPGPO_K_Config.length() == 0) return -3;
        if (mAPGPO_K_Config.length() % 4 != 0) return -3;

        byte[] _config = mAPGPO_K_Config.getBytes();
        int _configLen = _config.length;
        byte[] buffer = new byte[_configLen + 5];

        // Layout: bank (1 byte), word pointer (4 bytes), data
        buffer[0] = (byte) bank;
        if (_configLen > 0) {
            System.arraycopy(_config, 0, buffer, 5, _configLen);
        }

        try {
            ByteUtils.writeIntLittleEndian(wordPointer, buffer, 1);

            RemotePacket pkt = RemotePacket.makeCommandPacket(108, buffer);
            if (pkt == null) return -1;

            sendPacket(pkt);

            return succeeded ? 0 : response != null ? (int) response : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 108. The flag byte sits at 5, between the pointer and the data, so the data
     * starts at 6 rather than 5.
     */
    @Override
    public int Fujitsu_burstWrite(int bank, int start, @NonNull String newData, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_burstWrite() bank=" + bank + " wordPtr=" + start + " data=" + newData + " enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        if (bank < 1 || bank > 3) {
            return -3;
        }

        if (start < 0 || start % 2 != 0) {
            return -3;    // negative value 또는 2의 배수가 아닌 경우
        }

        if (newData == null || newData.length() == 0 || newData.length() % 4 != 0) {
            return -3;    // NULL이거나 텍스트 길이가 0인 경우 또는 4의 배수가 아닌 경우
        }

        byte[] data = newData.getBytes();
        int dataLength = data.length;
        byte[] params = new byte[6 + dataLength];
        params[0] = (byte) bank;
        params[5] = (byte) ((changeTagMode) ? 0x01 : 0x00);
        if (dataLength > 0) {
            System.arraycopy(data, 0, params, 6, dataLength);
        }
        try {
            ByteUtils.writeIntLittleEndian(start, params, 1);
            RemotePacket packet = RemotePacket.makeCommandPacket(108, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 109 with 6 bytes: bank, wordCount as a 4-byte little-endian int, then ptr as one
     * byte. Both must be even and non-negative, and ptr must also be at most 0xFF. Example: (1, 4,
     * 2) sends 01 04 00 00 00 02.
     */
    @Override
    public int Fujitsu_burstErase(int bank, int wordCount, int ptr) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_burstErase() bank=" + bank + " wordPtr=" + wordCount + " count=" + ptr);

        if (!isRemoteReady()) {
            return -1;
        }

        if (bank < 1 || bank > 3) {
            return -3;
        }

        if (wordCount < 0 || wordCount % 2 != 0) {
            return -3;    // negative value 또는 2의 배수가 아닌 경우
        }

        if (ptr < 0 || ptr > 0xff || ptr % 2 != 0) {
            return -3;    // negative value 또는 2의 배수가 아닌 경우
        }

        byte[] params = new byte[6];
        params[0] = (byte) bank;
        params[5] = (byte) ptr;
        try {
            ByteUtils.writeIntLittleEndian(wordCount, params, 1);
            RemotePacket packet = RemotePacket.makeCommandPacket(109, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 109 with changeTagMode as byte 6.
     */
    @Override
    public int Fujitsu_burstErase(int bank, int wordCount, int ptr, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_burstErase() bank=" + bank + " wordPtr=" + wordCount + " count=" + ptr + " enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        if (bank < 1 || bank > 3) {
            return -3;
        }

        if (wordCount < 0 || wordCount % 2 != 0) {
            return -3;    // negative value 또는 2의 배수가 아닌 경우
        }

        if (ptr < 0 || ptr > 0xff || ptr % 2 != 0) {
            return -3;    // negative value 또는 2의 배수가 아닌 경우
        }

        byte[] params = new byte[7];
        params[0] = (byte) bank;
        params[5] = (byte) ptr;
        params[6] = (byte) ((changeTagMode) ? 0x01 : 0x00);
        try {
            ByteUtils.writeIntLittleEndian(wordCount, params, 1);
            RemotePacket packet = RemotePacket.makeCommandPacket(109, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 110. mask and read, four hex characters each, are joined into one 32-bit value at
     * bytes 1..4, after the 0..15 group byte. The password is at 5..8. Example: mask "00FF" with
     * read "0001" gives 0x00FF0001, sent as 01 00 FF 00.
     */
    @Override
    public int Fujitsu_areaReadLock(int group, @NonNull String mask, @NonNull String read, @NonNull String pwd) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaReadLock() areaGroupPtr=" + group + " mask=" + mask + " action=" + read + " password=****");

        if (!isRemoteReady()) {
            return -1;
        }

        if (group < 0 || group > 15) {
            return -3;
        }

        if (mask == null || mask.length() != 4) {
            return -3;
        }

        if (read == null || read.length() != 4) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(pwd)) {
            return -3;
        }

        int actionVal;
        try {
            actionVal = (int) Long.parseLong(mask + read, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] params = new byte[9];
        try {
            params[0] = (byte) group;
            ByteUtils.writeIntLittleEndian(actionVal, params, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(pwd, 16), params, 5);

            RemotePacket packet = RemotePacket.makeCommandPacket(110, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 110 with changeTagMode as byte 9.
     */
    @Override
    public int Fujitsu_areaReadLock(int group, @NonNull String mask, @NonNull String read, @NonNull String pwd, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaReadLock() areaGroupPtr=" + group + " mask=" + mask + " action=" + read + " password=****" +" enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        if (group < 0 || group > 15) {
            return -3;
        }

        if (mask == null || mask.length() != 4) {
            return -3;
        }

        if (read == null || read.length() != 4) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(pwd)) {
            return -3;
        }

        int actionVal;
        try {
            actionVal = (int) Long.parseLong(mask + read, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] params = new byte[10];
        try {
            params[0] = (byte) group;
            ByteUtils.writeIntLittleEndian(actionVal, params, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(pwd, 16), params, 5);
            params[9] = (byte) ((changeTagMode) ? 0x01 : 0x00);

            RemotePacket packet = RemotePacket.makeCommandPacket(110, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 111, built the same way as the read lock: group, joined mask and write value,
     * password.
     */
    @Override
    public int Fujitsu_areaWriteLock(int group, @NonNull String mask, @NonNull String write, @NonNull String pwd) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaWriteLock() areaGroupPtr=" + group + " mask=" + mask + " action=" + write + " password=****");

        if (!isRemoteReady()) {
            return -1;
        }

        if (group < 0 || group > 15) {
            return -3;
        }

        if (mask == null || mask.length() != 4) {
            return -3;
        }

        if (write == null || write.length() != 4) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(pwd)) {
            return -3;
        }

        int actionVal;
        try {
            actionVal = (int) Long.parseLong(mask + write, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] params = new byte[9];
        try {
            params[0] = (byte) group;
            ByteUtils.writeIntLittleEndian(actionVal, params, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(pwd, 16), params, 5);

            RemotePacket packet = RemotePacket.makeCommandPacket(111, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 111 with changeTagMode as byte 9.
     */
    @Override
    public int Fujitsu_areaWriteLock(int group, @NonNull String mask, @NonNull String write, @NonNull String pwd, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaWriteLock() areaGroupPtr=" + group + " mask=" + mask + " action=" + write + " password=****" + " enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        if (group < 0 || group > 15) {
            return -3;
        }

        if (mask == null || mask.length() != 4) {
            return -3;
        }

        if (write == null || write.length() != 4) {
            return -3;
        }

        if (!RfidUtil.isValidPassword(pwd)) {
            return -3;
        }

        int actionVal;
        try {
            actionVal = (int) Long.parseLong(mask + write, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] params = new byte[10];
        try {
            params[0] = (byte) group;
            ByteUtils.writeIntLittleEndian(actionVal, params, 1);
            ByteUtils.writeIntLittleEndian((int) Long.parseLong(pwd, 16), params, 5);
            params[9] = (byte) ((changeTagMode) ? 0x01 : 0x00);

            RemotePacket packet = RemotePacket.makeCommandPacket(111, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 112 with 3 bytes: the group, then the four hex characters of write as a 16-bit
     * little-endian value. "00F0" therefore sends group followed by F0 00.
     */
    @Override
    public int Fujitsu_areaWriteLockWithoutPassword(int group, @NonNull String write) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaWriteLockWithoutPassword() areaGroupPtr=" + group + " action=" + write);

        if (!isRemoteReady()) {
            return -1;
        }

        if (group < 0 || group > 15) {
            return -3;
        }

        if (write == null || write.length() != 4) {
            return -3;
        }

        int actionVal;
        try {
            actionVal = Integer.valueOf(write, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] params = new byte[3];
        try {
            params[0] = (byte) group;
            ByteUtils.writeShortLittleEndian((short) actionVal, params, 1);

            RemotePacket packet = RemotePacket.makeCommandPacket(112, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 112 with changeTagMode at byte 3. The flag is stored before the short is
     * written, which is safe because the two occupy different bytes.
     */
    @Override
    public int Fujitsu_areaWriteLockWithoutPassword(int group, @NonNull String write, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Fujitsu_areaWriteLockWithoutPassword() areaGroupPtr=" + group + " action=" + write +" enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        if (group < 0 || group > 15) {
            return -3;
        }

        if (write == null || write.length() != 4) {
            return -3;
        }

        int actionVal;
        try {
            actionVal = Integer.valueOf(write, 16);
        } catch (Exception e) {
            return -3;
        }

        byte[] params = new byte[4];
        try {
            params[0] = (byte) group;
            params[3] = (byte) ((changeTagMode) ? 0x01 : 0x00);
            ByteUtils.writeShortLittleEndian((short) actionVal, params, 1);

            RemotePacket packet = RemotePacket.makeCommandPacket(112, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 123 with one byte in 1..50. The log calls it a period.
     */
    @Override
    public int Longjing_ledTagSelect(int mask) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Longjing_ledTagSelect() period=" + mask);

        if (!isRemoteReady()) {
            return -1;
        }

        if (mask < 1 || mask > 50) {
            //-3, invalid argument: Range RFID.LedTriggerPeriod.MIN_PERIOD or RFID.LedTriggerPeriod.MAX_PERIOD
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.LedTriggerPeriod.MIN_PERIOD(1) or RFID.LedTriggerPeriod.MAX_PERIOD(50)");
            return -3;
        }

        byte[] params = new byte[1];
        try {
            params[0] = (byte) mask;

            RemotePacket packet = RemotePacket.makeCommandPacket(123, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same command 123 with a second byte for changeTagMode.
     */
    @Deprecated
    @Override
    public int Longjing_ledTagSelect(int mask, boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Longjing_ledTagSelect() period=" + mask + " enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        if (mask < 1 || mask > 50) {
            //-3, invalid argument: Range RFID.LedTriggerPeriod.MIN_PERIOD or RFID.LedTriggerPeriod.MAX_PERIOD
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.LedTriggerPeriod.MIN_PERIOD(1) or RFID.LedTriggerPeriod.MAX_PERIOD(50)");
            return -3;
        }

        byte[] params = new byte[2];
        try {
            params[0] = (byte) mask;
            params[1] = (byte) ((changeTagMode) ? 0x01 : 0x00);

            RemotePacket packet = RemotePacket.makeCommandPacket(123, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 126 with no payload. The result is only 0, a code or -1; any sensor data in the
     * reply is not returned.
     */
    @Override
    public int Emmicron_getSensorData() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Emmicron_getSensorData()");

        if (!isRemoteReady()) {
            return -1;
        }

        try {
            RemotePacket packet = RemotePacket.makeCommandPacket(126, null);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Deprecated
    @Override
    public int Emmicron_getSensorData(boolean changeTagMode) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "Emmicron_getSensorData() enableSelection=" + changeTagMode);

        if (!isRemoteReady()) {
            return -1;
        }

        // The same command 126 as Emmicron_getSensorData, but with a one-byte tag-mode flag as its
        // only parameter.
        byte[] params = new byte[1];
        try {
            params[0] = (byte) ((changeTagMode) ? 0x01 : 0x00);

            RemotePacket packet = RemotePacket.makeCommandPacket(126, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 121 with no payload. It gates on isRemoteReady only.
     */
    @Override
    public int loadRemoteInventoryData() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "loadRemoteInventoryData()");

        if (!isRemoteReady()) {
            return -1;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(121, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return succeeded ? 0 : ((response != null) ? (int) response :  -1);
    }

    /**
     * Command 131. It needs getSendCount of at least 1, so only a link reporting 0 gets -101.
     */
    @Override
    public int getRemoteInventoryBeepUniqueTagOnlyState() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "getRemoteInventoryBeepUniqueTagOnlyState()");

        if (!isRemoteReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 1) {
            return -101;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(131, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        // The response value is the state itself, so succeeded is not consulted here. A state of 0 is
        // returned as 0, and only a missing value gives -1.
        return (response != null) ? (int) response : -1;
    }

    /**
     * Command 132 with one byte, 0 or 1. The parameter named qValue carries that state.
     */
    @Override
    public int setRemoteInventoryBeepUniqueTagOnlyState(int qValue) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "setRemoteInventoryBeepUniqueTagOnlyState() state=" + qValue);

        if (!isRemoteReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 1) {
            return -101;
        }

        if (qValue < 0 || qValue > 1) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] params = new byte[1];
        params[0] = (byte) qValue;

        RemotePacket packet = RemotePacket.makeCommandPacket(132, params);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return succeeded ? 0 : ((response != null) ? (int) response :  -1);
    }

    /**
     * Command 137 with no payload. It returns 0 on success, not the suite itself, and the setter
     * reuses 137 with a one-byte payload.
     */
    @Override
    public int getCryptoSuite() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "getCryptoSuite()");

        if (!isRemoteReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 2) {
            return -101;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(137, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return succeeded ? 0 : ((response != null) ? (int) response :  -1);
    }

    /**
     * An identifier that RFID.CryptoSuite.valid rejects returns -101, the same code as the
     * getSendCount gate, rather than -3.
     */
    @Override
    public int setCryptoSuite(int csi) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "setCryptoSuite() csi=" + csi);

        if (!isRemoteReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 2) {
            return -101;
        }

        if (!RFID.CryptoSuite.valid(csi)) {
            return -101;
        }

        byte[] params = new byte[1];
        params[0] = (byte) csi;

        RemotePacket packet = RemotePacket.makeCommandPacket(137, params);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return succeeded ? 0 : ((response != null) ? (int) response :  -1);
    }

    /**
     * Command 138 with the index cast to one byte, so only its low 8 bits are sent (256 goes out
     * as 0). A successful reply is returned as a hex string; every failure gives null.
     */
    @Override
    @Nullable
    public String getEncryptionKey(int index) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "getEncryptionKey() index=" + index);

        if (!isRemoteReady()) {
            return null;
        }

        if (remoteController.getSendCount() < 2) {
            return null;
        }

        byte[] params = new byte[1];
        params[0] = (byte) index;

        RemotePacket packet = RemotePacket.makeCommandPacket(138, params);
        if (packet == null) {
            return null;
        }

        sendPacket(packet);

        return succeeded ? ((response != null) ? ArrayUtil.bytesToHex((byte[]) response) : null) : null;
    }

    /**
     * Command 139 with the index byte followed by the key bytes. Non-hex text returns -8. A null
     * key sends the index byte alone. Example: index 1 with key "A1B2" sends 01 A1 B2.
     */
    @Override
    public int setEncryptionKey(int index, String directory) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "setEncryptionKey() index=" + index + " key=****");

        if (!isRemoteReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 2) {
            return -101;
        }

        if (directory != null) {
            if (!RfidUtil.isHexString(directory)) {
                return -8;
            }
        }

        byte[] keyData = (directory != null) ? ArrayUtil.hexToBytes(directory) : null;
        int keyLength = (directory != null) ? keyData.length : 0;
        byte[] params = new byte[1 + keyLength];
        params[0] = (byte) index;
        if (keyLength > 0) {
            System.arraycopy(keyData, 0, params, 1, keyLength);
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(139, params);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        return succeeded ? 0 : ((response != null) ? (int) response :  -1);
    }

    /**
     * Command 140. A PriorChallenge is parsed only from a successful reply with a payload; all
     * other outcomes give null.
     */
    @Override
    @Nullable
    public PriorChallenge getPriorChallenge() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "getPriorChallenge()");

        if (!isRemoteReady()) {
            return null;
        }

        if (remoteController.getSendCount() < 2) {
            return null;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(140, null);
        if (packet == null) {
            return null;
        }

        sendPacket(packet);

        return succeeded ? ((response != null) ? PriorChallenge.parseFrom((byte[]) response) : null) : null;
    }

    /**
     * Command 141 carrying challenge.toBytes(). The message must be non-empty, the bit length must
     * pass isNonZeroByte, and the length may be at most four bits per hex character, so "ABCD"
     * allows at most 16.
     */
    @Override
    public int setPriorChallenge(@NonNull PriorChallenge challenge) {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "setPriorChallenge() challenge=" + challenge);

        if (!isRemoteReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 2) {
            return -101;
        }

        if (challenge == null) {
            return -3;
        }

        String message = challenge.getMessage();
        int length = challenge.getLength();
        challenge.getImmediate();

        if (message == null || message.length() == 0) {
            return -3;
        }

        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length)) {
            return -3;
        }

        if (length > message.length() * 4) {
            return -3;
        }

        byte[] params = challenge.toBytes();

        try {
            RemotePacket packet = RemotePacket.makeCommandPacket(141, params);
            if (packet == null) {
                return -1;
            }

            sendPacket(packet);

            return succeeded ? 0 : ((response != null) ? (int) response :  -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 142, needing getSendCount 2 or more.
     */
    @Override
    public int getPriorChallengeState() {
        LogUtil.log(Log.DEBUG, true, "ReaderRemoteDevice", "getPriorChallengeState()");

        if (!isRemoteReady()) {
            return -1;
        }

        if (remoteController.getSendCount() < 2) {
            return -101;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(142, null);
        if (packet == null) {
            return -1;
        }

        sendPacket(packet);

        // Same as the state getter above: the returned value is the state, and succeeded is ignored.
        return (response != null) ? (int)response : -1;
    }

    /**
     * Command 143 with one byte, 0 or 1.
     */
    @Override
    public int setPriorChallengeState(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setPriorChallengeState() state=" + state);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (state < 0 || state > 1) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] extra = new byte[1];
        extra[0] = (byte)state;

        RemotePacket packet = RemotePacket.makeCommandPacket(143, extra);
        if (packet == null)
            return -1;

        sendPacket(packet);

        // The caller reads succeeded and response as soon as sendPacket returns, so they must
        // already hold this command's reply. The result is 0 on success; on failure it is the
        // reply's integer code, or -1 when the reply has no payload.
        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    /**
     * Command 144. A PriorAuthentication is parsed only from a successful reply with a payload;
     * all other outcomes give null.
     */
    @Nullable
    @Override
    public PriorAuthentication getPriorAuthentication() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getPriorAuthentication()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getSendCount() < 2)
            return null;

        RemotePacket packet = RemotePacket.makeCommandPacket(144, null);
        if (packet == null)
            return null;

        sendPacket(packet);

        return succeeded ? (response != null ? PriorAuthentication.parseFrom((byte[])response) : null) : null;
    }

    /**
     * Command 145 carrying authentication.toBytes(). It applies the same message and length checks
     * as setPriorChallenge, and an exception while sending returns -1.
     */
    @Override
    public int setPriorAuthentication(@NonNull PriorAuthentication authentication) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setPriorAuthentication() authentication=" + (authentication != null ? authentication.toString() : null));

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (authentication == null)
            return -3;

        String message = authentication.getMessage();
        int length = authentication.getLength();
        if (message == null || message.length() == 0)
            return -3;

        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length))
            return -3;

        if (length > message.length() * 4)
            return -3;

        byte[] extra = authentication.toBytes();
        try {
            RemotePacket packet = RemotePacket.makeCommandPacket(145, extra);
            if (packet == null)
                return -1;

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 146. The Integer reply is the state, returned whether or not succeeded is set.
     */
    @Override
    public int getPriorAuthenticationState() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getPriorAuthenticationState()");

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        RemotePacket packet = RemotePacket.makeCommandPacket(146, null);
        if (packet == null)
            return -1;

        sendPacket(packet);

        return (response != null) ? (int)response : -1;
    }

    /**
     * Command 147 with one byte, 0 or 1.
     */
    @Override
    public int setPriorAuthenticationState(int state) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setPriorAuthenticationState()");

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (state < 0 || state > 1) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        byte[] extra = new byte[1];
        extra[0] = (byte)state;

        RemotePacket packet = RemotePacket.makeCommandPacket(147, extra);
        if (packet == null)
            return -1;

        sendPacket(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    /**
     * Command 148. Byte 0 is -64 (0xC0), bytes 1..2 hold length as a little-endian short, and the
     * message bytes follow from 3. The array has one more byte than needed, so a zero byte trails
     * the message. Example: ("A1B2C3", 24) sends C0 18 00 A1 B2 C3 00, and 24 passes because it is
     * at most 6 × 4.
     */
    @Override
    public int authenticate(@NonNull String message, int length) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "authenticate() message=" + message + " length=" + length);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (message == null || message.length() == 0)
            return -3;

        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length))
            return -3;

        if (length > 0xffff || length > message.length() * 4)
            return -3;

        byte[] messageBytes = ArrayUtil.hexToBytes(message);

        byte[] extra = new byte[messageBytes.length + 4];

        extra[0] = -64;

        try {
            ByteUtils.writeShortLittleEndian((short) length, extra, 1);
            System.arraycopy(messageBytes, 0, extra, 3, messageBytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(148, extra);
            if (packet == null)
                return -1;

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 149 with lead byte 64 (0x40) instead of 0xC0 and no trailing byte. Example: ("A1B2",
     * 16) sends 40 10 00 A1 B2.
     */
    @Override
    public int authComm(@NonNull String message, int length) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "authComm() message=" + message + " length=" + length);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (message == null || message.length() == 0)
            return -3;

        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length))
            return -3;

        if (length > 0xffff || length > message.length() * 4)
            return -3;

        byte[] messageBytes = ArrayUtil.hexToBytes(message);

        byte[] extra = new byte[messageBytes.length + 3];

        extra[0] = 64;

        try {
            ByteUtils.writeShortLittleEndian((short) length, extra, 1);
            System.arraycopy(messageBytes, 0, extra, 3, messageBytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(149, extra);
            if (packet == null)
                return -1;

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 150, laid out like authComm but with lead byte -64 (0xC0). The array is exactly
     * header plus message.
     */
    @Override
    public int secureComm(@NonNull String message, int length) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "secureComm() message=" + message + " length=" + length);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (message == null || message.length() == 0)
            return -3;

        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length))
            return -3;

        if (length > 0xffff || length > message.length() * 4)
            return -3;

        byte[] messageBytes = ArrayUtil.hexToBytes(message);

        byte[] extra = new byte[messageBytes.length + 3];

        extra[0] = -64;

        try {
            ByteUtils.writeShortLittleEndian((short) length, extra, 1);
            System.arraycopy(messageBytes, 0, extra, 3, messageBytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(150, extra);
            if (packet == null)
                return -1;

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 151. Byte 0 is -64, byte 1 is keyId, bytes 2..3 hold length as a little-endian
     * short, and the message bytes start at 4. Example: (1, "A1B2", 16) sends C0 01 10 00 A1 B2.
     */
    @Override
    public int keyUpdate(int keyId, @NonNull String message, int length) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "keyUpdate() keyId=" + keyId + " message=" + message + " length");

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.isByte(keyId))
            return -3;

        if (message == null || message.length() == 0)
            return -3;

        if (!ParamCodec.NonZeroByteCheck.isNonZeroByte(length))
            return -3;

        if (length > 0xffff || length > message.length() * 4)
            return -3;

        byte[] messageBytes = ArrayUtil.hexToBytes(message);

        byte[] extra = new byte[messageBytes.length + 4];

        extra[0] = -64;
        extra[1] = (byte)keyId;

        try {
            ByteUtils.writeShortLittleEndian((short) length, extra, 2);
            System.arraycopy(messageBytes, 0, extra, 4, messageBytes.length);

            RemotePacket packet = RemotePacket.makeCommandPacket(151, extra);
            if (packet == null)
                return -1;

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 152. Byte 0 starts as -64 (0xC0), with target ORed in from bit 5 and action at bit
     * 4. Byte 1 is keyId and bytes 2..3 hold privilege as a little-endian short. Example: target
     * 1, action 1, keyId 2, privilege 3 gives F0 02 03 00.
     */
    @Override
    public int tagPrivilege(int target, int action, int keyId, int privilege) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "tagPrivilege()"
                + " target=" + target
                + " action=" + action
                + " keyId=" + keyId
                + " privilege=" + privilege);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.ModeWordCodec.isValidFlag(target))
            return -3;

        if (action != 0 && action != 1)
            return -3;

        if (!ParamCodec.isByte(keyId))
            return -3;

        if (!ParamCodec.ModeWordCodec.isValidMask(target, privilege))
            return -3;

        byte[] extra = new byte[4];

        extra[0] = -64;

        extra[0] |= target << 5;
        extra[0] |= action << 4;
        extra[1] = (byte)keyId;

        try {
            ByteUtils.writeShortLittleEndian((short) privilege, extra, 2);

            RemotePacket packet = RemotePacket.makeCommandPacket(152, extra);
            if (packet == null)
                return -1;

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 153 with wordPtr and bitCount as two little-endian shorts. Example: 0x10 and 32 send
     * 10 00 20 00. The range checks come from ParamCodec.FieldRanges.
     */
    @Override
    public int readBuffer(int wordPtr, int bitCount) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "readBuffer()"
                + " wordPtr=" + wordPtr
                + " bitCount=" + bitCount);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.FieldRanges.isValid12Bit(wordPtr))
            return -3;

        if (!ParamCodec.FieldRanges.isValidCount(bitCount))
            return -3;

        byte[] extra = new byte[4];
        try {
            ByteUtils.writeShortLittleEndian((short) wordPtr, extra, 0);
            ByteUtils.writeShortLittleEndian((short) bitCount, extra, 2);

            RemotePacket packet = RemotePacket.makeCommandPacket(153, extra);
            if (packet == null)
                return -1;

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 154 with two bytes. Byte 0 packs u at bit 7, epc at bit 6, tid from bit 4, user at
     * bit 3 and range from bit 1, and byte 1 is epcLength. Example: u 1, epc 0, tid 2, user 1,
     * range 1 gives 0x80 | 0x20 | 0x08 | 0x02 = 0xAA.
     */
    @Override
    public int untraceable(int u, int epcLength, int epc, int tid, int user, int range) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "untraceable()"
                + " u=" + u
                + " epcLength=" + epcLength
                + " epc=" + epc
                + " tid=" + tid
                + " user=" + user
                + " range=" + range);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.ControlWordCodec.isValidBit1(u))
            return -3;

        if (!ParamCodec.ControlWordCodec.isValidFiveBit(epcLength))
            return -3;

        if (!ParamCodec.ControlWordCodec.isValidBit2(epc))
            return -3;

        if (!ParamCodec.ControlWordCodec.isValidModeA(tid))
            return -3;

        if (!ParamCodec.ControlWordCodec.isValidBit3(user))
            return -3;

        if (!ParamCodec.ControlWordCodec.isValidModeB(range))
            return -3;

        byte[] extra = new byte[2];

        extra[0] |= u << 7;
        extra[0] |= epc << 6;
        extra[0] |= tid << 4;
        extra[0] |= user << 3;
        extra[0] |= range << 1;
        extra[1] = (byte)epcLength;

        RemotePacket packet = RemotePacket.makeCommandPacket(154, extra);
        if (packet == null)
            return -1;

        sendPacket(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    /**
     * Command 155 with fileNum as a 2-byte little-endian short, so 0x0123 sends 23 01.
     */
    @Override
    public int fileOpen(int fileNum) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "fileOpen() fileNum=" + fileNum);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.PacketHeaderCodec.isValid10Bit(fileNum))
            return -3;

        byte[] extra = new byte[2];
        try {
            ByteUtils.writeShortLittleEndian((short) fileNum, extra, 0);

            RemotePacket packet = RemotePacket.makeCommandPacket(155, extra);
            if (packet == null)
                return -1;

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 156 with 4 bytes: -64 (0xC0), fileNum as a little-endian short, then addFiles.
     * Example: fileNum 0x0123 with addFiles 2 sends C0 23 01 02.
     */
    @Override
    public int fileList(int fileNum, int addFiles) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "fileList() fileNum=" + fileNum + " addFiles=" + addFiles);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.PacketHeaderCodec.isValid10Bit(fileNum))
            return -3;

        if (!ParamCodec.PacketHeaderCodec.isValidByte(addFiles))
            return -3;

        byte[] extra = new byte[4];

        extra[0] = -64;
        extra[3] = (byte)addFiles;

        try {
            ByteUtils.writeShortLittleEndian((short) fileNum, extra, 1);

            RemotePacket packet = RemotePacket.makeCommandPacket(156, extra);
            if (packet == null)
                return -1;

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 157 with 3 bytes. Byte 0 is 0xC0 with target ORed in from bit 4 and action at bit 3,
     * then keyId and privilege each get one byte. Example: target 2, action 1, keyId 5, privilege
     * 9 sends E8 05 09.
     */
    @Override
    public int filePrivilege(int target, int action, int keyId, int privilege) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "filePrivilege()"
                + " target=" + target
                + " action=" + action
                + " keyId=" + keyId
                + " privilege=" + privilege);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.PacketHeaderCodec.isValid2Bit(target))
            return -3;

        if (action != 0 && action != 1)
            return -3;

        if (!ParamCodec.isByte(keyId))
            return -3;

        if (!ParamCodec.PacketHeaderCodec.isValid4Bit(privilege))
            return -3;

        byte[] extra = new byte[3];

        extra[0] = -64;

        extra[0] |= target << 4;
        extra[0] |= action << 3;
        extra[1] = (byte)keyId;
        extra[2] = (byte)privilege;

        RemotePacket packet = RemotePacket.makeCommandPacket(157, extra);
        if (packet == null)
            return -1;

        sendPacket(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    /**
     * Command 158 with 4 bytes: -64 (0xC0), type, then size as a little-endian short. Example:
     * type 1, size 0x200 sends C0 01 00 02.
     */
    @Override
    public int fileSetup(int type, int size) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "fileSetup() type=" + type + " size=" + size);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (!ParamCodec.CommandWordCodec.isValidByte(type))
            return -3;

        if (!ParamCodec.CommandWordCodec.isValidCount10(size))
            return -3;

        byte[] extra = new byte[4];

        extra[0] = -64;
        extra[1] = (byte)type;

        try {
            ByteUtils.writeShortLittleEndian((short) size, extra, 2);

            RemotePacket packet = RemotePacket.makeCommandPacket(158, extra);
            if (packet == null)
                return -1;

            sendPacket(packet);

            return succeeded ? 0 : response != null ? (int)response : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Command 159 with the tam byte followed by keyByteLength(0) bytes copied from the key text's
     * character encoding. The key's hex characters are copied, not decoded, so the copy takes that
     * many characters from the start of the string.
     */
    @Override
    public int Nxp_writeAuthenticationKey(int tam, @NonNull String key) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "Nxp_writeAuthenticationKey()"
                + " tam=" + tam
                + " key=" + key);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (tam != RFID.AuthenticationMethod.Tam.TAM1 && tam != RFID.AuthenticationMethod.Tam.TAM2) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.AuthenticationMethod.Tam.TAM1 or RFID.AuthenticationMethod.Tam.TAM2");
            return -3;
        }

        if (!RfidUtil.isValidKey(0, key))
            return -3;

        int keyLength = RFID.CryptoSuite.keyByteLength(0);

        byte[] extra = new byte[keyLength + 1];
        extra[0] = (byte)tam;
        System.arraycopy(key.getBytes(), 0, extra, 1, keyLength);

        RemotePacket packet = RemotePacket.makeCommandPacket(159, extra);
        if (packet == null)
            return -1;

        sendPacket(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    /**
     * Command 160 with the tam byte alone. The result is the usual 0, code or -1; key bytes in the
     * reply are not returned.
     */
    @Override
    public int Nxp_readAuthenticationKey(int tam) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "Nxp_readAuthenticationKey() tam=" + tam);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (tam != RFID.AuthenticationMethod.Tam.TAM1 && tam != RFID.AuthenticationMethod.Tam.TAM2) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.AuthenticationMethod.Tam.TAM1 or RFID.AuthenticationMethod.Tam.TAM2");
            return -3;
        }

        byte[] extra = new byte[1];
        extra[0] = (byte)tam;

        RemotePacket packet = RemotePacket.makeCommandPacket(160, extra);
        if (packet == null)
            return -1;

        sendPacket(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    /**
     * Command 161 with one byte, the tam value.
     */
    @Override
    public int Nxp_activateAuthenticationKey(int tam) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "Nxp_activateAuthenticationKey() tam=" + tam);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (tam != RFID.AuthenticationMethod.Tam.TAM1 && tam != RFID.AuthenticationMethod.Tam.TAM2) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "Range: RFID.AuthenticationMethod.Tam.TAM1 or RFID.AuthenticationMethod.Tam.TAM2");
            return -3;
        }

        byte[] extra = new byte[1];
        extra[0] = (byte)tam;

        RemotePacket packet = RemotePacket.makeCommandPacket(161, extra);
        if (packet == null)
            return -1;

        sendPacket(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    /**
     * Command 162 with no payload. The Tam2 form sends the same command with three bytes.
     */
    @Override
    public int Nxp_authenticateTam1() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "Nxp_authenticateTam1()");

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        RemotePacket packet = RemotePacket.makeCommandPacket(162, null);
        if (packet == null)
            return -1;

        sendPacket(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    /**
     * Command 162 with three bytes: bank (1..3), ptr (0 or 1), length (0 or 1).
     */
    @Override
    public int Nxp_authenticateTam2(int bank, int ptr, int length) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "Nxp_authenticateTam2()"
                + " bank=" + bank
                + " ptr=" + ptr
                + " length=" + length);

        if (!isRemoteReady())
            return -1;

        if (remoteController.getSendCount() < 2)
            return -101;

        if (bank != 1 && bank != 2 && bank != 3)
            return -3;

        if (ptr < 0 || ptr > 1)
            return -3;

        if (length < 0 || length > 1)
            return -3;

        byte[] extra = new byte[3];
        extra[0] = (byte)bank;
        extra[1] = (byte)ptr;
        extra[2] = (byte)length;

        RemotePacket packet = RemotePacket.makeCommandPacket(162, extra);
        if (packet == null)
            return -1;

        sendPacket(packet);

        return succeeded ? 0 : response != null ? (int)response : -1;
    }

    /**
     * Command 71. The hopping state is the Integer reply, taken without checking succeeded.
     */
    @Override
    public int getHoppingState() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getHoppingState()");

        if (!isConnectedAndReady())
            return -1;

        RemotePacket packet = RemotePacket.makeCommandPacket(71, null);
        if (packet == null)
            return -1;

        sendPacket(packet);

        return response != null ? (int)response : -1;
    }

    /**
     * Logs the request and returns -1; nothing is sent to the device.
     */
    @Override
    public int writeRegister(int type, int address, int value) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeRegister() type=" + type + " address=" + String.format("0x%08x", address) + " value=" + String.format("0x%08x", value));
        return -1;
    }

    /**
     * Command 72 with one byte, 0 or 1. Masking with 0xff changes nothing for values that pass the
     * range check.
     */
    @Override
    public int setHoppingState(int frequencyHopping) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setHoppingState() hopping=" + frequencyHopping);

        if (!isConnectedAndReady())
            return -1;

        if ((frequencyHopping > 1) || (frequencyHopping < 0)) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "toggle range = ON or OFF");
            return -3;
        }

        int result = -1;

        byte[] cmdParam = new byte[1];
        cmdParam[0] = (byte) (frequencyHopping & 0xff);

        RemotePacket packet = RemotePacket.makeCommandPacket(72, cmdParam);
        if (packet != null) {
            sendPacket(packet);
            // On success response is ignored. On failure response carries the device's error
            // code as an Integer, and -1 means no reply arrived. Any other type in response
            // makes the cast throw ClassCastException.
            result = succeeded
                    ? 0
                    : (response != null ? (int) response : -1);
        }

        return result;
    }

    /**
     * Command 74 with the channel index in 0..49 as one byte.
     */
    @Override
    public int setHoppingChannel(int hoppingChannel) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setHoppingChannel() hoppingChannel=" + hoppingChannel);

        if (!isConnectedAndReady())
            return -1;

        if ((hoppingChannel > 49) || (hoppingChannel < 0)) {
            LogUtil.log(0, true, "ReaderRemoteDevice", "HoppingChannel range = 0 ~ 49");
            return -3;
        }

        int result = -1;

        byte[] cmdParam = new byte[1];
        cmdParam[0] = (byte) (hoppingChannel & 0xff);

        RemotePacket packet = RemotePacket.makeCommandPacket(74, cmdParam);
        if (packet != null) {
            sendPacket(packet);
            result = succeeded
                    ? 0
                    : (response != null ? (int) response : -1);
        }

        return result;
    }

    @Override
    public int getHoppingChannel() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getHoppingChannel()");

        if (!isConnectedAndReady())
            return -1;

        int result = -1;

        RemotePacket packet = RemotePacket.makeCommandPacket(73, null);
        if (packet != null) {
            sendPacket(packet);
            // The value is taken from response without checking succeeded. Only a missing reply
            // turns into -1.
            result = (response != null) ? (int) response : -1;
        }

        return result;
    }

    /**
     * Command 75 with no payload. stopCarrierWave below uses 76.
     */
    @Override
    public int startCarrierWave() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "startCarrierWave()");

        if (!isConnectedAndReady())
            return -1;

        int result;

        RemotePacket packet = RemotePacket.makeCommandPacket(75, null);
        if (packet == null) return -1;

        sendPacket(packet);

        result = succeeded
                ? 0
                : (response != null ? (int) response : -1);

        return result;
    }

    /**
     * Command 76. The result follows the usual 0, code or -1 mapping.
     */
    @Override
    public int stopCarrierWave() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "stopCarrierWave()");

        if (!isConnectedAndReady())
            return -1;

        int result;

        RemotePacket packet = RemotePacket.makeCommandPacket(76, null);
        if (packet == null) return -1;

        sendPacket(packet);

        result = succeeded
                ? 0
                : (response != null ? (int) response : -1);

        return result;
    }

    /**
     * Command 122 with one byte: 1 to enable, 0 to disable. It gates on isRemoteReady only.
     */
    @Override
    public int enableCertificationMode(boolean certification) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "enableCertificationMode() enabled=" + certification);

        if (!isRemoteReady())
            return -1;

        int result;

        byte[] cmdParam = new byte[1];
        cmdParam[0] = (byte) (certification ? 1 : 0);

        RemotePacket packet = RemotePacket.makeCommandPacket(122, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = succeeded
                ? 0
                : (response != null ? (int) response : -1);

        return result;
    }

    /**
     * Command 168, needing getSendCount 4 or more; every failure returns null. Each reply byte
     * becomes one array element, sign-extended, so 01 00 FF gives [1, 0, -1].
     */
    @Override
    public int[] getAntennaInstalledStates() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAntennaInstalledStates()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getSendCount() < 4) {
            return null;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(168, null);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && response != null) {
            byte[] bytes = (byte[]) response;

            int[] antennaStatusList = new int[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                antennaStatusList[i] = bytes[i];
            }
            return antennaStatusList;
        }

        return null;

    }

    /**
     * Command 169 with group 0 and value type 0. The reply is read as big-endian 4-byte ints,
     * unlike the little-endian payloads built elsewhere, so 00 00 01 2C 00 00 00 0A gives [300,
     * 10]. Trailing bytes that do not make a whole int are ignored.
     */
    @Override
    public int[] getForwardRfPowerAdcValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getForwardRfPowerAdcValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getSendCount() < 4) {
            return null;
        }

        // measurement group, value type (0: ADC value, 1: measurement value)
        byte[] cmdParam = new byte[2];
        cmdParam[0] = 0;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && response != null) {
            byte[] bytes = (byte[]) response;
            IntBuffer intBuffer = ByteBuffer.wrap(bytes).asIntBuffer();
            int[] array = new int[intBuffer.remaining()];
            intBuffer.get(array);

            return array;
        }

        return null;
    }

    /**
     * Same command 169 with group 0 and type 1. The reply is decoded as big-endian ints just like
     * the ADC variant.
     */
    @Override
    public int[] getForwardRfPowerMeasurementValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getForwardRfPowerMeasurementValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getSendCount() < 4) {
            return null;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 0;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && response != null) {
            byte[] bytes = (byte[]) response;
            IntBuffer intBuffer = ByteBuffer.wrap(bytes).asIntBuffer();
            int[] array = new int[intBuffer.remaining()];
            intBuffer.get(array);

            return array;
        }

        return null;
    }

    /**
     * Command 169 with group 1 and type 0. It returns null when the link is not ready,
     * getSendCount is below 4, or the reply fails.
     */
    @Override
    public int[] getReverseRfPowerAdcValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getReverseRfPowerAdcValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getSendCount() < 4) {
            return null;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 1;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && response != null) {
            byte[] bytes = (byte[]) response;
            IntBuffer intBuffer = ByteBuffer.wrap(bytes).asIntBuffer();
            int[] array = new int[intBuffer.remaining()];
            intBuffer.get(array);

            return array;
        }

        return null;
    }

    /**
     * Command 169 with group 1 and type 1.
     */
    @Override
    public int[] getReverseRfPowerMeasurementValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getReverseRfPowerMeasurementValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getSendCount() < 4) {
            return null;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 1;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && response != null) {
            byte[] bytes = (byte[]) response;
            IntBuffer intBuffer = ByteBuffer.wrap(bytes).asIntBuffer();
            int[] array = new int[intBuffer.remaining()];
            intBuffer.get(array);

            return array;
        }

        return null;
    }

    /**
     * Command 169 with group 2 and type 0.
     */
    @Override
    public int[] getAntennaSenseResistanceAdcValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAntennaSenseResistanceAdcValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getSendCount() < 4) {
            return null;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 2;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && response != null) {
            byte[] bytes = (byte[]) response;
            IntBuffer intBuffer = ByteBuffer.wrap(bytes).asIntBuffer();
            int[] array = new int[intBuffer.remaining()];
            intBuffer.get(array);

            return array;
        }

        return null;
    }

    /**
     * Command 169 with group 2 and type 1. The decoding rule is the same as the other
     * array-returning 169 requests.
     */
    @Override
    public int[] getAntennaSenseResistanceMeasurementValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAntennaSenseResistanceMeasurementValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getSendCount() < 4) {
            return null;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 2;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && response != null) {
            byte[] bytes = (byte[]) response;
            IntBuffer intBuffer = ByteBuffer.wrap(bytes).asIntBuffer();
            int[] array = new int[intBuffer.remaining()];
            intBuffer.get(array);

            return array;
        }

        return null;
    }


    /////////////////////////////////////////////////////////////////////////////
    //
    //  Metrics Api
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public int getAmbientTemperatureAdcValue() {
        // Command 169 with group 3 and type 0. Unlike the array methods above, the scalar metrics
        // return the Integer reply directly, without checking succeeded, and -1 means no payload.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAmbientTemperatureAdcValue()");

        if (!isRemoteReady())
            return -1;

        int result;
        // older remote protocol versions do not support this request
        if (remoteController.getSendCount() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 3;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (response != null) ? (int) response : -1;

        return result;

    }

    @Override
    public int getAmbientTemperatureMeasurementValue() {
        // Command 169 with group 3 and type 1. It returns -101 when getSendCount is below 4.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAmbientTemperatureMeasurementValue()");

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getSendCount() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 3;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);

        if (packet == null) return -1;

        sendPacket(packet);

        result = (response != null) ? (int) response : -1;

        return result;
    }

    @Override
    public int getPaTemperatureAdcValue() {
        // Command 169 with group 4 and type 0.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getPaTemperatureAdcValue()");

        if (!isRemoteReady())
            return -1;

        int result;
        if (remoteController.getSendCount() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 4;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (response != null) ? (int) response : -1;

        return result;
    }

    @Override
    public int getPaTemperatureMeasurementValue() {
        // Command 169 with group 4 and type 1.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getPaTemperatureMeasurementValue()");

        if (!isRemoteReady())
            return -1;

        int result;
        if (remoteController.getSendCount() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 4;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (response != null) ? (int) response : -1;

        return result;
    }

    @Override
    public int getTransceiverTemperatureAdcValue() {
        // Command 169 with group 5 and type 0.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTransceiverTemperatureAdcValue()");

        if (!isRemoteReady())
            return -1;

        int result;
        if (remoteController.getSendCount() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 5;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (response != null) ? (int) response : -1;

        return result;
    }

    @Override
    public int getTransceiverTemperatureMeasurementValue() {
        // Command 169 with group 5 and type 1.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTransceiverTemperatureMeasurementValue()");

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getSendCount() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 5;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (response != null) ? (int) response : -1;

        return result;
    }

    @Override
    public int getPaCurrentMeasurementValue() {
        // Command 169 with group 6 and type 1. No type-0 request for this group is sent anywhere
        // in this class.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getPaCurrentMeasurementValue()");

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getSendCount() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 6;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (response != null) ? (int) response : -1;

        return result;
    }

    @Override
    public int getRfPowerMeasurementFrequency() {
        // Command 170 with no payload. The Integer reply is returned as is.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getRfPowerMeasurementFrequency()");

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getSendCount() < 4) {
            result = -101;
            return result;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(170, null);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (response != null) ? (int) response : -1;

        return result;
    }

    @Override
    public int setRfPowerMeasurementFrequency(int freq) {
        // Command 171 with the frequency as a 4-byte little-endian int and no range check. For
        // example, 1000 is sent as E8 03 00 00.
        LogUtil.log(3, true, "ReaderRemoteDevice", "setRfPowerMeasurementFrequency() frequency=" + freq);

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getSendCount() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[4];
        try {
            ByteUtils.writeIntLittleEndian(freq, cmdParam, 0);

            RemotePacket packet = RemotePacket.makeCommandPacket(171, cmdParam);

            if (packet == null)
                return -1;

            sendPacket(packet);

            result = succeeded
                    ? 0
                    : (response != null ? (int) response : -1);

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return result;
    }

    @Override
    public int getRfPowerMeasurementOutputPower() {
        // Command 172. The Integer reply is returned without checking succeeded.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getRfPowerMeasurementOutputPower()");

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getSendCount() < 4) {
            result = -101;
            return result;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(172, null);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (response != null) ? (int) response : -1;

        return result;
    }

    @Override
    public int setRfPowerMeasurementOutputPower(int power) {
        // Command 173 with the power as 4 little-endian bytes. This value is not checked against
        // RFID.Power.MAX_POWER, unlike setRadioPower.
        LogUtil.log(3, true, "ReaderRemoteDevice", "setRfPowerMeasurementOutputPower() power=" + power);

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getSendCount() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[4];
        try {
            ByteUtils.writeIntLittleEndian(power, cmdParam, 0);

            RemotePacket packet = RemotePacket.makeCommandPacket(173, cmdParam);

            if (packet == null)
                return -1;

            sendPacket(packet);

            result = succeeded
                    ? 0
                    : (response != null ? (int) response : -1);

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return result;
    }


    /////////////////////////////////////////////////////////////////////////////
    //
    //  Module Info Api
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public String getModuleName() {
        // Command 174 with selector 0. The successful reply bytes are decoded with the platform
        // default charset, and any other outcome gives RfidResult.ERROR_STR.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getModuleName()");

        if (!isRemoteReady())
            return RfidResult.ERROR_STR;

        if (remoteController.getSendCount() < 4) {
            return RfidResult.ERROR_STR;
        }

        String result = RfidResult.ERROR_STR;

        byte[] cmdParam = new byte[1];

        cmdParam[0] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(174, cmdParam);
        if (packet == null) return RfidResult.ERROR_STR;

        sendPacket(packet);

        if (succeeded && response != null) {
            result = new String((byte[]) response);
        }

        return result;
    }

    @Override
    public String getModuleManufacturer() {
        // Command 174 with selector 1. It returns ERROR_STR when getSendCount is below 4.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getModuleManufacturer()");

        if (!isRemoteReady())
            return RfidResult.ERROR_STR;

        if (remoteController.getSendCount() < 4) {
            return RfidResult.ERROR_STR;
        }

        String result = RfidResult.ERROR_STR;

        byte[] cmdParam = new byte[1];

        cmdParam[0] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(174, cmdParam);

        if (packet == null) return RfidResult.ERROR_STR;

        sendPacket(packet);

        if (succeeded && response != null) {
            result = new String((byte[]) response);
        }

        return result;
    }

    @Override
    public String getModuleSn() {
        // Command 174 with selector 2. A successful reply with no payload still gives ERROR_STR.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getModuleSn()");

        if (!isRemoteReady())
            return RfidResult.ERROR_STR;

        if (remoteController.getSendCount() < 4) {
            return RfidResult.ERROR_STR;
        }

        String result = RfidResult.ERROR_STR;

        byte[] cmdParam = new byte[1];

        cmdParam[0] = 2;

        RemotePacket packet = RemotePacket.makeCommandPacket(174, cmdParam);

        if (packet == null) return RfidResult.ERROR_STR;

        sendPacket(packet);

        if (succeeded && response != null) {
            result = new String((byte[]) response);
        }

        return result;
    }


    /////////////////////////////////////////////////////////////////////////////
    //
    //  Device Capability Api
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public int getNumberOfAntennaPorts() {
        // Command 175. It needs getSendCount 6 or more, a higher bar than the other antenna
        // queries, which accept 4.
        LogUtil.log(3, true, "ReaderRemoteDevice", "getNumberOfAntennaPorts()");

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getSendCount() < 6) {
            result = -101;
            return result;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(175, null);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (response != null) ? (int) response : -1;

        return result;
    }

    @Override
    public long readRegister(int type, int address) {
        // Logs the request and returns -1L; nothing is sent.
        LogUtil.log(3, true, "ReaderRemoteDevice", "readRegister() type=" + type + " address=" + String.format("0x%08x", address));
        return -1L;
    }


    /////////////////////////////////////////////////////////////////////////////
    //
    //  Internal Method.
    //
    /////////////////////////////////////////////////////////////////////////////

    // hands the packet to the device handler and blocks until the response arrives or times out
    private void sendPacket(RemotePacket packet) {
        // Every request goes through here, so each public call blocks its thread for up to
        // connectionId. It must not run on the thread that delivers onResult, or the wait
        // can only end by timing out.
        LogUtil.log(3, true, "ReaderRemoteDevice", "sendPacket() packet=" + packet.toString());

        // When the controller is gone or the link is down, this returns without posting or
        // waiting.
        if (!isRemoteReady()) return;

        if (deviceHandler != null) {
            // arg1 is 1 and the packet rides in obj. The reply comes back through onResult,
            // not through a return value.
            synchronized (lock) {
                // Clearing under the lock before posting means a reply to this packet can only be
                // stored after the reset, never wiped by it.
                succeeded = false;
                response = null;
                resultReady = false;
            }
            // Posted as message what 102. sendToTarget only queues it; the wait happens in
            // notifyUpdate right after.
            deviceHandler.obtainMessage(102, 1, 0, packet).sendToTarget();
            notifyUpdate();
        }
    }

    @Override
    public void notifyUpdate() {
        // sendPacket clears the result fields before posting, so after a timeout or interrupt
        // callers see succeeded false and response null and report failure, and a reply that
        // comes before the wait is kept. Object.wait takes milliseconds, and a connectionId of 0
        // waits with no time limit.
        synchronized (lock) {
            try {
                LogUtil.log(3, true, "ReaderRemoteDevice", "waitSyncEvent() wait.");
                // Waits only if no reply has been stored yet. A single wake from onResult, or the
                // timeout, ends the wait, and resultReady is not rechecked afterwards.
                if (!resultReady) {
                    lock.wait(connectionId);
                }
                // Only the ready flag is reset; succeeded and response stay for the caller to
                // read.
                resultReady = false;
                LogUtil.log(3, true, "ReaderRemoteDevice", "waitSyncEvent() resumed.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used by the constructor as a plain wait. It neither reads nor changes succeeded or response;
     * the constructor reads succeeded itself afterwards.
     */
    @Override
    public void onEvent(int timeout) {
        synchronized (lock) {
            try {
                LogUtil.log(3, true, "ReaderRemoteDevice", "waitSyncEvent() wait.");
                if (!resultReady) {
                    lock.wait(timeout);
                }
                resultReady = false;
                // Same wait as notifyUpdate(), but with a caller-supplied timeout in milliseconds,
                // where 0 waits with no time limit. Only the constructor waits here, so a connect
                // reported before this wait is kept.
                LogUtil.log(3, true, "ReaderRemoteDevice", "waitSyncEvent() resumed.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResult(boolean result, Object object) {
        // All three fields are written inside one synchronized block, so a waiter that wakes sees
        // this reply's values together.
        synchronized (lock) {
            succeeded = result;
            response = object;
            resultReady = true;
            LogUtil.log(3, true, "ReaderRemoteDevice", "notifySyncEvent() notify[result=" + result + " resultData=" + object + "]");
            // Wakes a single thread blocked in notifyUpdate or onEvent. The values are stored under
            // the same lock, so the waiter reads what this call wrote.
            lock.notify();
        }
    }

    // implementation of Callback interface
    public boolean handleMessage(Message msg) {
        // Runs on the Looper of the thread that built this object and only relays events: each
        // known code is re-posted to the client handler under a new code, and unknown codes are
        // dropped. It returns true in every case, so the Handler's own handleMessage never runs.
        LogUtil.log(3, true, "ReaderRemoteDevice", "handleMessage() msg=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2 + " obj=" + msg.obj);

        switch (msg.what) {
            // Event 121 becomes message 1000 carrying only obj.
            case 121:
                if (handler != null) {
                    handler.obtainMessage(1000, msg.obj).sendToTarget();
                }
                break;

            case 122:
                if (handler != null) {
                    // Only arg1 14 touches region. With arg2 0 and a pending region, 9 sets the
                    // ceiling to 24 and any other region sets it to 30; every arg1 14 event then
                    // clears region. For example, setRegion(9) followed by an event with arg1 14
                    // and arg2 0 lowers MAX_POWER to 24.
                    if (msg.arg1 == 14) {
                        // apply the maximum power that belongs to the region code just set
                        if (msg.arg2 == 0 && region != -1) {
                            if (region == 9) {
                                RFID.Power.MAX_POWER = 24;
                            } else {
                                RFID.Power.MAX_POWER = 30;
                            }
                        }

                        region = -1;
                    }
                    // Forwarded with arg1 as the new message code and arg2 moved into arg1, so the
                    // client sees the device's own event code.
                    handler.obtainMessage(msg.arg1, msg.arg2, 0, msg.obj).sendToTarget();
                }
                break;

            // Event 123 becomes message 1001 with both integer arguments and no obj.
            case 123:
                if (handler != null) {
                    handler.obtainMessage(1001, msg.arg1, msg.arg2).sendToTarget();
                }
                break;

            // Event 124 becomes message 1002 with arg1 and obj; arg2 is dropped.
            case 124:
                if (handler != null) {
                    handler.obtainMessage(1002, msg.arg1, 0, msg.obj).sendToTarget();
                }
                break;

            default:
                break;
        }

        return true;
    }
}
