/*
 * Runs the fixture's Reader over a USB-serial link instead of TCP by overriding open. setUp still
 * builds the same module and tags, but the reader reaches them through Robolectric's USB shadows.
 * The one test repeats the TCP inventory and expects the same two tag reports.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.jaldetor.lib.remote.callback.serial.UsbHostConnection;
import com.jaldetor.lib.remote.callback.serial.UsbSerialLinkTest;
import com.jaldetor.lib.remote.type.RemoteDevice;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A Reader on a RemoteDevice of type 9, the RFID module stand-in behind a USB-serial adapter
 * (the SDK's CDC-ACM driver on Robolectric's USB shadows, UsbHostConnection at the bulk endpoints).
 */
@Config(shadows = UsbHostConnection.class)
public class ReaderUsbSerialTest extends StandInReaderFixture {

    @Override
    Reader open(int port) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice device = UsbSerialLinkTest.cdcAcmDevice(0x0403, 0x6015);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbHostConnection.attach(module::serve);
        // The serial device names the same USB device, vendor and product, at 115200 baud.
        return listen(Reader.getReader(context, RemoteDevice.makeSerialModuleDevice(
                new RemoteDevice.UsbDevice(device.getDeviceName(), 0x0403, 0x6015), 115200), 5000));
    }

    @Test
    public void startAndInventoryOverUsbSerial() {
        assertTrue(reader.start());
        assertTrue(reader.isConnected());
        assertEquals(0, reader.startInventory());
        await("1:0:3000" + EPC1 + ";rssi:-48.5");
        await("1:0:3000" + EPC2 + ";rssi:-61.0");
        assertEquals(0, reader.stopOperation());
    }
}
