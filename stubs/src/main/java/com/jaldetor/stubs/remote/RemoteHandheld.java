package com.jaldetor.stubs.remote;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jaldetor.stubs.rfid.StandInTag;

/**
 * Stand-in for a remote handheld (the device the SDK reaches over WiFi, the ethernet-to-serial
 * link, Bluetooth or USB). It speaks the SDK's packet framing: a frame is
 * [type << 6 | length & 0x3F][length >> 6] body [CRC-16 low][CRC-16 high], the CRC (CCITT, init
 * 0xFFFF) over all preceding bytes; type 0 heartbeat, 1 command [cmd][params], 2 data,
 * 3 result [0x40 | status][cmd][data]. It answers commands from its own state, sends a heartbeat
 * every heartbeat interval, and sends events (keys, settings, device state, barcodes) as data.
 *
 * Serve it over TCP on 127.0.0.1 with {@link #listen()}, or over any pair of streams with
 * {@link #serve(InputStream, OutputStream)}.
 */
public class RemoteHandheld implements Closeable {
    // Device detail (command 0)
    public String vendor = "Stand-in";
    public String model;
    public String hardware = "1.0";
    public String software = "1.0";
    public String barcodeModule = "remote scanner";
    public String rfidModule = "remote reader";
    public String libraryVersion = "1.0";
    public String deviceName;
    public String wifiMac = "02:00:00:00:00:01";
    public String btMac = "02:00:00:00:00:02";
    /** The highest packet version this device speaks. */
    public int packetVersion = 6;

    // Device state (commands 1 and 5 to 9, 202 to 208)
    public int barcodeState = 1;
    public int rfidState = 1;
    public volatile boolean sound = true;
    public volatile boolean vibrator = true;
    public volatile int triggerModule = 0;
    public volatile long time;
    public volatile String timeZone;
    public volatile int maxVolume = 15;
    public volatile int volume = 7;
    public volatile boolean bootSound = true;

    // Modules: connected state by module id, the version agreed at connect
    private final Map<Integer, Integer> connectedModules = Collections.synchronizedMap(new HashMap<>());

    // Barcode module (commands 10 to 19)
    public int scannerModuleType = 0;
    public String scannerVersion = "SCN 1.0";
    public volatile String characterSet = "UTF-8";
    public volatile byte[] scannerParams = new byte[0];
    public volatile boolean decoding = false;
    /** What the next decode reads: barcode type and text. */
    public volatile int nextBarcodeType = 0;
    public volatile String nextBarcode;

    // RFID module: values stored by the setters that carry them, read back by their getters.
    public int readerModuleType = 1;
    public int readerRegion = 1;
    private final Map<Integer, byte[]> readerValues = Collections.synchronizedMap(new HashMap<>());
    /** The setter each getter reads, where it is not the next command (as the reader pairs them). */
    private static final Map<Integer, Integer> SETTER_OF = Map.of(32, 35, 33, 35, 34, 35, 48, 46, 137, 137);
    /** Per-port setters (power, dwell time, inventory count): the length of the value the port follows. */
    private static final Map<Integer, Integer> PORT_SETTERS = Map.of(29, 1, 51, 2, 93, 4);
    /** Getters answered with the setter's bytes as they came rather than as a 4-byte int. */
    private static final Set<Integer> RAW_GETTERS = Set.of(48, 69, 77, 79, 96, 100);
    /** The tags in the reader's field; an inventory (command 21) reports each, reads and writes go to the first. */
    public final List<StandInTag> tags = Collections.synchronizedList(new ArrayList<>());

    /** Sends a heartbeat this often while a link is served; 0 sends none. */
    public volatile int heartbeatIntervalMs = 500;

