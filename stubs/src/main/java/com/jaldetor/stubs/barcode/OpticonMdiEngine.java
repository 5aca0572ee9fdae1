package com.jaldetor.stubs.barcode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for an Opticon MDI scan engine on a serial line. It takes commands framed ESC ...
 * CR: one single-character command (Z start reading, Y stop reading, B/E beeps, L/M/O leds), or
 * a run of setting codes of two characters, '[' and three, or ']' and four. With ACK/NAK on (WC)
 * it answers each command with ACK (0x06), or NAK (0x15) for a code it cannot read. Z1 answers
 * the software version and Z3 the codes of the settings in force, each ended by CR. A barcode is
 * read when read() hands it one while reading: STX, the data length in six decimal digits, the
 * data, the Opticon code type byte and CR.
 */
public class OpticonMdiEngine extends SerialEngine {
    private static final byte ESC = 0x1b, CR = 0x0d, STX = 0x02, ACK = 0x06, NAK = 0x15;

    private final String version;
    private final List<String> settings = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean ackNak = false;
    private boolean reading = false;

    /** @param version the software version Z1 answers */
    public OpticonMdiEngine(InputStream in, OutputStream out, String version) {
        super(in, out);
        this.version = version;
    }

    public synchronized boolean isReading() {
        return reading;
    }

    /** True when the setting code (without its '[' or ']') is in force. */
    public synchronized boolean inForce(String code) {
        return settings.contains(code);
    }

    /**
     * The engine reads a barcode of the given Opticon code type. Sent only while reading, which
     * the read ends; false otherwise.
     */
    public boolean read(int opticonType, String text) {
        synchronized (this) {
            if (!reading) {
                return false;
            }
            reading = false;
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        byte[] length = String.format(Locale.US, "%06d", body.length).getBytes(StandardCharsets.US_ASCII);
        out.write(length, 0, length.length);
        out.write(body, 0, body.length);
        out.write(opticonType);
        out.write(CR);
        send(out.toByteArray());
        return true;
    }

    @Override
    protected void received(byte[] data, int length) {
        pending.write(data, 0, length);
        byte[] buffer = pending.toByteArray();
        int pos = 0;
        while (pos < buffer.length) {
            if (buffer[pos] != ESC) {
                pos++;
                continue;
            }
            int end = pos + 1;
            while (end < buffer.length && buffer[end] != CR) {
                end++;
            }
            if (end >= buffer.length) {
                break;
            }
            String command = new String(buffer, pos + 1, end - pos - 1, StandardCharsets.US_ASCII);
            pos = end + 1;
            answer(command);
        }
        pending.reset();
        pending.write(buffer, pos, buffer.length - pos);
    }

    /** Held while answering, so that no read goes out before the answer to the command. */
    private synchronized void answer(String command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ok = command(command, out);
        if (ackNak) {
            out.write(ok ? ACK : NAK);
        }
        if (out.size() > 0) {
            pause(ANSWER_DELAY_MS);
            send(out.toByteArray());
        }
    }

    private synchronized boolean command(String command, ByteArrayOutputStream out) {
        if (command.length() == 1) {
            switch (command.charAt(0)) {
                case 'Z': reading = true; return true;
                case 'Y': reading = false; return true;
                // These one-letter commands only succeed and change no state; a real engine sounds
                // its buzzer for B/E and drives its LEDs for L/M/O.
                case 'B': case 'E': case 'L': case 'M': case 'O': case 'G': case 'H': case 'P':
                    return true;
                default: return false;
            }
        }
        if (command.equals("Z1")) {
            line(version, out);
            return true;
        }
        if (command.equals("Z3")) {
            StringBuilder codes = new StringBuilder();
            for (String code : settings) {
                codes.append(code.length() == 3 ? "[" : code.length() == 4 ? "]" : "").append(code);
            }
            line(codes.toString(), out);
            return true;
        }

        List<String> codes = new ArrayList<>();
        int i = 0;
        while (i < command.length()) {
            int size = command.charAt(i) == '[' ? 3 : command.charAt(i) == ']' ? 4 : 2;
            int start = size > 2 ? i + 1 : i;
            if (start + size > command.length()) {
                return false;
            }
            String code = command.substring(start, start + size);
            if (!code.matches("[0-9A-Z@]+")) {
                return false;
            }
            codes.add(code);
            i = start + size;
        }
        // Each well-formed code is kept as sent and none cancels another, whereas a real engine
        // rejects codes it does not know and lets a code replace the setting it overrides, so Z3
        // here lists every code sent since start.
        for (String code : codes) {
            if (code.equals("WC")) {
                ackNak = true;
            } else if (code.equals("WD")) {
                ackNak = false;
            } else if (!settings.contains(code)) {
                settings.add(code);
            }
        }
        return true;
    }

    private static void line(String text, ByteArrayOutputStream out) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        out.write(CR);
    }
}
