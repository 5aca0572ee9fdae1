/*
 * Exercises a Reader connected over TCP to the RfidModuleStandIn on the loopback port the fixture
 * opened. Commands return 0 when accepted and report later as events. await consumes the matching
 * event, so repeated waits for the same prefix take successive reports. Tag access uses the
 * fixture's two tags: EPC1, with a TID and no access or kill password given, and EPC2, with access
 * password 12345678 and kill password 87654321. The last tests cover the negative return codes for
 * bad input, for a reader not started, and for a module that never answers.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import com.jaldetor.lib.rfid.type.RfidResult;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.stubs.rfid.RfidModuleStandIn;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import org.junit.Test;

/** Start and stop, inventory, tag memory, passwords, lock and kill through Reader over TCP, against the module stand-in. */
public class ReaderTcpTest extends StandInReaderFixture {

    @Test
    public void startStopDestroyRecordsRunState() {
        assertTrue(reader.start());
        assertTrue(reader.isConnected());
        // runState reads the run state the reader stores in the local state database: 1 after
        // start, 0 after stop.
        assertEquals(1, runState());
        assertFalse(reader.isOperationRunning());

        // isOperationRunning follows startInventory and stopOperation directly, with no event wait
        // in between.
        assertEquals(0, reader.startInventory());
        assertTrue(reader.isOperationRunning());
        assertEquals(0, reader.stopOperation());
        assertFalse(reader.isOperationRunning());

        assertTrue(reader.stop());
        assertEquals(0, runState());
        // After stop, destroy drops the connection as well.
        reader.destroy();
        assertFalse(reader.isConnected());
    }

    @Test
    public void inventoryReportsEachTagAndStops() {
        assertTrue(reader.start());
        assertEquals(0, reader.startInventory());
        // The RSSI values come from each tag's rssi field in the fixture: -48.5 for EPC1 and -61.0
        // for EPC2.
        await("1:0:3000" + EPC1 + ";rssi:-48.5");
        await("1:0:3000" + EPC2 + ";rssi:-61.0");
        assertEquals(0, reader.stopOperation());

        // FastID: a tag with a TID reports its plain EPC, then its FastID.
        assertEquals(0, reader.setInventoryFastIdReportState(1));
        assertEquals(0, reader.startInventory());
        // Only EPC1 has a TID, and its FastID part equals that TID.
        await("1:0:3000" + EPC1 + ";rssi:-48.5;fastID:E2801105200074A5B9C30001");
        assertEquals(0, reader.stopOperation());
        // The report state is reset so later inventories give the plain format again.
        assertEquals(0, reader.setInventoryFastIdReportState(0));

        // Continuous, selected tags only: only the selected tag, and stopOperation's stop event.
        selectEpc1();
        // Events from the earlier runs are dropped, so the EPC2 check below sees only this run.
        events.clear();
        assertEquals(0, reader.startInventory(true, true, true));
        await("1:0:3000" + EPC1);
        assertEquals(0, reader.stopOperation());
        // Event 2 with result 0 follows stopOperation. Waiting for it means the run has ended
        // before the events are inspected.
        await("2:0");
        // await removed only the awaited entries, so any EPC2 report from this run would still be
        // in the list.
        assertFalse(events.toString(), events.toString().contains(EPC2));
    }

    @Test
    public void tagMemoryReadWriteAndBlocks() {
        assertTrue(reader.start());
        selectEpc1();
        assertEquals(0, reader.setSelectionMaskState(1));

        // Bank 3 word trace: write sets words 0-1 to 1234 5678, blockWrite sets words 2-3 to AAAA
        // BBBB, and blockErase clears word 1. Four words therefore read back as 1234 0000 AAAA
        // BBBB.
        assertEquals(0, reader.write(3, 0, "12345678"));
        await("4:0");
        assertEquals(0, reader.blockWrite(3, 2, "AAAABBBB", 2));
        await("7:0");
        assertEquals(0, reader.blockErase(3, 1, 1));
        await("9:0");
        assertEquals(0, reader.read(3, 0, 4));
        assertEquals("3:0:12340000AAAABBBB", await("3:"));

        // Permalock the first user block, read the permalock bits back; the block then refuses a write.
        assertEquals(0, reader.blockPermalock(3, 0, 1, 1, "8000"));
        await("8:0");
        // With 0 as the fourth argument, the permalock bits are read instead of set, and the event
        // data carries them: 8000 for the block locked above.
        assertEquals(0, reader.blockPermalock(3, 0, 1, 0, "0000"));
        assertEquals("8:0:8000", await("8:"));
        // a mask longer than eight words is taken as well
        assertEquals(0, reader.blockPermalock(3, 0, 1, 0, "0000".repeat(9)));
        assertEquals("8:0:8000", await("8:"));
        // Word 0 lies in the permalocked block, so the write is accepted as a command but fails
        // with MEMORY_LOCKED on event 4.
        assertEquals(0, reader.write(3, 0, "0000"));
        assertEquals("4:" + RfidResult.MEMORY_LOCKED, await("4:"));
    }