    private final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());
    private final List<OutputStream> links = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;
    private volatile boolean closed = false;

    public RemoteHandheld(String name) {
        this.model = name;
        this.deviceName = name;
    }

    /** Listens on 127.0.0.1 (a free port) and serves each connection; returns the port. */
    public int listen() throws IOException {
        return listen(0);
    }

    /** Listens on the given port of 127.0.0.1 (0: a free one); returns the port. */
    public int listen(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 4);
        Thread acceptor = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> {
                        try {
                            serve(socket.getInputStream(), socket.getOutputStream());
                        } catch (IOException ignored) {
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }, "remote-handheld-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "remote-handheld-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    /** Serves one link until its input ends or the device is closed. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        links.add(out);
        Thread beat = new Thread(() -> {
            while (!closed && links.contains(out)) {
                int interval = heartbeatIntervalMs;
                try {
                    Thread.sleep(interval > 0 ? interval : 100);
                } catch (InterruptedException e) {
                    return;
                }
                if (interval > 0) {
                    try {
                        write(out, frame(0, new byte[0]));
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "remote-handheld-heartbeat");
        beat.setDaemon(true);
        beat.start();
        try {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (!closed && (n = in.read(buffer)) != -1) {
                pending.write(buffer, 0, n);
                byte[] bytes = pending.toByteArray();
                int used = receive(bytes, out);
                pending.reset();
                pending.write(bytes, used, bytes.length - used);
            }
        } finally {
            links.remove(out);
            beat.interrupt();
        }
    }

    /** Takes the whole frames at the start of bytes, answers them, and returns the bytes used. */
    public int receive(byte[] bytes, OutputStream out) throws IOException {
        int pos = 0;
        while (bytes.length - pos >= 4) {
            int length = ((bytes[pos + 1] & 0xFF) << 6) | (bytes[pos] & 0x3F);
            if (length < 4) {
                pos++;
                continue;
            }
            if (bytes.length - pos < length) {
                break;
            }
            int crc = (bytes[pos + length - 2] & 0xFF) | ((bytes[pos + length - 1] & 0xFF) << 8);
            if (crc != crc16(bytes, pos, length - 2)) {
                pos++;
                continue;
            }
            int type = (bytes[pos] >> 6) & 0x03;
            if (type == 1 && length >= 5) {
                int cmd = bytes[pos + 2] & 0xFF;
                byte[] params = Arrays.copyOfRange(bytes, pos + 3, pos + length - 2);
                commands.add(cmd);
                command(cmd, params, out);
            }
            pos += length;
        }
        return pos;
    }

    private List<StandInTag> receivedTags() {
        synchronized (tags) {
            return new ArrayList<>(tags);
        }
    }

    /** The command codes received so far, in order. */
    public List<Integer> receivedCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public boolean isModuleConnected(int module) {
        return connectedModules.containsKey(module);
    }

    /** A value the RFID module holds for a command, as the last command that carried it set it. */
    public byte[] readerValue(int cmd) {
        return readerValues.get(cmd);
    }

    // Events, as data packets: [0x80 | module << 4 | kind] ...

    public void sendDeviceState(int state) throws IOException {
        broadcast(frame(2, new byte[] { (byte) (0x80 | (7 << 4)), (byte) state }));
    }

    public void sendKeyEvent(int module, int action, int keyCode) throws IOException {
        broadcast(frame(2, new byte[] { (byte) (0x80 | (module << 4) | 2), (byte) action, (byte) keyCode }));
    }

    public void sendSettingEvent(int module, int settingType, byte[] value) throws IOException {
        byte[] data = new byte[2 + value.length];
        data[0] = (byte) (0x80 | (module << 4) | 3);
        data[1] = (byte) settingType;
        System.arraycopy(value, 0, data, 2, value.length);
        broadcast(frame(2, data));
    }

    /** A result event: [header][code][value, 4 bytes little-endian][text]. */
    public void sendResultEvent(int module, int code, int value, byte[] text) throws IOException {
        byte[] data = new byte[6 + text.length];
        data[0] = (byte) (0x80 | (module << 4) | 1);
        data[1] = (byte) code;
        ByteBuffer.wrap(data, 2, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(value);
        System.arraycopy(text, 0, data, 6, text.length);
        broadcast(frame(2, data));
    }

    /** The detail record that command 0 returns. */
    public byte[] detail() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (String s : new String[] { vendor, model, hardware, software, barcodeModule, rfidModule,
                libraryVersion, deviceName, wifiMac, btMac }) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }
        out.write(1);
        out.write(packetVersion);
        byte[] detail = out.toByteArray();
        detail[0] = (byte) detail.length;
        return detail;
    }

    private void command(int cmd, byte[] p, OutputStream out) throws IOException {
        switch (cmd) {
            case 0:
                result(out, cmd, 0, detail());
                return;
            case 1:
                result(out, cmd, 0, new byte[] { (byte) barcodeState, (byte) rfidState });
                return;
            case 2: {
                int version = (p[0] >> 4) & 0x0F;
                int module = p[0] & 0x0F;
                boolean ok = version <= packetVersion && (module == 0 || module == 1);
                if (ok) {
                    connectedModules.put(module, version);
                }
                result(out, cmd, ok ? 0 : 1, new byte[] { p[0] });
                return;
            }
            case 3:
                connectedModules.remove(p[0] & 0x0F);
                result(out, cmd, 0, new byte[] { p[0] });
                return;
            case 5:
                result(out, cmd, 0, new byte[] { (byte) (sound ? 1 : 0) });
                return;
            case 6:
                sound = p[0] != 0;
                break;
            case 7:
                result(out, cmd, 0, new byte[] { (byte) (vibrator ? 1 : 0) });
                return;
            case 8:
                vibrator = p[0] != 0;
                break;
            case 9:
                triggerModule = p[0];
                break;
            case 202:
                time = ByteBuffer.wrap(p).getLong();
                break;
            case 203:
                timeZone = new String(p, StandardCharsets.UTF_8);
                break;
            case 204:
                result(out, cmd, 0, new byte[] { (byte) maxVolume });
                return;
            case 205:
                result(out, cmd, 0, new byte[] { (byte) volume });
                return;
            case 206:
                if ((p[0] & 0xFF) > maxVolume) {
                    result(out, cmd, 1, null);
                    return;
                }
                volume = p[0] & 0xFF;
                break;
            case 207:
                result(out, cmd, 0, new byte[] { (byte) (bootSound ? 1 : 0) });
                return;
            case 208:
                bootSound = p[0] != 0;
                break;

            // Barcode module
            case 10:
                result(out, cmd, 0, new byte[] { (byte) (isModuleConnected(0) ? 1 : 0) });
                return;
            case 11:
                if (!isModuleConnected(0)) {
                    result(out, cmd, 1, null);
                    return;
                }
                decoding = true;
                result(out, cmd, 0, null);
                if (nextBarcode != null) {
                    decoding = false;
                    sendResultEvent(0, nextBarcodeType, 0, nextBarcode.getBytes(StandardCharsets.UTF_8));
                }
                return;
            case 12:
                decoding = false;
                break;
            case 13:
                result(out, cmd, 0, new byte[] { (byte) (decoding ? 1 : 0) });
                return;
            case 14:
                result(out, cmd, 0, int32(scannerModuleType));
                return;
            case 15:
                result(out, cmd, 0, scannerVersion.getBytes(StandardCharsets.UTF_8));
                return;
            case 16:
                result(out, cmd, 0, characterSet.getBytes(StandardCharsets.UTF_8));
                return;
            case 17:
                characterSet = new String(p, StandardCharsets.UTF_8);
                break;
            case 18:
                result(out, cmd, 0, scannerParams);
                return;
            case 19:
                scannerParams = p;
                break;

            // RFID module
            case 20:
            case 23:
                result(out, cmd, 0, new byte[] { (byte) (isModuleConnected(1) ? 1 : 0) });
                return;
            case 102:
                result(out, cmd, 0, new byte[] { (byte) readerModuleType });
                return;
            case 21:
                // Inventory: one tag event (code 1) per tag, its EPC as [length][bytes] and its
                // attributes (RSSI in dBm, antenna).
                result(out, cmd, 0, null);
                for (StandInTag t : receivedTags()) {
                    byte[] pcEpcCrc = t.pcEpcCrc();
                    byte[] epc = Arrays.copyOfRange(pcEpcCrc, 2, pcEpcCrc.length - 2);
                    String rssi = t.rssi % 10 == 0 ? String.valueOf(t.rssi / 10) : String.valueOf(t.rssi / 10f);
                    byte[] attrs = (";r" + rssi + ";a" + t.antenna).getBytes(StandardCharsets.US_ASCII);
                    byte[] text = new byte[1 + epc.length + attrs.length];
                    text[0] = (byte) epc.length;
                    System.arraycopy(epc, 0, text, 1, epc.length);
                    System.arraycopy(attrs, 0, text, 1 + epc.length, attrs.length);
                    sendResultEvent(1, 1, 0, text);
                }
                return;
            case 63:
            case 133: {
                // Read [bank, offset (2 bytes, little-endian), word count] or write [bank, offset,
                // data in hex] on the first tag's memory, answered as a read event (code 3) with
                // the words in hex or a write event (code 4); the event value is the tag's error.
                List<StandInTag> held = receivedTags();
                if (held.isEmpty()) {
                    result(out, cmd, 1, null);
                    return;
                }
                StandInTag t = held.get(0);
                int offset = (p[1] & 0xFF) | ((p[2] & 0xFF) << 8);
                String data = new String(p, 3, p.length - 3, StandardCharsets.US_ASCII);
                int words = cmd == 63 ? p[3] & 0xFF : data.length() / 4;
                int error = t.check(p[0], offset, words, cmd == 133, false);
                StringBuilder hex = new StringBuilder();
                if (error == 0 && cmd == 63) {
                    for (byte b : t.read(p[0], offset, words)) {
                        hex.append(String.format("%02X", b));
                    }
                } else if (error == 0) {
                    int[] written = new int[words];
                    for (int i = 0; i < words; i++) {
                        written[i] = Integer.parseInt(data.substring(4 * i, 4 * i + 4), 16);
                    }
                    t.write(p[0], offset, written);
                }
                result(out, cmd, 0, null);
                sendResultEvent(1, cmd == 63 ? 3 : 4, error, hex.toString().getBytes(StandardCharsets.US_ASCII));
                return;
            }
            case 38:
                result(out, cmd, 0, int32(readerRegion));
                return;
            case 39:
                readerRegion = p[0];
                break;
            default:
                if (cmd < 20 || cmd > 175) {
                    result(out, cmd, 1, null);
                    return;
                }
                // A setter stores its value (a per-port one also under its port); a getter, sent
                // bare or with a port (28, 50, 92), answers with its setter's value as a 4-byte
                // little-endian int (0 when none was stored) or as it came.
                int setter = SETTER_OF.getOrDefault(cmd, cmd + 1);
                boolean portQuery = p.length == 1 && PORT_SETTERS.containsKey(cmd + 1);
                if (p.length > 0 && !portQuery) {
                    Integer valueLength = PORT_SETTERS.get(cmd);
                    boolean perPort = valueLength != null && p.length > valueLength;
                    readerValues.put(perPort ? cmd | (p[valueLength] & 0xFF) << 8 : cmd, perPort ? Arrays.copyOf(p, valueLength) : p);
                    break;
                }
                byte[] stored = portQuery ? readerValues.get(setter | (p[0] & 0xFF) << 8) : null;
                stored = stored != null ? stored : readerValues.get(setter);
                if (RAW_GETTERS.contains(cmd)) {
                    result(out, cmd, 0, stored);
                    return;
                }
                if (setter == 35 && stored != null) {
                    stored = Arrays.copyOfRange(stored, cmd - 32, cmd - 31);
                }
                byte[] value = new byte[4];
                if (stored != null) {
                    System.arraycopy(stored, 0, value, 0, Math.min(4, stored.length));
                }
                result(out, cmd, 0, value);
                return;
        }
        result(out, cmd, 0, null);
    }

    private static byte[] int32(int v) {
        return ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private void result(OutputStream out, int cmd, int status, byte[] data) throws IOException {
        byte[] body = new byte[2 + (data != null ? data.length : 0)];
        body[0] = (byte) (0x40 | (status & 0x3F));
        body[1] = (byte) cmd;
        if (data != null) {
            System.arraycopy(data, 0, body, 2, data.length);
        }
        write(out, frame(3, body));
    }

    /** A whole frame of the given type around body. */
    public static byte[] frame(int type, byte[] body) {
        int length = body.length + 4;
        byte[] f = new byte[length];
        f[0] = (byte) ((type << 6) | (length & 0x3F));
        f[1] = (byte) (length >> 6);
        System.arraycopy(body, 0, f, 2, body.length);
        int crc = crc16(f, 0, length - 2);
        f[length - 2] = (byte) crc;
        f[length - 1] = (byte) (crc >> 8);
        return f;
    }

    static int crc16(byte[] b, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    private void broadcast(byte[] frame) throws IOException {
        synchronized (links) {
            for (OutputStream out : links) {
                write(out, frame);
            }
        }
    }

    private static void write(OutputStream out, byte[] frame) throws IOException {
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /** Ends every link (the peer sees the connection close) and stops listening. */
    @Override
    public void close() throws IOException {
        closed = true;
        if (server != null) {
            server.close();
        }
        synchronized (links) {
            for (OutputStream out : links) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            links.clear();
        }
    }
}
