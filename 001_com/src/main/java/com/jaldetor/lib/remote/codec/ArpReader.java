/*
 * Looks up the peer's IP address on a given interface in one of two ways: by reading the kernel
 * ARP table file, or by running the ip tool and parsing its neighbour list. The caller chooses the
 * method by Android version. Both return the first usable entry and turn I/O failures into null.
 * The parsing sits in package-private static methods, so it can be fed any reader.
 */
package com.jaldetor.lib.remote.codec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.FileReader;

/**
 * Finds the IP address of the peer on a network interface (the Wi-Fi P2P group interface) in the
 * neighbour (ARP) table. Returns null when the table has no usable entry for the interface.
 */
public class ArpReader {

    /**
     * Below Android Q: /proc/net/arp, columns "IP address, HW type, Flags, HW address, Mask,
     * Device"; an entry is complete when its flags have 0x2 set.
     */
    public String findPeerAddressLegacy(String iface) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            return parseArpTable(reader, iface);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * From Android Q on, apps cannot read /proc/net/arp; "ip neigh show dev IFACE" prints lines
     * "ADDRESS lladdr MAC STATE".
     */
    public String findPeerAddressApi29(String iface) {
        Process process = null;
        try {
            // The command goes in as an argument array, so iface is never parsed by a shell.
            process = Runtime.getRuntime().exec(new String[] {"ip", "neigh", "show", "dev", iface});
            return parseNeighbours(new InputStreamReader(process.getInputStream()));
        } catch (IOException e) {
            return null;
        } finally {
            if (process != null) {
                // Runs once the first match is read or reading fails, so the ip process is ended
                // when the lookup ends.
                process.destroy();
            }
        }
    }

    static String parseArpTable(BufferedReader reader, String iface) throws IOException {
        // The first line is the column header and is discarded.
        String line = reader.readLine(); // header
        while ((line = reader.readLine()) != null) {
            String[] cols = line.trim().split("\\s+");
            // Integer.decode reads the flags column's 0x prefix as hex. An entry whose flags lack
            // 0x2, or whose hardware address is all zeros, is skipped.
            if (cols.length >= 6 && cols[5].equals(iface)
                    && (Integer.decode(cols[2]) & 0x2) != 0 && !cols[3].equals("00:00:00:00:00:00")) {
                return cols[0];
            }
        }
        return null;
    }

    static String parseNeighbours(Reader input) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        String line;
        while ((line = reader.readLine()) != null) {
            String[] cols = line.trim().split("\\s+");
            // The second word must be lladdr, so entries without a hardware address are skipped;
            // the state is taken from the last word.
            if (cols.length >= 4 && cols[1].equals("lladdr") && !cols[cols.length - 1].equals("FAILED")
                    && !cols[cols.length - 1].equals("INCOMPLETE")) {
                return cols[0];
            }
        }
        return null;
    }
}
