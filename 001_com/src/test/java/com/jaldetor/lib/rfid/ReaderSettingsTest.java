/*
 * Checks that Reader settings round-trip. Each check calls a setter, reads the value back through
 * the matching getter, and records a message when the setter's result is not 0 or the value
 * differs. Mismatches are gathered and asserted together at the end, so one run lists every
 * failing setting instead of stopping at the first. The region is checked last, after waiting for
 * the events that bracket the module's channel-table rewrite. A second test checks that a power
 * above RFID.Power.MAX_POWER is refused with -3 and leaves the power unchanged.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.chip.impinj.EpcMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.junit.Test;

/** Radio and inventory settings through Reader, kept by the module stand-in or the reader. */
public class ReaderSettingsTest extends StandInReaderFixture {

    /**
     * Messages of failed checks; JUnit makes a new instance for each test, so the list starts
     * empty each time.
     */
    final List<String> wrong = new ArrayList<>();

    /**
     * expected.equals(value) needs matching boxed types: 20 boxes to Integer and equals only an
     * Integer read back. A setter returning -3 with a read of 18 records "radio power: set -3,
     * read 18".
     */
    void check(String name, IntSupplier set, Supplier<Object> get, Object expected) {
        int result = set.getAsInt();
        Object value = get.get();
        if (result != 0 || !expected.equals(value)) {
            wrong.add(name + ": set " + result + ", read " + value);
        }
    }

