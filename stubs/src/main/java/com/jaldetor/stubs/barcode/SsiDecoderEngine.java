package com.jaldetor.stubs.barcode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an SSI scan engine (SE955, SE4710 on a serial line). It takes SSI frames (length,
 * opcode, source, status, data, 2-byte checksum), ACKs commands, answers REQUEST_REVISION with its
 * revision text, keeps the parameters PARAM_SEND gives it and reports them on PARAM_REQUEST, and
 * frames a read barcode as DECODE_DATA: SSI code type, Symbol code ID character, text. A barcode
 * is read when read() hands it one while a decode runs; noRead() ends a decode without one.
 */
public class SsiDecoderEngine extends SerialEngine {
    private static final int ACK = 0xD0, NAK = 0xD1, DECODE_DATA = 0xF3, PARAM_SEND = 0xC6,
            PARAM_REQUEST = 0xC7, PARAM_DEFAULTS = 0xC8, REPLY_REVISION = 0xA4,
            REQUEST_REVISION = 0xA3, START_DECODE = 0xE4, STOP_DECODE = 0xE5, AIM_OFF = 0xC4,
            AIM_ON = 0xC5, LED_ON = 0xE7, LED_OFF = 0xE8, SCAN_ENABLE = 0xE9, SCAN_DISABLE = 0xEA,
            SLEEP = 0xEB, BEEP = 0xE6;
    private static final int NAK_RESEND = 0x01, NAK_BAD_CONTEXT = 0x02;
    private static final int PARAM_NO_READ = 0x5E;
    private static final int CODE39 = 0x01;

    private final byte[] revision;
    private final Map<Integer, Integer> params = new LinkedHashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    private boolean decoding = false;
    private boolean scanEnabled = true;
    private boolean aimOn = false;
    private boolean ledOn = false;
    private boolean asleep = false;
    private boolean holdDecodeAck = false;
    private byte[] heldAck = null;
    private int refused = -1;

    /**
     * @param revision the revision text REPLY_REVISION carries; the host finds the engine code
     *                 in it
     */
    public SsiDecoderEngine(InputStream in, OutputStream out, byte[] revision) {
        super(in, out);
        this.revision = revision.clone();
    }

    /** An SE955: engine code 0x99 after the second space of its revision. */
    public static SsiDecoderEngine se955(InputStream in, OutputStream out) {
        return new SsiDecoderEngine(in, out, new byte[] { 'N', 'B', 'R', ' ', 'B', '1', ' ', (byte) 0x99 });
    }

    /** An SE4710: engine code 0x5B after the fourth space of its revision. */
    public static SsiDecoderEngine se4710(InputStream in, OutputStream out) {
        return new SsiDecoderEngine(in, out, new byte[] { 'P', 'A', 'A', 'F', ' ', 'B', '2', ' ', 'X', ' ', 'Y', ' ', 0x5B });
    }

    public synchronized boolean isDecoding() {
        return decoding;
    }

    public synchronized boolean isAimOn() {
        return aimOn;
    }

    public synchronized boolean isLedOn() {
        return ledOn;
    }

    public synchronized boolean isScanEnabled() {
        return scanEnabled;
    }

    public synchronized boolean isAsleep() {
        return asleep;
    }

    /**
     * The ACK to the next START_DECODE goes out only when the next command comes, 300 ms before
     * that command's answer.
     */
    public synchronized void holdDecodeAck() {
        holdDecodeAck = true;
    }

    /** Commands with this opcode are answered with NAK (-1: none). */
    public synchronized void refuse(int opcode) {
        refused = opcode;
    }

    /** The value last set for an SSI parameter number, or null. */
    public synchronized Integer param(int number) {
        return params.get(number);
    }

