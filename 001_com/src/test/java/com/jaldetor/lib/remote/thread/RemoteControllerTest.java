/*
 * Exercises RemoteController end to end against a RemoteHandheld listening on a loopback port.
 * Each connection test obtains a controller through getOrCreate and starts it, then waits for the
 * link while draining the main looper. It then issues device commands and checks both the returned
 * values and the state the handheld recorded. Module callbacks are registered per module number
 * with a main-looper Handler, so their messages arrive only while waitFor idles that looper. The
 * last two tests call RemotePacket and PacketHandler directly, without a connection.
 */
package com.jaldetor.lib.remote.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.remote.handler.PacketHandler;
import com.jaldetor.lib.remote.type.RemoteCallback;
import com.jaldetor.lib.remote.type.RemoteDevice;
import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.remote.type.e2s.E2sDevice;
import com.jaldetor.stubs.remote.RemoteHandheld;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * RemoteController against the remote-handheld stand-in on 127.0.0.1, as an app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerTest {
    /**
     * controller is a field rather than a local because tearDown has to stop and release whatever
     * the test left running.
     */
    private Context context;
    private RemoteHandheld handheld;
    private int port;
    private RemoteController controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        handheld = new RemoteHandheld("RH-100");
        // listen returns the port the handheld chose, and every device in these tests is built
        // from it.
        port = handheld.listen();
    }

    @After
    public void tearDown() throws Exception {
        // stopController2 runs before releaseIfUnused, the same order the E2S test uses between
        // its two connections.
        if (controller != null && controller.isRunning()) {
            controller.stopController2();
            controller.releaseIfUnused();
        }
        handheld.close();
    }

    /**
     * Builds a WiFi RemoteDevice from an NsdServiceInfo shaped like a resolved discovery result,
     * pointing at the handheld's loopback port.
     */
    private RemoteDevice wifiDevice() throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("RH-100");
        info.setHost(InetAddress.getByName("127.0.0.1"));
        info.setPort(port);
        return RemoteDevice.makeWifiDevice(info);
    }

    /**
     * getOrCreate is called with a 2000 timeout. startController2 returning true does not mean
     * connected, so the connection is awaited separately.
     */
    private RemoteController connect(RemoteDevice device) {
        controller = RemoteController.getOrCreate(context, device, 2000);
        assertTrue(controller.startController2());
        assertTrue(waitFor(controller::isConnected));
        return controller;
    }

    /**
     * Polls every 10 ms for up to 15 s and idles the main looper each round, so main-looper
     * handlers get their messages. On timeout or interrupt it returns false instead of throwing,
     * leaving the caller's assert to fail.
     */
    private static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** A connection over WiFi: an NSD-resolved device; the connectable check is command 1 and its reply. */
    @Test
    public void wifiLinkExchangesPackets() throws Exception {
        connect(wifiDevice());
        assertTrue(controller.isRemoteDeviceConnectable2());
        // With rfidState cleared, the handheld's reply to command 1 makes the check return false.
        // Both checks sent command 1, which is why it is recorded twice.
        handheld.rfidState = 0;
        assertFalse(controller.isRemoteDeviceConnectable2());
        assertEquals(List.of(1, 1), handheld.receivedCommands());

        // isRunning drops as soon as the stop returns, while the connection closes asynchronously
        // and has to be awaited.
        controller.stopController2();
        assertFalse(controller.isRunning());
        assertTrue(waitFor(() -> !controller.isConnected()));
    }

    /** A connection over the E2S link with packet framing (type 7), stopped and started again. */
    @Test
    public void e2sLinkExchangesPacketsAndReconnects() throws Exception {
        // An E2S device aimed at the same loopback port; the handheld answers it with packet
        // framing.
        E2sDevice e2s = new E2sDevice();
        e2s.mProductName = "RH-100";
        e2s.mMacAddress = "00:08:DC:00:00:01";
        e2s.mLocalIpAddress = "127.0.0.1";
        e2s.mLocalPort = port;
        RemoteDevice device = RemoteDevice.makeE2sModuleDevice(e2s);

        connect(device);
        assertTrue(controller.isRemoteDeviceConnectable2());
        // Stopping and releasing between the two connects checks that a second getOrCreate and
        // start on the same device connects again.
        controller.stopController2();
        controller.releaseIfUnused();

        connect(device);
        assertTrue(controller.setRemoteDeviceVibratorState(false));
        assertFalse(handheld.vibrator);
    }

    /** The device commands, each answered from the stand-in's state. */
    @Test
    public void deviceCommandsAndResults() throws Exception {
        connect(wifiDevice());

        // Each getter asks the handheld afresh, so a getter after a setter confirms that the write
        // reached the device.
        assertTrue(controller.getRemoteDeviceSoundState());
        assertTrue(controller.setRemoteDeviceSoundState(false));
        assertFalse(handheld.sound);
        assertFalse(controller.getRemoteDeviceSoundState());

        assertTrue(controller.setRemoteDeviceVibratorState(false));
        assertFalse(controller.getRemoteDeviceVibratorState());

        assertTrue(controller.setRemoteDeviceTriggerActiveModule(1));
        assertEquals(1, handheld.triggerModule);
        // Module 3 makes setRemoteDeviceTriggerActiveModule return false rather than throw.
        assertFalse(controller.setRemoteDeviceTriggerActiveModule(3));

        // The device time must fall between clock readings taken before and after the call, so the
        // controller sends the time current at the call.
        long before = System.currentTimeMillis();
        assertTrue(controller.setRemoteDeviceTime());
        assertTrue(handheld.time >= before && handheld.time <= System.currentTimeMillis());
        assertTrue(controller.setRemoteDeviceTimeZone());
        assertEquals(TimeZone.getDefault().getID(), handheld.timeZone);

        // The maximum of 15 bounds setRemoteDeviceSoundVolume: 12 is accepted, 16 is refused, and
        // the handheld keeps 12.
        assertEquals(15, controller.getRemoteDeviceSoundMaxVolume());
        assertTrue(controller.setRemoteDeviceSoundVolume(12));
        assertEquals(12, controller.getRemoteDeviceSoundVolume());
        // The device refuses a volume above its maximum.
        assertFalse(controller.setRemoteDeviceSoundVolume(16));
        assertEquals(12, handheld.volume);
    }

    /**
     * The boot sound commands need a packet version of 5, which the device agrees when a
     * module connects (command 2); its result reaches the module's callback.
     */
    @Test
    public void bootSoundNeedsAgreedPacketVersion() throws Exception {
        connect(wifiDevice());
        // No module has agreed a packet version yet, so the boot sound write is refused and the
        // handheld keeps its boot sound on.
        assertFalse(controller.setRemoteDeviceBootSoundState(false));
        assertTrue(handheld.bootSound);

        Results module = new Results();
        controller.setCallbackHandler2(1, module, new Handler(Looper.getMainLooper()));
        // Message 102 on the controller's handler sends command 2 with the byte 0x51, as a
        // connecting module would. The device's answer is delivered to the callback registered for
        // module 1 just above.
        controller.getHandler().obtainMessage(102, RemotePacket.makeCommandPacket(2, new byte[] { 0x51 })).sendToTarget();
        assertTrue(waitFor(() -> module.results.size() == 1));
        assertEquals(Boolean.TRUE, module.results.get(0));
        // After the agreement getSendCount reports 5, and only then does the boot sound write
        // succeed.
        assertEquals(5, controller.getSendCount());
        assertTrue(handheld.isModuleConnected(1));

        assertTrue(controller.setRemoteDeviceBootSoundState(false));
        assertFalse(handheld.bootSound);
        assertFalse(controller.getRemoteDeviceBootSoundState());

        // A version above the device's is refused, with the requested version sent back.
        controller.getHandler().obtainMessage(102, RemotePacket.makeCommandPacket(2, new byte[] { 0x71 })).sendToTarget();
        assertTrue(waitFor(() -> module.results.size() == 2));
        assertEquals(Boolean.FALSE, module.results.get(1));
        // getSendCount is still 5, so a refused request leaves the earlier agreement in place.
        assertEquals(5, controller.getSendCount());
    }

    /**
     * Key, setting, state and result events from the device reach each module's handler
     * (data dispatch).
     */
    @Test
    public void remoteEventsReachModuleHandlers() throws Exception {
        connect(wifiDevice());
        List<Message> scanner = new ArrayList<>();
        List<Message> reader = new ArrayList<>();
        // Module 0 gets a callback that is never read, since only its Handler's messages are
        // checked. Module 1's callback counts results so the test knows when the version agreement
        // has finished.
        controller.setCallbackHandler2(0, new Results(), new Handler(Looper.getMainLooper(), m -> scanner.add(Message.obtain(m))));
        Results module = new Results();
        controller.setCallbackHandler2(1, module, new Handler(Looper.getMainLooper(), m -> reader.add(Message.obtain(m))));
        // Tag data is shown formatted from packet version 1 on, agreed when the reader connects.
        controller.getHandler().obtainMessage(102, RemotePacket.makeCommandPacket(2, new byte[] { 0x11 })).sendToTarget();
        // Waiting for that result makes the agreement complete before the handheld's events are
        // sent, which the reader's formatted tag data depends on.
        assertTrue(waitFor(() -> module.results.size() == 1));

        // The events go out in one burst. The scanner (module 0) expects four messages and the
        // reader three, because one of the reader's two setting events is dropped and the device
        // state event reaches both modules.
        handheld.sendKeyEvent(0, 1, 42);
        handheld.sendSettingEvent(0, 10, new byte[] { 1 });
        handheld.sendResultEvent(0, 3, 0, "4006381333931".getBytes(StandardCharsets.UTF_8));
        handheld.sendSettingEvent(1, 21, new byte[] { 20 });
        handheld.sendSettingEvent(1, 21, new byte[] { 2 });   // below the power range: dropped
        // With the agreed version in place, these raw result bytes reach the reader's handler as
        // the formatted string checked at the end, not as the bytes sent.
        handheld.sendResultEvent(1, 1, 0, new byte[] { 2, (byte) 0xE2, 0x01, ';', 'r', '-', '4', '5' });
        handheld.sendDeviceState(DeviceEvent.DISCONNECTED.ordinal());
        assertTrue(waitFor(() -> scanner.size() == 4 && reader.size() == 3));

        // The message layout depends on the event. Key events carry two ints in arg1 and arg2,
        // settings carry the setting number in arg1 and the value in obj, and results carry the
        // code in arg1 and the text in obj.
        assertEquals(113, scanner.get(0).what);
        assertEquals(1, scanner.get(0).arg1);
        assertEquals(42, scanner.get(0).arg2);
        assertEquals(114, scanner.get(1).what);
        // The value's type depends on the setting: byte 1 for setting 10 arrives as Boolean TRUE,
        // while setting 21's byte arrives as the Integer 20.
        assertEquals(Boolean.TRUE, scanner.get(1).obj);
        assertEquals(112, scanner.get(2).what);
        assertEquals(3, scanner.get(2).arg1);
        assertEquals("4006381333931", scanner.get(2).obj);
        assertEquals(111, scanner.get(3).what);

        assertEquals(124, reader.get(0).what);
        assertEquals(21, reader.get(0).arg1);
        assertEquals(20, reader.get(0).obj);
        assertEquals(122, reader.get(1).what);
        assertEquals(1, reader.get(1).arg1);
        assertEquals("E201;rssi:-45", reader.get(1).obj);
        assertEquals(121, reader.get(2).what);
    }

    /** The link is reported down when the device goes quiet past the timeout. */
    @Test
    public void quietLinkIsReportedDown() throws Exception {
        // With heartbeats off the handheld stays silent. The 500 ms timeout given to getOrCreate
        // therefore expires, and the controller reports DISCONNECTED to module 1's handler.
        handheld.heartbeatIntervalMs = 0;
        List<Message> reader = new ArrayList<>();
        controller = RemoteController.getOrCreate(context, wifiDevice(), 500);
        // The handler is registered before startController2, so the disconnect event cannot be
        // posted before anyone listens.
        controller.setCallbackHandler2(1, new Results(), new Handler(Looper.getMainLooper(), m -> reader.add(Message.obtain(m))));
        assertTrue(controller.startController2());
        assertTrue(waitFor(() -> reader.size() == 1));
        assertEquals(121, reader.get(0).what);
        assertEquals(DeviceEvent.DISCONNECTED, reader.get(0).obj);
        assertFalse(controller.isConnected());
    }

    /** The code's own check: a command code that does not fit the command byte is refused. */
    @Test
    public void commandCodeOutsideTheCommandByteIsRefused() {
        // 1100 and -1 both fall outside the command byte, so null is returned. Null data is
        // accepted when the code fits, as the frame below shows.
        assertNull(RemotePacket.makeCommandPacket(1100, new byte[] { 1 }));
        assertNull(RemotePacket.makeCommandPacket(-1, null));
        byte[] frame = RemotePacket.makeCommandPacket(1, null).toBytes();
        // The exact five bytes of command 1 with no data; any change to the framing or its
        // checksum breaks this comparison.
        assertArrayEquals(new byte[] { 0x45, 0x00, 0x01, (byte) 0xE0, 0x2A }, frame);
    }

    /** Framing: a result frame passes its own CRC check, and a resolver's parser skips a corrupt byte. */
    @Test
    public void resultFramesPassTheirCrcAndCorruptBytesAreSkipped() {
        // parse2 must find no error in a heartbeat result frame, so toBytes and parse2 agree on
        // the checksum.
        byte[] result = RemotePacket.makeResultPacket(RemotePacket.TYPE_HEARTBEAT, 0, 1, null).toBytes();
        assertTrue(RemotePacket.parse2(result).hasNoError());

        // a zero byte, then a stream of heartbeats: the parser finds the frames again
        byte[] heartbeat = RemotePacket.makeHeartbeatPacket().toBytes();
        // Index 0 is left as its default zero, so every heartbeat frame after it starts one byte
        // late.
        byte[] data = new byte[1 + 100 * heartbeat.length];
        for (int i = 0; i < 100; i++) {
            System.arraycopy(heartbeat, 0, data, 1 + i * heartbeat.length, heartbeat.length);
        }
        List<RemotePacket> heard = new ArrayList<>();
        // PacketHandler is built with null. handlePacketCallback passes each packet it parses to
        // heard::add, and stopBuffering is called once all the data has been fed. Recovering any
        // one of the 100 frames is enough to pass.
        PacketHandler parser = new PacketHandler(null);
        parser.handlePacketCallback(data, data.length, heard::add);
        parser.stopBuffering();
        assertFalse(heard.isEmpty());
    }

    /**
     * Keeps only the success flag of each onResult, in order; onEvent and notifyUpdate do nothing
     * because the tests only count results.
     */
    private static class Results implements RemoteCallback {
        final List<Object> results = new ArrayList<>();

        @Override
        public void onEvent(int status) {
        }

        @Override
        public synchronized void onResult(boolean success, Object result) {
            results.add(success);
        }

        @Override
        public void notifyUpdate() {
        }
    }
}
