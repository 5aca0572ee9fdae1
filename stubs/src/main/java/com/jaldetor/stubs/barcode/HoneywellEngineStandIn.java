package com.jaldetor.stubs.barcode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a Honeywell scan engine (IT5x80, N3600) on a serial line. It takes the serial
 * commands SYN M CR (menu), SYN T CR (trigger on) and SYN U CR (trigger off). A menu command is
 * entries "TAGSUB" + data, '?' (current value) or '*' (range), joined by ';' and ended by '.' or
 * '!'; each entry is answered in kind followed by ACK (0x06), ENQ (0x05, unknown tag) or NAK
 * (0x15, value out of range), and the answer ends with the same storage character. REVINF
 * answers the revision lines. A barcode is read when read() hands it one while triggered: it is
 * sent framed with the prefix and suffix set by PREBK2/SUFBK2 (hex pairs after the symbology
 * number 99; 5C80 stands for the Honeywell code ID character).
 *
 * Settings: the text settings below take any data; tags ending in ENA, EN0, EN1 or DFT and the
 * no-read switch take 0-1; message lengths (MIN, MAX) take 0-80; other numeric tags 0-999999.
 */
public class HoneywellEngineStandIn extends SerialEngine {
    private static final byte SYN = 0x16, CR = 0x0d;
    private static final char ACK = 0x06, ENQ = 0x05, NAK = 0x15;

    private static final Set<String> TEXT_TAGS = new HashSet<>(Arrays.asList(
            "PREBK2", "SUFBK2", "DFMBK3", "DFMCA3", "DFMDF3", "DFMCL3", "PRECL2", "PRECA2",
            "SUFCL2", "SUFCA2", "TERMID"));

    private final String productName;
    private final String revision;
    private final Map<String, String> settings = new HashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean triggered = false;

    /**
     * @param productName the product named in the revision answer, e.g. "IT5180" or "N3600"
     * @param revision    the software revision in the revision answer, after the part number and
     *                    on its own line
     */
    public HoneywellEngineStandIn(InputStream in, OutputStream out, String productName, String revision) {
        super(in, out);
        this.productName = productName;
        this.revision = revision;
    }

    public synchronized boolean isTriggered() {
        return triggered;
    }

    /** The data last set for a tag, or null. */
    public synchronized String setting(String tag) {
        return settings.get(tag);
    }

