/*
 * Opens a USB-to-serial port as an IoChannel. connect() probes the attached drivers through
 * SerialProbeManager and accepts the first result only if its vendor and product ids match the
 * configured ones. It then opens the device, sets the line parameters and wraps the port in
 * UsbSerialInputStream and UsbSerialOutputStream. The port field is set only after every step
 * succeeds, so disconnect() and the state checks act only on a fully opened port.
 */
package com.jaldetor.lib.io.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.support.annotation.NonNull;

import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.remote.callback.serial.UsbSerialInputStream;
import com.jaldetor.lib.remote.callback.serial.UsbSerialOutputStream;
import com.jaldetor.lib.remote.callback.serial.SerialProbeResult;
import com.jaldetor.lib.remote.callback.serial.UsbSerialPort;
import com.jaldetor.lib.remote.callback.serial.SerialProbeManager;
import com.jaldetor.lib.util.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class UsbSerialChannel implements IoChannel {
    private final static boolean DEBUG = true;
    private final static String TAG = "UsbSerial";

    private final UsbManager usbManager;

    private UsbSerialPort port;
    private InputStream input;
    private OutputStream output;

    private final int baudRate;
    private final int vendorId;
    private final int productId;

    public UsbSerialChannel(@NonNull Context context, int vendorId, int productId, int baudRate) {
        // Fails fast here, before getSystemService() would be called on a null context.
        if (context == null) {
            throw new NullPointerException("The instance of Context is null!");
        }

        this.baudRate = baudRate;
        this.vendorId = vendorId;
        this.productId = productId;

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public boolean connect() {
        LogUtil.log(2, DEBUG, TAG, "connect()");

        List<SerialProbeResult> availableDrivers = SerialProbeManager.getInstance().probe(usbManager);
        // With nothing probed, connect() returns false without opening anything.
        if (availableDrivers.isEmpty()) {
            LogUtil.log(0, DEBUG, TAG, "No available USB to Serial driver!");
            return false;
        }

        // Only the first probed device is considered. If it has different ids, connect() returns
        // false even when a matching device is later in the list.
        SerialProbeResult result = availableDrivers.get(0);
        UsbDevice device = result.getDevice();

        if ((vendorId != device.getVendorId()) || (productId != device.getProductId())) {
            LogUtil.log(0, DEBUG, TAG, "Device is mismatch!");
            return false;
        }

        UsbDeviceConnection connection = usbManager.openDevice(result.getDevice());
        // openDevice() returns null when the device cannot be opened, for example without USB
        // permission.
        if (connection == null) {
            LogUtil.log(0, DEBUG, TAG, "Failed to get connection!");
            return false;
        }

        // Only the first port of the driver is used.
        UsbSerialPort serialPort = result.getPorts().get(0);
        if (serialPort == null) {
            LogUtil.log(0, DEBUG, TAG, "port is null!");
            return false;
        }

        // The port must be opened on the connection before setParameters() can configure it.
        try {
            serialPort.open(connection);
            // baud rate, 8 data bits, 1 stop bit, no parity
            serialPort.setParameters(baudRate, 8, 1, 0);

            input = new UsbSerialInputStream(serialPort);
            output = new UsbSerialOutputStream(serialPort);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                serialPort.close();
            } catch (Exception ignored) {
            }
            connection.close();
            return false;
        }

        port = serialPort;

        return true;
    }

    @Override
    public void disconnect() {
        LogUtil.log(2, DEBUG, TAG, "disconnect()");
        // Without an opened port there is nothing to close, and the call only logs.
        if (port == null) {
            LogUtil.log(0, DEBUG, TAG, "port is not open yet!");
            return;
        }

        try {
            input.close();
            output.close();
            port.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These fields are cleared even when a close() call throws, so the channel always ends in
        // the unconnected state.
        port = null;
        input = null;
        output = null;
    }

    @Override
    public boolean isConnected() {
        return (port != null) && ((input != null) & (output != null));
    }

    @Override
    public boolean isAvailable() {
        // True while any of the port or its two streams is still held.
        return (port != null) || (input != null) || (output != null);
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }
}
