package com.jaldetor.stubs.rfid;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the UHF RFID module that the SDK drives through ProtocolImpinj (a module reached
 * over a serial line or an ethernet-to-serial bridge), written from what that code sends and
 * expects. It speaks the module's host protocol on plain byte streams ({@link #serve}) and, for
 * tests and the example, as a TCP server on 127.0.0.1 ({@link #listen}):
 * <ul>
 * <li>8-byte MAC register writes {@code 01 00 aL aH v0..v3} and reads {@code 00 00 aL aH 0..}
 * (reply {@code 00 00 aL aH v0..v3}) on a register store; registers 0x0702.., 0x0801.. and
 * 0x0C02.. are banked by the selector 0x0701 (antenna port), 0x0800 (select slot) and 0x0C01
 * (channel);</li>
 * <li>control commands {@code 40 op ..}: abort and soft reset are answered;</li>
 * <li>commands written to 0xF000: OEM configuration read (3) and write (2) on an OEM store
 * through 0x0500/0x0501, inventory (15) answered with command-begin, one inventory packet per
 * tag taking part and command-end, and the tag access commands, answered with tag access
 * packets computed from the memory (and, for the Gen2v2 crypto commands, the keys) of the tags
 * taking part, and the LED select and sensor data commands (see VendorAccess);</li>
 * <li>firmware update: 0xF000 = 1 enters it, then non-volatile memory packets {@code 0D F0 ..}
 * carry the image, each checked by its CRC, and end it (see FirmwareUpdate).</li>
 * </ul>
 * The tags, the MAC firmware version and the OEM values (region, module name, manufacturer,
 * serial number) come from its input; see {@link #main}.
 */
public class RfidModuleStandIn {

    private static final int F000 = 0xF000;
    private static final int[][] BANKED = {{0x0701, 0x0702, 0x070F}, {0x0800, 0x0801, 0x080F}, {0x0C01, 0x0C02, 0x0C0F}};
    /** OEM addresses of the module's name, manufacturer and serial number descriptors. */
    public static final int OEM_NAME = 55, OEM_MANUFACTURER = 15, OEM_SERIAL = 95, OEM_REGION = 0xAC;

    private final List<StandInTag> tags;
    private final Map<Long, Integer> mac = new HashMap<>();
    private final Map<Integer, Integer> oem = new HashMap<>();
    private final long startTime = System.currentTimeMillis();
    private ServerSocket server;
    private final FirmwareUpdate firmware = new FirmwareUpdate();

    /**
     * @param tags       the tags in the module's field
     * @param macVersion the MAC firmware version (MAC register 0)
     * @param oemValues  initial OEM configuration values by OEM address (may be empty)
     */
    public RfidModuleStandIn(List<StandInTag> tags, int macVersion, Map<Integer, Integer> oemValues) {
        this.tags = new ArrayList<>(tags);
        mac.put(0L, macVersion);
        oem.putAll(oemValues);
    }

    /** Stores text as a string descriptor (length, type 3, UTF-16 text) from an OEM address on. */
    public static void putOemString(Map<Integer, Integer> oemValues, int address, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_16BE);
        byte[] d = new byte[2 + t.length + 4];
        d[0] = (byte) (2 + t.length);
        d[1] = 3;
        System.arraycopy(t, 0, d, 2, t.length);
        // The first register holds the length and type in its low half and the first character in
        // its high half; every further register holds the next four bytes, high byte first.
        oemValues.put(address, ((d[2] & 0xff) << 24) | ((d[3] & 0xff) << 16) | (3 << 8) | (d[0] & 0xff));
        for (int i = 4, a = address + 1; i < 2 + t.length; i += 4, a++) {
            oemValues.put(a, StandInTag.readInt(d, i));
        }
    }

    /** Sets a MAC register as the module would hold it (for example a measured value). */
    public synchronized void putRegister(int address, int value) {
        setReg(address, value);
    }

    /** Current tags (a kill removes a tag from the field). */
    public synchronized List<StandInTag> getTags() {
        return new ArrayList<>(tags);
    }

    // ---------------------------------------------------------------- transport

    /** Listens on 127.0.0.1 at the port (0: any free port) and serves one connection after another. */
    public int listen(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.setTcpNoDelay(true);
                    serve(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) {
                    // connection closed or server stopped
                }
            }
        }, "rfid-module-stand-in");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    /** Reads 8-byte host commands from in until it ends, writing each answer to out. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] cmd = new byte[8];
        while (true) {
            try {
                din.readFully(cmd);
            } catch (EOFException e) {
                return;
            }
            byte[] frame = cmd;
            if ((cmd[0] & 0xff) == 0x0D && (cmd[1] & 0xff) == 0xF0) {
                // A non-volatile memory update packet: 8-byte header and its length in 32-bit words.
                // A range write (command 1) counts only whole words; bits 1..2 of byte 16 give the
                // bytes of the data's last, partial word that follow them.
                frame = new byte[8 + 4 * ((cmd[4] & 0xff) | (cmd[5] & 0xff) << 8)];
                System.arraycopy(cmd, 0, frame, 0, 8);
                din.readFully(frame, 8, frame.length - 8);
                int partial = cmd[2] == 1 && frame.length > 16 ? (frame[16] >> 1) & 3 : 0;
                if (partial > 0) {
                    frame = java.util.Arrays.copyOf(frame, frame.length + partial);
                    din.readFully(frame, frame.length - partial, partial);
                }
            }
            byte[] reply = handle(frame);
            if (reply.length > 0) {
                out.write(reply);
                out.flush();
            }
        }
    }

    /** Answers one host command, 8 bytes or a firmware update packet (an empty array: no answer). */
    public synchronized byte[] handle(byte[] c) {
        int address = (c[2] & 0xff) | (c[3] & 0xff) << 8;
        int value = (c[4] & 0xff) | (c[5] & 0xff) << 8 | (c[6] & 0xff) << 16 | (c[7] & 0xff) << 24;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ((c[0] & 0xff) == 0x0D && (c[1] & 0xff) == 0xF0) {
            firmware.packet(c, out);
        } else if ((c[0] & 0xff) == 0x40) {
            if (c[1] == 3) {
                out.writeBytes(new byte[]{0x40, 3, (byte) 0xBF, (byte) 0xFC, (byte) 0xBF, (byte) 0xFC, (byte) 0xBF, (byte) 0xFC});
            } else if (c[1] == 2) {
                out.writeBytes(new byte[]{0x40, 2, (byte) 0xBF, (byte) 0xFD, (byte) 0xBF, (byte) 0xFD, (byte) 0xBF, (byte) 0xFD});
            }
        } else if (c[0] == 1 && c[1] == 0) {
            setReg(address, value);
            if (address == F000) {
                command(value, out);
            }
        } else if (c[0] == 0 && c[1] == 0) {
            int v = reg(address);
            out.writeBytes(new byte[]{0, 0, c[2], c[3], (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- registers

    private long key(int address) {
        for (int[] b : BANKED) {
            if (address >= b[1] && address <= b[2]) {
                return ((long) address << 32) | (mac.getOrDefault((long) b[0] << 32, 0) & 0xffffffffL);
            }
        }
        return (long) address << 32;
    }

    int reg(int address) {
        return mac.getOrDefault(key(address), 0);
    }

    private int reg(int address, int selector) {
        return mac.getOrDefault(((long) address << 32) | (selector & 0xffffffffL), 0);
    }

    void setReg(int address, int value) {
        mac.put(key(address), value);
    }

    // ---------------------------------------------------------------- packets

    int millis() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    /** A packet: version 1, flags, type, length in 32-bit words after the 8-byte header. */
    static void packet(ByteArrayOutputStream out, int flags, int type, byte[] body) {
        int words = (body.length + 3) / 4;
        int pad = words * 4 - body.length;
        out.writeBytes(new byte[]{1, (byte) (flags | pad << 6), (byte) type, (byte) (type >> 8), (byte) words, (byte) (words >> 8), 0, 0});
        out.writeBytes(body);
        out.writeBytes(new byte[pad]);
    }

    static byte[] le(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            for (int k = 0; k < 4; k++) {
                b[4 * i + k] = (byte) (values[i] >> (8 * k));
            }
        }
        return b;
    }

    private void command(int cmd, ByteArrayOutputStream out) {
        packet(out, 0, 0, le(cmd, millis()));
        switch (cmd) {
            case 2:
                oem.put(reg(0x0500), reg(0x0501));
                break;
            case 3: {
                int a = reg(0x0500);
                packet(out, 0, 0x3007, le(a, oem.getOrDefault(a, 0)));
                break;
            }
            case 1:
                firmware.begin(out);
                packet(out, 0, 1, le(millis(), 0));
                firmware.ready(out);
                return;
            case VendorAccess.LED:
            case VendorAccess.SENSOR_DATA:
                VendorAccess.run(this, cmd, taking(false), out);
                break;
            case 15:
                for (StandInTag t : taking(true)) {
                    inventory(t, out);
                }
                break;
            default:
                TagAccess.run(this, cmd, taking(false), out);
                break;
        }
        packet(out, 0, 1, le(millis(), 0));
    }

    private void inventory(StandInTag t, ByteArrayOutputStream out) {
        byte[] id = t.pcEpcCrc();
        // FastID: the first 12 bytes of the TID follow the CRC when the module is asked for them.
        boolean fastId = (reg(0x0203) & 0x20) != 0 && t.banks[2].length >= 12;
        byte[] body = new byte[12 + id.length + (fastId ? 12 : 0)];
        System.arraycopy(le(millis()), 0, body, 0, 4);
        body[8] = (byte) t.rssi;
        body[9] = (byte) (t.rssi >> 8);
        body[11] = (byte) reg(0x0C01);
        System.arraycopy(id, 0, body, 12, id.length);
        if (fastId) {
            System.arraycopy(t.banks[2], 0, body, 12 + id.length, 12);
        }
        packet(out, fastId ? 0x04 : 0, 5, body);
    }

    /**
     * The tags that take part in an inventory or access round: those not killed that the Select
     * slots (0x0800..0x080C) and the query configuration (0x0900: target, session, sel) leave in,
     * when selection is on (0x0901 bit 14).
     */
    synchronized List<StandInTag> taking(boolean inventory) {
        List<StandInTag> in = new ArrayList<>();
        boolean selection = (reg(0x0901) & 0x4000) != 0;
        int query = reg(0x0900);
        int target = (query >> 4) & 1, session = (query >> 5) & 3, sel = (query >> 7) & 3;
        for (StandInTag t : tags) {
            if (t.killed) {
                continue;
            }
            if (selection) {
                t.sl = false;
                java.util.Arrays.fill(t.inventoried, false);
                for (int slot = 0; slot < 8; slot++) {
                    int cfg = reg(0x0801, slot);
                    if ((cfg & 1) == 0) {
                        continue;
                    }
                    int bits = reg(0x0804, slot) & 0xff;
                    byte[] mask = new byte[(bits + 7) / 8];
                    for (int i = 0; i < mask.length; i++) {
                        mask[i] = (byte) (reg(0x0805 + i / 4, slot) >> (8 * (i % 4)));
                    }
                    boolean match = t.matches(reg(0x0802, slot) & 3, reg(0x0803, slot), bits, mask);
                    apply(t, (cfg >> 1) & 7, (cfg >> 4) & 7, match);
                }
                if ((sel == 2 && t.sl) || (sel == 3 && !t.sl) || (t.inventoried[session] ? 1 : 0) != target) {
                    continue;
                }
            }
            in.add(t);
        }
        return in;
    }

    /** Gen2 Select actions 0..7 on the SL flag (target 4) or a session's inventoried flag (A = assert). */
    private static void apply(StandInTag t, int target, int action, boolean match) {
        // For each action: what a match does, what a non-match does (1 assert, 2 deassert, 3 negate, 0 nothing).
        int[][] effect = {{1, 2}, {1, 0}, {0, 2}, {3, 0}, {2, 1}, {2, 0}, {0, 1}, {0, 3}};
        int e = effect[action][match ? 0 : 1];
        boolean asserted = target == 4 ? t.sl : !t.inventoried[target & 3];
        if (e == 1) {
            asserted = true;
        } else if (e == 2) {
            asserted = false;
        } else if (e == 3) {
            asserted = !asserted;
        }
        if (target == 4) {
            t.sl = asserted;
        } else if (target < 4) {
            t.inventoried[target] = !asserted;
        }
    }

    synchronized void remove(StandInTag t) {
        t.killed = true;
    }

    // ---------------------------------------------------------------- main

    /**
     * Starts the stand-in module as a TCP server on 127.0.0.1 and runs until killed.
     * Arguments: {@code --port N} (0 = any; the port is printed), {@code --tag SPEC} (repeatable,
     * see {@link StandInTag#parse}), {@code --tags FILE} (one SPEC a line), {@code --version HEX}
     * (MAC firmware version), {@code --region N}, {@code --name TEXT}, {@code --manufacturer TEXT},
     * {@code --serial TEXT}, {@code --register ADDRESS=VALUE} (a MAC register's value, e.g. a
     * measurement result).
     */
    public static void main(String[] args) throws Exception {
        RfidModuleStandIn module = fromArgs(args);
        int port = module.listen(intArg(args, "--port", 0));
        System.out.println("RFID module stand-in listening on 127.0.0.1:" + port + " with " + module.tags.size() + " tag(s)");
        System.out.flush();
        Thread.currentThread().join();
    }

    /** Builds a stand-in from the same arguments as {@link #main}. */
    public static RfidModuleStandIn fromArgs(String[] args) throws IOException {
        List<StandInTag> tags = new ArrayList<>();
        Map<Integer, Integer> oemValues = new HashMap<>();
        int version = 0x01010000;
        Map<Integer, Integer> registers = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--tag": tags.add(StandInTag.parse(v)); break;
                case "--tags":
                    for (String line : Files.readAllLines(Paths.get(v))) {
                        if (!line.isBlank() && !line.startsWith("#")) {
                            tags.add(StandInTag.parse(line));
                        }
                    }
                    break;
                case "--version": version = (int) Long.parseLong(v, 16); break;
                case "--region": oemValues.put(OEM_REGION, Integer.parseInt(v)); break;
                case "--name": putOemString(oemValues, OEM_NAME, v); break;
                case "--manufacturer": putOemString(oemValues, OEM_MANUFACTURER, v); break;
                case "--serial": putOemString(oemValues, OEM_SERIAL, v); break;
                case "--register": {
                    String[] kv = v.split("=", 2);
                    registers.put(Integer.decode(kv[0]), Integer.decode(kv[1]));
                    break;
                }
                case "--port": break;
                default: throw new IllegalArgumentException("unknown argument: " + args[i]);
            }
        }
        RfidModuleStandIn module = new RfidModuleStandIn(tags, version, oemValues);
        registers.forEach(module::putRegister);
        return module;
    }

    private static int intArg(String[] args, String name, int def) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return Integer.parseInt(args[i + 1]);
            }
        }
        return def;
    }
}
