/*
 * Checks that Setting persists across new instances on the same application Context: values
 * written through one Setting are read back by a fresh one. Devices are stored as the strings from
 * RemoteDevice.toGson and rebuilt with fromGson. The second test round-trips a serial module
 * device through a Parcel via CREATOR.
 */
package com.jaldetor.lib.remote.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.jaldetor.lib.remote.type.e2s.E2sDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The remote settings and the previously connected devices are kept and restored.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void baudrateAndPreviouslyConnectedDevicesAreKept() {
        Context context = RuntimeEnvironment.getApplication();
        Setting setting = new Setting(context);
        // 115200 is what is read before anything is stored. Reading back through a new Setting
        // shows the write was persisted, not just kept on the instance.
        assertEquals(115200, setting.getSerialBaudrate());
        setting.setSerialBaudrate(921600);
        assertEquals(921600, new Setting(context).getSerialBaudrate());

        E2sDevice e2s = new E2sDevice();
        e2s.mProductName = "RH-200";
        e2s.mMacAddress = "00:08:DC:00:00:02";
        e2s.mLocalIpAddress = "127.0.0.1";
        e2s.mLocalPort = 5000;
        RemoteDevice module = RemoteDevice.makeLegacySerialModuleDevice("ttyS1", 460800,
                new RemoteDevice.ModuleDevice("reader", 3, 1, 4));
        ArrayList<String> history = new ArrayList<>();
        // Only a name and an address are given here, yet the restored device has port 7776, so
        // that port is filled in when none is supplied.
        history.add(RemoteDevice.makeWifiDevice("RH-100", "127.0.0.1").toGson());
        history.add(RemoteDevice.makeE2sModuleDevice(e2s).toGson());
        history.add(module.toGson());
        setting.setPreviouslyConnectedDevices(history);

        // The order is kept: index 0 is the WiFi device, 1 the E2S device and 2 the serial module.
        List<String> restored = new Setting(context).getPreviouslyConnectedDevices();
        assertEquals(3, restored.size());
        RemoteDevice wifi = RemoteDevice.fromGson(restored.get(0));
        assertEquals(RemoteDevice.TYPE_WIFI_DEVICE, wifi.getType());
        assertEquals("127.0.0.1", wifi.getWifiDevice().mAddress);
        assertEquals(7776, wifi.getWifiDevice().mPort);
        assertEquals(5000, RemoteDevice.fromGson(restored.get(1)).getE2sDevice().mLocalPort);
        RemoteDevice serial = RemoteDevice.fromGson(restored.get(2));
        assertEquals(460800, serial.getSerialSpeed());
        assertEquals(4, serial.getModuleDevice().mNumberOfAntennaPorts);
    }

    @Test
    public void remoteDeviceKeepsItsModuleThroughAParcel() {
        RemoteDevice device = RemoteDevice.makeLegacySerialModuleDevice("ttyS1", 460800,
                new RemoteDevice.ModuleDevice("reader", 3, 1, 4));
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // The read position has to go back to 0 after writing, or createFromParcel would start
        // reading past the written data.
        parcel.setDataPosition(0);
        RemoteDevice copy = RemoteDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Beyond equals, the serial speed and the ModuleDevice fields are read back one by one.
        assertTrue(copy.equals(device));
        assertEquals(460800, copy.getSerialSpeed());
        assertEquals("reader", copy.getModuleDevice().mModelName);
        assertEquals(4, copy.getModuleDevice().mNumberOfAntennaPorts);
    }
}
