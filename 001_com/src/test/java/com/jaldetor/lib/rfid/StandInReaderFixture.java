/*
 * Before each test, starts an RfidModuleStandIn with two tags and OEM values on a free loopback
 * port, and opens a Reader on it the way an app would; both are torn down afterwards. The reader's
 * events become strings in one list. await runs the main looper until a matching string appears
 * and then removes it, which is how every test waits for results that arrive later. Subclasses may
 * override beforeReader and open, and may replace module and reader, as long as the fields hold
 * the live ones when tearDown runs.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.provider.LocalStateDBHelper;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.stubs.rfid.RfidModuleStandIn;
import com.jaldetor.stubs.rfid.StandInTag;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A started-by-the-test RFID module stand-in on 127.0.0.1 with two tags, and a Reader on it as an app gets one. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInReaderFixture {

    /**
     * EPC1 and EPC2 differ only in their last digit.
     */
    static final String EPC1 = "300833B2DDD9014000000001";
    static final String EPC2 = "300833B2DDD9014000000002";
    /**
     * Four data words followed by 12 zero words, 16 user words in all.
     */
    static final String USER1 = "CAFE0001BEEF0001" + "0000".repeat(12);
    static final String KEY1 = "000102030405060708090A0B0C0D0E0F";

    RfidModuleStandIn module;
    int port;
    Reader reader;
    /**
     * Filled by the listener while the main looper runs and drained by await; tests clear it to
     * ignore earlier runs.
     */
    final List<String> events = new ArrayList<>();

    /** The host's setup before the reader is made (for example system properties). */
    void beforeReader() {
    }

    @Before
    public void setUp() throws IOException {
        // Runs first, before the module or reader exists.
        beforeReader();
        Map<Integer, Integer> oem = new HashMap<>();
        // The OEM map supplies region 1, plus the name, manufacturer and serial that
        // getModuleName, getModuleManufacturer and getModuleSn return.
        oem.put(RfidModuleStandIn.OEM_REGION, 1);
        RfidModuleStandIn.putOemString(oem, RfidModuleStandIn.OEM_NAME, "UHF-M1");
        RfidModuleStandIn.putOemString(oem, RfidModuleStandIn.OEM_MANUFACTURER, "Maker A");
        RfidModuleStandIn.putOemString(oem, RfidModuleStandIn.OEM_SERIAL, "SN0042");
        module = new RfidModuleStandIn(List.of(
                StandInTag.parse("epc=" + EPC1 + ",tid=E2801105200074A5B9C30001,user=" + USER1 + ",rssi=-48.5,key=" + KEY1),
                StandInTag.parse("epc=" + EPC2 + ",user=CAFE0002BEEF0002,access=12345678,kill=87654321,rssi=-61.0")),
                0x01000105, oem);
        // listen(0) returns the port the module actually bound, and open then connects to it.
        port = module.listen(0);
        reader = open(port);
    }

    @After
    public void tearDown() throws IOException {
        // The reader is destroyed before the module closes.
        reader.destroy();
        module.close();
    }

    Reader open(int port) throws IOException {
        return listen(Reader.getReader(RuntimeEnvironment.getApplication(), "127.0.0.1", port, false));
    }

    /** Records the reader's events in events. */
    Reader listen(Reader r) {
        r.setEventListener(new ReaderEventListener() {
            @Override
            public void onReaderEvent(int event, int result, String data) {
                // The format is event:result[:data]. For example, event 3, result 0, data 01A5
                // gives "3:0:01A5", and null data gives "3:0".
                events.add(event + ":" + result + (data != null ? ":" + data : ""));
            }

            @Override
            public void onReaderRemoteKeyEvent(int source, int key) {
            }

            @Override
            public void onReaderRemoteSettingChanged(int type, Object settings) {
            }

            @Override
            public void onReaderDeviceStateChanged(DeviceEvent state) {
            }
        });
        return r;
    }

    /** Runs the main looper (where the reader's events arrive) until the event came, 15 s at most. */
    String await(String event) {
        return await(event, 15000);
    }

    String await(String event, int millis) {
        // Runs millis / 10 rounds, each idling the looper 10 ms and sleeping 10 ms, so the default
        // 15000 gives 1500 rounds.
        for (int i = 0; i < millis / 10; i++) {
            for (String e : events) {
                // This is a prefix match: "3:" takes the first read result whatever its data, and
                // a later await("3:") takes the next one.
                if (e.startsWith(event)) {
                    // The removal inside the for-each is followed by an immediate return, so
                    // iteration never continues over the changed list. New events are added only
                    // during idleFor, outside the scan.
                    events.remove(e);
                    return e;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the failure.
                break;
            }
        }
        // The message lists the events not yet consumed.
        throw new AssertionError("no event " + event + " in " + events);
    }

    int runState() {
        // Reads the first row of the local state table; try-with-resources closes the cursor.
        try (Cursor c = new LocalStateDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT " + LocalStateDBHelper.COLUMN_RFID_RUN_STATE + " FROM " + LocalStateDBHelper.TABLE_NAME, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    void selectEpc1() {
        SelectionCriterias criterias = new SelectionCriterias();
        // Session S0 flag, EPC bank, from bit 32 (after CRC and PC), 96 bits, action 0.
        criterias.makeCriteria(0, 1, EPC1, 32, 96, 0);
        // Fails the calling test at once if the reader refuses the mask.
        assertEquals(0, reader.setSelectionMask(criterias));
    }
}