    /**
     * The engine reads a barcode of the given SSI code type. Sent only while a decode runs and
     * scanning is enabled; false otherwise.
     */
    public boolean read(int ssiType, String text) {
        synchronized (this) {
            if (!decoding || !scanEnabled) {
                return false;
            }
            decoding = false;
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[2 + body.length];
        data[0] = (byte) ssiType;
        // The code ID character goes out with every decode here, where a real engine adds it only
        // when its transmit code ID parameter asks for it.
        data[1] = (byte) codeId(ssiType);
        System.arraycopy(body, 0, data, 2, body.length);
        send(frame(DECODE_DATA, data));
        return true;
    }

    /**
     * The running decode ends without a barcode; with the no-read message on (parameter 0x5E)
     * the engine sends "NR" as a Code 39 decode.
     */
    public boolean noRead() {
        synchronized (this) {
            if (!decoding) {
                return false;
            }
            decoding = false;
            Integer noRead = params.get(PARAM_NO_READ);
            if (noRead == null || noRead != 1) {
                return true;
            }
        }
        send(frame(DECODE_DATA, new byte[] { CODE39, 'B', 'N', 'R' }));
        return true;
    }

    /** Symbol code ID characters by SSI code type. */
    private static char codeId(int type) {
        switch (type) {
            case 0x01: case 0x13: case 0x20: return 'B';
            case 0x02: return 'C';
            case 0x03: case 0x19: case 0x21: return 'D';
            case 0x04: return 'G';
            case 0x06: return 'F';
            case 0x07: return 'E';
            case 0x08: case 0x09: case 0x0a: case 0x0b: case 0x10: case 0x16: case 0x17: return 'A';
            case 0x0c: return 'H';
            case 0x0e: return 'J';
            case 0x0f: return 'K';
            case 0x15: return 'M';
            case 0x30: case 0x31: case 0x32: return 'R';
            case 0x11: case 0x1a: case 0x28: return 'X';
            default: return 'P';
        }
    }

    @Override
    protected void received(byte[] data, int length) {
        pending.write(data, 0, length);
        byte[] buffer = pending.toByteArray();
        int pos = 0;
        while (pos < buffer.length) {
            int frameLength = buffer[pos] & 0xFF;
            if (frameLength < 4) {
                // a wake-up byte, or noise: any byte wakes a sleeping engine
                synchronized (this) {
                    asleep = false;
                }
                pos++;
                continue;
            }
            if (buffer.length - pos < frameLength + 2) {
                break;
            }
            byte[] frame = new byte[frameLength + 2];
            System.arraycopy(buffer, pos, frame, 0, frame.length);
            pos += frame.length;
            handle(frame);
        }
        pending.reset();
        pending.write(buffer, pos, buffer.length - pos);
    }

    /** Held while answering, so that no decode goes out before the answer to the command. */
    private synchronized void handle(byte[] frame) {
        int length = frame[0] & 0xFF;
        int checksum = ((frame[length] & 0xFF) << 8) | (frame[length + 1] & 0xFF);
        if (checksum(frame, length) != checksum) {
            reply(frame(NAK, new byte[] { NAK_RESEND }));
            return;
        }
        synchronized (this) {
            if (asleep) {
                // the frame that reaches a sleeping engine is lost
                asleep = false;
                return;
            }
        }

        int opcode = frame[1] & 0xFF;
        byte[] data = new byte[length - 4];
        System.arraycopy(frame, 4, data, 0, data.length);

        if (heldAck != null && opcode != ACK && opcode != NAK) {
            reply(heldAck);
            heldAck = null;
            pause(300);
        }
        if (opcode == refused) {
            reply(frame(NAK, new byte[] { NAK_BAD_CONTEXT }));
            return;
        }

        switch (opcode) {
            case ACK:
            case NAK:
                return;
            case REQUEST_REVISION:
                reply(frame(REPLY_REVISION, revision));
                return;
            case PARAM_REQUEST:
                reply(frame(PARAM_SEND, paramsFor(data)));
                return;
            case PARAM_SEND:
                if (!store(data)) {
                    reply(frame(NAK, new byte[] { NAK_BAD_CONTEXT }));
                    return;
                }
                break;
            case PARAM_DEFAULTS:
                synchronized (this) {
                    // Clearing leaves every parameter unset rather than at a default value, unlike
                    // a real engine, which restores its factory values.
                    params.clear();
                }
                break;
            case START_DECODE:
                synchronized (this) {
                    decoding = true;
                    if (holdDecodeAck) {
                        holdDecodeAck = false;
                        heldAck = frame(ACK, new byte[0]);
                        return;
                    }
                }
                break;
            case STOP_DECODE:
                synchronized (this) {
                    decoding = false;
                }
                break;
            // Aim and LED commands only flip the flags that isAimOn and isLedOn report, where a
            // real engine drives its aimer and LED.
            case AIM_ON:
            case AIM_OFF:
                synchronized (this) {
                    aimOn = opcode == AIM_ON;
                }
                break;
            case LED_ON:
            case LED_OFF:
                synchronized (this) {
                    ledOn = opcode == LED_ON;
                }
                break;
            case SCAN_ENABLE:
            case SCAN_DISABLE:
                synchronized (this) {
                    scanEnabled = opcode == SCAN_ENABLE;
                }
                break;
            case SLEEP:
                reply(frame(ACK, new byte[0]));
                synchronized (this) {
                    asleep = true;
                    decoding = false;
                }
                return;
            // Only acknowledged; a real engine sounds the beep.
            case BEEP:
                break;
            default:
                reply(frame(NAK, new byte[] { NAK_BAD_CONTEXT }));
                return;
        }
        reply(frame(ACK, new byte[0]));
    }

    private void reply(byte[] frame) {
        send(frame);
    }

    /**
     * PARAM_SEND data: a beep code, then pairs of parameter number and one value byte. False if a
     * pair is cut short.
     */
    private synchronized boolean store(byte[] data) {
        int pos = 1;
        while (pos < data.length) {
            int numberLength = numberLength(data[pos]);
            if (pos + numberLength >= data.length) {
                return false;
            }
            params.put(number(data, pos, numberLength), data[pos + numberLength] & 0xFF);
            pos += numberLength + 1;
        }
        return true;
    }

    /** The PARAM_SEND answer to a request: a beep code, then each requested parameter that is set. */
    private synchronized byte[] paramsFor(byte[] request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        int pos = 0;
        while (pos < request.length) {
            int numberLength = Math.min(numberLength(request[pos]), request.length - pos);
            Integer value = params.get(number(request, pos, numberLength));
            // A parameter not set since start or since PARAM_DEFAULTS is left out of the answer,
            // as no defaults are held, whereas a real engine answers every requested parameter it
            // has with its value, defaults included.
            if (value != null) {
                out.write(request, pos, numberLength);
                out.write(value);
            }
            pos += numberLength;
        }
        return out.toByteArray();
    }

    /** Parameter numbers take 1 byte below 0xF0, 2 bytes from 0xF0 to 0xF3, 3 bytes after 0xF8. */
    private static int numberLength(byte first) {
        int b = first & 0xFF;
        return b < 0xF0 ? 1 : (b < 0xF8 ? 2 : 3);
    }

    private static int number(byte[] data, int pos, int length) {
        int n = 0;
        for (int i = 0; i < length; i++) {
            n = (n << 8) | (data[pos + i] & 0xFF);
        }
        return n;
    }

    private static byte[] frame(int opcode, byte[] data) {
        byte[] frame = new byte[4 + data.length + 2];
        frame[0] = (byte) (4 + data.length);
        frame[1] = (byte) opcode;
        frame[2] = 0; // from the decoder
        frame[3] = 0;
        System.arraycopy(data, 0, frame, 4, data.length);
        int checksum = checksum(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (checksum >> 8);
        frame[frame.length - 1] = (byte) checksum;
        return frame;
    }

    private static int checksum(byte[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[i] & 0xFF;
        }
        return (-sum) & 0xFFFF;
    }
}
