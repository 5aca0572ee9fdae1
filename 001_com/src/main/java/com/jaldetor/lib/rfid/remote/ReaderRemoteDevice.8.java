package com.jaldetor.lib.rfid.remote;

import android.os.Handler;
import android.os.Message;

import com.jaldetor.lib.remote.codec.ByteUtils;
import com.jaldetor.lib.remote.thread.RemoteController;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.util.LogUtil;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * <p>
 * ReaderRemoteDevice is Remote RFID reader access class
 * </p>
 */
public class ReaderRemoteDevice extends RfidReader implements Handler.Callback, RemoteCallback {

    // timeout of a synchronous request
    private final int syncTimeout;

    /**
     * Receives outgoing packets as message 102. When null, sendPacket returns without sending or
     * waiting.
     */
    private final Handler deviceHandler;

    // this class instance handler
    private Handler handler;

    // object for synchronize event
    private final Object lock = new Object();

    /**
     * Written under lock by notifySyncEvent, reset by waitSyncEvent, and read by the requesting
     * thread once the wait returns.
     */
    private boolean succeeded = false;
    /**
     * On a reply this holds either the requested data (an Integer or byte array) or the device's
     * Integer error code.
     */
    private Object resultData = null;

    /**
     * Source of the protocol version used to gate newer requests.
     */
    private RemoteController remoteController;

    /**
     * Region code waiting for its reply message. -1 means none is pending.
     */
    private int setRegionCode = -1;

