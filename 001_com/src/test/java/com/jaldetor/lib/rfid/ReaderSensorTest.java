/*
 * Rebuilds the module with two tags whose user banks hold sensor values, then reads them through a
 * SensorReader over the Reader for three vendors in turn. Each read returns 0, and its words
 * arrive later as event 3. The vendor is set before each read. At the end, access is finalized and
 * the sensor reader is disabled.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldetor.lib.rfid.vendor.tag.sensor.SensorReader;
import com.jaldetor.lib.rfid.vendor.tag.sensor.SensorVendor;
import com.jaldetor.lib.rfid.vendor.tag.sensor.farsense.FarsenseTag;
import com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron.RfmicronTag;
import com.jaldetor.stubs.rfid.RfidModuleStandIn;
import com.jaldetor.stubs.rfid.StandInTag;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The sensor readers read a sensor tag's code from its memory, through Reader, against the module stand-in. */
public class ReaderSensorTest extends StandInReaderFixture {

    /** A sensor tag: its code at user word 11 (Rfmicron 401) and its data from user word 0x100 (Farsense, Emmicro). */
    static final String USER = "0000".repeat(11) + "01A5" + "0000".repeat(0x100 - 12) + "11112222333344445555";

    @Test
    public void sensorReadersReadTheCodeFromTheTag() throws IOException {
        // The fixture's module and reader are replaced because their tags lack the sensor words;
        // the new module listens on a fresh port.
        reader.destroy();
        module.close();
        // In USER, 11 zero words put 01A5 at word 11, and 11 + 1 + (0x100 - 12) = 256 words put
        // the data at word 0x100. EPC2's copy swaps the first two data words for 7777 8888.
        module = new RfidModuleStandIn(List.of(StandInTag.parse("epc=" + EPC1 + ",tid=E282401000000000,user=" + USER),
                StandInTag.parse("epc=" + EPC2 + ",user=" + USER.replace("11112222", "77778888"))), 0x01000105, Map.of());
        reader = open(module.listen(0));
        assertTrue(reader.start());
        SensorReader sensor = new SensorReader(reader);
        sensor.enable(true);

        sensor.setSensorVendor(SensorVendor.RFMICRON);
        // The Rfmicron read returns the single word 01A5. The Farsense read returns five words
        // from 0x100, and the Emmicro read returns two words, taken here from EPC2.
        assertEquals(0, sensor.readRfmicronSensorCode("3000" + EPC1, RfmicronTag.Model.MODEL_401));
        assertEquals("3:0:01A5", await("3:"));

        sensor.setSensorVendor(SensorVendor.FARSENSE);
        assertEquals(0, sensor.readFarsenseSensorData("3000" + EPC1, FarsenseTag.Model.MODEL_IC_R));
        assertEquals("3:0:11112222333344445555", await("3:"));

        sensor.setSensorVendor(SensorVendor.EMMICRON);
        assertEquals(0, sensor.readEmmicroSensorData("3000" + EPC2));
        assertEquals("3:0:77778888", await("3:"));
        assertEquals(0, sensor.finalizeSensorAccess());
        sensor.enable(false);
    }
}
