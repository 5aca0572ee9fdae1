/*
 * Pairs one probed USB device with its ports; the package-private constructor means instances come
 * from inside this package, as SerialProbeManager.probe builds them.
 */
package com.jaldetor.lib.remote.callback.serial;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A USB device found by SerialProbeManager and its serial ports.
 */
public class SerialProbeResult {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    SerialProbeResult(UsbDevice device, List<UsbSerialPort> ports) {
        this.device = device;
        this.ports = ports;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /**
     * Returns the list it was given, which probe never leaves empty.
     */
    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