    @Test
    public void passwordsLockAndKillWithSelection() {
        assertTrue(reader.start());
        selectEpc1();

        // EPC1's current access password is 00000000, as given here. From this call on, 11112222
        // is the one to use.
        assertEquals(0, reader.writeAccessPassword("11112222", "00000000", true));
        await("5:0");
        assertEquals(0, reader.writeKillPassword("0000ABCD", "11112222", true));
        await("6:0");
        // Reserved bank 0, words 0-3, hold the kill password and then the access password:
        // 0000ABCD followed by 11112222.
        assertEquals(0, reader.read(0, 0, 4, "11112222", true));
        assertEquals("3:0:0000ABCD11112222", await("3:"));

        // Lock the access password against reads and writes: without the password it is locked.
        assertEquals(0, reader.lock("0080", "0080", "11112222", true));
        await("10:0");
        // Words 2-3 hold the access password. Read with the old all-zero password, they now fail
        // with MEMORY_LOCKED.
        assertEquals(0, reader.read(0, 2, 2, "00000000", true));
        assertEquals("3:" + RfidResult.MEMORY_LOCKED, await("3:"));

        // After the kill, EPC1 must be absent from a fresh inventory that EPC2 still answers.
        assertEquals(0, reader.kill("0000ABCD", "11112222", true));
        await("11:0");
        events.clear();
        assertEquals(0, reader.startInventory(true, false, true));
        await("1:0:3000" + EPC2);
        assertEquals(0, reader.stopOperation());
        await("2:0");
        assertFalse(events.toString(), events.toString().contains(EPC1));
    }

    @Test
    public void moduleInformationAndRegisters() {
        assertTrue(reader.start());
        // The version string is the constructor's 0x01000105 in decimal: 16777477.
        assertEquals(String.valueOf(0x01000105), reader.getRFIDVersion());
        assertEquals("UHF-M1", reader.getModuleName());
        assertEquals("Maker A", reader.getModuleManufacturer());
        assertEquals("SN0042", reader.getModuleSn());
        assertTrue(reader.getNumberOfAntennaPorts() > 0);
        // Success here is any positive return, unlike the setters' 0.
        assertTrue(reader.writeRegister(0, 0x0B60, 1234) > 0);
        assertEquals(1234L, reader.readRegister(0, 0x0B60));
        // The region the fixture put into the OEM map (1) is read with 1 as the first argument.
        assertEquals(1L, reader.readRegister(1, RfidModuleStandIn.OEM_REGION));
    }

    @Test
    public void wrongPasswordIsReportedAndBadInputSendsNothing() {
        assertTrue(reader.start());
        SelectionCriterias criterias = new SelectionCriterias();
        criterias.makeCriteria(0, 1, EPC2, 32, 96, 0);
        // The mask selects EPC2, whose access password is 12345678.
        assertEquals(0, reader.setSelectionMask(criterias));

        // A wrong password is still sent and answered: the call returns 0, and event 3 carries
        // INVALID_PASSWORD.
        assertEquals(0, reader.read(3, 0, 2, "DEADBEEF", true));
        assertEquals("3:" + RfidResult.INVALID_PASSWORD, await("3:"));
        assertEquals(0, reader.read(3, 0, 2, "12345678", true));
        assertEquals("3:0:CAFE0002", await("3:"));

        // Checked before anything is sent: a short password, and a write of no whole word.
        assertEquals(-3, reader.read(3, 0, 2, "1234", true));
        assertEquals(-3, reader.write(3, 0, "123"));
        // Half a second of main-looper time lets any stray report arrive; the list must still be
        // empty afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(events.toString(), events.isEmpty());
    }

    @Test
    public void readerNotStartedOrModuleSilent() throws IOException {
        // Not started: nothing is connected.
        assertEquals(-7, reader.read(3, 0, 2));
        assertEquals(-7, reader.startInventory());
        // The reader is destroyed here because the field is reassigned below, and tearDown
        // destroys only the new reader.
        reader.destroy();

        // A module that takes the connection but never answers: start fails.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The accepting thread reads and discards every byte until the socket closes, so the
            // reader's commands go out but no reply ever comes.
            Thread t = new Thread(() -> {
                try (Socket s = silent.accept(); InputStream in = s.getInputStream()) {
                    while (in.read() >= 0) {
                        // swallow every command
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            // The thread is a daemon, so a thread still blocked in accept or read cannot keep the
            // JVM running.
            t.setDaemon(true);
            t.start();
            reader = open(silent.getLocalPort());
            // start gets no replies and returns false, leaving the reader unconnected. The server
            // socket is then closed by try-with-resources.
            assertFalse(reader.start());
            assertFalse(reader.isConnected());
        }
    }
}
