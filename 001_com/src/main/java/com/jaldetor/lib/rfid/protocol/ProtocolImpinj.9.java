package com.jaldetor.lib.rfid.protocol;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.rfid.type.MemValues;
import com.jaldetor.lib.rfid.type.RingBuffer;
import com.jaldetor.lib.rfid.vendor.chip.impinj.HostPackets;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the reader's packet stream through a read thread and an analyzer thread. Register writes
 * keyed on state are posted through a Handler.
 */
public class ProtocolImpinj {
    public static final int MSG_PACKET = 1;

    private final ReaderMessageHandler eventDispatcher = new ReaderMessageHandler(this);

    private final OperationCounter channel;
    private final MemValues commandBuffer;
    private ResponseBuffer responseBuffer;

    private IoChannel connection;
    private InputStream inputStream;

    private int mode;

    private Handler handler;

    /**
     * The protocol is held through a WeakReference, so pending messages do not keep it alive. Once
     * it is collected, messages are ignored.
     */
    private static class ReaderMessageHandler extends Handler {
        private final WeakReference<ProtocolImpinj> protocolRef;

        ReaderMessageHandler(ProtocolImpinj protocol) {
            protocolRef = new WeakReference<ProtocolImpinj>(protocol);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            ProtocolImpinj protocol = protocolRef.get();
            if (protocol == null) {
                return;
            }
            // The RF command is read once per message and selects among several register writes
            // below.
            int rfCmd = protocol.commandBuffer.getRFCommand2();

            switch (msg.what) {
                case MSG_PACKET: {
                    byte[] b = (byte[]) msg.obj;
                    protocol.analyzePacket2(b);
                    break;
                }
                case 2: {
                    protocol.stopOperation();
                    break;
                }
                case 3: {
                    // While the RF command is 14, message 3 writes nothing.
                    if (rfCmd == 14) {
                        break;
                    }

                    // Write the value that matches the current state to register 0xf000
                    switch (protocol.getState()) {
                        case 1:
                            protocol.indyWriteMacRegister2(0xf000, 15);
                            break;
                        case 2:
                            protocol.indyWriteMacRegister2(0xf000, 16);
                            break;
                        case 3:
                            protocol.indyWriteMacRegister2(0xf000, 17);
                            break;
                        case 4:
                            protocol.indyWriteMacRegister2(0xf000, 18);
                            break;
                        case 5:
                            protocol.indyWriteMacRegister2(0xf000, 19);
                            break;
                        case 6:
                            protocol.indyWriteMacRegister2(0xf000, 31);
                            break;
                        case 7:
                            protocol.indyWriteMacRegister2(0xf000, 30);
                            break;
                        case 8:
                            protocol.indyWriteMacRegister2(0xf000, 46);
                            break;
                        case 20:
                            // In state 20, only RF commands 19, 140 and 141 cause a write. Any
                            // other command writes nothing.
                            if (rfCmd == 19) {
                                protocol.indyWriteMacRegister2(0xf000, 59);
                            } else if (rfCmd == 140) {
                                protocol.indyWriteMacRegister2(0xf000, 48);
                            } else if (rfCmd == 141) {
                                protocol.indyWriteMacRegister2(0xf000, 49);
                            }
                            break;
                        case 21:
                            protocol.indyWriteMacRegister2(0xf000, 60);
                            break;
                        case 22:
                            protocol.indyWriteMacRegister2(0xf000, 61);
                            break;
                        case 23:
                            protocol.indyWriteMacRegister2(0xf000, 62);
                            break;
                        case 24:
                            // In state 24, RF command 25 selects 63 and every other command
                            // selects 64.
                            if (rfCmd == 25) {
                                protocol.indyWriteMacRegister2(0xf000, 63);
                            } else {
                                protocol.indyWriteMacRegister2(0xf000, 64);
                            }
                            break;
                        case 25:
                            protocol.indyWriteMacRegister2(0xf000, 71);
                            break;
                        case 26:
                            protocol.indyWriteMacRegister2(0xf000, 65);
                            break;
                        case 27:
                            protocol.indyWriteMacRegister2(0xf000, 66);
                            break;
                        case 28:
                            protocol.indyWriteMacRegister2(0xf000, 67);
                            break;
                        case 29:
                            // State 29 uses the same pair of values as state 24, keyed on RF
                            // command 27 instead.
                            if (rfCmd == 27) {
                                protocol.indyWriteMacRegister2(0xf000, 63);
                            } else {
                                protocol.indyWriteMacRegister2(0xf000, 64);
                            }
                            break;
                        case 30:
                            protocol.indyWriteMacRegister2(0xf000, 70);
                            break;
                        // States 1100 through 1108 all write the same value.
                        case 1100:
                        case 1101:
                        case 1102:
                        case 1103:
                        case 1104:
                        case 1105:
                        case 1106:
                        case 1107:
                        case 1108:
                            protocol.indyWriteMacRegister2(0xf000, 47);
                            break;
                        case 1300:
                            protocol.indyWriteMacRegister2(0xf000, 51);
                            break;
                        // States not listed write nothing.
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Reads raw bytes from the reader, prepends any saved bytes, and queues the result for
     * PacketAnalyzerThread.
     */
    public class SerialReadThread extends Thread {
        private static final String TAG = "SerialReadThread";
        private static final boolean DEBUG = true;

        private boolean looping;

        private static final int MAX_BUFFER_SIZE = 4 * 1024;
        /**
         * Expected total response sizes in bytes, written as 4-byte words. Region get is 4 * 12 =
         * 48 bytes.
         */
        private static final int REGION_GET_PACKET_SIZE = (4 * 12);
        private static final int REGION_SET_PACKET_SIZE = (4 * 8);
        private static final int UPDATE_FW_BEGIN_PACKET_SIZE = (4 * 16);
        private static final int UPDATE_FW_PACKET_SIZE = (4 * 4);
        private static final int UPDATE_FW_END_PACKET_SIZE = (4 * 4);
        private static final int POWER_SET_PACKET_SIZE = (4 * 2);

        private final byte[] readBuffer;

        private static final int MSG_ANALYZE = 4;

        private final int packetTimeoutMs;
        private boolean skippingInvalidPacket;
        private final CopyOnWriteArrayList<byte[]> pendingData;
        private Timer packetTimer;
        private boolean flushing;
        private Timer flushTimer;
        private final ProtocolImpinj reader;
        private PacketAnalyzerThread analyzer;

        public SerialReadThread(ProtocolImpinj reader) {
            if (reader == null) {
                LogUtil.log(0, DEBUG, TAG, "protocol is null");
            }
            this.reader = reader;
            this.packetTimeoutMs = getTimeoutByBuild();
            this.skippingInvalidPacket = false;
            this.flushing = false;
            this.pendingData = new CopyOnWriteArrayList<byte[]>();
            this.analyzer = new PacketAnalyzerThread();
            this.analyzer.setName("PacketAnalyzerThread");
            this.analyzer.setPriority(Thread.MAX_PRIORITY);
            clearCollections();
            readBuffer = new byte[MAX_BUFFER_SIZE];
        }

        /**
         * Stops the read loop and asks the analyzer to stop after its current entry, then waits
         * for it. The analyzer reference is cleared even if the wait is interrupted. After that,
         * clearCollections and resetAnalyzerAbort no longer reach it.
         */
        public void cancel3() {
            LogUtil.log(3, DEBUG, TAG, "cance(): Cancel loop.");
            looping = false;
            if (analyzer != null) {
                try {
                    analyzer.stop3();
                    if (analyzer.isAlive()) {
                        analyzer.join();
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                analyzer = null;
            }
        }

        /**
         * Clears ignoreAbort, so the next abort frame is dispatched.
         */
        public void resetAnalyzerAbort() {
            if (analyzer != null) {
                analyzer.resetIgnoreAbort();
            }
        }
        @Override
        public void run() {
            int length;
            if (reader == null) {
                LogUtil.log(0, DEBUG, TAG, "mProtocol is null");
                return;
            }

            /* Read flush */
            LogUtil.log(3, DEBUG, TAG, "read buffer flush");
            // Stale bytes are read and discarded until the line stays quiet for one timeout
            // period. Each received chunk restarts the timer, so a steady stream keeps the flush
            // going.
            this.flushing = true;
            startFlushTimeout();
            do {
                if (reader.readPacket(readBuffer) > 0) {
                    startFlushTimeout();
                }
            } while (this.flushing);
            // Anything collected during the flush is dropped before normal reading starts.
            clearCollections();
            LogUtil.log(3, DEBUG, TAG, "Enter SerialReadThread loop");
            if (analyzer != null) {
                looping = true;
                analyzer.start();
            } else {
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread is null. Cancel loop.");
                looping = false;
            }

            byte[] buf = new byte[4 * 1024];
            while (looping) {
                length = reader.readPacket(readBuffer);
                if (length > 0) {
                    System.arraycopy(readBuffer, 0, buf, 0, length);
                    ArrayUtil.dumpBytes(buf, length);
                    // A negative result discards incoming reads until no data has arrived for
                    // packetTimeoutMs, or until the loop is cancelled.
                    if (handleSerialPacket(buf, length) < 0) {
                        this.skippingInvalidPacket = true;
                        startPacketTimeout();
                        do {
                            if (reader.readPacket(readBuffer) > 0) {
                                startPacketTimeout();
                            }
                        } while (this.skippingInvalidPacket && looping);
                    } else {
                        // A terminated Thread cannot be started again. Calling run() directly
                        // processes the queue synchronously on this reading thread.
                        if (analyzer.getState() == Thread.State.TERMINATED) {
                            analyzer.run();
                        }
                    }
                }
            }

            clearCollections();
            LogUtil.log(3, DEBUG, TAG, "Escape SerialReadThread loop");
        }

        private int handleSerialPacket(byte[] buffer, int length) {
            int savedDataLength;
            int receivedByteLength;

            cancelPacketTimeout();

            receivedByteLength = length;
            savedDataLength = 0;
            if (this.pendingData.size() > 0) {
                for (byte[] uBuf : pendingData) {
                    savedDataLength += uBuf.length;
                }
                receivedByteLength += savedDataLength;
            }

            // Saved bytes go first and the new read follows, so a frame split across reads is
            // rebuilt in order.
            byte[] b = new byte[receivedByteLength];
            if (savedDataLength > 0) {
                int offset = 0;

                for (byte[] uBuf : this.pendingData) {
                    System.arraycopy(uBuf, 0, b, offset, uBuf.length);
                    offset += uBuf.length;
                }
                System.arraycopy(buffer, 0, b, savedDataLength, (receivedByteLength - savedDataLength));
                this.pendingData.clear();
            } else {
                System.arraycopy(buffer, 0, b, 0, receivedByteLength);
            }

            LogUtil.log(3, DEBUG, TAG, "handleSerialPacket: " +
                    "length=" + length + ", " +
                    "receivedLength=" + receivedByteLength + ", " +
                    "remainDataLength=" + savedDataLength);

            this.analyzer.enqueuePacket(MSG_ANALYZE, b);
            return 0;
        }

        public void clearCollections() {
            LogUtil.log(3, DEBUG, TAG, "clearCollections");
            if (pendingData != null) {
                pendingData.clear();
            }
            if (analyzer != null) {
                analyzer.clearQueues();
            }
        }

        /**
         * Any earlier timer is cancelled first, so only one expiry is ever pending. Each start
         * creates a new Timer.
         */
        private void startPacketTimeout() {
            cancelPacketTimeout();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    expirePacketTimeout();
                }
            };

            this.packetTimer = new Timer();
            this.packetTimer.schedule(task, this.packetTimeoutMs);
        }

        private void cancelPacketTimeout() {
            if (this.packetTimer != null) {
                this.packetTimer.cancel();
                this.packetTimer = null;
            }
        }

        /**
         * Ends the discard loop and drops any saved partial data.
         */
        private void expirePacketTimeout() {
            this.skippingInvalidPacket = false;
            this.pendingData.clear();
        }

        private void startFlushTimeout() {
            cancelFlushTimeout();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    expireFlushTimeout();
                }
            };
            this.flushTimer = new Timer();
            this.flushTimer.schedule(task, this.packetTimeoutMs);
        }

        private void cancelFlushTimeout() {
            if (this.flushTimer != null) {
                this.flushTimer.cancel();
                this.flushTimer = null;
            }
        }

        /**
         * Ends the startup flush loop and drops any saved data.
         */
        private void expireFlushTimeout() {
            this.flushing = false;
            this.pendingData.clear();
        }

        private int getTimeoutByBuild() {
            int timeout = 60;
            // The check is a plain substring match. Any fingerprint containing "user", including
            // "userdebug", gets 60 ms, and all others get 500 ms.
            if (false == Build.FINGERPRINT.contains("user")) {
                timeout = 500;
            }
            return timeout;
        }

        /**
         * Splits queued byte chunks into packets. Bytes that do not yet form a whole packet are
         * kept in partialPackets for the next chunk.
         */
        private class PacketAnalyzerThread extends Thread {
            private final RingBuffer buffer;
            private final CopyOnWriteArrayList<byte[]> partialPackets;
            private final CopyOnWriteArrayList<PacketEntry> packetQueue;

            private boolean running;
            private boolean ignoreAbort;

            public PacketAnalyzerThread() {
                this.buffer = new RingBuffer(2 * 1024);
                this.partialPackets = new CopyOnWriteArrayList<byte[]>();
                this.packetQueue = new CopyOnWriteArrayList<PacketEntry>();
                this.running = false;
                setIgnoreAbort(false);
            }

            public void clearQueues() {
                if (this.partialPackets != null) {
                    this.partialPackets.clear();
                }
                if (this.packetQueue != null) {
                    this.packetQueue.clear();
                }
            }

            public void resetIgnoreAbort() {
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread resetIgnoreAbort");
                this.ignoreAbort = false;
            }

            private synchronized void setIgnoreAbort(boolean ignore) {
                this.ignoreAbort = ignore;
            }

            private synchronized boolean isIgnoreAbort() {
                return this.ignoreAbort;
            }

            @Override
            public void run() {

                this.running = true;
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: enter");

                if (packetQueue == null) {
                    LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit due to mPacketQueue == null");
                    return;
                }
                // The thread ends as soon as it finds the queue empty. A thread started before any
                // packet is queued therefore terminates almost at once.
                if (packetQueue.size() <= 0) {
                    LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit due to mPacketQueue.size() <= 0");
                    return;
                }

                LogUtil.log(3, DEBUG, TAG, "packet size = " + packetQueue.size());

                // The CopyOnWriteArrayList iterator walks a snapshot. Removing e does not disturb
                // it, and entries enqueued after this point stay queued for a later run. Clearing
                // running stops the walk between entries and leaves the rest in the queue.
                Iterator<PacketEntry> itr = this.packetQueue.iterator();
                while (this.running && itr.hasNext()) {
                    PacketEntry e = itr.next();
                    if (e.type == MSG_ANALYZE) {
                        parseRfidPacket(e.data);
                    }
                    packetQueue.remove(e);
                }

                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit");
            }

            /**
             * The ring buffer is parsed repeatedly, and each positive size is discarded as
             * consumed. The loop stops at the first size that is zero or below, leaving the rest
             * for the next write.
             */
            private void feedBuffer(byte[] data) {
                if ((data == null) || (data.length == 0)) {
                    return;
                }

                this.buffer.write(data);
                int size;
                int state;
                do {
                    size = parsePacketBuffer(this.buffer);
                    if (size > 0) {
                        this.buffer.discard(size);
                    }
                } while (size > 0);

                state = reader.getState();

                // In states 9 and 10 the bytes left after framing are also offered to the register
                // response handler.
                if ((state == 9) || (state == 10)) {
                    handleRegisterResponsePacket2(this.buffer);
                }
            }

            private void parseRfidPacket(byte[] b) {
                int receivedByteLength = b.length;
                int remainedRfidDataLength = 0;
                byte[] tmpBuffer = null;

                // Register responses may arrive split; wait until the expected size is reached
                switch (reader.getState()) {
                    case 9:
                    case 10:
                        tmpBuffer = new byte[receivedByteLength];
                        System.arraycopy(b, 0, tmpBuffer, 0, receivedByteLength);
                        this.partialPackets.add(tmpBuffer);
                        int totalReceivedDataLength = 0;
                        for (int index = 0; index < partialPackets.size(); index++) {
                            totalReceivedDataLength += partialPackets.get(index).length;
                        }

                        // Any total below 8 bytes keeps every chunk and dispatches nothing. The
                        // assembled response is dispatched as soon as the total reaches the size
                        // expected for the state.
                        if (totalReceivedDataLength < POWER_SET_PACKET_SIZE) {
                            LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < POWER_SET_PACKET_SIZE");
                            return;
                        }
                        // The chunk just added is b itself, and b is appended again after the
                        // saved chunks below. Removing it here keeps it from being counted twice.
                        partialPackets.remove(partialPackets.size() -1);
                        break;
                    case 11:
                    case 12:
                        tmpBuffer = new byte[receivedByteLength];
                        System.arraycopy(b, 0, tmpBuffer, 0, receivedByteLength);
                        this.partialPackets.add(tmpBuffer);
                        int receivedDataLength = 0;
                        for (int index = 0; index < partialPackets.size(); index++) {
                            receivedDataLength += partialPackets.get(index).length;
                        }

                        if (reader.getState() == 11) {
                            if (receivedDataLength < REGION_GET_PACKET_SIZE) {
                                LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < REGION_GET_PACKET_SIZE");
                                return;
                            }
                            partialPackets.remove(partialPackets.size() -1);
                        } else if (reader.getState() == 12) {
                            if (receivedDataLength < REGION_SET_PACKET_SIZE) {
                                LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < REGION_SET_PACKET_SIZE");
                                return;
                            }
                            partialPackets.remove(partialPackets.size() -1);
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                        tmpBuffer = new byte[receivedByteLength];
                        System.arraycopy(b, 0, tmpBuffer, 0, receivedByteLength);
                        this.partialPackets.add(tmpBuffer);
                        int len = 0;
                        for (int index = 0; index < partialPackets.size(); index++) {
                            len += partialPackets.get(index).length;
                        }

                        if (reader.getState() == 13) {
                            if (len < UPDATE_FW_BEGIN_PACKET_SIZE) {
                                LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < UPDATE_FW_BEGIN_PACKET_SIZE");
                                return;
                            }
                            partialPackets.remove(partialPackets.size() -1);
                        } else if (reader.getState() == 14) {
                            if (len < UPDATE_FW_PACKET_SIZE) {
                                LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < UPDATE_FW_PACKET_SIZE");
                                return;
                            }
                            partialPackets.remove(partialPackets.size() -1);
                        } else if (reader.getState() == 15) {
                            if (len < UPDATE_FW_END_PACKET_SIZE) {
                                LogUtil.log(2, DEBUG, TAG, "parseRfidPacket: length < UPDATE_FW_END_PACKET_SIZE");
                                return;
                            }
                            partialPackets.remove(partialPackets.size() -1);
                        }
                        break;
                    default:
                        break;
                }

                // A flush request drops the earlier saved chunks, so only b goes forward. For
                // states 9 to 15 the newest chunk was already removed above, so b is still
                // processed.
                if (reader.channel.isFlushRequested()) {
                    LogUtil.log(3, DEBUG, TAG, "Buffer flush is requested. Flush buffer!");
                    reader.channel.setFlushRequested(false);
                    partialPackets.clear();
                }

                if (partialPackets.size() > 0) {
                    for (byte[] uBuf : partialPackets) {
                        remainedRfidDataLength += uBuf.length;
                    }

                    receivedByteLength += remainedRfidDataLength;
                }

                LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: " +
                        "b.length=" + b.length + ", " +
                        "receivedByteLength=" + receivedByteLength + ", " +
                        "remainedRfidDataLength=" + remainedRfidDataLength);

                byte[] result = new byte[receivedByteLength];
                if (remainedRfidDataLength > 0) {
                    int offset = 0;
                    for (byte[] uBuf : partialPackets) {
                        System.arraycopy(uBuf, 0, result, offset, uBuf.length);
                        offset += uBuf.length;
                    }
                    System.arraycopy(b, 0, result, remainedRfidDataLength, (receivedByteLength - remainedRfidDataLength));
                    partialPackets.clear();
                } else {
                    System.arraycopy(b, 0, result, 0, receivedByteLength);
                }


                int pos = 0;
                // States 9 to 15 pass the whole assembled buffer on with no framing. Every other
                // state is split into length-prefixed frames.
                switch (reader.getState()) {
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        dispatchPacket(result);
                        break;
                    default:
                        if (reader.channel.isAbortRequested()) {
                            // While an abort is pending, only the last 8 bytes are checked for a
                            // control response. When there is no match, the last 7 bytes are kept,
                            // so an 8-byte response split across reads can still be matched once
                            // its final byte arrives.
                            if (receivedByteLength >= 8) {
                                if (HostPackets.ControlResponse.parseAt(result, receivedByteLength - 8) != null) {
                                    LogUtil.log(3, DEBUG, TAG, "Found abort packet.");
                                    reader.channel.setAbortRequested(false);
                                    byte[] newPacket = new byte[8];
                                    System.arraycopy(result, receivedByteLength - 8, newPacket, 0, 8);
                                    dispatchPacket(newPacket);
                                } else {
                                    byte[] subPacket = new byte[7];
                                    System.arraycopy(result, receivedByteLength - 7, subPacket, 0, 7);
                                    partialPackets.add(subPacket);
                                }
                            } else {
                                // Fewer than 8 bytes cannot hold the response, so all of it is
                                // kept for the next read.
                                partialPackets.add(result);
                            }
                            // While an abort is pending, nothing except the control response is
                            // ever dispatched. Framing resumes only after the flag is cleared.
                            return;
                        }
                        if (receivedByteLength > 5) {
                            LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: check for normal packet.");
                            // The bound keeps pos + 5 inside the array, so the length byte can
                            // always be read. Any tail of 5 bytes or fewer is carried over to the
                            // next call.
                            while (pos < receivedByteLength - 5) {
                                if (reader.channel.isAbortRequested()) {
                                    break;
                                }
                                // Byte 5 holds the payload length in 4-byte words, plus an 8-byte header
                                int packetLen = ArrayUtil.toInt(result, pos + 5);
                                // Example: a length value of 3 gives 3 * 4 + 8 = 20 bytes, so the
                                // frame spans result[pos] through result[pos + 19].
                                packetLen = (packetLen * 4) + 8;
                                LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: packetLength=" + packetLen);
                                // A length over 4096 bytes means pos is not at a frame start. Only
                                // the two fixed 8-byte frames are accepted there. Anything else
                                // returns at once, which drops the whole merged buffer, because
                                // partialPackets was already cleared.
                                if (packetLen > MAX_BUFFER_SIZE) {
                                    LogUtil.log(1, DEBUG, TAG, "parseRfidPacket: invalid packet length. skip");
                                    if (receivedByteLength - pos >= 8) {
                                        LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: check for impinj packet.");
                                        if (isImpinjAbortPacket(result, pos)) {
                                            break;
                                        } else if (isImpinjIdlePacket(result, pos)) {
                                            break;
                                        } else {
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                                }
                                // The frame is incomplete. Leaving the loop lets the tail from pos
                                // onward be stored below and finished by later reads.
                                if (receivedByteLength < pos + packetLen) {
                                    LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: not enough data. receivedByteLength < (pointer + packetLength)");
                                    break;
                                }
                                byte[] newPacket = new byte[packetLen];
                                System.arraycopy(result, pos, newPacket, 0, packetLen);
                                dispatchPacket(newPacket);
                                pos += packetLen;
                            }
                            if (receivedByteLength - pos >= 8) {
                                LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: check for impinj packet.");
                                // One abort frame is swallowed while ignoreAbort is set, and the
                                // flag is then cleared. Later abort frames are dispatched until
                                // the flag is set again.
                                if (isImpinjAbortPacket(result, pos)) {
                                    if (isIgnoreAbort()) {
                                        setIgnoreAbort(false);
                                    } else {
                                        byte[] newPacket = new byte[8];
                                        System.arraycopy(result, pos, newPacket, 0, 8);
                                        dispatchPacket(newPacket);
                                    }
                                    pos += 8;
                                } else if (isImpinjIdlePacket(result, pos)) {
                                    pos += 8;
                                }
                            }
                            // Unconsumed bytes become the first saved chunk, so the next call puts
                            // them ahead of the new data.
                            if (pos < receivedByteLength) {
                                LogUtil.log(3, DEBUG, TAG, "parseRfidPacket: store not processed packet data. len=" + (receivedByteLength - pos));
                                byte[] remain = new byte[receivedByteLength - pos];
                                System.arraycopy(result, pos, remain, 0, (receivedByteLength - pos));
                                partialPackets.add(remain);
                            }
                        } else {
                            // Five bytes or fewer cannot reach the length byte, so the buffer is
                            // kept whole.
                            partialPackets.add(result);
                        }
                        break;
                }
            }

            /**
             * The caller must ensure at least 8 bytes from pos. Byte 6 accepts either of two
             * values.
             */
            private boolean isImpinjAbortPacket(byte[] b, int pos) {
                if ((b[pos] == 0x40) && (b[pos + 1] == 0x03) && (b[pos + 2] == (byte) 0xbf) &&
                        (b[pos + 3] == (byte)0xfc) && (b[pos + 4] == (byte)0xbf) && (b[pos + 5] == (byte)0xfc) &&
                        ((b[pos + 6] == (byte)0xbf) || (b[pos + 6] == (byte)0xbe)) && (b[pos + 7] == (byte)0xfc)) {
                    return true;
                }
                return false;
            }

            /**
             * The caller must ensure at least 8 bytes from pos.
             */
            private boolean isImpinjIdlePacket(byte[] b, int pos) {
                if ((b[pos] == 0x00) && (b[pos + 1] == 0x00) && (b[pos + 2] == 0x09) &&
                        (b[pos + 3] == 0x00) && (b[pos + 4] == 0x00) && (b[pos + 5] == 0x00) &&
                        (b[pos + 6] == 0x00) && (b[pos + 7] == 0x00)) {
                    return true;
                }
                return false;
            }

            private void dispatchPacket(byte[] b) {
                // The lock is the packet array itself, so it only serializes callers that hold
                // that same array.
                synchronized (b) {
                    switch (reader.getState()) {
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            reader.analyzePacket2(b);
                            break;
                        default:
                            reader.analyzeOtherPacket2(b);
                            break;
                    }
                }
            }

            /**
             * The data is copied, so later writes to the caller's array cannot change a queued
             * entry.
             */
            public synchronized void enqueuePacket(int type, byte[] data) {
                PacketEntry e = new PacketEntry();
                e.type = type;
                e.data = new byte[data.length];
                System.arraycopy(data, 0, e.data, 0, data.length);

                packetQueue.add(e);
            }

            public void stop3() {
                this.running = false;
            }

            private class PacketEntry {
                public int type;
                public byte[] data;
            }
        }
    }

    public static class OperationCounter {
        private static final boolean LOG_ENABLED = true;
        private static final String TAG = "Operations";
        private static final int INITIAL_VALUE = 0;

        private boolean flushRequested;
        private boolean abortRequested;
        private int totalReadCount;
        private int successfulAccessPackets;
        private int backScatteredError;
        private int proErrorCode;
        private int tagErrorCode;
        private long startTime;

        public OperationCounter() {
            LogUtil.log(3, LOG_ENABLED, TAG, "Operations()");

            reset();
        }

        /**
         * Zeroes every counter, clears both request flags and restarts the clock.
         */
        public void reset() {
            LogUtil.log(3, LOG_ENABLED, TAG, "Default()");

            totalReadCount = INITIAL_VALUE;
            tagErrorCode = INITIAL_VALUE;
            proErrorCode = INITIAL_VALUE;
            successfulAccessPackets = INITIAL_VALUE;
            backScatteredError = INITIAL_VALUE;
            abortRequested = false;
            flushRequested = false;
            markStartTime();
        }

        public int getTotalReadCount2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getTotalReadCount() " + totalReadCount);
            return totalReadCount;
        }

        public int getTagErrorCode2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getTagErrorCode() " + tagErrorCode);
            return tagErrorCode;
        }

        public int getProErrorCode2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getProErrorCode() " + proErrorCode);
            return proErrorCode;
        }

        public int getBackScatteredError2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getBackScatteredError() " + backScatteredError);
            return backScatteredError;
        }

        public int getSuccesfulAccessPackets2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getSuccesfulAccessPackets() " + successfulAccessPackets);
            return successfulAccessPackets;
        }

