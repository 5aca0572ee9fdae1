/*
 * Scans every attached USB device's interfaces and turns each CDC data interface that has both a
 * bulk IN and a bulk OUT endpoint into a UsbSerialPort. Each port is paired with the
 * communication-class interface seen most recently before it in the device's interface order.
 * Devices that yield at least one port come back as SerialProbeResult entries, and their ports
 * stay closed until open() is called with a connection. The shared instance keeps no state between
 * calls, so probe can be run again after devices are attached or removed.
 */
package com.jaldetor.lib.remote.callback.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB devices that carry a serial port: a CDC-ACM function, i.e. an interface
 * of class CDC data with one bulk IN and one bulk OUT endpoint (with its CDC control interface,
 * when the device has one).
 */
public class SerialProbeManager {
    private static final SerialProbeManager instance = new SerialProbeManager();

    public static SerialProbeManager getInstance() {
        return instance;
    }

    public List<SerialProbeResult> probe(UsbManager usbManager) {
        List<SerialProbeResult> results = new ArrayList<>();
        // A null manager gives an empty list, so callers can always iterate the result.
        if (usbManager == null) {
            return results;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            List<UsbSerialPort> ports = new ArrayList<>();
            UsbInterface control = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    // This interface carries over to every later data interface of the same
                    // device, so a data interface listed before any communication interface gets
                    // null and is opened without line-setting requests.
                    control = iface;
                } else if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    UsbEndpoint in = null;
                    UsbEndpoint out = null;
                    for (int e = 0; e < iface.getEndpointCount(); e++) {
                        UsbEndpoint endpoint = iface.getEndpoint(e);
                        // Interrupt and isochronous endpoints are skipped; when several bulk
                        // endpoints share a direction, the last one listed wins.
                        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            continue;
                        }
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            in = endpoint;
                        } else {
                            out = endpoint;
                        }
                    }
                    if (in != null && out != null) {
                        // Taking ports.size() before the add numbers the ports 0, 1, … in
                        // interface order, and getName appends that number.
                        ports.add(new UsbSerialPort(device, control, iface, in, out, ports.size()));
                    }
                }
            }
            if (!ports.isEmpty()) {
                results.add(new SerialProbeResult(device, ports));
            }
        }
        return results;
    }
}
