package com.jaldetor.stubs.wiznet;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a Wiznet ethernet-to-serial module on 127.0.0.1. Its configuration protocol is
 * UDP text: a request is "MA" + 6 MAC bytes + CRLF, "PW" + id + CRLF, then CODE+value lines; a
 * line with a value sets that setting, one without asks for it, and the module answers the asks
 * with CODE+value lines from its settings. "FW" + length starts a firmware upload: the module
 * answers "ip:port" and takes the file over TCP, acknowledging each chunk of up to 1024 bytes
 * with its length (2 bytes, little-endian). Its serial port (TCP, LP) answers the SDK's 8-byte
 * handshake with 4 zero bytes and its version.
 */
public class WiznetModule implements Closeable {
    /** Settings by command code, as the module reports them. */
    public final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The settings it started with, which a factory reset ("FR") restores. */
    private final Map<String, String> defaults = new LinkedHashMap<>();
    /** The version in the handshake answer on the serial port. */
    public int version = 0x0102;

    private final byte[] mac;
    private DatagramSocket udp;
    private ServerSocket serial;
    private volatile boolean closed = false;
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private volatile boolean firmwareComplete = false;

    public WiznetModule(String productName, String macAddress) {
        mac = new byte[6];
        String[] parts = macAddress.split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        settings.put("MC", macAddress);
        settings.put("VR", "1.2.0");
        settings.put("MN", productName);
        settings.put("ST", "OPEN");
        settings.put("IM", "0");
        settings.put("OP", "1");
        settings.put("LI", "127.0.0.1");
        settings.put("LP", "5000");
        settings.put("SM", "255.0.0.0");
        settings.put("GW", "127.0.0.1");
        settings.put("DS", "127.0.0.1");
        settings.put("RH", "0.0.0.0");
        settings.put("RP", "0");
        settings.put("BR", "12");
        settings.put("DB", "1");
        settings.put("PR", "0");
        settings.put("SB", "0");
        settings.put("FL", "0");
        settings.put("PN", "4");
    }

    /** Starts the configuration (UDP) and serial (TCP) ports on 127.0.0.1; returns the UDP port. */
    public int start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(0, loopback);
        serial = new ServerSocket(0, 4, loopback);
        settings.put("LP", Integer.toString(serial.getLocalPort()));
        defaults.putAll(settings);
        daemon(this::configurationLoop, "wiznet-config");
        daemon(this::serialLoop, "wiznet-serial");
        return udp.getLocalPort();
    }

    /** The firmware bytes received, once an upload has ended; null before. */
    public byte[] firmware() {
        synchronized (firmware) {
            return firmwareComplete ? firmware.toByteArray() : null;
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void configurationLoop() {
        byte[] buffer = new byte[4096];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] answer = request(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (answer.length > 0) {
                    udp.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private byte[] request(byte[] data) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        int pos = 0;
        boolean forMe = false;
        while (pos + 2 <= data.length) {
            String code = new String(data, pos, 2, StandardCharsets.US_ASCII);
            pos += 2;
            if (code.equals("MA")) {
                byte[] target = Arrays.copyOfRange(data, pos, pos + 6);
                byte[] all = { -1, -1, -1, -1, -1, -1 };
                forMe = Arrays.equals(target, mac) || Arrays.equals(target, all);
                pos += 6 + 2;
                continue;
            }
            int end = pos;
            while (end + 1 < data.length && !(data[end] == '\r' && data[end + 1] == '\n')) {
                end++;
            }
            String value = new String(data, pos, Math.min(end, data.length) - pos, StandardCharsets.US_ASCII);
            pos = end + 2;
            if (!forMe || code.equals("PW")) {
                continue;
            }
            if (code.equals("FW")) {
                int port = startUpload(Integer.parseInt(value));
                answer.write(("127.0.0.1:" + port + "\r\n").getBytes(StandardCharsets.US_ASCII));
            } else if (code.equals("FR")) {
                settings.putAll(defaults);
            } else if (value.isEmpty()) {
                String stored = settings.get(code);
                if (stored != null) {
                    answer.write((code + stored + "\r\n").getBytes(StandardCharsets.US_ASCII));
                }
            } else if (!code.equals("AB")) {
                settings.put(code, value);
            }
        }
        return answer.toByteArray();
    }

    private int startUpload(int length) throws IOException {
        ServerSocket upload = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        synchronized (firmware) {
            firmware.reset();
            firmwareComplete = false;
        }
        daemon(() -> {
            try (ServerSocket server = upload; Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                int remaining = length;
                byte[] chunk = new byte[1024];
                while (remaining > 0) {
                    int size = Math.min(chunk.length, remaining);
                    in.readFully(chunk, 0, size);
                    synchronized (firmware) {
                        firmware.write(chunk, 0, size);
                    }
                    remaining -= size;
                    out.write(new byte[] { (byte) size, (byte) (size >> 8) });
                    out.flush();
                }
                synchronized (firmware) {
                    firmwareComplete = true;
                }
            } catch (IOException ignored) {
            }
        }, "wiznet-upload");
        return upload.getLocalPort();
    }

    private void serialLoop() {
        while (!closed) {
            try {
                Socket socket = serial.accept();
                daemon(() -> {
                    try (Socket s = socket) {
                        InputStream in = s.getInputStream();
                        byte[] hello = new byte[8];
                        new DataInputStream(in).readFully(hello);
                        s.getOutputStream().write(new byte[] { 0, 0, 0, 0, (byte) version, (byte) (version >> 8),
                                (byte) (version >> 16), (byte) (version >> 24) });
                        while (in.read(hello) != -1) {
                            // keeps the link open until the SDK closes it
                        }
                    } catch (IOException ignored) {
                    }
                }, "wiznet-serial-link");
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        if (udp != null) {
            udp.close();
        }
        try {
            if (serial != null) {
                serial.close();
            }
        } catch (IOException ignored) {
        }
    }
}