        public void setTotalReadCount2(int count) {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setTotalReadCount() " + count);
            totalReadCount = count;
        }

        public void setTagErrorCode2(int count) {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setTagErrorCode() " + count);
            tagErrorCode = count;
        }

        public void setProErrorCode2(int count) {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setProErrorCode() " + count);
            proErrorCode = count;
        }

        public void setBackScatteredError2(int count) {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setBackScatteredError() " + count);
            backScatteredError = count;
        }

        public void setSuccessfulAccessPackets2(int count) {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setSuccessfulAccessPackets() " + count);
            successfulAccessPackets = count;
        }

        public void incTotalReadCount2() {
            totalReadCount++;
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "incTotalReadCount() " + totalReadCount);
        }

        public void incSuccessfulAccessPackets2() {
            successfulAccessPackets++;
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "incSuccessfulAccessPackets() " + successfulAccessPackets);
        }

        public void markStartTime() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "setStartTime()");
            this.startTime = SystemClock.elapsedRealtime();
        }

        public long getElapsedTime2() {
            LogUtil.log(3, LOG_ENABLED,
                    TAG, "getElapsedTime()");
            // elapsedRealtime is monotonic and keeps counting through deep sleep, so wall-clock
            // changes do not affect the result.
            return (SystemClock.elapsedRealtime() - startTime);
        }

        /**
         * A timeout of zero or below never expires. Example: with 500 ms and 600 ms elapsed, the
         * result is true.
         */
        public boolean isTimeoutExpired2(int timeout) {
            boolean expired = ((timeout > 0) && getElapsedTime2() > (long)timeout);

            LogUtil.log(3, LOG_ENABLED,
                    TAG, "isTimeoutExpired() timeout=" + timeout + " -> " + expired);

            return expired;
        }

        /**
         * Returns true only while all four result counters are still zero. totalReadCount is not
         * part of the check.
         */
        public boolean isNothingHappened2() {
            boolean nothing =
                    (successfulAccessPackets == INITIAL_VALUE) &&
                            (tagErrorCode == INITIAL_VALUE) &&
                            (proErrorCode == INITIAL_VALUE) &&
                            (backScatteredError == INITIAL_VALUE);

            LogUtil.log(3, LOG_ENABLED,
                    TAG, "isNothingHappened() -> " + nothing);

            return nothing;
        }

        public boolean isAbortRequested() {
            return this.abortRequested;
        }

        public void setAbortRequested(boolean abortRequested) {
            this.abortRequested = abortRequested;
        }

        public boolean isFlushRequested() {
            return flushRequested;
        }

        public void setFlushRequested(boolean flushRequested) {
            this.flushRequested = flushRequested;
        }
    }
}