    @Override
    public int writeRegister(int type, int address, int value) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "writeRegister() type=" + type + " address=" + String.format("0x%08x", address) + " value=" + String.format("0x%08x", value));
        // Register access is not sent over the remote link. This always returns -1.
        return -1;
    }

    @Override
    public int setHoppingState(int frequencyHopping) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setHoppingState() hopping=" + frequencyHopping);

        if (!isConnectedAndReady())
            return -1;

        // Only 0 or 1 are accepted, so the masked cast below never truncates. Out-of-range input
        // returns -3 without sending anything.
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
            // On success resultData is ignored. On failure resultData carries the device's error
            // code as an Integer, and -1 means no reply arrived. Any other type in resultData
            // makes the cast throw ClassCastException.
            result = succeeded
                    ? 0
                    : (resultData != null ? (int) resultData : -1);
        }

        return result;
    }

    @Override
    public int setHoppingChannel(int hoppingChannel) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setHoppingChannel() hoppingChannel=" + hoppingChannel);

        if (!isConnectedAndReady())
            return -1;

        // Channels 0 to 49 fit in one byte, so the cast keeps the value exactly. Out-of-range
        // input returns -3.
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
                    : (resultData != null ? (int) resultData : -1);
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
            // The value is taken from resultData without checking succeeded. Only a missing reply
            // turns into -1.
            result = (resultData != null) ? (int) resultData : -1;
        }

        return result;
    }

    @Override
    public int startCarrierWave() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "startCarrierWave()");

        if (!isConnectedAndReady())
            return -1;

        int result;

        RemotePacket packet = RemotePacket.makeCommandPacket(75, null);
        // A packet that cannot be built is reported as -1 with nothing sent.
        if (packet == null) return -1;

        sendPacket(packet);

        result = succeeded
                ? 0
                : (resultData != null ? (int) resultData : -1);

        return result;
    }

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
                : (resultData != null ? (int) resultData : -1);

        return result;
    }

    @Override
    public int enableCertificationMode(boolean certification) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "enableCertificationMode() enabled=" + certification);

        // Checks isRemoteReady rather than isConnectedAndReady, unlike the hopping and carrier
        // wave setters.
        if (!isRemoteReady())
            return -1;

        int result;

        byte[] cmdParam = new byte[1];
        // Sent as 1 to enable and 0 to disable.
        cmdParam[0] = (byte) (certification ? 1 : 0);

        RemotePacket packet = RemotePacket.makeCommandPacket(122, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = succeeded
                ? 0
                : (resultData != null ? (int) resultData : -1);

        return result;
    }

    @Override
    public int[] getAntennaInstalledStates() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAntennaInstalledStates()");

        if (!isRemoteReady())
            return null;

        // Command 168 needs protocol version 4 or later. Older remotes get null with no packet
        // sent, the same result as a failed reply.
        if (remoteController.getProtocolVersion() < 4) {
            return null;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(168, null);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && resultData != null) {
            byte[] bytes = (byte[]) resultData;

            int[] antennaStatusList = new int[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                // Bytes are signed, so a state byte of 0xFF becomes -1 and not 255.
                antennaStatusList[i] = bytes[i];
            }
            return antennaStatusList;
        }

        return null;

    }

    @Override
    public int[] getForwardRfPowerAdcValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getForwardRfPowerAdcValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getProtocolVersion() < 4) {
            return null;
        }

        // measurement group, value type (0: ADC value, 1: measurement value)
        byte[] cmdParam = new byte[2];
        // First byte selects the measurement group, second the value type. Group numbers used in
        // this class: 0 forward power, 1 reverse power, 2 antenna sense resistance, 3 ambient, 4
        // PA and 5 transceiver temperature, 6 PA current.
        cmdParam[0] = 0;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && resultData != null) {
            byte[] bytes = (byte[]) resultData;
            // ByteBuffer.wrap reads big-endian, four bytes per int, and drops trailing bytes that
            // do not fill an int. For example, 00 00 01 2C gives 300, and 10 bytes give 2 ints.
            // The setters write their parameters little-endian.
            IntBuffer intBuffer = ByteBuffer.wrap(bytes).asIntBuffer();
            int[] array = new int[intBuffer.remaining()];
            intBuffer.get(array);

            return array;
        }

        return null;
    }

    @Override
    public int[] getForwardRfPowerMeasurementValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getForwardRfPowerMeasurementValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getProtocolVersion() < 4) {
            return null;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 0;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && resultData != null) {
            byte[] bytes = (byte[]) resultData;
            IntBuffer intBuffer = ByteBuffer.wrap(bytes).asIntBuffer();
            int[] array = new int[intBuffer.remaining()];
            intBuffer.get(array);

            return array;
        }

        return null;
    }

    @Override
    public int[] getReverseRfPowerAdcValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getReverseRfPowerAdcValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getProtocolVersion() < 4) {
            return null;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 1;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && resultData != null) {
            byte[] bytes = (byte[]) resultData;
            IntBuffer intBuffer = ByteBuffer.wrap(bytes).asIntBuffer();
            int[] array = new int[intBuffer.remaining()];
            intBuffer.get(array);

            return array;
        }

        return null;
    }

    @Override
    public int[] getReverseRfPowerMeasurementValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getReverseRfPowerMeasurementValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getProtocolVersion() < 4) {
            return null;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 1;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && resultData != null) {
            byte[] bytes = (byte[]) resultData;
            IntBuffer intBuffer = ByteBuffer.wrap(bytes).asIntBuffer();
            int[] array = new int[intBuffer.remaining()];
            intBuffer.get(array);

            return array;
        }

        return null;
    }

    @Override
    public int[] getAntennaSenseResistanceAdcValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAntennaSenseResistanceAdcValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getProtocolVersion() < 4) {
            return null;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 2;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && resultData != null) {
            byte[] bytes = (byte[]) resultData;
            IntBuffer intBuffer = ByteBuffer.wrap(bytes).asIntBuffer();
            int[] array = new int[intBuffer.remaining()];
            intBuffer.get(array);

            return array;
        }

        return null;
    }

    @Override
    public int[] getAntennaSenseResistanceMeasurementValues() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAntennaSenseResistanceMeasurementValues()");

        if (!isRemoteReady())
            return null;

        if (remoteController.getProtocolVersion() < 4) {
            return null;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 2;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return null;

        sendPacket(packet);

        if (succeeded && resultData != null) {
            byte[] bytes = (byte[]) resultData;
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
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAmbientTemperatureAdcValue()");

        if (!isRemoteReady())
            return -1;

        int result;
        // older remote protocol versions do not support this request
        if (remoteController.getProtocolVersion() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 3;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        // As with the other metric getters, a reply's value is returned without checking
        // succeeded.
        result = (resultData != null) ? (int) resultData : -1;

        return result;

    }

    @Override
    public int getAmbientTemperatureMeasurementValue() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getAmbientTemperatureMeasurementValue()");

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getProtocolVersion() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 3;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);

        if (packet == null) return -1;

        sendPacket(packet);

        result = (resultData != null) ? (int) resultData : -1;

        return result;
    }

    @Override
    public int getPaTemperatureAdcValue() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getPaTemperatureAdcValue()");

        if (!isRemoteReady())
            return -1;

        int result;
        if (remoteController.getProtocolVersion() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 4;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (resultData != null) ? (int) resultData : -1;

        return result;
    }

    @Override
    public int getPaTemperatureMeasurementValue() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getPaTemperatureMeasurementValue()");

        if (!isRemoteReady())
            return -1;

        int result;
        if (remoteController.getProtocolVersion() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 4;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (resultData != null) ? (int) resultData : -1;

        return result;
    }

    @Override
    public int getTransceiverTemperatureAdcValue() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTransceiverTemperatureAdcValue()");

        if (!isRemoteReady())
            return -1;

        int result;
        if (remoteController.getProtocolVersion() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 5;
        cmdParam[1] = 0;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (resultData != null) ? (int) resultData : -1;

        return result;
    }

    @Override
    public int getTransceiverTemperatureMeasurementValue() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getTransceiverTemperatureMeasurementValue()");

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getProtocolVersion() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 5;
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (resultData != null) ? (int) resultData : -1;

        return result;
    }

    @Override
    public int getPaCurrentMeasurementValue() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getPaCurrentMeasurementValue()");

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getProtocolVersion() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[2];
        cmdParam[0] = 6;
        // Only the measurement value type (1) is requested for PA current.
        cmdParam[1] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(169, cmdParam);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (resultData != null) ? (int) resultData : -1;

        return result;
    }

    @Override
    public int getRfPowerMeasurementFrequency() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getRfPowerMeasurementFrequency()");

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getProtocolVersion() < 4) {
            result = -101;
            return result;
        }

        // Command 170 takes no parameter and replies with the frequency as an Integer.
        RemotePacket packet = RemotePacket.makeCommandPacket(170, null);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (resultData != null) ? (int) resultData : -1;

        return result;
    }

    @Override
    public int setRfPowerMeasurementFrequency(int freq) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setRfPowerMeasurementFrequency() frequency=" + freq);

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getProtocolVersion() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[4];
        try {
            // Written as 4 little-endian bytes. For example, 0x12345678 goes out as 78 56 34 12.
            ByteUtils.writeIntLittleEndian(freq, cmdParam, 0);

            RemotePacket packet = RemotePacket.makeCommandPacket(171, cmdParam);

            if (packet == null)
                return -1;

            sendPacket(packet);

            result = succeeded
                    ? 0
                    : (resultData != null ? (int) resultData : -1);

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return result;
    }

    @Override
    public int getRfPowerMeasurementOutputPower() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getRfPowerMeasurementOutputPower()");

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getProtocolVersion() < 4) {
            result = -101;
            return result;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(172, null);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (resultData != null) ? (int) resultData : -1;

        return result;
    }

    @Override
    public int setRfPowerMeasurementOutputPower(int power) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "setRfPowerMeasurementOutputPower() power=" + power);

        if (!isRemoteReady())
            return -1;

        int result;

        if (remoteController.getProtocolVersion() < 4) {
            result = -101;
            return result;
        }

        byte[] cmdParam = new byte[4];
        try {
            // Same little-endian encoding and error handling as the frequency setter.
            ByteUtils.writeIntLittleEndian(power, cmdParam, 0);

            RemotePacket packet = RemotePacket.makeCommandPacket(173, cmdParam);

            if (packet == null)
                return -1;

            sendPacket(packet);

            result = succeeded
                    ? 0
                    : (resultData != null ? (int) resultData : -1);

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
        LogUtil.log(3, true, "ReaderRemoteDevice", "getModuleName()");

        if (!isRemoteReady())
            return RfidResult.ERROR_STR;

        if (remoteController.getProtocolVersion() < 4) {
            return RfidResult.ERROR_STR;
        }

        String result = RfidResult.ERROR_STR;

        byte[] cmdParam = new byte[1];

        cmdParam[0] = 0;

        // Command 174 takes one selector byte: 0 for module name, 1 for manufacturer, 2 for serial
        // number.
        RemotePacket packet = RemotePacket.makeCommandPacket(174, cmdParam);
        if (packet == null) return RfidResult.ERROR_STR;

        sendPacket(packet);

        if (succeeded && resultData != null) {
            // Decoded with the platform default charset. On failure or no reply, the method
            // returns RfidResult.ERROR_STR.
            result = new String((byte[]) resultData);
        }

        return result;
    }

    @Override
    public String getModuleManufacturer() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getModuleManufacturer()");

        if (!isRemoteReady())
            return RfidResult.ERROR_STR;

        if (remoteController.getProtocolVersion() < 4) {
            return RfidResult.ERROR_STR;
        }

        String result = RfidResult.ERROR_STR;

        byte[] cmdParam = new byte[1];

        cmdParam[0] = 1;

        RemotePacket packet = RemotePacket.makeCommandPacket(174, cmdParam);

        if (packet == null) return RfidResult.ERROR_STR;

        sendPacket(packet);

        if (succeeded && resultData != null) {
            result = new String((byte[]) resultData);
        }

        return result;
    }

    @Override
    public String getModuleSn() {
        LogUtil.log(3, true, "ReaderRemoteDevice", "getModuleSn()");

        if (!isRemoteReady())
            return RfidResult.ERROR_STR;

        if (remoteController.getProtocolVersion() < 4) {
            return RfidResult.ERROR_STR;
        }

        String result = RfidResult.ERROR_STR;

        byte[] cmdParam = new byte[1];

        cmdParam[0] = 2;

        RemotePacket packet = RemotePacket.makeCommandPacket(174, cmdParam);

        if (packet == null) return RfidResult.ERROR_STR;

        sendPacket(packet);

        if (succeeded && resultData != null) {
            result = new String((byte[]) resultData);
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
        LogUtil.log(3, true, "ReaderRemoteDevice", "getNumberOfAntennaPorts()");

        if (!isRemoteReady())
            return -1;

        int result;

        // Port count needs protocol version 6, higher than the version 4 the other capability
        // requests need.
        if (remoteController.getProtocolVersion() < 6) {
            result = -101;
            return result;
        }

        RemotePacket packet = RemotePacket.makeCommandPacket(175, null);
        if (packet == null) return -1;

        sendPacket(packet);

        result = (resultData != null) ? (int) resultData : -1;

        return result;
    }

    @Override
    public long readRegister(int type, int address) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "readRegister() type=" + type + " address=" + String.format("0x%08x", address));
        // Always returns -1L without contacting the device.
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
        // syncTimeout. It must not run on the thread that delivers notifySyncEvent, or the wait
        // can only end by timing out.
        LogUtil.log(3, true, "ReaderRemoteDevice", "sendPacket() packet=" + packet.toString());

        if (!isRemoteReady()) return;

        if (deviceHandler != null) {
            // arg1 is 1 and the packet rides in obj. The reply comes back through notifySyncEvent,
            // not through a return value.
            deviceHandler.obtainMessage(102, 1, 0, packet).sendToTarget();
            waitSyncEvent();
        }
    }

    @Override
    public void waitSyncEvent() {
        // Clears the result fields before waiting, so after a timeout or interrupt callers see
        // succeeded false and resultData null and report failure. Object.wait takes milliseconds,
        // and a syncTimeout of 0 waits with no time limit.
        synchronized (lock) {
            succeeded = false;
            resultData = null;
            try {
                LogUtil.log(3, true, "ReaderRemoteDevice", "waitSyncEvent() wait.");
                lock.wait(syncTimeout);
                LogUtil.log(3, true, "ReaderRemoteDevice", "waitSyncEvent() resumed.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void waitSyncEvent(int timeout) {
        synchronized (lock) {
            succeeded = false;
            resultData = null;
            try {
                LogUtil.log(3, true, "ReaderRemoteDevice", "waitSyncEvent() wait.");
                lock.wait(timeout);
                // Same reset and wait as waitSyncEvent(), but with a caller-supplied timeout in
                // milliseconds, where 0 waits with no time limit.
                LogUtil.log(3, true, "ReaderRemoteDevice", "waitSyncEvent() resumed.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifySyncEvent(boolean result, Object object) {
        synchronized (lock) {
            succeeded = result;
            resultData = object;
            LogUtil.log(3, true, "ReaderRemoteDevice", "notifySyncEvent() notify[result=" + result + " resultData=" + object + "]");
            // Wakes a single thread blocked in waitSyncEvent. The values are stored under the same
            // lock, so the waiter reads what this call wrote.
            lock.notify();
        }
    }

    // implementation of Callback interface
    public boolean handleMessage(Message msg) {
        LogUtil.log(3, true, "ReaderRemoteDevice", "handleMessage() msg=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2 + " obj=" + msg.obj);

        switch (msg.what) {
            // Relays message 121 to the listener as 1000, with the same payload.
            case 121:
                if (handler != null) {
                    handler.obtainMessage(1000, msg.obj).sendToTarget();
                }
                break;

            case 122:
                if (handler != null) {
                    // arg1 14 marks the reply to a region change. On arg2 0 (success), the pending
                    // region decides the new RFID.Power.MAX_POWER: 24 for region 9, 30 for any
                    // other.
                    if (msg.arg1 == 14) {
                        // apply the maximum power that belongs to the region code just set
                        if (msg.arg2 == 0 && setRegionCode != -1) {
                            if (setRegionCode == 9) {
                                RFID.Power.MAX_POWER = 24;
                            } else {
                                RFID.Power.MAX_POWER = 30;
                            }
                        }

                        // Cleared on every region reply, success or not, so a pending region is
                        // applied at most once. This branch only runs when handler is set, so with
                        // no handler MAX_POWER stays unchanged.
                        setRegionCode = -1;
                    }
                    // Forwards the event code from arg1 as the message what, with the status from
                    // arg2 and the payload in obj.
                    handler.obtainMessage(msg.arg1, msg.arg2, 0, msg.obj).sendToTarget();
                }
                break;

            case 123:
                if (handler != null) {
                    // Relays message 123 as 1001 with both arguments. The payload object is not
                    // passed on.
                    handler.obtainMessage(1001, msg.arg1, msg.arg2).sendToTarget();
                }
                break;

            case 124:
                if (handler != null) {
                    // Relays message 124 as 1002 with arg1 and the payload.
                    handler.obtainMessage(1002, msg.arg1, 0, msg.obj).sendToTarget();
                }
                break;

            default:
                break;
        }

        // Always reports the message as handled, including unknown codes, which are dropped.
        return true;
    }
}
