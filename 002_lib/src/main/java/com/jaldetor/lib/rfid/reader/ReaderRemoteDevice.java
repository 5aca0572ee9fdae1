/*
 * Drives an RFID reader module over a RemoteController link by turning each reader call into a
 * numbered command Packet and blocking until the reply arrives. Most command methods check their
 * arguments (returning -3 on a bad one), pack a little-endian payload and pass the packet to
 * sendPacket, which posts it to the controller's transport handler and then waits in onEvent on
 * syncLock for up to syncTimeout milliseconds. The controller reports the reply through onResult,
 * which stores syncResult and resultData and wakes the waiter; the calling method then reads those
 * shared fields to build its return value. Asynchronous events arrive on selfHandler, and
 * handleMessage relays them to the client handler given to setHandler. After release the
 * controller reference is null, and methods that check isTransportReady return early.
 */
package com.jaldetor.lib.rfid.reader;

import android.os.Handler;
import android.os.Message;

import com.jaldetor.lib.ble.client.RemoteController;
import com.jaldetor.lib.codec.ByteUtil;
import com.jaldetor.lib.remote.type.Packet;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.rfid.helper.RfidUtil;
import com.jaldetor.lib.rfid.type.ChannelInfo;
import com.jaldetor.lib.rfid.type.LbtConfiguration;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.ReaderModuleType;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;
import com.jaldetor.lib.rfid.vendor.chip.impinj.ProtocolScheduler;
import com.jaldetor.lib.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * Implements RfidReader by forwarding to a remote module. One instance plays two roles: it is the
 * Handler.Callback behind selfHandler, which gets posted events, and the RemoteController.Callback
 * that gets replies, so each instance serves one controller connection.
 */
public class ReaderRemoteDevice extends RfidReader implements Handler.Callback, RemoteController.Callback {

    private static final String TAG = "ReaderRemoteDevice";
    private static final boolean DEBUG = false;

    /**
     * Built at construction with this object as its callback. android.os.Handler(Callback) binds
     * to the constructing thread's Looper and throws if that thread has none, so the reader must
     * be created on a Looper thread. The constructor registers it with the controller so that
     * events reach handleMessage.
     */
    private Handler selfHandler = new Handler(this);
    /**
     * Destination for forwarded events and for the delayed notice posted by getAntennaCount; while
     * null those messages are dropped. Set by setHandler, cleared by disconnect2 and release.
     */
    private Handler clientHandler;
    /**
     * Controller-owned handler taken in the constructor; sendPacket posts outgoing packets to it
     * as what 102 messages.
     */
    private Handler transportHandler;

    /**
     * Becomes null in release, and that null is what isTransportReady and a repeated release test
     * for.
     */
    private RemoteController connection;

    /**
     * Assigned only when the constructor runs to its end; stays null when the constructor releases
     * early.
     */
    private RemoteDevice remoteDevice;

    /**
     * Filled by isConnected2 from the reply to command 102 and handed out as is by getModuleType;
     * null until that step succeeds.
     */
    private ReaderModuleType moduleType;

    // sync data or event
    private final Object syncLock = new Object();
    /**
     * Milliseconds onEvent waits for a reply. Object.wait(0) waits until notified with no time
     * limit, so a timeout of 0 blocks a command until a reply comes.
     */
    private int syncTimeout;
    /**
     * Region value sent by the last successful setFilter, kept until handleMessage sees an event
     * with arg1 13; -1 means no region change is pending.
     */
    private int pendingRegion = -1;
    /**
     * Outcome of the latest reply. It is reset to false before each wait, so a wait that times out
     * reads as failure.
     */
    private boolean syncResult = false;
    /**
     * Payload of the latest reply: an Integer for scalar commands, which the (int) casts unbox,
     * and a byte[] for structured ones. Reset to null before each wait.
     */
    private Object resultData = null;

    /**
     * Registers this object with the controller under id 1, starts it and caches its transport
     * handler. If the link is not up yet it blocks in onStatus for up to timeout ms; unless
     * onResult reports true in that window it releases everything and returns with connection
     * null, so later calls that check the transport fail fast. Example: timeout 5000 and no reply
     * within 5 s ends in release().
     */
    public ReaderRemoteDevice(final RemoteController conn, int timeout) {
        if (conn == null) throw new NullPointerException();

        connection = conn;
        syncTimeout = timeout;

        // Hooks up both callback paths at once: this object receives replies through onResult,
        // selfHandler receives events for handleMessage.
        connection.setCallbackHandler2(1, this, selfHandler);

        connection.startController2();

        transportHandler = connection.getHandler();

        // onStatus clears syncResult before waiting, so only an onResult(true) that arrives during
        // the wait lets construction finish.
        if (connection.isConnected() == false) {
            onStatus(timeout);
            if (syncResult == false) {
                release();
                return;
            }
        }

        remoteDevice = connection.getRemoteDevice();
    }

    /**
     * Posts packet to the transport handler and then blocks the calling thread in onEvent until
     * onResult notifies or syncTimeout elapses. Nothing is returned; callers read syncResult and
     * resultData afterwards. When the transport is not ready or the handler is null, nothing is
     * sent and no wait takes place, so the fields keep the previous exchange's values.
     */
    private void sendPacket(final Packet packet) {
        LogUtil.log(3, false, TAG, "sendPacket() packet=" + packet.toString());

        if (isTransportReady() == false) return;

        if (transportHandler != null) {
            // The controller's handler receives the packet as a what 102 message with arg1 1 and
            // the packet as obj.
            transportHandler.obtainMessage(102, 1, 0, packet).sendToTarget();

            // onEvent clears the shared result fields before it waits, so after return they hold
            // this exchange's onResult values, or false and null on timeout.
            onEvent();
        }
    }

    /**
     * Transport state is read straight from the controller on each call; once release has nulled
     * connection this reports false.
     */
    public boolean isTransportReady() {
        if (connection != null) {
            return connection.isConnected();
        } else {
            return false;
        }
    }

    // Handler

    @Override
    public void setHandler(Handler handler) {
        // Stores the handler that handleMessage and getAntennaCount post to; passing null stops
        // that delivery.
        clientHandler = handler;
    }

    // Reader

    @Override
    public void disconnect2() {
        // Only detaches the client handler. The controller stays registered and running, so
        // commands still work and only event delivery stops.
        clientHandler = null;
    }

    /**
     * Tears down in a fixed order: stop the controller, unregister this object and selfHandler,
     * clear the controller's instance, then drop the reference. After that isTransportReady
     * reports false for every later call.
     */
    @Override
    public void release() {
        // A second call, such as one after a failed constructor made the first, finds connection
        // null and skips it.
        LogUtil.log(3, false, TAG, "destroy()");

        if (connection != null) {
            connection.stopController2();
            connection.setCallbackHandler2(1, null, null);
            connection.clearInstance();

            connection = null;
        }

        if (clientHandler != null) {
            clientHandler = null;
        }
    }

    /**
     * Runs a three-step handshake, each step a blocking exchange: command 2 with payload {1}, then
     * command 102 whose Integer reply becomes moduleType, then command 38 whose reply chooses
     * RFID.Power.MAX_POWER. A failed packet build, or a failure in the first or second step,
     * returns false at once; otherwise the result is the success of the third step. moduleType
     * stays set even when the third step fails.
     */
    @Override
    public boolean isConnected2() {
        LogUtil.log(3, false, TAG, "connect()");

        if (isTransportReady() == false) return false;

        // Powerup
        {
            final byte[] data = { 1 };

            final Packet packet = Packet.ofCommand(2, data);

            if (packet == null) return false;

            sendPacket(packet);

            if (syncResult == false) return false;
        }

        // GetModuleType
        {
            final Packet packet = Packet.ofCommand(102, null);

            if (packet == null) return false;

            sendPacket(packet);

            // The second step is the only place moduleType is set; valueOf receives the unboxed
            // Integer from the reply.
            if (syncResult == true) moduleType = ReaderModuleType.valueOf((int)resultData);
            else return false;
        }

        // Max Power
        {
            final Packet packet = Packet.ofCommand(38, null);

            if (packet == null) return false;

            sendPacket(packet);

            if (syncResult == true) {

                // Reply 9 sets the cap to 24, any other value to 30. The cap is a static field
                // shared across the process and checked by setSession2. Example: reply 9, then
                // setSession2(27) returns -3.
                if ((int)resultData == 9) {
                    RFID.Power.MAX_POWER = 24;
                } else {
                    RFID.Power.MAX_POWER = 30;
                }
            }
        }

        return syncResult;
    }

