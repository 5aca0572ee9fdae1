/*
 * Sends each Gen2v2 crypto command through the reader and compares the event it produces with the
 * answer computed here using AES-128 ECB under KEY1. beforeReader sets the hardware option
 * property before the reader is started. Failures are collected in wrong instead of thrown, so the
 * single assertion at the end lists every command that went wrong.
 */
package com.jaldetor.lib.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Gen2v2 crypto through Reader against the module stand-in, whose tag answers with
 * AES-128 under its key. The crypto commands run only outside vendor command mode, which the
 * device's hardware options (system property HWOPTIONEXT, RFID flag X) turn off; DeviceUtil2 reads
 * them once, so the extra instrumented package gives this class its own sandbox.
 */
@Config(instrumentedPackages = {"com.jaldetor.lib.rfid.type"})
public class ReaderCryptoTest extends StandInReaderFixture {

    // One line per failing command: its name, its return code, and the event or assertion message.
    final List<String> wrong = new ArrayList<>();

    @Override
    void beforeReader() {
        ShadowSystemProperties.override("HWOPTIONEXT", "AAXAA4CAAB00000000AXAA");
    }

    /** Calls a command and checks its event; an expected event ending in ':' takes any answer. */
    void expect(String name, IntSupplier call, String event) {
        // The return must be 0. The event is awaited by its prefix up to and including the first
        // colon, for example "22:" for authenticate. An expected value ending in ':' accepts any
        // longer event with that prefix, and any other value must match exactly. An AssertionError
        // from await is recorded rather than ending the test.
        int result = call.getAsInt();
        try {
            String e = await(event.substring(0, event.indexOf(':') + 1));
            if (result != 0 || !(event.endsWith(":") ? e.startsWith(event) && e.length() > event.length() : e.equals(event))) {
                wrong.add(name + ": " + result + " " + e);
            }
        } catch (AssertionError e) {
            wrong.add(name + ": " + result + " " + e.getMessage());
        }
    }

    // Encrypts a single block: the message is zero-padded or cut to 16 bytes, and the result is
    // returned as uppercase hex so it compares directly with the event text.
    static String aes(String keyHex, String messageHex) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(keyHex), "AES"));
        byte[] out = c.doFinal(Arrays.copyOf(hex(messageHex), 16));
        StringBuilder b = new StringBuilder();
        for (byte x : out) {
            b.append(String.format("%02X", x));
        }
        return b.toString();
    }

    // Two hex digits per byte; an odd trailing digit is dropped.
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void cryptoCommandsDeliverTheTagsAnswers() throws Exception {
        assertTrue(reader.start());
        selectEpc1();
        // The crypto commands that follow rely on the selection made by selectEpc1 and this mask
        // state.
        assertEquals(0, reader.setSelectionMaskState(1));
        String message = "00112233445566778899AABBCCDDEEFF";
        String response = aes(KEY1, message);
        expect("authenticate", () -> reader.authenticate(message, 128), "22:0:" + response);
        String comm = "FFEEDDCCBBAA99887766554433221100";
        expect("authComm", () -> reader.authComm(comm, 128), "24:0:" + aes(KEY1, comm));
        // readBuffer below reuses secure's answer. Hex digits 4 to 19 are 16 digits, that is 64
        // bits starting at bit 4*4 = 16.
        String secure = "0123456789ABCDEF0123456789ABCDEF";
        expect("secureComm", () -> reader.secureComm(secure, 128), "23:0:" + aes(KEY1, secure));
        // Bits 16 to 79 of the tag's last response.
        expect("readBuffer", () -> reader.readBuffer(16, 64), "19:0:" + aes(KEY1, secure).substring(4, 20));
        expect("keyUpdate", () -> reader.keyUpdate(1, message, 128), "27:0:0001");
        expect("tagPrivilege", () -> reader.tagPrivilege(0, 1, 0, 3), "28:0:0003");
        expect("untraceable", () -> reader.untraceable(0, 6, 0, 0, 0, 0), "25:0");
        expect("fileOpen", () -> reader.fileOpen(1), "20:0:0001");
        expect("fileList", () -> reader.fileList(1, 0), "26:0:0001");
        expect("filePrivilege", () -> reader.filePrivilege(0, 1, 0, 3), "29:0:3000");
        expect("fileSetup", () -> reader.fileSetup(1, 2), "30:0:0201");
        // An empty string means every command returned 0 with the expected event.
        assertEquals("", String.join("\n", wrong));
    }
}
