/*
 * Discovers devices by sending one search command over UDP and turning the text replies into
 * E2sDevice objects for a listener. run() opens the socket, calls encodeCommands() and then
 * sendCommands(), and then loops over received datagrams until requestStop() is seen or an
 * exception occurs. Each datagram is pushed through a pipe into a line reader, and each line goes
 * to handleReply(), which appends its value to the list for that property. A device is built from
 * the i-th entry of every list, so values are paired only by arrival order, and within one run
 * each MAC is reported at most once. When the loop ends, the socket is closed and all collected
 * data is cleared.
 */
package com.jaldetor.lib.remote.vendor.wiznet.thread;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.jaldetor.lib.remote.type.e2s.E2sDevice;
import com.jaldetor.lib.remote.vendor.wiznet.WizCommand;
import com.jaldetor.lib.remote.vendor.wiznet.WizCommandValidator;
import com.jaldetor.lib.remote.vendor.wiznet.WizDevice;
import com.jaldetor.lib.remote.vendor.wiznet.WizUdpSocket;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Runs as its own thread. The lists and map below are used only from run() and the private methods
 * it calls, while requestStop() may be called from another thread.
 */
public class WizDeviceScanner extends Thread {
    private static final boolean LOG_ENABLED = true;
    private static final String TAG = "WizCommandHandler";

    /**
     * Called on the scanner thread from inside handleReply(), once for each MAC whose properties
     * have all arrived.
     */
    public interface DeviceFoundListener {
        public void onDeviceFound(E2sDevice device);
    }

    private final DeviceFoundListener listener;

    /**
     * Holds the MACs already reported. An index that is complete but whose MAC is already here is
     * skipped, so a device that answers again is not reported twice.
     */
    private final HashMap<String, E2sDevice> devicesByMac = new HashMap<>();

    /**
     * Parallel lists: entry i of each is taken to belong to the device whose MAC is
     * macAddresses[i], so correct pairing relies on every device sending each property once and in
     * the same order as the other devices.
     */
    private final ArrayList<String> macAddresses = new ArrayList<>();
    private final ArrayList<String> firmwareVersions = new ArrayList<>();
    private final ArrayList<String> productNames = new ArrayList<>();
    private final ArrayList<String> operationStatuses = new ArrayList<>();
    /**
     * Numeric properties are stored already parsed. A non-numeric value makes parseInt throw
     * before the add, so that reply leaves its list unchanged.
     */
    private final ArrayList<Integer> ipAllocationMethods = new ArrayList<>();
    private final ArrayList<Integer> operationModes = new ArrayList<>();
    private final ArrayList<String> localIpAddresses = new ArrayList<>();
    private final ArrayList<Integer> localPorts = new ArrayList<>();
    private final ArrayList<String> subnetMasks = new ArrayList<>();
    private final ArrayList<String> gatewayAddresses = new ArrayList<>();
    private final ArrayList<String> dnsServerAddresses = new ArrayList<>();
    private final ArrayList<String> remoteHostAddresses = new ArrayList<>();
    private final ArrayList<Integer> remoteHostPorts = new ArrayList<>();
    private final ArrayList<Integer> serialBaudrates = new ArrayList<>();
    private final ArrayList<Integer> serialDataBits = new ArrayList<>();
    private final ArrayList<Integer> serialParities = new ArrayList<>();
    private final ArrayList<Integer> serialStopBits = new ArrayList<>();
    private final ArrayList<Integer> serialFlowControls = new ArrayList<>();
    /**
     * This list may stay shorter than the others, because a product for which
     * DeviceUtil.remoteE2sEvmSupported() is true can be completed without an entry here.
     */
    private final ArrayList<Integer> antennaPortCounts = new ArrayList<>();

    /**
     * The wire form of the search command. encodeCommands() builds it and sendCommands() sends it;
     * it stays null until encoding succeeds.
     */
    private byte[] encodedCommands;