    /**
     * The engine reads a barcode with the given Honeywell code ID character. Sent only while
     * triggered, which the read ends; false otherwise.
     */
    public boolean read(char codeId, String text) {
        String prefix, suffix;
        synchronized (this) {
            if (!triggered) {
                return false;
            }
            triggered = false;
            prefix = settings.getOrDefault("PREBK2", "");
            suffix = settings.getOrDefault("SUFBK2", "");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dataFormat(prefix, codeId, out);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        out.write(body, 0, body.length);
        dataFormat(suffix, codeId, out);
        send(out.toByteArray());
        return true;
    }

    /** A prefix or suffix: symbology number (2 digits), then hex pairs. */
    private static void dataFormat(String format, char codeId, ByteArrayOutputStream out) {
        for (int i = 2; i + 1 < format.length(); i += 2) {
            String pair = format.substring(i, i + 2);
            if (pair.equals("5C") && format.startsWith("80", i + 2)) {
                out.write(codeId);
                i += 2;
            } else {
                out.write(Integer.parseInt(pair, 16));
            }
        }
    }

    @Override
    protected void received(byte[] data, int length) {
        pending.write(data, 0, length);
        byte[] buffer = pending.toByteArray();
        int pos = 0;
        while (pos < buffer.length) {
            if (buffer[pos] != SYN) {
                pos++;
                continue;
            }
            if (buffer.length - pos < 3) {
                break;
            }
            char command = (char) buffer[pos + 1];
            if (buffer[pos + 2] != CR) {
                pos++;
                continue;
            }
            if (command == 'T' || command == 'U') {
                synchronized (this) {
                    triggered = command == 'T';
                }
                pos += 3;
                continue;
            }
            if (command != 'M') {
                pos += 3;
                continue;
            }
            int end = pos + 3;
            while (end < buffer.length && buffer[end] != '.' && buffer[end] != '!') {
                end++;
            }
            if (end >= buffer.length) {
                break;
            }
            String menu = new String(buffer, pos + 3, end - pos - 3, StandardCharsets.UTF_8);
            char storage = (char) buffer[end];
            pos = end + 1;
            String answer = menu(menu) + storage;
            pause(ANSWER_DELAY_MS);
            send(answer.getBytes(StandardCharsets.UTF_8));
        }
        pending.reset();
        pending.write(buffer, pos, buffer.length - pos);
    }

    private synchronized String menu(String menu) {
        StringBuilder answer = new StringBuilder();
        for (String entry : menu.split(";", -1)) {
            if (answer.length() > 0) {
                answer.append(';');
            }
            answer.append(entry(entry));
        }
        return answer.toString();
    }

    private String entry(String entry) {
        if (entry.length() < 6) {
            return entry + ENQ;
        }
        String tag = entry.substring(0, 6);
        String data = entry.substring(6);

        if (tag.equals("REVINF")) {
            return tag + revision() + ACK;
        }
        if (tag.equals("DEFALT")) {
            settings.clear();
            return tag + ACK;
        }
        // Any six-character tag of digits, capitals or '_' is taken as known and its data stored,
        // where a real engine answers ENQ for a tag it does not have.
        if (!tag.matches("[0-9A-Z_]{6}")) {
            return entry + ENQ;
        }
        if (data.equals("?")) {
            return tag + current(tag) + ACK;
        }
        if (data.equals("*")) {
            int[] range = range(tag);
            return tag + (range == null ? "" : range[0] + "-" + range[1]) + ACK;
        }
        int[] range = range(tag);
        if (range != null && !data.isEmpty()) {
            int value;
            try {
                value = Integer.parseInt(data);
            } catch (NumberFormatException e) {
                return entry + NAK;
            }
            if (value < range[0] || value > range[1]) {
                return entry + NAK;
            }
        }
        settings.put(tag, data);
        return entry + ACK;
    }

    private String current(String tag) {
        String value = settings.get(tag);
        if (value != null) {
            return value;
        }
        if (TEXT_TAGS.contains(tag)) {
            return "";
        }
        int[] range = range(tag);
        // With nothing set (as after DEFALT), the value is derived from the tag's ending: a MAX
        // tag reports 80, a switch 1, any other numeric tag 0; a real engine reports each tag's
        // own factory default, which differs from tag to tag.
        return String.valueOf(tag.endsWith("MAX") ? range[1] : (isSwitch(tag) ? 1 : range[0]));
    }

    /** Null for a text setting. */
    private static int[] range(String tag) {
        if (TEXT_TAGS.contains(tag)) {
            return null;
        }
        if (isSwitch(tag)) {
            return new int[] { 0, 1 };
        }
        if (tag.endsWith("MIN") || tag.endsWith("MAX")) {
            return new int[] { 0, 80 };
        }
        return new int[] { 0, 999999 };
    }

    private static boolean isSwitch(String tag) {
        return tag.endsWith("ENA") || tag.endsWith("EN0") || tag.endsWith("EN1") || tag.endsWith("DFT")
                || tag.equals("SHWNRD");
    }

    /**
     * The boot revision and serial number are the same for every product here, where a real engine
     * reports its own.
     */
    private String revision() {
        return "\r\nProduct Name: " + productName + " Engine Stand-in\r\n"
                + "Boot Revision: BT-1.00\r\n"
                + "Software Part Number: " + productName + "-SW: " + revision + "\r\n"
                + "Software Revision: " + revision + "\r\n"
                + "Serial Number: 0000001: rev: A1: stand-in\r\n";
    }
}
