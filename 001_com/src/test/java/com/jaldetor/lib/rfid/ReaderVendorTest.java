/*
 * Runs vendor tag commands through the Reader: NXP key write, read, activation and TAM1
 * authentication; an Emmicro sensor read alongside the Rfmicron carrier switch; and the Longjing
 * LED select with and without a matching tag. Tests that need particular user words rebuild the
 * module with a single tag through oneTag, while the LED tests keep the fixture's two tags. The
 * expected TAM1 answer is computed in the test with AES, so the check depends on the key alone.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaldetor.lib.rfid.type.RFID;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.stubs.rfid.RfidModuleStandIn;
import com.jaldetor.stubs.rfid.StandInTag;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** NXP, Longjing LED, Emmicro and Rfmicron vendor commands through Reader, against the module stand-in. */
public class ReaderVendorTest extends StandInReaderFixture {

    /**
     * This one value serves as the tag's key in oneTag, the key written to TAM1 and the AES key
     * for the expected answer.
     */
    static final String KEY = "00112233445566778899AABBCCDDEEFF";

    /** One tag whose user bank reaches the vendor words (keys at 192.., sensor data at 0x100). */
    void oneTag(String user) throws IOException {
        // Replaces the fixture's module and reader; tearDown then closes and destroys the new
        // ones.
        reader.destroy();
        module.close();
        module = new RfidModuleStandIn(List.of(StandInTag.parse("epc=" + EPC1 + ",user=" + user + ",key=" + KEY)),
                0x01000105, Map.of());
        reader = open(module.listen(0));
        assertTrue(reader.start());
    }

    @Test
    public void nxpKeyIsWrittenReadActivatedAndAuthenticates() throws Exception {
        // 224 zero words give the user bank room for the key words from word 192.
        oneTag("0000".repeat(224));
        assertEquals(0, reader.Nxp_writeAuthenticationKey(RFID.AuthenticationMethod.Tam.TAM1, KEY));
        await("4:0");
        assertEquals(0, reader.Nxp_readAuthenticationKey(RFID.AuthenticationMethod.Tam.TAM1));
        // The key read back is the same 32 hex digits that were written.
        assertEquals("3:0:" + KEY, await("3:"));
        assertEquals(0, reader.Nxp_activateAuthenticationKey(RFID.AuthenticationMethod.Tam.TAM1));
        await("4:0");
        assertEquals(0, reader.Nxp_authenticateTam1());
        // ECB without padding encrypts exactly the 16 zero bytes, and event 22 must carry that
        // block in uppercase hex.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(KEY), "AES"));
        assertEquals("22:0:" + toHex(aes.doFinal(new byte[16])), await("22:0:"));
    }

    @Test
    public void emmicroSensorDataAndRfmicronCarrier() throws IOException {
        // 0x100 zero words put 0123ABCD at words 256-257, which is what Emmicron_getSensorData
        // returns.
        oneTag("0000".repeat(0x100) + "0123ABCD");
        assertEquals(0, reader.Rfmicron_enableContinuousCarrier(true));
        // Register 0x0A1A reads 0x300 while the carrier is on and 0 after it is turned off.
        assertEquals(0x300L, reader.readRegister(0, 0x0A1A));
        assertEquals(0, reader.Emmicron_getSensorData());
        assertEquals("3:0:0123ABCD", await("3:"));
        assertEquals(0, reader.Rfmicron_enableContinuousCarrier(false));
        assertEquals(0L, reader.readRegister(0, 0x0A1A));
    }

    @Test
    public void ledSelectLightsTheSelectedTagOnly() throws InterruptedException {
        assertTrue(reader.start());
        selectEpc1();
        // No oneTag here: both fixture tags are present, and the mask selects EPC1.
        assertEquals(0, reader.Longjing_ledTagSelect(7, true));
        // The reader is busy until the module has answered the LED command.
        for (int i = 0; i < 300 && reader.read(3, 0, 1) == -4; i++) {
            Thread.sleep(10);
        }
        // The loop above polls up to 300 times, 10 ms apart (about 3 s), until read stops
        // returning -4. By then EPC1's LED period is 7 and EPC2's is still 0.
        assertEquals(7, module.getTags().get(0).getLedPeriod());
        assertEquals(0, module.getTags().get(1).getLedPeriod());
    }

    @Test
    public void ledSelectThatNoTagAnswersEndsAtTheAccessTimeout() {
        assertTrue(reader.start());
        assertEquals(0, reader.setAccessTimeout(300));
        SelectionCriterias criterias = new SelectionCriterias();
        criterias.makeCriteria(0, 1, "300833B2DDD90140000000FF", 32, 96, 0);
        // The mask names an EPC that neither tag has, so no tag answers the LED select.
        assertEquals(0, reader.setSelectionMask(criterias));
        assertEquals(0, reader.Longjing_ledTagSelect(7, true));
        // The reader is still busy with the LED command, so the read returns -4 at once.
        assertEquals(-4, reader.read(3, 0, 1));
        // With the 300 ms access timeout set above, event 0 ends the command with result -32.
        assertEquals("0:-32", await("0:", 15000));
        assertEquals(0, module.getTags().get(0).getLedPeriod());
    }

    /**
     * Converts two hex digits per byte; halving the length drops an odd trailing digit. For
     * example, "0A1B" gives {0x0A, 0x1B}.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // %02X formats a Byte as unsigned, so (byte) 0xAB becomes "AB" and 0x05 becomes "05".
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
