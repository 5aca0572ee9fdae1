package com.jaldetor.lib.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.stubs.remote.RemoteHandheld;
import com.jaldetor.stubs.rfid.StandInTag;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader of a remote handheld (the stand-in, over WiFi on 127.0.0.1), as an app opens and
 * uses it through Reader.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteReaderTest {
    private RemoteHandheld handheld;
    private Reader reader;

    @After
    public void tearDown() throws Exception {
        if (reader != null) {
            reader.destroy();
        }
        handheld.close();
    }

    @Test
    public void remoteReaderStartsInventoriesReadsAndKeepsSettings() throws Exception {
        handheld = new RemoteHandheld("RH-711");
        // One tag with EPC, TID, user memory, RSSI and antenna; the inventory event reports the
        // EPC with rssi and antenna appended, and a bank 2 read returns the TID.
        handheld.tags.add(StandInTag.parse("epc=E2801160600002000000ABCD,tid=E2801105200074A1,user=0000,rssi=-52,antenna=2"));
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("RH-711");
        info.setHost(InetAddress.getByName("127.0.0.1"));
        info.setPort(handheld.listen());
        Context context = RuntimeEnvironment.getApplication();

        reader = Reader.getReader(context, RemoteDevice.makeWifiDevice(info), 5000);
        assertNotNull(reader);
        List<String> events = new ArrayList<>();
        reader.setEventListener(new ReaderEventListener() {
            @Override
            public void onReaderEvent(int event, int deviceId, String payload) {
                events.add(event + ":" + payload);
            }

            @Override
            public void onReaderRemoteKeyEvent(int source, int key) {
            }

            @Override
            public void onReaderRemoteSettingChanged(int settingType, Object settings) {
            }

            @Override
            public void onReaderDeviceStateChanged(DeviceEvent state) {
            }
        });

        assertTrue(reader.start());
        assertTrue(handheld.isModuleConnected(1));

        // 0 is the success code for setRadioPower, and getRadioPower then returns the 20 just set.
        assertEquals(0, reader.setRadioPower(20));
        assertEquals(20, reader.getRadioPower());

        assertEquals(0, reader.startInventory());
        // The first argument selects the memory bank as in EPC Gen2, where 2 is TID and 3 is user
        // memory; the expected events show the TID, then a null payload for the write, then the
        // 1234 just written.
        assertEquals(0, reader.read(2, 0, 4));
        assertEquals(0, reader.write(3, 0, "1234"));
        assertEquals(0, reader.read(3, 0, 1));
        // The commands only queue work and their results come back as events, so the loop idles
        // the main looper and sleeps until four events arrive or 15 seconds pass.
        long end = System.currentTimeMillis() + 15000;
        while (events.size() < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The order is part of the check: the inventory tag first, then the TID read, the write's
        // acknowledgement with no payload, then the user read.
        assertEquals(List.of("1:E2801160600002000000ABCD;rssi:-52;antenna:2", "3:E2801105200074A1", "4:null", "3:1234"), events);

        assertTrue(reader.stop());
    }
}
