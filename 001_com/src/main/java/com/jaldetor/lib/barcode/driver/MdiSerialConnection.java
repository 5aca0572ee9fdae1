/*
 * Wraps one serial port and one OpticonProtocol, both built in the constructor, so they live as
 * long as this object. Callers open() the port first and then connect(); connect refuses a closed
 * port, and a failed handshake undoes its own protocol start. Decoding is tracked through the
 * protocol's waiting flag. Settings and version text come back through transmit() into a byte
 * buffer, which is then parsed or trimmed.
 */
package com.jaldetor.lib.barcode.driver;

import com.jaldetor.lib.barcode.opticon.OpticonProtocol;
import com.jaldetor.lib.barcode.vendor.opticon.OpticonCommand;
import com.jaldetor.lib.barcode.vendor.opticon.param.OpticonParamName;
import com.jaldetor.lib.barcode.vendor.opticon.param.OpticonParamValue;
import com.jaldetor.lib.barcode.vendor.opticon.param.OpticonParamValueList;
import com.jaldetor.lib.event.ScanOpticonEventListener;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.io.serial.SerialPort;
import com.jaldetor.lib.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * An Opticon MDI engine on a serial port: the port and the OpticonProtocol on it. open() and
 * close() open and close the port; connect() starts the protocol and turns on the engine's ACK/NAK
 * answers, disconnect() stops the protocol. The engine takes no power control from here.
 */
public class MdiSerialConnection {
    private static final String TAG = "MdiSerialConnection";
    private static final boolean DEBUG = true;

    private final IoChannel port;
    private final OpticonProtocol protocol;
    /**
     * Tracks only whether connect started the protocol; the port's own state is checked
     * separately.
     */
    private boolean connected = false;

    public MdiSerialConnection(String deviceName, int baudrate, ScanOpticonEventListener listener) {
        port = new SerialPort(deviceName, baudrate);
        protocol = new OpticonProtocol(port, listener);
    }

    public boolean isAvailable() {
        return port.isAvailable();
    }

    public boolean open() {
        return port.connect();
    }

    public void close() {
        port.disconnect();
    }

    public boolean connect() {
        // connect() needs open() first; it never opens the port itself.
        if (!port.isConnected()) {
            LogUtil.log(0, DEBUG, TAG, "connect(): port is not open");
            return false;
        }

        protocol.start();
        // Set before the handshake so that disconnect() on the failure path actually stops the
        // protocol.
        connected = true;

        if (!protocol.sendCommandAndWait(OpticonCommand.ENABLE_ACKNAK)) {
            LogUtil.log(0, DEBUG, TAG, "connect(): no answer from the engine");
            disconnect();
            return false;
        }

        return true;
    }

    public void disconnect() {
        if (connected) {
            protocol.stop();
            connected = false;
        }
    }

    public boolean isConnected() {
        // Both must hold: a port closed underneath an active protocol reads as disconnected.
        return connected && port.isConnected();
    }

    public boolean startDecode() {
        // Raised before the command goes out and lowered again if sending fails, so isDecoding
        // never stays true for a read that never started.
        protocol.setWaiting(true);
        if (!protocol.sendCommand(OpticonCommand.START_READING)) {
            protocol.setWaiting(false);
            return false;
        }
        return true;
    }

    public void stopDecode() {
        protocol.setWaiting(false);
        protocol.sendCommand(OpticonCommand.STOP_READING);
    }

    /**
     * True from startDecode until a decode arrives or stopDecode.
     */
    public boolean isDecoding() {
        return protocol.isWaiting();
    }

    public String getVersion() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!protocol.transmit(OpticonCommand.PARAM_REQUEST, OpticonCommand.TRANSMIT_SW_VERSION.getBytes(), out)) {
            LogUtil.log(0, DEBUG, TAG, "getVersion(): failed to request the version");
            // An empty string, not null, marks a failed request.
            return "";
        }
        return out.toString().trim();
    }

    public String getCharacterSet() {
        return protocol.getCharsetName();
    }

    public boolean setCharacterSet(String charsetName) {
        return protocol.setCharsetName(charsetName);
    }

    /**
     * Asks the engine for its settings (TRANSMIT_SETTINGS): it answers with the codes of the
     * settings in force. The list holds those of the given names that are in force, in the given
     * order, without data; null when the engine does not answer.
     */
    public OpticonParamValueList getParams(OpticonParamName[] names) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!protocol.transmit(OpticonCommand.PARAM_REQUEST, OpticonCommand.TRANSMIT_SETTINGS.getBytes(), out)) {
            LogUtil.log(0, DEBUG, TAG, "getParams(): failed to request the settings");
            return null;
        }

        // Only the names present in the answer count, and their data is not kept. A name passed
        // twice in names is added twice.
        OpticonParamName[] inForce = OpticonParamName.parseFrom(out.toByteArray());
        OpticonParamValueList values = new OpticonParamValueList();
        for (OpticonParamName name : names) {
            if (Arrays.asList(inForce).contains(name)) {
                values.add(new OpticonParamValue(name));
            }
        }
        return values;
    }

    /**
     * Sends every setting in one command; true when the engine ACKs it.
     */
    public boolean setParams(OpticonParamValueList values) {
        byte[] data = values.toBytes();
        // A list that yields no bytes is refused without touching the engine.
        if (data == null) {
            return false;
        }
        // No output stream is passed, so any data in the answer is ignored and only the transmit
        // result is returned.
        return protocol.transmit(OpticonCommand.UNKNOWN, data, null);
    }
}