    /**
     * run() checks this only between received datagrams, so a stop takes effect after the current
     * receiveFrom() returns.
     */
    private boolean stopRequested = false;

    /**
     * Holds the socket while run() is active. It is null before opening, after a failed open and
     * after run() closes it.
     */
    private WizUdpSocket udpSocket;

    public WizDeviceScanner(@NonNull DeviceFoundListener listener) {
        this.listener = listener;
    }

    /**
     * Only sets the flag. The thread finishes its current receive and then closes the socket and
     * clears its results itself.
     */
    public void requestStop() {
        stopRequested = true;
    }

    /**
     * Builds encodedCommands from the search command addressed to the broadcast MAC. Each pair
     * becomes its key bytes, then its value, then CRLF. Returns false if no command list is built
     * or any step throws; in that case encodedCommands keeps its previous value.
     */
    private boolean encodeCommands() {
        LogUtil.log(3, LOG_ENABLED, TAG, "encodeCommands()");

        try {
            ArrayList<Pair<String, String>> commands = WizCommand.buildSearchCommand("FF:FF:FF:FF:FF:FF", "");

            if (commands == null) {
                return false;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            for (Pair<String, String> argument : commands) {
                baos.write(argument.first.getBytes());

                // The MAC address is sent as raw bytes, everything else as text.
                if (WizCommand.CMD_MAC_PREFIX.equals(argument.first)) {
                    // Removing the colons turns "FF:FF:FF:FF:FF:FF" into the twelve hex digits
                    // "FFFFFFFFFFFF" before the conversion to bytes.
                    baos.write(ArrayUtil.hexToBytes(argument.second.replaceAll(":", "")));
                } else {
                    baos.write(argument.second.getBytes());
                }

                // A value that contains CRLF anywhere gets no extra terminator. For example, "AB"
                // is written as "AB\r\n", while "AB\r\n" is written unchanged.
                if (!argument.second.contains("\r\n")) {
                    baos.write("\r\n".getBytes());
                }
            }

            encodedCommands = baos.toByteArray();
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Passes the whole encodedCommands buffer to a single sendTo() call. It needs the socket
     * opened by run() and a successful encodeCommands() first. Returns false on any failure,
     * including an exception thrown by sendTo().
     */
    private boolean sendCommands() {
        LogUtil.log(3, LOG_ENABLED, TAG, "sendCommands()");

        if (udpSocket == null) {
            LogUtil.log(1, LOG_ENABLED, TAG, "No sock is assigned!");
            return false;
        }

        LogUtil.log(3, LOG_ENABLED, TAG, "Sending commands => " + ArrayUtil.toHexString(encodedCommands));

        try {
            if (udpSocket.sendTo(encodedCommands, encodedCommands.length)) {
                return true;
            }
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to send command packet!");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Accepts a line of at least two characters that is not itself contained in CMD_MAC_PREFIX.
     * The first two characters are passed to WizCommandValidator as the command code and the rest
     * as the value, and both must pass. A null or one-character line returns false before any
     * substring is taken, and an exception from the validator also gives false.
     */
    private boolean isValidReply(String value) {
        try {
            return (value != null) && (value.length() >= 2) && (!WizCommand.CMD_MAC_PREFIX.contains(value)) &&
                    WizCommandValidator.isValid(value.substring(0, 2), value.substring(2));
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Stores the value of one reply line, then scans every index for a device that has just become
     * complete. Only the first branch whose code occurs anywhere in the line and that passes
     * isValidReply() is taken, so branch order decides which list a line goes to. The stored value
     * is everything after the first two characters. Any exception, such as a null line or a bad
     * number, skips the rest, and no device is assembled on that call.
     */
    private void handleReply(String reply) {
        LogUtil.log(3, LOG_ENABLED, TAG, "handleReply() reply=" + reply);

        try {
            String value;
            if (reply.contains(WizCommand.CMD_DEV_MAC) && isValidReply(reply)) {
                value = reply.substring(2);

                macAddresses.add(value);
                LogUtil.log(3, LOG_ENABLED, TAG, "MAC address: " + value);
            } else if (reply.contains(WizCommand.CMD_DEV_FW_VER) && isValidReply(reply)) {
                value = reply.substring(2);

                firmwareVersions.add(value);
                LogUtil.log(3, LOG_ENABLED, TAG, "Firmware version: " + value);
            } else if (reply.contains(WizCommand.CMD_DEV_NAME) && isValidReply(reply)) {
                value = reply.substring(2);

                productNames.add(value);
                LogUtil.log(3, LOG_ENABLED, TAG, "Product name: " + value);
            } else if (reply.contains(WizCommand.CMD_DEV_OP_STATUS) && isValidReply(reply)) {
                value = reply.substring(2);

                operationStatuses.add(value);
                LogUtil.log(3, LOG_ENABLED, TAG, "Operation status: " + value);
            } else if (reply.contains(WizCommand.CMD_NET_IP_ALLOC) && isValidReply(reply)) {
                value = reply.substring(2);

                ipAllocationMethods.add(Integer.parseInt(value));
                LogUtil.log(3, LOG_ENABLED, TAG, "IP allocation method: " + value);
            } else if (reply.contains(WizCommand.CMD_NET_OP_MODE) && isValidReply(reply)) {
                value = reply.substring(2);

                operationModes.add(Integer.parseInt(value));
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "Opeartion mode: " + value);
            } else if (reply.contains(WizCommand.CMD_NET_LOCAL_IP) && isValidReply(reply)) {
                value = reply.substring(2);

                localIpAddresses.add(value);
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "Local IP address: " + value);
            } else if (reply.contains(WizCommand.CMD_NET_LOCAL_PORT) && isValidReply(reply)) {
                value = reply.substring(2);

                localPorts.add(Integer.parseInt(value));
                LogUtil.log(3, LOG_ENABLED, TAG, "Local port: " + value);
            } else if (reply.contains(WizCommand.CMD_NET_SUBNET_MASK) && isValidReply(reply)) {
                value = reply.substring(2);

                subnetMasks.add(value);
                LogUtil.log(3, LOG_ENABLED, TAG, "Subnet mask: " + value);
            } else if (reply.contains(WizCommand.CMD_NET_GATEWAY) && isValidReply(reply)) {
                value = reply.substring(2);

                gatewayAddresses.add(value);
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "Gateway IP address: " + value);
            } else if (reply.contains(WizCommand.CMD_NET_DNS) && isValidReply(reply)) {
                value = reply.substring(2);

                dnsServerAddresses.add(value);
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "DNS server address: " + value);
            } else if (reply.contains(WizCommand.CMD_NET_REMOTE_HOST) && isValidReply(reply)) {
                value = reply.substring(2);

                remoteHostAddresses.add(value);
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "Remote host address: " + value);
            } else if (reply.contains(WizCommand.CMD_NET_REMOTE_PORT) && isValidReply(reply)) {
                value = reply.substring(2);

                remoteHostPorts.add(Integer.parseInt(value));
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "Remote host port: " + value);
            } else if (reply.contains(WizCommand.CMD_UART_BAUDRATE) && isValidReply(reply)) {
                value = reply.substring(2);

                serialBaudrates.add(Integer.parseInt(value));
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "Remote serial baud rate: " + value);
            } else if (reply.contains(WizCommand.CMD_UART_DATA_BITS) && isValidReply(reply)) {
                value = reply.substring(2);

                serialDataBits.add(Integer.parseInt(value));
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "Remote serial data bits: " + value);
            } else if (reply.contains(WizCommand.CMD_UART_PARITIES) && isValidReply(reply)) {
                value = reply.substring(2);

                serialParities.add(Integer.parseInt(value));
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "Remote serial parities: " + value);
            } else if (reply.contains(WizCommand.CMD_UART_STOP_BITS) && isValidReply(reply)) {
                value = reply.substring(2);

                serialStopBits.add(Integer.parseInt(value));
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "Remote serial stop bits: " + value);
            } else if (reply.contains(WizCommand.CMD_UART_FLOW_CONTROL) && isValidReply(reply)) {
                value = reply.substring(2);

                serialFlowControls.add(Integer.parseInt(value));
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "Remote serial flow control: " + value);
            } else if (reply.contains(WizCommand.CMD_NUMBER_OF_ANTENNA_PORTS) && isValidReply(reply)) {
                value = reply.substring(2);

                antennaPortCounts.add(Integer.parseInt(value));
                LogUtil.log(3, LOG_ENABLED,
                        TAG, "Remote number of antenna ports: " + value);
            }

            // A device is reported once every property for its index has arrived.
            for (int i = 0; i < macAddresses.size(); i++) {
                // Example: after two MAC replies and every other property for index 0 only, index
                // 0 is built and reported, while index 1 waits until each of its lists reaches
                // size 2. The antenna clause lets an EVM-supported product complete without a
                // count. Reading productNames.get(i) there is in range because productNames.size()
                // > i is checked earlier in the same condition.
                if ((firmwareVersions.size() > i) &&
                        (productNames.size() > i) &&
                        (operationStatuses.size() > i) &&
                        (ipAllocationMethods.size() > i) &&
                        (operationModes.size() > i) &&
                        (localIpAddresses.size() > i) &&
                        (localPorts.size() > i) &&
                        (subnetMasks.size() > i) &&
                        (gatewayAddresses.size() > i) &&
                        (dnsServerAddresses.size() > i) &&
                        (remoteHostAddresses.size() > i) &&
                        (remoteHostPorts.size() > i) &&
                        (serialBaudrates.size() > i) &&
                        (serialDataBits.size() > i) &&
                        (serialParities.size() > i) &&
                        (serialStopBits.size() > i) &&
                        (serialFlowControls.size() > i) &&
                        (antennaPortCounts.size() > i || DeviceUtil.remoteE2sEvmSupported(productNames.get(i))) &&
                        !devicesByMac.containsKey(macAddresses.get(i))) {
                    E2sDevice device = new E2sDevice();

                    device.mMacAddress = macAddresses.get(i);
                    device.mFirmwareVersion = firmwareVersions.get(i);
                    device.mProductName = productNames.get(i);
                    device.mOperationStatus = operationStatuses.get(i);
                    device.mIpAllocationMethod = ipAllocationMethods.get(i);
                    device.mOperationMode = operationModes.get(i);
                    device.mLocalIpAddress = localIpAddresses.get(i);
                    device.mLocalPort = localPorts.get(i);
                    device.mSubnetMask = subnetMasks.get(i);
                    device.mGatewayIpAddress = gatewayAddresses.get(i);
                    device.mDnsServerAddress = dnsServerAddresses.get(i);
                    device.mRemoteHostAddress = remoteHostAddresses.get(i);
                    device.mRemoteHostPort = remoteHostPorts.get(i);
                    device.mSerialBaudrate = serialBaudrates.get(i);
                    device.mSerialDataBits = serialDataBits.get(i);
                    device.mSerialParities = serialParities.get(i);
                    device.mSerialStopBits = serialStopBits.get(i);
                    device.mSerialFlowControl = serialFlowControls.get(i);

                    // For EVM-supported products the antenna count is left unset, even if a count
                    // arrived for this index.
                    if (!DeviceUtil.remoteE2sEvmSupported(device.mProductName)) {
                        device.mNumberOfAntennaPorts = antennaPortCounts.get(i);
                    }

                    // The MAC is recorded before the callback, so later calls skip it, and an
                    // exception thrown by the listener still leaves it marked as reported.
                    devicesByMac.put(device.mMacAddress, device);

                    if (listener != null) {
                        listener.onDeviceFound(device);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * One discovery session: open the socket, encode, send, then receive until stopped. It returns
     * at once if the socket cannot be opened, encoding fails or sending fails.
     */
    @Override
    public void run() {
        LogUtil.log(3, LOG_ENABLED, TAG, "run() start the device scanner thread...");

        // Uses the fixed SEGCP port and host from WizDevice rather than any single device's
        // address.
        udpSocket = new WizUdpSocket(WizDevice.DEVICE_SEGCP_PORT, WizDevice.DEVICE_SEGCP_HOST);
        if (!udpSocket.open()) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to open an UDP socket! Quit the thread.");

            udpSocket = null;
            return;
        }

        if (!encodeCommands()) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to encode commands! Quit the thread.");
            return;
        }

        if (!sendCommands()) {
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to send commands! Quit the thread.");
            return;
        }

        try {
            // Datagrams are fed through a pipe so replies can be read line by line.
            PipedOutputStream pipedOutputStream = new PipedOutputStream();
            PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream);
            // InputStreamReader without a charset decodes the reply bytes with the platform
            // default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(pipedInputStream));

            while (!stopRequested) {
                // A null packet is skipped, and the stop flag is checked again before the next
                // receive.
                DatagramPacket datagramPacket = udpSocket.receiveFrom();
                if (datagramPacket == null) {
                    continue;
                }

                LogUtil.log(3, LOG_ENABLED,
                        TAG, "reply bytes: " + ArrayUtil.toHexString(datagramPacket.getData(), datagramPacket.getLength()));

                LogUtil.log(3, LOG_ENABLED,
                        TAG, "replies: " + new String(Arrays.copyOf(datagramPacket.getData(), datagramPacket.getLength())));

                // Only the received length is written, not the packet's whole backing buffer.
                pipedOutputStream.write(datagramPacket.getData(), 0, datagramPacket.getLength());

                // A datagram whose last line has no terminator gets one, so readLine() cannot wait
                // for pipe data that only this thread could write.
                int length = datagramPacket.getLength();
                // For example, a datagram ending in "5\r\n" is written unchanged, one ending in
                // "5" gets "\r\n" added, and an empty datagram gets nothing.
                if ((length > 0) && (datagramPacket.getData()[length - 1] != '\n') &&
                        (datagramPacket.getData()[length - 1] != '\r')) {
                    pipedOutputStream.write("\r\n".getBytes());
                }

                // Drains every complete line in the pipe. Because each datagram now ends with a
                // terminator, readLine() here returns without waiting for the next packet.
                while (reader.ready()) {
                    handleReply(reader.readLine());
                }
            }
        } catch (Exception exception) {
            // Any pipe, socket or receive exception ends the loop, and the cleanup below still
            // runs.
            LogUtil.log(0, LOG_ENABLED, TAG, "Failed to handle UDP packets! Quit the thread.");
        }

        if (udpSocket != null) {
            udpSocket.close();
            udpSocket = null;
        }

        clearResults();

        LogUtil.log(3, LOG_ENABLED, TAG, "run() stop the device scanner thread...");
    }

    /**
     * Empties the map and every property list together, so that index pairing and duplicate checks
     * start from nothing.
     */
    private void clearResults() {
        devicesByMac.clear();

        macAddresses.clear();
        firmwareVersions.clear();
        productNames.clear();
        operationStatuses.clear();
        ipAllocationMethods.clear();
        operationModes.clear();
        localIpAddresses.clear();
        localPorts.clear();
        subnetMasks.clear();
        gatewayAddresses.clear();
        dnsServerAddresses.clear();
        remoteHostAddresses.clear();
        remoteHostPorts.clear();
        serialBaudrates.clear();
        serialDataBits.clear();
        serialParities.clear();
        serialStopBits.clear();
        serialFlowControls.clear();
        antennaPortCounts.clear();
    }
}