    @Test
    public void settingsSetAreReadBack() {
        assertTrue(reader.start());
        check("radio power", () -> reader.setRadioPower(20), reader::getRadioPower, 20);
        check("radio power port 0", () -> reader.setRadioPower(0, 22), () -> reader.getRadioPower(0), 22);
        check("RF mode", () -> reader.setRfMode(2), reader::getRfMode, 2);
        check("DRM", () -> reader.setDrmModeState(1), reader::getDrmModeState, 1);
        // The three singulation getters are joined as "5/2/10", so one check covers all of them.
        check("singulation", () -> reader.setSingulation(5, 2, 10),
                () -> reader.getSingulation() + "/" + reader.getMinSingulation() + "/" + reader.getMaxSingulation(), "5/2/10");
        check("RSSI tracking", () -> reader.setRssiTracking(1), reader::getRssiTracking, 1);
        check("session", () -> reader.setSession(2), reader::getSession, 2);
        check("toggle", () -> reader.setToggle(0), reader::getToggle, 0);
        check("dwell time", () -> reader.setDwellTime(300), reader::getDwellTime, 300);
        check("dwell time port 0", () -> reader.setDwellTime(0, 250), () -> reader.getDwellTime(0), 250);
        check("selection target", () -> reader.setInventorySelectionTarget(1), reader::getInventorySelectionTarget, 1);
        check("session target", () -> reader.setInventorySessionTarget(1), reader::getInventorySessionTarget, 1);
        check("RSSI report", () -> reader.setInventoryRssiReportState(0), reader::getInventoryRssiReportState, 0);
        check("phase report", () -> reader.setInventoryPhaseReportState(1), reader::getInventoryPhaseReportState, 1);
        check("FastID report", () -> reader.setInventoryFastIdReportState(1), reader::getInventoryFastIdReportState, 1);
        check("channel report", () -> reader.setInventoryChannelReportState(1), reader::getInventoryChannelReportState, 1);
        check("PC report", () -> reader.setInventoryPcReportState(0), reader::getInventoryPcReportState, 0);
        check("antenna report", () -> reader.setInventoryAntennaPortReportState(1), reader::getInventoryAntennaPortReportState, 1);
        check("EPC filter", () -> reader.setInventoryEpcFilterState(1), reader::getInventoryEpcFilterState, 1);
        check("inventory mode", () -> reader.setInventoryMode(0), reader::getInventoryMode, 0);
        check("access retry interval", () -> reader.setAccessRetryInterval(200), reader::getAccessRetryInterval, 200);
        check("access timeout", () -> reader.setAccessTimeout(1500), reader::getAccessTimeout, 1500);
        check("baudrate", () -> reader.setBaudrate(115200), reader::getBaudrate, 115200);
        check("access password", () -> reader.setAccessPassword("11223344"), reader::getAccessPassword, "11223344");
        check("kill password", () -> reader.setKillPassword("55667788"), reader::getKillPassword, "55667788");
        check("hopping", () -> reader.setHoppingState(0), reader::getHoppingState, 0);
        check("hopping channel", () -> reader.setHoppingChannel(3), reader::getHoppingChannel, 3);
        check("Tx on time", () -> reader.setTxOnTime(380), reader::getTxOnTime, 380);
        check("Tx off time", () -> reader.setTxOffTime(110), reader::getTxOffTime, 110);
        check("Tx on overhead", () -> reader.setTxOnOverheadTime(20), reader::getTxOnOverheadTime, 20);
        check("Tx off overhead", () -> reader.setTxOffOverheadTime(30), reader::getTxOffOverheadTime, 30);
        check("carrier adjust", () -> reader.setAdjustCarrierTime(40), reader::getAdjustCarrierTime, 40);
        check("inventory count", () -> reader.setInventoryCount(5), reader::getInventoryCount, 5);
        check("inventory count port 0", () -> reader.setInventoryCount(0, 7), () -> reader.getInventoryCount(0), 7);
        check("LBT fallback", () -> reader.setLbtFallbackTime(60), reader::getLbtFallbackTime, 60);
        check("antenna port state", () -> reader.setAntennaPortState(0, 1), () -> reader.getAntennaPortState(0), 1);
        check("selection mask state", () -> reader.setSelectionMaskState(1), reader::getSelectionMaskState, 1);
        SelectionCriterias criterias = new SelectionCriterias();
        criterias.makeCriteria(0, 1, EPC1, 32, 96, 0);
        // Compared as text, since the mask read back is a different object from the one set.
        check("selection mask", () -> reader.setSelectionMask(criterias), () -> String.valueOf(reader.getSelectionMask()), criterias.toString());
        // removeSelectionMask's own return serves as the result, and the size read must be 0.
        check("selection mask removed", reader::removeSelectionMask, () -> reader.getSelectionMask().size(), 0);
        // Compared through the first data word, as EpcMatch is read back as a new object.
        check("EPC match", () -> reader.setEpcMatch(new EpcMatch(true, EpcMatch.Type.MATCH, 32, 32, new int[] { 0x04030201 })),
                () -> reader.getEpcMatch().getEpcDataIntArray()[0], 0x04030201);
        // Built enabled and then switched off, so the check shows setEpcMatch keeps the disabled
        // state.
        EpcMatch off = new EpcMatch(true, EpcMatch.Type.MATCH, 32, 32, new int[] { 0x04030201 });
        off.setEnabled(false);
        check("EPC match turned off", () -> reader.setEpcMatch(off), () -> reader.getEpcMatch().getEnabled(), false);
        // A region change rewrites the module's channel table in the background, between its
        // start and end events.
        assertEquals(0, reader.setRegion(0));
        await("12:0");
        await("13:0", 30000);
        // The region was already set above, so the setter slot only supplies a result of 0.
        check("region", () -> 0, reader::getRegion, 0);
        // An empty string means every check passed; otherwise the failure message lists each
        // mismatch on its own line.
        assertEquals("", String.join("\n", wrong));
    }

    @Test
    public void valueOutOfRangeIsRefused() {
        assertTrue(reader.start());
        int power = reader.getRadioPower();
        // One above the maximum is refused with -3, and the power read before stays in force.
        assertEquals(-3, reader.setRadioPower(RFID.Power.MAX_POWER + 1));
        assertEquals(power, reader.getRadioPower());
    }
}