    /**
     * Sends command 3 with payload {1} and returns whether the exchange succeeded. With no
     * transport it returns true, and a failed packet build gives false.
     */
    @Override
    public boolean isReading() {
        LogUtil.log(3, false, TAG, "disconnect()");

        if (isTransportReady() == false) return true;

        final byte[] data = { 1 };

        final Packet packet = Packet.ofCommand(3, data);

        if (packet == null) return false;

        sendPacket(packet);

        return syncResult;
    }

    /**
     * Sends command 20 and is true only when the reply succeeded and its Integer payload equals 1;
     * a payload of 0 or any other value gives false.
     */
    @Override
    public boolean isSelected() {
        LogUtil.log(3, false, TAG, "isConnected()");

        if (isTransportReady() == false) return false;

        final Packet packet = Packet.ofCommand(20, null);

        if (packet == null) return false;

        sendPacket(packet);

        return ((syncResult == true) && ((int)resultData == 1));
    }

    /**
     * Cached value from isConnected2; no exchange happens here.
     */
    public ReaderModuleType getModuleType() {
        return moduleType;
    }

    /**
     * Sends command 23 and, like isSelected, is true only for a successful reply whose Integer
     * payload is 1.
     */
    @Override
    public boolean isTriggered() {
        LogUtil.log(3, false, TAG, "isOperationRunning()");

        if (isTransportReady() == false) return false;

        final Packet packet = Packet.ofCommand(23, null);

        if (packet == null) return false;

        sendPacket(packet);

        LogUtil.log(3, false, TAG, "mResultData=" + resultData);

        return ((syncResult == true) && ((int)resultData == 1));
    }

