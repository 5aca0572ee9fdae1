package com.jaldetor.lib.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.jaldetor.lib.barcode.Scanner;
import com.jaldetor.lib.barcode.type.BarcodeType;
import com.jaldetor.lib.barcode.type.ScannerModuleType;
import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ScannerEventListener;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.stubs.remote.RemoteHandheld;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scanner of a remote handheld (the stand-in, over WiFi on 127.0.0.1), as an app opens
 * and uses it through Scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteScannerTest {
    private RemoteHandheld handheld;
    private Scanner scanner;

    @After
    public void tearDown() throws Exception {
        if (scanner != null) {
            scanner.destroy();
        }
        handheld.close();
    }

    @Test
    public void remoteScannerStartsScansAndReadsParameters() throws Exception {
        handheld = new RemoteHandheld("RH-711");
        handheld.scannerModuleType = ScannerModuleType.BC2D4710M.getCode();
        // The barcode type travels as its ordinal, and the event must turn it back into the
        // constant whose name() is BOOKLAND_EAN.
        handheld.nextBarcodeType = BarcodeType.BOOKLAND_EAN.ordinal();
        handheld.nextBarcode = "9780201379624";
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("RH-711");
        info.setHost(InetAddress.getByName("127.0.0.1"));
        info.setPort(handheld.listen());
        Context context = RuntimeEnvironment.getApplication();

        RemoteDevice device = RemoteDevice.makeWifiDevice(info);
        scanner = Scanner.getScanner(context, device, false, 5000);
        assertNotNull(scanner);
        List<String> scans = new ArrayList<>();
        scanner.setEventListener(new ScannerEventListener() {
            @Override
            public void onScannerEvent(BarcodeType codeType, String barcode) {
                scans.add(codeType.name() + ":" + barcode);
            }

            @Override
            public void onScannerRemoteKeyEvent(int source, int key) {
            }

            @Override
            public void onScannerRemoteSettingChanged(int settingType, Object settings) {
            }

            @Override
            public void onScannerDeviceStateChanged(DeviceEvent state) {
            }
        });

        assertTrue(scanner.start());
        assertTrue(handheld.isModuleConnected(0));
        // getDevice is cast to ScannerRemoteDevice; if the scanner held another device kind, the
        // test would fail with a ClassCastException.
        assertEquals(ScannerModuleType.BC2D4710M, ((com.jaldetor.lib.barcode.device.ScannerRemoteDevice) scanner.getDevice()).getModuleType());

        assertTrue(scanner.startDecode(false));
        long end = System.currentTimeMillis() + 15000;
        // Decode results arrive as events, so the loop idles the main looper until a scan arrives
        // or 15 seconds pass; exactly one scan is expected, not several.
        while (scans.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(List.of("BOOKLAND_EAN:9780201379624"), scans);

        // UTF-8 is the character set before any change; after setCharacterSet, the getter returns
        // the new name.
        assertEquals("UTF-8", scanner.getCharacterSet());
        assertTrue(scanner.setCharacterSet("EUC-KR"));
        assertEquals("EUC-KR", scanner.getCharacterSet());
        assertEquals(handheld.scannerVersion, scanner.getVersion());

        assertTrue(scanner.stop());

        // a destroyed scanner is not handed out again: the device gets a new one that works
        scanner.destroy();
        // With the same device and arguments, getScanner returns a different object from the
        // destroyed one.
        Scanner again = Scanner.getScanner(context, device, false, 5000);
        assertNotSame(scanner, again);
        // Reassigned so that tearDown destroys the live second scanner; the first is already
        // destroyed.
        scanner = again;
        assertTrue(scanner.start());
    }
}
