/*
 * Wraps one probed CDC-ACM function. open claims its interfaces on a connection the caller
 * supplies and raises the control lines, setParameters sends the line coding, and read and write
 * move data through the two bulk endpoints. The connection field is the open state: while it is
 * null, read returns -1 and write and setParameters throw. close clears the field before it
 * releases the interfaces and closes the connection. The port can be opened again after close, but
 * only with a new connection, because close closes the old one.
 */
package com.jaldetor.lib.remote.callback.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Arrays;

/**
 * One CDC-ACM serial port: line settings by class requests on the control interface, data by bulk
 * transfers on the data interface.
 */
public class UsbSerialPort {
    /**
     * Host-to-device class request addressed to an interface, whose number controlRequest puts in
     * wIndex.
     */
    private static final int REQUEST_TYPE_CLASS_OUT = UsbConstants.USB_TYPE_CLASS | 0x01; // 0x21
    /**
     * CDC request codes for the line coding and for the control line state.
     */
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice device;
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private final int portNumber;

    private UsbDeviceConnection connection;

    UsbSerialPort(UsbDevice device, UsbInterface controlInterface, UsbInterface dataInterface,
                  UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint, int portNumber) {
        this.device = device;
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
        this.portNumber = portNumber;
    }

    public String getName() {
        // Every port of a device shares the same getPath; the suffix is the probe order, e.g. ":0"
        // for the first port.
        return device.getDeviceName() + ":" + portNumber;
    }

    public String getPath() {
        return device.getDeviceName();
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) {
            throw new IOException("Already open");
        }
        if (connection == null) {
            throw new IOException("No connection");
        }
        // Both claims pass force, which detaches a kernel driver. The control interface is claimed
        // first and is skipped when the device has none.
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) {
            throw new IOException("Could not claim control interface");
        }
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim data interface");
        }
        // The connection is stored only after both claims succeed, because controlRequest below
        // reads the field.
        this.connection = connection;
        // DTR and RTS on.
        controlRequest(SET_CONTROL_LINE_STATE, 0x03, null);
    }

    /**
     * @param stopBits 1, 2, or 3 for 1.5 stop bits
     * @param parity 0 none, 1 odd, 2 even, 3 mark, 4 space
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        checkOpen();
        // CDC stop-bit codes map 1 to 0, 3 (1.5 bits) to 1 and 2 to 2; any other value is sent as
        // 0.
        byte stopCode = (byte) (stopBits == 2 ? 2 : (stopBits == 3 ? 1 : 0));
        // Seven-byte CDC line coding: the baud rate little-endian, then the stop-bit code, parity
        // and data bits. For example, 115200 (0x0001C200) goes out as 00 C2 01 00.
        byte[] lineCoding = {
                (byte) (baudRate & 0xff), (byte) ((baudRate >> 8) & 0xff),
                (byte) ((baudRate >> 16) & 0xff), (byte) ((baudRate >> 24) & 0xff),
                stopCode, (byte) parity, (byte) dataBits };
        controlRequest(SET_LINE_CODING, 0, lineCoding);
    }

    /**
     * @return the number of bytes read; 0 when none came within the timeout; -1 once closed.
     */
    public int read(byte[] buffer, int timeoutMs) throws IOException {
        // The field is read once into a local; null means the port was never opened or has been
        // closed.
        UsbDeviceConnection c = connection;
        if (c == null) {
            return -1;
        }
        // Asks for up to the whole buffer. bulkTransfer returns a negative value on timeout or
        // error, and both become 0 here for the caller.
        int n = c.bulkTransfer(readEndpoint, buffer, buffer.length, timeoutMs);
        return Math.max(n, 0);
    }

    public void write(byte[] data, int timeoutMs) throws IOException {
        checkOpen();
        int offset = 0;
        while (offset < data.length) {
            // A chunk is at most one max packet; for example, 150 bytes on a 64-byte endpoint go
            // out as 64, 64 and 22. A reported max of 0 sends everything in one transfer.
            int chunk = Math.min(data.length - offset, writeEndpoint.getMaxPacketSize() > 0 ? writeEndpoint.getMaxPacketSize() : data.length);
            // The caller's array is passed as it is when it fits in one chunk, which avoids a
            // copy.
            byte[] part = (offset == 0 && chunk == data.length) ? data : Arrays.copyOfRange(data, offset, offset + chunk);
            int n = connection.bulkTransfer(writeEndpoint, part, chunk, timeoutMs);
            if (n <= 0) {
                throw new IOException("Write failed: " + n);
            }
            // Moves on by the bytes actually sent, so after a short transfer the next round
            // resends from there. A count of 0 or below has already ended the write with an
            // exception.
            offset += n;
        }
    }

    public void close() throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null) {
            throw new IOException("Already closed");
        }
        // Cleared first, so from here on read returns -1 and write and setParameters throw.
        connection = null;
        c.releaseInterface(dataInterface);
        if (controlInterface != null) {
            c.releaseInterface(controlInterface);
        }
        c.close();
    }

    private void controlRequest(int request, int value, byte[] data) throws IOException {
        // Without a control interface, control line and line coding requests are skipped silently,
        // so open and setParameters still succeed.
        if (controlInterface == null) {
            return;
        }
        int length = data != null ? data.length : 0;
        // Uses a 5000 ms timeout. Only a negative return counts as failure, since 0 is the normal
        // length for a request that carries no data.
        int n = connection.controlTransfer(REQUEST_TYPE_CLASS_OUT, request, value,
                controlInterface.getId(), data, length, 5000);
        if (n < 0) {
            throw new IOException("Control request " + request + " failed: " + n);
        }
    }

    private void checkOpen() throws IOException {
        if (connection == null) {
            throw new IOException("Port not open");
        }
    }
}