    /**
     * Sends command 22. On a successful positive Integer reply it also posts a what 200 message
     * carrying that value to the client handler 1000 ms later, so the client hears of it
     * asynchronously. The return follows the setter convention, 0 on success, so the value itself
     * is not returned. Example: reply 3 returns 0, and a second later the client gets what 200
     * with obj 3.
     */
    @Override
    public int getAntennaCount() {
        LogUtil.log(3, false, TAG, "stopOperation()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(22, null);

        if (packet == null) return -1;

        sendPacket(packet);

        LogUtil.log(3, false, TAG, "mResultData=" + resultData);

        if ((syncResult == true) && (resultData != null)) {
            final int value = (int)resultData;
            if ((value > 0) && (clientHandler != null)) {
                Message msg = clientHandler.obtainMessage(200, 0, 0, value);
                clientHandler.sendMessageDelayed(msg, 1000);
            }
        }

        // Result convention shared by most setters: 0 on success, otherwise the code carried in
        // resultData, or -1 when the reply had no data.
        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Sends command 24 and returns the Integer reply. Like the other plain getters it looks only
     * at resultData and not at syncResult, so a failed reply that carried a code returns that
     * code; -1 means no data or no transport.
     */
    @Override
    public int getPower() {
        LogUtil.log(3, false, TAG, "getAccessRetryInterval()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(24, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Writes interval as four little-endian bytes for command 25; example 300 becomes 2C 01 00 00.
     * Any exception while packing or sending prints its stack trace and falls through to -1.
     */
    @Override
    public int setPower(int interval) {
        LogUtil.log(3, false, TAG, "setAccessRetryInterval()");

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[4];

        try {
            ByteUtil.writeIntLittle(interval, data, 0);

            final Packet packet = Packet.ofCommand(25, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 26 read, returning resultData as an int or -1, with the same data-only rule as
     * getPower.
     */
    @Override
    public int getQValue() {
        LogUtil.log(3, false, TAG, "getAccessTimeout()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(26, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Command 27 carrying interval as a four-byte little-endian int; error handling matches
     * setPower.
     */
    @Override
    public int setQValue(int interval) {
        LogUtil.log(3, false, TAG, "setAccessRetryInterval()");

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[4];

        try {
            ByteUtil.writeIntLittle(interval, data, 0);

            final Packet packet = Packet.ofCommand(27, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 28 read; returns the Integer reply or -1.
     */
    @Override
    public int getSession2() {
        LogUtil.log(3, false, TAG, "getRadioPower()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(28, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Accepts 5 up to the current RFID.Power.MAX_POWER inclusive, so the upper bound moves with
     * whatever isConnected2 or a region event last set. Example: with MAX_POWER 30, 30 goes out as
     * one byte with command 29 and 31 returns -3.
     */
    @Override
    public int setSession2(int value) {
        LogUtil.log(3, false, TAG, "setRadioPower()");

        if (isTransportReady() == false) return -1;

        if ((value > RFID.Power.MAX_POWER) || (value < 5)) {
            LogUtil.log(0, false, TAG, "Invalid power value!");
            return -3;
        }

        final byte[] data = new byte[1];
        data[0] = (byte)value;

        final Packet packet = Packet.ofCommand(29, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 30 read; returns the Integer reply or -1.
     */
    @Override
    public int getInventoryRound() {
        LogUtil.log(3, false, TAG, "getRfMode()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(30, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Accepts 0 to 3 inclusive and sends it as one byte with command 31; anything else returns -3
     * without an exchange.
     */
    @Override
    public int setInventoryRound(int value) {
        LogUtil.log(3, false, TAG, "setRfMode()");

        if (isTransportReady() == false) return -1;

        if ((value > 3) || (value < 0)) {
            LogUtil.log(0, false, TAG, "Range: RFID.Mode.DSB_ASK_1 ~ RFID.Mode.DSB_ASK_2");
            return -3;
        }

        final byte[] data = new byte[1];
        data[0] = (byte)value;

        final Packet packet = Packet.ofCommand(31, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 124 read; returns the Integer reply or -1.
     */
    @Override
    public int getMode() {
        LogUtil.log(3, false, TAG, "getDrmModeState()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(124, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Only 0 or 1 is accepted; it goes out as one byte with command 125.
     */
    @Override
    public int setMode(int state) {
        LogUtil.log(3, false, TAG, "setDrmModeState() state=" + state);

        if (isTransportReady() == false) return -1;

        if ((state > 1) || (state < 0)) {
            LogUtil.log(0, false, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        final byte[] data = new byte[1];
        data[0] = (byte)state;

        final Packet packet = Packet.ofCommand(125, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 32 read; returns the Integer reply or -1.
     */
    @Override
    public int getMaxPower() {
        LogUtil.log(3, false, TAG, "getSingulation()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(32, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Command 33 read; returns the Integer reply or -1.
     */
    @Override
    public int getMinPower() {
        LogUtil.log(3, false, TAG, "getMinSingulation()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(33, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Command 34 read; returns the Integer reply or -1.
     */
    @Override
    public int getRegionCode() {
        LogUtil.log(3, false, TAG, "getMaxSingulation()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(34, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Sends three bytes (value, lower, upper) with command 35 after checking lower <= value <=
     * upper, all within 0 to 15. Example: (4, 5, 15) fails because 4 is below 5 and returns -3;
     * (16, 0, 15) fails the 15 limit.
     */
    @Override
    public int configure(int singulation, int minSingulation, int maxSingulation) {
        LogUtil.log(3, false, TAG, "setSingulation() singulation=" + singulation + ", minSingulation=" + minSingulation + ", maxSingulation=" + maxSingulation);

        if (isTransportReady() == false) return -1;

        // An upper bound of 0 is replaced before validation, so (4, 0, 0) becomes (4, 0, 15) and
        // passes.
        if (maxSingulation == 0) maxSingulation = 15;

        if ((singulation < minSingulation) || (singulation > maxSingulation) || (singulation < 0) || (singulation > 15) ||
            (minSingulation > maxSingulation) || (minSingulation > 15) || (minSingulation < 0) ||
            (maxSingulation > 15) || (maxSingulation < 0)) {
            LogUtil.log(0, false, TAG, "Range: RFID.Singulation.MIN_SINGULATION ~ RFID.Singulation.MAX_SINGULATION");
            return -3;
        }

        final byte[] data = new byte[3];

        data[0] = (byte)singulation;
        data[1] = (byte)minSingulation;
        data[2] = (byte)maxSingulation;

        final Packet packet = Packet.ofCommand(35, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Sends command 36 with no payload and reports 0, a code or -1 like a setter, not a read
     * value.
     */
    @Override
    public int getLinkProfile() {
        LogUtil.log(3, false, TAG, "resetSettings()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(36, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 37 read; returns the Integer reply or -1.
     */
    @Override
    public int getAntenna() {
        LogUtil.log(3, false, TAG, "getRegulatoryRegion()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(37, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Sends command 38, the same command isConnected2 uses to pick MAX_POWER, but here the Integer
     * reply is returned and MAX_POWER is left alone.
     */
    @Override
    public int getFilter() {
        LogUtil.log(3, false, TAG, "getRegion()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(38, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Sends a region of 0 to 30 as one byte with command 39. A successful reply records the value
     * in pendingRegion so handleMessage can adjust MAX_POWER when the completion event arrives; a
     * bad value, failed packet build or failed reply clears it to -1. Example: setFilter(9)
     * succeeds, pendingRegion becomes 9, and an event with arg1 13, arg2 0 then sets MAX_POWER to
     * 24.
     */
    @Override
    public int setFilter(int region) {
        LogUtil.log(3, false, TAG, "setRegion() region=" + region);

        if (isTransportReady() == false) return -1;

        if ((region > 30) || (region < 0)) {
            LogUtil.log(0, false, TAG, "Range: RFID.Region.KOREA ~ RFID.Region.ALGERIA");
            pendingRegion = -1;
            return -3;
        }

        final byte[] data = new byte[1];

        data[0] = (byte)region;

        final Packet packet = Packet.ofCommand(39, data);

        if (packet == null) {
            pendingRegion = -1;
            return -1;
        }

        sendPacket(packet);

        pendingRegion = ((syncResult == true) ? region : -1);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 42 read; returns the Integer reply or -1.
     */
    @Override
    public int getLastError() {
        LogUtil.log(3, false, TAG, "getSession()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(42, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Accepts 0 to 3 and sends it as one byte with command 43.
     */
    @Override
    public int setAccessPassword2(int value) {
        LogUtil.log(3, false, TAG, "setSession()");

        if (isTransportReady() == false) return -1;

        if ((value > 3) || (value < 0)) {
            LogUtil.log(0, false, TAG, "Range: RFID.Session.SESSION_S0 ~ RFID.Session.SESSION_S3");
            return -3;
        }

        final byte[] data = new byte[1];
        data[0] = (byte)value;

        final Packet packet = Packet.ofCommand(43, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 44 read; returns the Integer reply or -1.
     */
    @Override
    public int getNumTags() {
        LogUtil.log(3, false, TAG, "getToggle()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(44, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Only 0 or 1 is accepted; sent as one byte with command 45.
     */
    @Override
    public int setKillPassword2(int toggle) {
        LogUtil.log(3, false, TAG, "setToggle() toggle=" + toggle);

        if (isTransportReady() == false) return -1;

        if ((toggle > 1) || (toggle < 0)) {
            LogUtil.log(0, false, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        final byte[] data = new byte[1];
        data[0] = (byte)toggle;

        final Packet packet = Packet.ofCommand(45, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Sends command 47 with no payload; reports 0, a code or -1.
     */
    @Override
    public int getBank() {
        LogUtil.log(3, false, TAG, "removeSelectionMask()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(47, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Requires a non-null set holding 1 to 8 criteria; its toBytes() form is the payload of
     * command 46. A null or empty set returns -3 without an exchange.
     */
    @Override
    public int setSelectionCriterias(SelectionCriterias criterias) {
        if (isTransportReady() == false) return -1;

        if (criterias == null) {
            LogUtil.log(0, false, TAG, "setSelectionMask() selectionCriteria is null!");
            return -3;
        }

        LogUtil.log(3, false, TAG, "setSelectionMask() selectionCriteria=" + criterias.toString());

        if ((criterias.getCriteria().size() < 1) || (criterias.getCriteria().size() > 8)) {
            LogUtil.log(0, false, TAG, "size < SelectionCriterias.CRITERIA_MIN_COUNT or" + "size > SelectionCriterias.CRITERIA_MAX_COUNT");
            return -3;
        }

        final Packet packet = Packet.ofCommand(46, criterias.toBytes());

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Sends command 48. A successful reply with bytes is parsed by SelectionCriterias.parseFrom;
     * success without data yields a new empty SelectionCriterias; failure yields null, so callers
     * can tell an empty result from a failed request.
     */
    @Override
    public SelectionCriterias getSelectionCriterias() {
        LogUtil.log(3, false, TAG, "getSelectionMask()");

        if (isTransportReady() == false) return null;

        Packet packet = Packet.ofCommand(48, null);

        if (packet == null) return null;

        sendPacket(packet);

        if (syncResult == true) {
            SelectionCriterias criterias;

            if (resultData != null) {
                criterias = SelectionCriterias.parseFrom((byte[])resultData);
            } else {
                criterias = new SelectionCriterias();
            }

            return criterias;
        }

        return null;
    }

    /**
     * Sends command 49 with no payload; reports 0, a code or -1.
     */
    @Override
    public int getTxLevel() {
        LogUtil.log(3, false, TAG, "reboot()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(49, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 50 read; returns the Integer reply or -1.
     */
    @Override
    public int getEpcLength() {
        LogUtil.log(3, false, TAG, "getDwellTime()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(50, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Accepts 100 to 400 and sends it as a two-byte little-endian short with command 51; example
     * 250 becomes FA 00. Unlike the other setters it returns the reply's Integer payload or -1 and
     * ignores syncResult.
     */
    @Override
    public int setEpcLength(int dwell) {
        LogUtil.log(3, false, TAG, "getDwellTime() dwell=" + dwell);

        if (isTransportReady() == false) return -1;

        if ((dwell > 400) || (dwell < 100)) {
            LogUtil.log(0, false, TAG, "Range: RFID.Dwell.MIN_DWELL ~ RFID.Dwell.MAX_DWELL");
            return -3;
        }

        final byte[] data = new byte[2];

        short sDwell = (short)dwell;

        try {
            ByteUtil.writeShortLittle(sDwell, data, 0);

            final Packet packet = Packet.ofCommand(51, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (resultData != null) ? (int)resultData : -1;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends command 52. Success with bytes decodes them with the platform default charset; success
     * without data gives RfidResult.ERROR_STR; failure gives null.
     */
    @Override
    public String getFirmwareVersion() {
        LogUtil.log(3, false, TAG, "getRFIDVersion()");

        if (isTransportReady() == false) return null;

        final Packet packet = Packet.ofCommand(52, null);

        if (packet == null) return null;

        sendPacket(packet);

        return (syncResult == true) ? ((resultData != null) ? new String((byte[])resultData) : RfidResult.ERROR_STR) : null;
    }

    /**
     * Sends a file to the module with command 53: first a header holding the total length, then
     * the contents. Each packet waits for its own reply, and the first failed reply stops the
     * transfer and returns that reply's code or -1. A null path or missing file returns -3 before
     * anything is sent. Exceptions are printed, and the method then reports the result of the last
     * exchange.
     */
    @Override
    public int setFirmwareName(String filePath) {
        LogUtil.log(3, false, TAG, "updateRFIDFirmware() filePath=" + filePath);

        if (isTransportReady() == false) return -1;

        if (filePath == null) return -3;

        try {
            File file = new File(filePath);
            if (file.exists() == false) {
                return -3;
            }

            FileInputStream fis = new FileInputStream(file);
            int size = (int)file.length();
            byte[] data = new byte[4];
            int dataLen = 64;
            int readLen = 0;

            // Header payload is the length in little-endian order; a 150-byte file gives 96 00 00
            // 00.
            ByteUtil.writeIntLittle(size, data, 0);

            Packet packet = Packet.ofCommand(53, data);

            if (packet == null) return -1;

            sendPacket(packet);

            if (syncResult == false) {
                if (resultData != null) {
                    return (int)resultData;
                } else {
                    return -1;
                }
            }

            // Send the firmware image in 64-byte chunks
            while (size > 0) {
                // A new 64-byte buffer for each chunk, and the whole buffer goes into the packet
                // whatever readLen is. Example: a 150-byte file is read as 64, 64 and 22 bytes,
                // and size goes 150, 86, 22, 0, which ends the loop.
                data = new byte[dataLen];

                readLen = fis.read(data);
                if (readLen == 0) {
                    break;
                }

                packet = Packet.ofCommand(53, data);

                if (packet == null) return -1;

                sendPacket(packet);

                // The stream is closed before the early return so a failed transfer does not leave
                // the file open.
                if (syncResult == false) {
                    fis.close();

                    if (resultData != null) {
                        return (int) resultData;
                    } else {
                        return -1;
                    }
                }

                size -= readLen;
            }

            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after the last chunk or after an exception; success of the final exchange gives
        // 0.
        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 54 read; returns the Integer reply or -1.
     */
    @Override
    public int getAccessPassword2() {
        LogUtil.log(3, false, TAG, "getInventorySelectionTarget()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(54, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Accepts 0 to 2 and sends it as one byte with command 55.
     */
    @Override
    public int setMemoryBank(int invSelectionTarget) {
        LogUtil.log(3, false, TAG, "setInventorySelectionTarget() invSelectionTarget=" + invSelectionTarget);

        if (isTransportReady() == false) return -1;

        if ((invSelectionTarget > 2) || (invSelectionTarget < 0)) {
            LogUtil.log(0, false, TAG, "Invalid inventory selection target value.");
            return -3;
        }

        final byte[] data = new byte[1];
        data[0] = (byte)invSelectionTarget;

        final Packet packet = Packet.ofCommand(55, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 56 read; returns the Integer reply or -1.
     */
    @Override
    public int getKillPassword2() {
        LogUtil.log(3, false, TAG, "getInventorySessionTarget()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(56, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Only 0 or 1 is accepted; sent as one byte with command 57.
     */
    @Override
    public int setWordCount(int invSessionTarget) {
        LogUtil.log(3, false, TAG, "setInventorySessionTarget() invSessionTarget=" + invSessionTarget);

        if (isTransportReady() == false) return -1;

        if ((invSessionTarget > 1) || (invSessionTarget < 0)) {
            LogUtil.log(0, false, TAG, "Invalid inventory session target value.");
            return -3;
        }

        final byte[] data = new byte[1];
        data[0] = (byte)invSessionTarget;

        final Packet packet = Packet.ofCommand(57, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Packs the three flags into one byte for command 21: continuousMode adds 4, enableSelection
     * 2, ignorePC 1. Example: (true, false, true) sends 5, and all false sends 0. The reply only
     * tells whether the command was accepted.
     */
    @Override
    public int startInventory2(boolean continuousMode, boolean enableSelection, boolean ignorePC) {
        LogUtil.log(3, false, TAG, "startInventory() continuousMode=" + continuousMode + ", enableSelection=" + enableSelection + ", ignorePC=" + ignorePC);

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[1];
        data[0] = 0;

        if (continuousMode) data[0] |= 4;
        if (enableSelection) data[0] |= 2;
        if (ignorePC) data[0] |= 1;

        final Packet packet = Packet.ofCommand(21, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Builds the command 58 payload: byte 0 bank, byte 1 offset, bytes 2 to 5 the hex password as
     * a little-endian int, byte 6 the selection flag, then the characters of data as
     * String.getBytes returns them, not parsed as hex. Example: data "ABCD" makes an 11-byte
     * payload. Bank, data and password are checked first; offset is only cut to one byte.
     */
    @Override
    public int startRead(int bank, int offset, String data, String password, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "blockWrite() bank=" + bank + ", offset=" + offset + ", data=" + data + ", accessPassword=" + password + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if (RfidUtil.checkBank2(bank) == false) return -3;

        if (data == null) return -3;

        if (RfidUtil.checkPassword2(password) == false) return -3;

        byte[] bData = data.getBytes();

        int bDataLength = bData.length;

        final byte[] bWriteData = new byte[7 + bDataLength];

        bWriteData[0] = (byte)bank;
        bWriteData[1] = (byte)offset;
        bWriteData[6] = (byte)(enableSelection ? 1 : 0);

        if (bDataLength > 0) {
            System.arraycopy(bData, 0, bWriteData, 7, bDataLength);
        }

        // Parsed as a long so eight-digit values above 7FFFFFFF still parse; the cast keeps the
        // low 32 bits, so FFFFFFFF becomes -1 and is written FF FF FF FF.
        final int dPassword = (int)Long.parseLong(password, 16);

        try {
            ByteUtil.writeIntLittle(dPassword, bWriteData, 2);

            final Packet packet = Packet.ofCommand(58, bWriteData);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds the command 59 payload: byte 0 bank, bytes 1 to 4 blockPtr, 5 to 8 blockRange, byte 9
     * action, 10 to 13 password, byte 14 selection flag, then the mask characters. The mask must
     * be non-empty with a length that is a multiple of 4; "FFFF0000" adds 8 bytes for a 23-byte
     * payload.
     */
    @Override
    public int startWrite(int bank, int blockPtr, int blockRange, int action, String mask, String password, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "blockPermalock() bank=" + bank + ", blockPtr=" + blockPtr + ", blockRange=" + blockRange + ", action=" + action + ", mask=" + mask + ", accessPassword=" + password + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if (RfidUtil.checkPassword2(password) == false) return -3;

        if ((mask.length() == 0) || (mask.length() % 4 != 0)) return -3;

        final byte[] bData = new byte[15 + mask.length()];

        bData[0] = (byte)bank;
        bData[9] = (byte)action;
        bData[14] = (byte)(enableSelection ? 1 : 0);

        final int dPassword = (int)Long.parseLong(password, 16);

        try {
            ByteUtil.writeIntLittle(blockPtr, bData, 1);
            ByteUtil.writeIntLittle(blockRange, bData, 5);
            ByteUtil.writeIntLittle(dPassword, bData, 10);

            byte[] bMask = mask.getBytes();

            System.arraycopy(bMask, 0, bData, 15, bMask.length);

            final Packet packet = Packet.ofCommand(59, bData);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Eight-byte payload for command 60: bank, offset and count one byte each, the password at
     * bytes 3 to 6, and the selection flag at byte 7.
     */
    @Override
    public int startLock(int bank, int offset, int count, String password, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "blockErase() bank=" + bank + ", offset=" + offset + ", count=" + count + ", accessPassword=" + password + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if (RfidUtil.checkBank2(bank) == false) return -3;

        if (RfidUtil.checkPassword2(password) == false) return -3;

        final byte[] bWriteData = new byte[8];

        bWriteData[0] = (byte)bank;
        bWriteData[1] = (byte)offset;
        bWriteData[2] = (byte)count;
        bWriteData[7] = (byte)(enableSelection ? 1 : 0);

        final int dPassword = (int)Long.parseLong(password, 16);

        try {
            ByteUtil.writeIntLittle(dPassword, bWriteData, 3);

            final Packet packet = Packet.ofCommand(60, bWriteData);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Nine-byte payload for command 61: kill password at bytes 0 to 3, access password at 4 to 7,
     * selection flag at 8. Both strings must pass checkPassword2 before either is parsed.
     */
    @Override
    public int startKill(String killPassword, String password, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "kill() killpassword=" + killPassword + ", accessPassword=" + password + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if (RfidUtil.checkPassword2(killPassword) == false) return -3;
        if (RfidUtil.checkPassword2(password) == false) return -3;

        final byte[] bWriteData = new byte[9];
        bWriteData[8] = (byte)(enableSelection ? 1 : 0);

        final int dKillPassword = (int)Long.parseLong(killPassword, 16);
        final int dPassword = (int)Long.parseLong(password, 16);

        try {
            ByteUtil.writeIntLittle(dKillPassword, bWriteData, 0);
            ByteUtil.writeIntLittle(dPassword, bWriteData, 4);

            final Packet packet = Packet.ofCommand(61, bWriteData);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * mask and action must each be exactly four characters; each is parsed as hex and written as a
     * little-endian short, followed by the password and flag, nine bytes for command 62. Example:
     * mask "FFFF" parses to 65535, the short cast turns it into -1, and it is written FF FF.
     */
    @Override
    public int startSelect(String mask, String action, String password, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "lock() lockMask=" + mask + ", action=" + action + ", accessPassword=" + password + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if ((mask == null) || (mask.length() != 4)) {
            LogUtil.log(0, false, TAG, "Mask error. Correct length = RFID.LOCK_MASK_LENGTH");
            return -3;
        }

        if ((action == null) || (action.length() != 4)) {
            LogUtil.log(0, false, TAG, "Action error. Correct length = RFID.LOCK_ACTION_LENGTH");
            return -3;
        }

        if (RfidUtil.checkPassword2(password) == false) return -3;

        final byte[] bWriteData = new byte[9];
        bWriteData[8] = (byte)(enableSelection ? 1 : 0);

        // A non-hex character here throws NumberFormatException, which is outside the try and so
        // reaches the caller.
        final int dMask = (int)Integer.parseInt(mask, 16);
        final int dAction = (int)Integer.parseInt(action, 16);
        final int dPassword = (int)Long.parseLong(password, 16);

        try {
            ByteUtil.writeShortLittle((short)dMask, bWriteData, 0);
            ByteUtil.writeShortLittle((short)dAction, bWriteData, 2);
            ByteUtil.writeIntLittle(dPassword, bWriteData, 4);

            final Packet packet = Packet.ofCommand(62, bWriteData);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same eight-byte layout as startLock (bank, offset, count, password at 3 to 6, flag at 7) but
     * sent as command 63.
     */
    @Override
    public int stopRead(int bank, int offset, int count, String password, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "read() bank=" + bank + ", startlocation=" + offset + ", length=" + count + ", accessPassword=" + password + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if (RfidUtil.checkBank2(bank) == false) return -3;

        if (RfidUtil.checkPassword2(password) == false) return -3;

        final byte[] bWriteData = new byte[8];
        bWriteData[0] = (byte)bank;
        bWriteData[1] = (byte)offset;
        bWriteData[2] = (byte)count;
        bWriteData[7] = (byte)(enableSelection ? 1 : 0);

        final int dPassword = (int)Long.parseLong(password, 16);

        try {
            ByteUtil.writeIntLittle(dPassword, bWriteData, 3);

            final Packet packet = Packet.ofCommand(63, bWriteData);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same layout as startRead, with the data characters copied from byte 7 on, but sent as
     * command 64.
     */
    @Override
    public int stopWrite(int bank, int offset, String data, String password, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "write() bank=" + bank + ", startlocation=" + offset + ", data=" + data + ", accessPassword=" + password + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if (RfidUtil.checkBank2(bank) == false) return -3;

        if (data == null) return -3;

        if (RfidUtil.checkPassword2(password) == false) return -3;

        byte[] bData = data.getBytes();

        int bDataLength = bData.length;

        final byte[] bWriteData = new byte[7 + bDataLength];
        bWriteData[0] = (byte)bank;
        bWriteData[1] = (byte)offset;
        bWriteData[6] = (byte)(enableSelection ? 1 : 0);

        if (bDataLength > 0) {
            System.arraycopy(bData, 0, bWriteData, 7, bDataLength);
        }

        final int dPassword = (int)Long.parseLong(password, 16);

        try {
            ByteUtil.writeIntLittle(dPassword, bWriteData, 2);

            final Packet packet = Packet.ofCommand(64, bWriteData);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * data is parsed as hex without a checkPassword2 step and written at bytes 0 to 3, with the
     * password at 4 to 7 and the flag at 8, for command 65. A null or non-hex data throws
     * NumberFormatException from the parse, which lies outside the try.
     */
    @Override
    public int stopKill(String data, String password, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "writeAccessPassword() data=" + data + ", accessPassword=" + password + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if (RfidUtil.checkPassword2(password) == false) return -3;

        final byte[] bWriteData = new byte[9];
        bWriteData[8] = (byte)(enableSelection ? 1 : 0);

        final int dData = (int)Long.parseLong(data, 16);
        final int dPassword = (int)Long.parseLong(password, 16);

        try {
            ByteUtil.writeIntLittle(dData, bWriteData, 0);
            ByteUtil.writeIntLittle(dPassword, bWriteData, 4);

            final Packet packet = Packet.ofCommand(65, bWriteData);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same nine-byte layout as stopKill, sent as command 66.
     */
    @Override
    public int stopLock(String data, String password, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "writeKillPassword() data=" + data + ", accessPassword=" + password + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if (RfidUtil.checkPassword2(password) == false) return -3;

        final byte[] bWriteData = new byte[9];

        bWriteData[8] = (byte)(enableSelection ? 1 : 0);

        final int dData = (int)Long.parseLong(data, 16);
        final int dPassword = (int)Long.parseLong(password, 16);

        try {
            ByteUtil.writeIntLittle(dData, bWriteData, 0);
            ByteUtil.writeIntLittle(dPassword, bWriteData, 4);

            final Packet packet = Packet.ofCommand(66, bWriteData);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * This overload sends command 67 with no payload and returns the Integer reply or -1.
     */
    @Override
    public int setSerialNumber() {
        LogUtil.log(3, false, TAG, "getBaudrate()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(67, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Accepts only 115200 or 230400, written as a four-byte little-endian int for command 68;
     * 115200 becomes 00 C2 01 00.
     */
    @Override
    public int setTimeout(int baudrate) {
        LogUtil.log(3, false, TAG, "setBaudrate() baudrate=" + baudrate);

        if (isTransportReady() == false) return -1;

        if ((baudrate != 230400) && (baudrate != 115200)) {
            LogUtil.log(0, false, TAG, "baudrate range = 115200 or 230400");
            return -3;
        }

        final byte[] data = new byte[4];

        try {
            ByteUtil.writeIntLittle(baudrate, data, 0);

            final Packet packet = Packet.ofCommand(68, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Sends command 69; a successful reply with bytes is turned into an array by
     * ChannelInfo.parseArraysFrom, and every other outcome gives null.
     */
    @Override
    public ChannelInfo[] getChannels() {
        LogUtil.log(3, false, TAG, "getChanneInfo()");

        if (isTransportReady() == false) return null;

        final Packet packet = Packet.ofCommand(69, null);

        if (packet == null) return null;

        sendPacket(packet);

        return ((syncResult == true) ? ((resultData != null) ? ChannelInfo.parseArraysFrom((byte[])resultData) : null) : null);
    }

    /**
     * A null array returns -1, not -3; otherwise ChannelInfo.toBytes supplies the payload of
     * command 70.
     */
    @Override
    public int setChannels(ChannelInfo[] channelInfo) {
        LogUtil.log(3, false, TAG, "setChannelInfo()");

        if (isTransportReady() == false) return -1;

        if (channelInfo == null) {
            LogUtil.log(0, false, TAG, "channelInfo is null!");
            return -1;
        }

        final Packet packet = Packet.ofCommand(70, ChannelInfo.toBytes(channelInfo));

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 71 read; returns the Integer reply or -1.
     */
    @Override
    public int getAutoMode() {
        LogUtil.log(3, false, TAG, "getHoppingState()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(71, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Only 0 or 1 is accepted; sent as one byte with command 72.
     */
    @Override
    public int setAutoMode(int hopping) {
        LogUtil.log(3, false, TAG, "setHoppingState() hopping=" + hopping);

        if (isTransportReady() == false) return -1;

        if ((hopping > 1) || (hopping < 0)) {
            LogUtil.log(0, false, TAG, "toggle range = ON or OFF");
            return -3;
        }

        final byte[] data = new byte[1];
        data[0] = (byte)hopping;

        final Packet packet = Packet.ofCommand(72, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 73 read; returns the Integer reply or -1.
     */
    @Override
    public int getSensitivity() {
        LogUtil.log(3, false, TAG, "getHoppingChannel()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(73, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Accepts 0 to 49 and sends it as one byte with command 74.
     */
    @Override
    public int setSensitivity(int channel) {
        LogUtil.log(3, false, TAG, "setHoppingChannel() hoppingChannel=" + channel);

        if (isTransportReady() == false) return -1;

        if ((channel > 49) || (channel < 0)) {
            LogUtil.log(0, false, TAG, "HoppingChannel range = 0 ~ 49");
            return -3;
        }

        final byte[] data = new byte[1];
        data[0] = (byte)channel;

        final Packet packet = Packet.ofCommand(74, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Sends command 75 with no payload; reports 0, a code or -1.
     */
    @Override
    public int getStartupMode() {
        LogUtil.log(3, false, TAG, "startCarrierWave()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(75, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Sends command 76 with no payload; reports 0, a code or -1.
     */
    @Override
    public int getShutdownMode() {
        LogUtil.log(3, false, TAG, "stopCarrierWave()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(76, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Sends command 77. On success the first four reply bytes are read little-endian and formatted
     * as eight upper-case hex digits; bytes 78 56 34 12 give "12345678". A reply without a
     * readable byte[] throws inside the try, is swallowed and yields null, as does a failed reply.
     */
    @Override
    public String getReaderName() {
        LogUtil.log(3, false, TAG, "getAccessPassword()");

        if (isTransportReady() == false) return null;

        final Packet packet = Packet.ofCommand(77, null);

        if (packet == null) return null;

        sendPacket(packet);

        if (syncResult == true) {
            try {
                final int password = ByteUtil.readIntLittle((byte[])resultData, 0);

                return String.format("%08X", password);

            } catch (Exception e) { }
        }

        return null;
    }

    /**
     * Parses the string as hex and sends it as four little-endian bytes with command 78. The parse
     * sits outside the try, so a null or non-hex string throws NumberFormatException to the
     * caller.
     */
    @Override
    public int setReaderName(String password) {
        LogUtil.log(3, false, TAG, "setAccessPassword() password=" + password);

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[4];

        final int dPassword = (int)Long.parseLong(password, 16);

        try {
            ByteUtil.writeIntLittle(dPassword, data, 0);

            final Packet packet = Packet.ofCommand(78, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same decoding as getReaderName, using command 79.
     */
    @Override
    public String getSerialNumber() {
        LogUtil.log(3, false, TAG, "getKillPassword()");

        if (isTransportReady() == false) return null;

        final Packet packet = Packet.ofCommand(79, null);

        if (packet == null) return null;

        sendPacket(packet);

        if (syncResult == true) {
            try {
                final int password = ByteUtil.readIntLittle((byte[])resultData, 0);

                return String.format("%08X", password);

            } catch (Exception e) { }
        }

        return null;
    }

    /**
     * Same packing as setReaderName, using command 80.
     */
    @Override
    public int setSerialNumber(String password) {
        LogUtil.log(3, false, TAG, "setKillPassword() password=" + password);

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[4];

        final int dPassword = (int)Long.parseLong(password, 16);

        try {
            ByteUtil.writeIntLittle(dPassword, data, 0);

            final Packet packet = Packet.ofCommand(80, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Sends command 81; on success the reply bytes go to ProtocolScheduler.parseFrom, otherwise
     * null.
     */
    @Override
    public ProtocolScheduler getProtocolScheduler() {
        LogUtil.log(3, false, TAG, "getProtocolSchedulerConfiguration()");

        if (isTransportReady() == false) return null;

        final Packet packet = Packet.ofCommand(81, null);

        if (packet == null) return null;

        sendPacket(packet);

        if (syncResult == true) {
            return ProtocolScheduler.parseFrom((byte[])resultData);
        }

        return null;
    }

    /**
     * Command 82 read; returns the Integer reply or -1.
     */
    @Override
    public int getTxOnTime() {
        LogUtil.log(3, false, TAG, "getTxOnTime()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(82, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Sends any int, without a range check, as four little-endian bytes with command 83.
     */
    @Override
    public int setRegion2(int txOnTime) {
        LogUtil.log(3, false, TAG, "setTxOnTime() txOnTime=" + txOnTime);

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[4];

        try {
            ByteUtil.writeIntLittle(txOnTime, data, 0);

            final Packet packet = Packet.ofCommand(83, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 84 read; returns the Integer reply or -1.
     */
    @Override
    public int getDwellTime2() {
        LogUtil.log(3, false, TAG, "getTxOffTime()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(84, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Sends any int as four little-endian bytes with command 85.
     */
    @Override
    public int setDwellTime(int txOffTime) {
        LogUtil.log(3, false, TAG, "setTxOffTime() txOffTime=" + txOffTime);

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[4];

        try {
            ByteUtil.writeIntLittle(txOffTime, data, 0);

            final Packet packet = Packet.ofCommand(85, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 86 read; returns the Integer reply or -1.
     */
    @Override
    public int getHopTime() {
        LogUtil.log(3, false, TAG, "getTxOnOverheadTime()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(86, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Sends any int as four little-endian bytes with command 87.
     */
    @Override
    public int setHopTime(int txOnOverheadTime) {
        LogUtil.log(3, false, TAG, "setTxOnOverheadTime() txOnOverheadTime=" + txOnOverheadTime);

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[4];

        try {
            ByteUtil.writeIntLittle(txOnOverheadTime, data, 0);

            final Packet packet = Packet.ofCommand(87, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 88 read; returns the Integer reply or -1.
     */
    @Override
    public int getBeep() {
        LogUtil.log(3, false, TAG, "getTxOffOverheadTime()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(88, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Sends any int as four little-endian bytes with command 89.
     */
    @Override
    public int setBeep(int txOffOverheadTime) {
        LogUtil.log(3, false, TAG, "setTxOffOverheadTime() txOffOverheadTime=" + txOffOverheadTime);

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[4];

        try {
            ByteUtil.writeIntLittle(txOffOverheadTime, data, 0);

            final Packet packet = Packet.ofCommand(89, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 90 read; returns the Integer reply or -1.
     */
    @Override
    public int getVolume() {
        LogUtil.log(3, false, TAG, "getAdjustCarrierTime()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(90, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Sends any int as four little-endian bytes with command 91.
     */
    @Override
    public int setVolume(int adjustTime) {
        LogUtil.log(3, false, TAG, "setAdjustCarrierTime() adjustTime=" + adjustTime);

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[4];

        try {
            ByteUtil.writeIntLittle(adjustTime, data, 0);

            final Packet packet = Packet.ofCommand(91, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 94 read; returns the Integer reply or -1.
     */
    @Override
    public int getBatteryLevel() {
        LogUtil.log(3, false, TAG, "getLbtFallbackTime()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(94, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Sends any int as four little-endian bytes with command 95.
     */
    @Override
    public int setBatteryThreshold(int fallbackTime) {
        LogUtil.log(3, false, TAG, "setLbtFallbackTime() fallbackTime=" + fallbackTime);

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[4];

        try {
            ByteUtil.writeIntLittle(fallbackTime, data, 0);

            final Packet packet = Packet.ofCommand(95, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 92 read; returns the Integer reply or -1.
     */
    @Override
    public int getTemperature() {
        LogUtil.log(3, false, TAG, "getInventoryCount()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(92, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Sends any int as four little-endian bytes with command 93.
     */
    @Override
    public int setSleepTime(int inventoryCount) {
        LogUtil.log(3, false, TAG, "setInventoryCount() inventoryCount=" + inventoryCount);

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[4];

        try {
            ByteUtil.writeIntLittle(inventoryCount, data, 0);

            final Packet packet = Packet.ofCommand(93, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Sends command 96; a successful reply with bytes is parsed by LbtConfiguration.parseFrom,
     * everything else gives null.
     */
    @Override
    public LbtConfiguration getLbtConfiguration2() {
        LogUtil.log(3, false, TAG, "getLbtConfiguration()");

        if (isTransportReady() == false) return null;

        final Packet packet = Packet.ofCommand(96, null);

        if (packet == null) return null;

        sendPacket(packet);

        if (syncResult == true) {
            return ((resultData != null) ? LbtConfiguration.parseFrom((byte[])resultData) : null);
        }

        return null;
    }

    /**
     * A null configuration returns -1; otherwise its toBytes() form is the payload of command 97.
     */
    @Override
    public int setLbtConfiguration2(LbtConfiguration lbtConfiguration) {
        LogUtil.log(3, false, TAG, "setLbtConfiguration() lbtConfiguration=" + lbtConfiguration);

        if (isTransportReady() == false) return -1;

        if (lbtConfiguration == null) return -1;

        final Packet packet = Packet.ofCommand(97, lbtConfiguration.toBytes());

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 98 read; returns the Integer reply or -1.
     */
    @Override
    public int getAntennaPower() {
        LogUtil.log(3, false, TAG, "getSelectionMaskState()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(98, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Only 0 or 1 is accepted; sent as one byte with command 99.
     */
    @Override
    public int setAntennaPower(int selection) {
        LogUtil.log(3, false, TAG, "setSelectionMaskState() selection=" + selection);

        if (isTransportReady() == false) return -1;

        if ((selection > 1) || (selection < 0)) {
            LogUtil.log(0, false, TAG, "selection range = ON or OFF");
            return -3;
        }

        final byte[] data = new byte[1];
        data[0] = (byte)selection;

        final Packet packet = Packet.ofCommand(99, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Sends command 100; on success resultData is passed to EpcMatch.parseFrom as it is, and on
     * failure null is returned.
     */
    @Override
    public EpcMatch getEpcMatch2() {
        LogUtil.log(3, false, TAG, "getEpcMatch()");

        if (isTransportReady() == false) return null;

        final Packet packet = Packet.ofCommand(100, null);

        if (packet == null) return null;

        sendPacket(packet);

        if (syncResult == true) {
            return EpcMatch.parseFrom((byte[])resultData);
        }

        return null;
    }

    /**
     * A null argument is replaced by a default EpcMatch, so this always sends command 101 with
     * some payload when the transport is up.
     */
    @Override
    public int setEpcMatch2(EpcMatch epcMatch) {
        LogUtil.log(3, false, TAG, "setEpcMatch() epcMatch=" + epcMatch);

        if (isTransportReady() == false) return -1;

        if (epcMatch == null) {
            epcMatch = new EpcMatch();
        }

        final Packet packet = Packet.ofCommand(101, epcMatch.toBytes());

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * The boolean becomes one byte, 1 or 0, for command 103; no range check is needed.
     */
    @Override
    public int setFilterEnabled(boolean enabled) {
        LogUtil.log(3, false, TAG, "Rfmicron_enableContinuousCarrier() enabled=" + enabled);

        if (isTransportReady() == false) return -1;

        final byte[] data = new byte[1];
        data[0] = (byte)(enabled ? 1 : 0);

        final Packet packet = Packet.ofCommand(103, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * wordPtr must be non-negative and even, payload exactly one hex digit. The ten-byte payload
     * for command 104 holds wordPtr at bytes 0 to 3, the digit at byte 4, the password at 5 to 8
     * and the flag at 9. Example: payload "F" becomes byte 0F.
     */
    @Override
    public int changeWordLock(int wordPtr, String payload, String accessPassword, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "Fujitsu_changeWordLock() wordPtr=" + wordPtr + ", payload=" + payload + ", password=" + accessPassword + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if ((wordPtr < 0) || (wordPtr % 2 != 0)) return -3;

        if ((payload == null) || (payload.length() != 1)) return -3;

        if (RfidUtil.checkPassword2(accessPassword) == false) return -3;

        int dPayload = 0;

        try {
            // A non-hex payload is caught here and returns -3 instead of throwing.
            dPayload = Integer.valueOf(payload, 16);
        } catch (Exception e) {
            return -3;
        }

        final byte[] data = new byte[10];

        try {
            ByteUtil.writeIntLittle(wordPtr, data, 0);
            data[4] = (byte)dPayload;
            ByteUtil.writeIntLittle((int)Long.parseLong(accessPassword, 16), data, 5);
            data[9] = (byte)(enableSelection ? 1 : 0);

            final Packet packet = Packet.ofCommand(104, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * blockGroupPtr must be 0 to 15, and mask and action four characters each; they are joined and
     * parsed as one 32-bit value. Nine-byte payload for command 105: the pointer, the joined value
     * at bytes 1 to 4, the password at 5 to 8. Example: "FFFF" + "0001" gives FFFF0001, written 01
     * 00 FF FF, so action fills the low half.
     */
    @Override
    public int changeBlockLock(int blockGroupPtr, String mask, String action, String accessPassword, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "Fujitsu_changeBlockLock() blockGroupPtr=" + blockGroupPtr + ", mask=" + mask + ", action=" + action + ", password=" + accessPassword + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if ((blockGroupPtr < 0) || (blockGroupPtr > 15)) return -3;

        if ((mask == null) || (mask.length() != 4)) return -3;

        if ((action == null) || (action.length() != 4)) return -3;

        if (RfidUtil.checkPassword2(accessPassword) == false) return -3;

        int dMaskAction = 0;

        try {
            dMaskAction = (int)Long.parseLong(mask + action, 16);
        }
        catch (Exception e) {
            return -3;
        }

        final byte[] data = new byte[9];

        try {
            data[0] = (byte)blockGroupPtr;
            ByteUtil.writeIntLittle(dMaskAction, data, 1);
            ByteUtil.writeIntLittle((int)Long.parseLong(accessPassword, 16), data, 5);

            final Packet packet = Packet.ofCommand(105, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Sends a pointer of 0 to 15 as one byte with command 106 and reports 0, a code or -1, not the
     * lock state.
     */
    @Override
    public int readBlockLock(int blockGroupPtr, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "Fujitsu_readBlockLock() blockGroupPtr=" + blockGroupPtr + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if ((blockGroupPtr < 0) || (blockGroupPtr > 15)) return -3;

        final byte[] data = new byte[1];
        data[0] = (byte)blockGroupPtr;

        final Packet packet = Packet.ofCommand(106, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Both passwords must pass checkPassword2; the payload for command 107 is the pointer byte,
     * then the new password and the access password as little-endian ints at bytes 1 and 5.
     */
    @Override
    public int changeAreaOrBlockGroupPassword(int blockGroupPtr, String newPassword, String accessPassword, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "Fujitsu_changeAreaOrBlockGroupPassword() blockGroupPtr=" + blockGroupPtr + ", newPassword=" + newPassword + ", password=" + accessPassword + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if ((blockGroupPtr < 0) || (blockGroupPtr > 15)) return -3;

        if (RfidUtil.checkPassword2(newPassword) == false) return -3;

        if (RfidUtil.checkPassword2(accessPassword) == false) return -3;

        final byte[] data = new byte[9];

        try {
            data[0] = (byte)blockGroupPtr;
            ByteUtil.writeIntLittle((int)Long.parseLong(newPassword, 16), data, 1);
            ByteUtil.writeIntLittle((int)Long.parseLong(accessPassword, 16), data, 5);

            final Packet packet = Packet.ofCommand(107, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * bank must be 1 to 3, offset even and non-negative, and data a non-empty string whose length
     * is a multiple of 4. Payload for command 108: bank, offset at bytes 1 to 4, data.length()/4
     * at byte 5, then the characters from byte 6. Example: "ABCD1234" gives count 2 and a 14-byte
     * payload.
     */
    @Override
    public int burstWrite(int bank, int offset, String data, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "Fujitsu_burstWrite() bank=" + bank + ", wordPtr=" + offset + ", data=" + data + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if ((bank < 1) || (bank > 3)) return -3;

        if ((offset < 0) || (offset % 2 != 0)) return -3;

        if ((data == null) || (data.length() == 0) || (data.length() % 4 != 0)) return -3;

        byte[] bData = data.getBytes();
        int bDataLen = bData.length;

        final byte[] bWriteData = new byte[6 + bDataLen];

        bWriteData[0] = (byte)bank;
        bWriteData[5] = (byte)(data.length() / 4);

        if (bDataLen > 0) {
            System.arraycopy(bData, 0, bWriteData, 6, bDataLen);
        }

        try {
            ByteUtil.writeIntLittle(offset, bWriteData, 1);

            final Packet packet = Packet.ofCommand(108, bWriteData);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * bank must be 1 to 3, offset even, and count even between 0 and 254, because 255 fails the
     * odd test. Six bytes for command 109: bank, offset at 1 to 4, count at 5; 128 is stored as
     * 0x80.
     */
    @Override
    public int burstErase(int bank, int offset, int count, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "Fujitsu_burstErase() bank=" + bank + ", wordPtr=" + offset + ", count=" + count + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if ((bank < 1) || (bank > 3)) return -3;

        if ((offset < 0) || (offset % 2 != 0)) return -3;

        if ((count < 0) || (count > 255) || (count % 2 !=0)) return -3;

        final byte[] bData = new byte[6];
        bData[0] = (byte)bank;
        bData[5] = (byte)count;

        try {
            ByteUtil.writeIntLittle(offset, bData, 1);

            final Packet packet = Packet.ofCommand(109, bData);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same checks and nine-byte layout as changeBlockLock (pointer, joined mask and action,
     * password), sent as command 110.
     */
    @Override
    public int areaReadLock(int areaGroupPtr, String mask, String action, String password, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "Fujitsu_areaReadLock() areaGroupPtr=" + areaGroupPtr + ", mask=" + mask + ", action=" + action + ", password=" + password + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if ((areaGroupPtr < 0) || (areaGroupPtr > 15)) return -3;

        if ((mask == null) || (mask.length() != 4)) return -3;

        if ((action == null) || (action.length() != 4)) return -3;

        if (RfidUtil.checkPassword2(password) == false) return -3;

        int dMaskAction = 0;

        try {
            dMaskAction = (int)Long.parseLong(mask + action, 16);
        }
        catch (Exception e) {
            return -3;
        }

        final byte[] data = new byte[9];

        try {
            data[0] = (byte)areaGroupPtr;
            ByteUtil.writeIntLittle(dMaskAction, data, 1);
            ByteUtil.writeIntLittle((int)Long.parseLong(password, 16), data, 5);

            final Packet packet = Packet.ofCommand(110, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same checks and layout as areaReadLock, sent as command 111.
     */
    @Override
    public int areaWriteLock(int areaGroupPtr, String mask, String action, String password, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "Fujitsu_areaWriteLock() areaGroupPtr=" + areaGroupPtr + ", mask=" + mask + ", action=" + action + ", password=" + password + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if ((areaGroupPtr < 0) || (areaGroupPtr > 15)) return -3;

        if ((mask == null) || (mask.length() != 4)) return -3;

        if ((action == null) || (action.length() != 4)) return -3;

        if (RfidUtil.checkPassword2(password) == false) return -3;

        int dMaskAction = 0;

        try {
            dMaskAction = (int)Long.parseLong(mask + action, 16);
        }
        catch (Exception e) {
            return -3;
        }

        final byte[] data = new byte[9];

        try {
            data[0] = (byte)areaGroupPtr;
            ByteUtil.writeIntLittle(dMaskAction, data, 1);
            ByteUtil.writeIntLittle((int)Long.parseLong(password, 16), data, 5);

            final Packet packet = Packet.ofCommand(111, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Three-byte payload for command 112: the pointer of 0 to 15, then the four-digit action as a
     * little-endian short; non-hex action returns -3.
     */
    @Override
    public int areaWriteLockWithoutPassword(int areaGroupPtr, String action, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "Fujitsu_areaWriteLockWithoutPassword() areaGroupPtr=" + areaGroupPtr + ", action=" + action + ", enableSelection=" + enableSelection);

        if (isTransportReady() == false) return -1;

        if ((areaGroupPtr < 0) || (areaGroupPtr > 15)) return -3;

        if ((action == null) || (action.length() != 4)) return -3;

        int dAction = 0;

        try {
            dAction = Integer.valueOf(action, 16);
        } catch (Exception e) {
            return -3;
        }

        final byte[] data = new byte[3];

        try {
            data[0] = (byte)areaGroupPtr;
            ByteUtil.writeShortLittle((short)dAction, data, 1);

            final Packet packet = Packet.ofCommand(112, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Accepts a period of 1 to 50 and sends it with the selection flag as two bytes for command
     * 123. There is no isTransportReady call here; the check inside sendPacket decides whether
     * anything is sent.
     */
    @Override
    public int ledTagSelect(int period, boolean enableSelection) {
        LogUtil.log(3, false, TAG, "Longjing_ledTagSelect() period=" + period + ", enableSelection=" + enableSelection);

        if ((period < 1) || (period > 50)) {
            LogUtil.log(0, false, TAG, "Range: RFID.LedTriggerPeriod.MIN_PERIOD(1) or RFID.LedTriggerPeriod.MAX_PERIOD(50)");
            return -3;
        }

        final byte[] data = new byte[2];

        try {
            data[0] = (byte)period;
            data[1] = (byte)(enableSelection ? 1 : 0);

            final Packet packet = Packet.ofCommand(123, data);

            if (packet == null) return -1;

            sendPacket(packet);

            return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Command 40 read; returns the Integer reply or -1.
     */
    @Override
    public int getRssi() {
        LogUtil.log(3, false, TAG, "getInventoryRssiReportState()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(40, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Only 0 or 1 is accepted; sent as one byte with command 41.
     */
    @Override
    public int setRssiThreshold(int state) {
        LogUtil.log(3, false, TAG, "setInventoryRssiReportState() state=" + state);

        if (isTransportReady() == false) return -1;

        if ((state < 0) || (state > 1)) {
            LogUtil.log(0, false, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        final byte[] data = new byte[1];

        data[0] = (byte)state;

        final Packet packet = Packet.ofCommand(41, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 113 read; returns the Integer reply or -1.
     */
    @Override
    public int getPhase() {
        LogUtil.log(3, false, TAG, "getInventoryPhaseReportState()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(113, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Only 0 or 1 is accepted; sent as one byte with command 114.
     */
    @Override
    public int setPhase(int state) {
        LogUtil.log(3, false, TAG, "setInventoryPhaseReportState() state=" + state);

        if (isTransportReady() == false) return -1;

        if ((state < 0) || (state > 1)) {
            LogUtil.log(0, false, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        final byte[] data = new byte[1];

        data[0] = (byte)state;

        final Packet packet = Packet.ofCommand(114, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 115 read; returns the Integer reply or -1.
     */
    @Override
    public int getFrequencyHop() {
        LogUtil.log(3, false, TAG, "getInventoryFastIdReportState()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(115, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Only 0 or 1 is accepted; sent as one byte with command 116.
     */
    @Override
    public int setFrequencyHop(int state) {
        LogUtil.log(3, false, TAG, "setInventoryFastIdReportState() state=" + state);

        if (isTransportReady() == false) return -1;

        if ((state < 0) || (state > 1)) {
            LogUtil.log(0, false, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        final byte[] data = new byte[1];

        data[0] = (byte)state;

        final Packet packet = Packet.ofCommand(116, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 117 read; returns the Integer reply or -1.
     */
    @Override
    public int getRetryCount() {
        LogUtil.log(3, false, TAG, "getInventoryChannelReportState()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(117, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Only 0 or 1 is accepted; sent as one byte with command 118.
     */
    @Override
    public int setRetryCount(int state) {
        LogUtil.log(3, false, TAG, "setInventoryChannelReportState() state=" + state);

        if (isTransportReady() == false) return -1;

        if ((state < 0) || (state > 1)) {
            LogUtil.log(0, false, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        final byte[] data = new byte[1];

        data[0] = (byte)state;

        final Packet packet = Packet.ofCommand(118, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Command 119 read; returns the Integer reply or -1.
     */
    @Override
    public int getTagFocus() {
        LogUtil.log(3, false, TAG, "getInventoryEpcFilterState()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(119, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (resultData != null) ? (int)resultData : -1;
    }

    /**
     * Only 0 or 1 is accepted; sent as one byte with command 120.
     */
    @Override
    public int setTagFocus(int state) {
        LogUtil.log(3, false, TAG, "setInventoryEpcFilterState() state=" + state);

        if (isTransportReady() == false) return -1;

        if ((state < 0) || (state > 1)) {
            LogUtil.log(0, false, TAG, "Range: RFID.ON or RFID.OFF");
            return -3;
        }

        final byte[] data = new byte[1];

        data[0] = (byte)state;

        final Packet packet = Packet.ofCommand(120, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Sends command 121 with no payload; reports 0, a code or -1.
     */
    @Override
    public int getScanDelay() {
        LogUtil.log(3, false, TAG, "loadRemoteInventoryData()");

        if (isTransportReady() == false) return -1;

        final Packet packet = Packet.ofCommand(121, null);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Logs its arguments and returns -1 without building or sending a packet.
     */
    @Override
    public int configureTiming(int address, int size) {
        LogUtil.log(3, false, TAG, "readRegister() type=" + address + ", address=" + String.format("0x%08x", size));

        return -1;
    }

    /**
     * Sends the boolean as one byte with command 122; the transport check is left to sendPacket.
     */
    @Override
    public int setAutoReport(boolean enabled) {
        LogUtil.log(3, false, TAG, "enableCertificationMode() enabled=" + enabled);

        final byte[] data = new byte[1];
        data[0] = (byte)(enabled ? 1 : 0);

        final Packet packet = Packet.ofCommand(122, data);

        if (packet == null) return -1;

        sendPacket(packet);

        return (syncResult == true) ? 0 : ((resultData != null) ? (int)resultData : -1);
    }

    /**
     * Logs its arguments and returns -1 without building or sending a packet.
     */
    @Override
    public int configureLimits(int address, int size, int limit) {
        LogUtil.log(3, false, TAG, "writeRegister() type=" + address + ", address=" + String.format("0x%08x", size) + ", value=" + String.format("0x%08x", limit));

        return -1;
    }

    // sync data or event

    @Override
    public void onEvent() {
        // Clears the shared result, then waits on syncLock for up to syncTimeout ms; onResult's
        // notify or the timeout ends the wait. An interrupt is printed and treated like a timeout,
        // so the caller sees either onResult's values or false and null.
        synchronized(syncLock) {
            syncResult = false;
            resultData = null;

            try {
                LogUtil.log(3, false, TAG, "waitSyncEvent() wait.");

                syncLock.wait(syncTimeout);

                LogUtil.log(3, false, TAG, "waitSyncEvent() resumed.");

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same wait as onEvent, but its length comes from the argument; the constructor uses it to
     * wait for the link to come up.
     */
    @Override
    public void onStatus(int timeout) {
        synchronized(syncLock) {
            syncResult = false;
            resultData = null;

            try {
                LogUtil.log(3, false, TAG, "waitSyncEvent() wait.");

                syncLock.wait(timeout);

                LogUtil.log(3, false, TAG, "waitSyncEvent() resumed.");

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the controller with a reply. Stores outcome and payload under syncLock and wakes
     * one waiting thread with notify, so each reply releases a single blocked command.
     */
    @Override
    public void onResult(boolean result, Object data) {
        synchronized(syncLock) {
            syncResult = result;
            resultData = data;

            LogUtil.log(3, false, TAG, "notifySyncEvent() notify[result=" + result + ", resultData=" + resultData + "]");

            syncLock.notify();
        }
    }

    /**
     * Handles events the controller posts to selfHandler. what 121 forwards obj to the client as
     * message 1000; what 122 is re-posted with what set to arg1, arg1 set to arg2 and obj
     * unchanged. Other codes are ignored, and true is returned for every message. With no client
     * handler both cases are dropped, including the pendingRegion bookkeeping.
     */
    public boolean handleMessage(Message msg) {
        LogUtil.log(3, false, TAG, "handleMessage() msg=" + msg.what + ", arg1=" + msg.arg1 + ", arg2=" + msg.arg2 + ", obj=" + msg.obj);

        switch (msg.what) {
            case 121: {
                if (clientHandler != null) {
                    clientHandler.obtainMessage(1000, msg.obj).sendToTarget();
                }
                break;
            }

            case 122: {
                if (clientHandler != null) {
                    // A completed region change updates the maximum radio power
                    if (msg.arg1 == 13) {
                        // Only a zero status with a region recorded by setFilter changes the cap:
                        // pendingRegion 9 with arg2 0 gives 24, and 9 with a non-zero arg2 leaves
                        // the cap as it was.
                        if ((msg.arg2 == 0) && (pendingRegion != -1)) {
                            if (pendingRegion == 9) {
                                RFID.Power.MAX_POWER = 24;
                            } else {
                                RFID.Power.MAX_POWER = 30;
                            }
                        }
                        // Cleared on every arg1 13 event, successful or not, so one setFilter
                        // affects at most one event.
                        pendingRegion = -1;
                    }

                    clientHandler.obtainMessage(msg.arg1, msg.arg2, 0, msg.obj).sendToTarget();
                }
                break;
            }
        }

        return true;
    }
}
