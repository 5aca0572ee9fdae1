/*
 * Reads raw bytes from an RFID reader link, joins them into protocol packets and hands each packet
 * to a handler chosen by the reader's numeric state. A Poller thread first drains pending input
 * until mClearTimeout milliseconds pass with no data. It then starts a PacketAnalyzerThread and
 * loops, joining each read with stored fragments and queuing the result. The analyzer splits
 * queued bytes into packets, keeps incomplete tails for the next chunk and dispatches each packet.
 * IndyResponseThread records a timeout and resets the state to 0 if the state stays non-zero too
 * long, while Operations keeps result counters and a stopwatch.
 */
package com.jaldetor.lib.rfid.protocol;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import com.jaldetor.lib.rfid.config.MacCommand;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.type.StreamBuffer;
import com.jaldetor.lib.transport.Transport;
import com.jaldetor.lib.util.ByteUtil;
import com.jaldetor.lib.util.ByteUtil2;
import com.jaldetor.lib.util.LogUtil;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Poller and IndyResponseThread are inner classes, so they are created through an instance of this
 * class. Each also receives a protocol reference in its constructor and works only through that
 * reference.
 */
public class Ro900MiProtocol {

    private int mState = 0;

    private Transport mSerialConnection = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    private Operations mOperations = null;

    private MacCommand mCommandBuilder = null;

    private String mDeviceName = null;

    private SelectionCriterias mSelectedCriterias = null;

    private boolean mRunning = false;

    /**
     * Reading thread. run() flushes stale input once, then reads until cancelLoop(). Parsing
     * happens in the PacketAnalyzerThread it owns, which it starts once and later reruns on this
     * thread whenever that analyzer has terminated.
     */
    public class Poller extends Thread {

        private static final String TAG = "SerialReadThread";

        private static final boolean DEBUG = false;

        /* Read buffer size */
        private static final int MAX_BUFFER_SIZE = 4096;

        /**
         * Total bytes parseRfData must gather in state 1024 before it passes them on as one
         * response; smaller totals are kept for the next chunk.
         */
        private static final int REGION_GET_PACKET_SIZE	= 48; // 0x30

        /**
         * Gathering threshold for state 2048, used the same way.
         */
        private static final int REGION_SET_PACKET_SIZE	= 32; // 0x20

        /**
         * Gathering thresholds for states 4096, 8192 and 16384 respectively.
         */
        private static final int UPDATE_FW_BEGIN_PACKET_SIZE	= 64; // 0x40

        private static final int UPDATE_FW_PACKET_SIZE	= 16; // 0x10

        private static final int UPDATE_FW_END_PACKET_SIZE	= 16; // 0x10

        /**
         * Gathering threshold shared by states 256 and 512.
         */
        private static final int POWER_SET_PACKET_SIZE = 8;

        private static final int RESULT_FAILURE		= -1;
        private static final int RESULT_TIMEOUT		= -2;
        private static final int RESULT_NO_DATA		= -3;
        private static final int RESULT_ERROR		= -4;
        private static final int RESULT_OK			= 0;

        /**
         * parseRfData scans only while more than this many bytes remain after the pointer, so the
         * value read at pointer + 5 is always inside the buffer.
         */
        private static final int LENGTH_FIELD_OFFSET = 5;
        private static final int CRC_OFFSET = 6;
        private static final int FLAG_OFFSET = 7;

        private static final int PACKET_HEADER_SIZE = 4;

        private Ro900MiProtocol mProtocol = null;

        /**
         * Fragments that makePacket places ahead of the next read. They are cleared by makePacket
         * itself, by both timer callbacks and by clearCollections().
         */
        private CopyOnWriteArrayList<byte[]> mRemainData = null;

        /**
         * Milliseconds of silence that both the initial flush and the discard loop wait for. Set
         * once in the constructor by pickFlushTimeout().
         */
        private int mClearTimeout = 0;

        private Timer mResetTimer = null;
        private TimerTask mResetTimerTask = null;

        /* Buffer the protocol reads into. */
        private byte[] mReadBuffer = null;

        private PacketAnalyzerThread mPacketAnalyzerThread = null;

        /**
         * Keeps the main read loop in run() going; cleared by cancelLoop().
         */
        private boolean mLoop = false;

        private boolean	isUserBuild = false;

        /**
         * True during the initial flush in run(). It is cleared by resetEnd(), which runs on the
         * reset timer's thread.
         */
        private boolean mFlushing = false;

        /**
         * Only prepares state: the analyzer thread is created but not started, and nothing is read
         * until run(). A null protocol is only logged here, and run() then returns at once.
         */
        public Poller(Ro900MiProtocol protocol, Handler inventoryHandler) {

            if (protocol == null) {
                LogUtil.log(0, DEBUG, TAG, "protocol is null");
            }

            mProtocol = protocol;

            // Must be set before any timer starts, since both timers schedule with this delay.
            mClearTimeout = pickFlushTimeout();

            mClearCollection = false;
            mFlushing = false;

            mRemainData = new CopyOnWriteArrayList<byte[]>();

            mPacketAnalyzerThread = new PacketAnalyzerThread();
            mPacketAnalyzerThread.setName("PacketAnalyzerThread");
            mPacketAnalyzerThread.setPriority(Thread.MAX_PRIORITY);

            clearCollections();

            mReadBuffer = new byte[MAX_BUFFER_SIZE];

        }

        /**
         * Chooses 60 ms when Build.FINGERPRINT contains the text "user" anywhere and 500 ms
         * otherwise. It also stores the match in isUserBuild as a side effect.
         */
        private final int pickFlushTimeout() {
            int timeout = 0;

            isUserBuild = false;

            if (Build.FINGERPRINT.contains("user")) {
                isUserBuild = true;
            }

            if (isUserBuild) {
                timeout = 60;
            } else {
                timeout = 500;
            }

            return timeout;
        }

        /**
         * Stops the read loop once its current read returns and asks the analyzer to stop after
         * its current packet. If the analyzer is still alive, this call blocks until it ends. The
         * analyzer reference is then dropped, so later clearCollections() and makePacket() calls
         * skip it.
         */
        public void cancelLoop() {
            LogUtil.log(3, DEBUG, TAG, "cance(): Cancel loop.");

            mLoop = false;

            if (mPacketAnalyzerThread != null) {
                try {
                    mPacketAnalyzerThread.cancel3();

                    if (mPacketAnalyzerThread.isAlive()) {
                        mPacketAnalyzerThread.join();
                    }
                } catch (InterruptedException ie) {
                    // If the wait is interrupted, the stack trace is printed and the analyzer
                    // reference is still dropped below.
                    ie.printStackTrace();
                }

                mPacketAnalyzerThread = null;
            }

        }

        /**
         * Clears the analyzer's flag that makes it skip the next 8-byte tag-header frame. Does
         * nothing once cancelLoop() has dropped the analyzer.
         */
        public void resetAnalyzerIgnoreAbort() {
            if (mPacketAnalyzerThread != null) {
                mPacketAnalyzerThread.resetIgnoreAbort();
            }
        }

        @Override
        public void run() {

            int nRead;

            if (mProtocol == null) {
                LogUtil.log(0, DEBUG, TAG, "mProtocol is null");
                return;
            }

            LogUtil.log(3, DEBUG, TAG, "read buffer flush");

            // Flush phase: whatever the reader sent before this thread started is read into
            // mReadBuffer and thrown away.
            mFlushing = true;

            /*
             * Read and discard all pending data until the reset timer expires.
             */
            startResetTimer();

            // Each read that returns data restarts the timer, so the flush ends only after
            // mClearTimeout ms with no data. For example, with 500 ms, data arriving every 100 ms
            // keeps this loop running.
            do {
                nRead = mProtocol.readPacket(mReadBuffer);
                if (nRead > 0) {
                    startResetTimer();
                }
            } while (mFlushing);

            // Drops fragments and queued chunks so that nothing read during the flush reaches
            // parsing.
            clearCollections();

            LogUtil.log(3, DEBUG, TAG, "Enter SerialReadThread loop");

            // The analyzer thread is started only here. If cancelLoop() already dropped it, the
            // read loop below is skipped.
            if (mPacketAnalyzerThread != null) {
                mLoop = true;
                mPacketAnalyzerThread.start();
            } else {
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread is null. Cancel loop.");
                mLoop = false;
            }

            // A separate array, so ByteUtil2.process and makePacket work on b while mReadBuffer is
            // reused by the next read.
            byte[] b = new byte[MAX_BUFFER_SIZE];

            while (mLoop) {

                nRead = mProtocol.readPacket(mReadBuffer);

                if (nRead > 0) {
                    System.arraycopy(mReadBuffer, 0, b, 0, nRead);

                    ByteUtil2.process(b, nRead);
                    // When makePacket reports failure, all further input is discarded until
                    // mClearTimeout ms pass without data or the loop is cancelled. clearBuffer()
                    // on the timer thread ends this wait and drops stored fragments.
                    if (makePacket(b, nRead) < 0) {
                        mClearCollection = true;

                        startClearTimer();

                        do {
                            nRead = mProtocol.readPacket(mReadBuffer);
                            if (nRead > 0) {
                                startClearTimer();
                            }
                        } while (mClearCollection && mLoop);

                    } else {
                        // A Thread object cannot be started twice. Once the analyzer thread has
                        // ended (its run() returns as soon as the queue is empty), the queue is
                        // drained by calling run() directly on this thread. The field is copied to
                        // a local because cancelLoop() may null it from another thread.
                        PacketAnalyzerThread analyzer = mPacketAnalyzerThread;
                        if (analyzer != null && analyzer.getState() == Thread.State.TERMINATED) {
                            analyzer.run();
                        }
                    }
                }
            }

            // Leaves no fragments or queued chunks behind once the loop has been cancelled.
            clearCollections();

            LogUtil.log(3, DEBUG, TAG, "Escape SerialReadThread loop");

        }

        /**
         * Empties the pending fragments and, if an analyzer exists, its queue and its own leftover
         * fragments. The analyzer's stream buffer is not touched.
         */
        public void clearCollections() {
            LogUtil.log(3, DEBUG, TAG, "clearCollections");
            if (mRemainData != null) {
                mRemainData.clear();
            }

            PacketAnalyzerThread analyzer = mPacketAnalyzerThread;
            if (analyzer != null) {
                analyzer.clearQueues();
            }

        }

        /**
         * Joins the stored remaining data with the newly read bytes and queues the result
         * for analysis. Always returns 0.
         */
        private int makePacket(byte[] b, int length) {

            int nReceive = 0;
            int remainDataLength = 0;

            // Cancelling first keeps a scheduled clearBuffer() from dropping fragments this call
            // is about to use.
            cancelClearTimer();

            // Stored fragments come first, in list order. For example, fragments of 3 and 2 bytes
            // plus a 10-byte read give a 15-byte buffer with the new bytes at offset 5.
            if (mRemainData.size() > 0) {
                for (byte[] data : mRemainData) {
                    remainDataLength += data.length;
                }

                nReceive = length + remainDataLength;
            } else {
                nReceive = length;
            }

            byte[] buffer = new byte[nReceive];

            if (remainDataLength > 0) {
                int pointer = 0;

                for (byte[] data : mRemainData) {
                    System.arraycopy(data, 0, buffer, pointer, data.length);
                    pointer += data.length;
                }

                System.arraycopy(b, 0, buffer, remainDataLength, nReceive - remainDataLength);
                mRemainData.clear();
            } else {
                System.arraycopy(b, 0, buffer, 0, nReceive);
            }

            LogUtil.log(3, DEBUG, TAG, "makePacket: length=" + length + ", nReceive=" + nReceive + ", remainDataLength=" + remainDataLength);

            PacketAnalyzerThread analyzer = mPacketAnalyzerThread;
            if (analyzer != null) {
                // Type 4 is the only type the analyzer's run() parses. enqueuePacket copies the
                // buffer, so this array is not shared.
                analyzer.enqueuePacket(4, buffer);
            }

            return 0;
        }

        /* Timer for clearing the mRemainData after a certain period of time has elapsed. */
        private TimerTask mTimerTask = null;
        /**
         * Timer behind startClearTimer(). A new instance is created on each start because a
         * cancelled Timer cannot schedule again.
         */
        private Timer mTimer = null;

        /**
         * Each call replaces the previous Timer and its thread with a new one, so the delay always
         * runs from the latest call. clearBuffer() then runs on that timer's thread.
         */
        private void startClearTimer() {
            cancelClearTimer();

            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    clearBuffer();
                }

            };

            mTimer = new Timer();
            mTimer.schedule(mTimerTask, mClearTimeout);
        }

        /**
         * Timer.cancel() discards the scheduled task and ends that timer's thread.
         */
        private void cancelClearTimer() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        /* Set while incoming data is discarded until the clear timer expires. */
        private boolean	mClearCollection = false;

        /**
         * Runs on the timer thread. It ends the discard loop in run() and drops stored fragments.
         */
        private void clearBuffer() {
            mClearCollection = false;
            mRemainData.clear();
        }

        /**
         * Same restart scheme as startClearTimer(), but on expiry resetEnd() ends the flush phase.
         */
        private void startResetTimer() {
            cancelResetTimer();
            mResetTimerTask = new TimerTask() {
                @Override
                public void run() {
                    resetEnd();
                }
            };
            mResetTimer = new Timer();
            mResetTimer.schedule(mResetTimerTask,  mClearTimeout);
        }

        private void cancelResetTimer() {
            if (mResetTimer != null) {
                mResetTimer.cancel();
                mResetTimer = null;
            }
        }

        /**
         * Runs on the reset timer's thread and lets the flush loop in run() finish after its
         * current read.
         */
        private void resetEnd() {
            mFlushing = false;
            mRemainData.clear();
        }

        /**
         * True when the byte at pointer is 0x01 and the next is 0x12. The caller must leave at
         * least two bytes from pointer, or indexing throws.
         */
        private boolean isPacketStart(byte[] data, int pointer) {
            if (data[pointer] == (byte) 0x01 && data[pointer + 1] == (byte) 0x12) {
                return true;
            }

            return false;
        }

        /**
         * Consumes queued chunks. run() walks the queue, parses each type-4 chunk and returns once
         * the queue is empty, so it must be run again for later chunks.
         */
        private class PacketAnalyzerThread extends Thread {

            /**
             * Bytes parseRfData could not use yet; they are joined in front of the next chunk.
             */
            private CopyOnWriteArrayList<byte[]> mRFRemainData = null;
            private CopyOnWriteArrayList<QueuedPacket> mPacketQueue = null;

            /**
             * Lets cancel3() stop run() between packets.
             */
            private boolean mLoop = false;

            /**
             * When set, the next tag-header frame found after the normal packets is dropped
             * instead of analyzed, and the flag is cleared.
             */
            private boolean mIgnoreAbort = false;

            /**
             * Stream that processRfBytes appends to and skips consumed bytes from.
             */
            private StreamBuffer mOemcwBuffer = new StreamBuffer(2048);

            private synchronized void setIgnoreAbort(boolean state) {
                mIgnoreAbort = state;
            }

            private synchronized boolean isIgnoreAbort() {
                return mIgnoreAbort;
            }

            private static final int IMPINJ_PACKET_SIZE = 8;

            /**
             * Fixed frame size. The header and zero-frame checks each read 8 bytes, so callers
             * first require at least this many bytes from the pointer.
             */
            private static final int TAG_PACKET_SIZE = 8;

            private static final int IDLE_PACKET_SIZE = 8;

            /**
             * Appends b to mOemcwBuffer and lets handleControlResponsePacket2 consume from its
             * front repeatedly. Each positive return is skipped as a consumed length, and the
             * first return of 0 or less ends the loop with the rest left buffered. In states 256
             * and 512 the buffer then goes to handleRegisterResponsePacket2. Null or empty input
             * does nothing.
             */
            private void processRfBytes(byte[] b) {
                int len = -1;

                if (b == null || b.length == 0) {
                    return;
                }

                mOemcwBuffer.write(b);

                do {
                    len = handleControlResponsePacket2(mOemcwBuffer);
                    if (len > 0) {
                        mOemcwBuffer.skip(len);
                    }
                } while (len > 0);

                int state = mProtocol.getState();
                if (state == 256 || state == 512) {
                    handleRegisterResponsePacket2(mOemcwBuffer);
                }
            }

            /**
             * Turns one queued chunk into packets. In states 256 to 16384 it gathers chunks until
             * a per-state total is reached and passes the joined bytes as one response. In any
             * other state it splits the bytes into length-prefixed packets and keeps an incomplete
             * tail in mRFRemainData.
             */
            private void parseRfData(byte[] b) {
                int nRFReceive = b.length;

                int remainRFDataLength = 0;

                byte[] buffer = null;

                // The chunk is stored first so the total includes it; when the threshold is met,
                // that copy is removed again because b is appended below. For example, in state
                // 1024 a 20-byte chunk is kept (20 < 48). A following 30-byte chunk makes 50, so
                // the 20 stored bytes and the 30 new ones become one 50-byte buffer.
                if (mProtocol.getState() == 1024 || mProtocol.getState() == 2048) {
                    byte[] remainRFDataBuffer = new byte[nRFReceive];

                    System.arraycopy(b, 0, remainRFDataBuffer, 0, nRFReceive);

                    mRFRemainData.add(remainRFDataBuffer);

                    for (int i = 0; i < mRFRemainData.size(); i++) {
                        remainRFDataLength += mRFRemainData.get(i).length;
                    }

                    if (mProtocol.getState() == 1024) {
                        if (remainRFDataLength < REGION_GET_PACKET_SIZE) {
                            LogUtil.log(0, DEBUG, TAG, "GetDataForRF: length < REGION_GET_PACKET_SIZE");
                            return;
                        } else {
                            mRFRemainData.remove(mRFRemainData.size() - 1);
                        }
                    } else if (mProtocol.getState() == 2048) {
                        if (remainRFDataLength < REGION_SET_PACKET_SIZE) {
                            LogUtil.log(0, DEBUG, TAG, "GetDataForRF: length < REGION_SET_PACKET_SIZE");
                            return;
                        } else {
                            mRFRemainData.remove(mRFRemainData.size() - 1);
                        }
                    }
                }

                // Same gathering for states 256 and 512, with an 8-byte threshold.
                if (mProtocol.getState() == 256 || mProtocol.getState() == 512) {
                    byte[] remainRFDataBuffer = new byte[nRFReceive];

                    System.arraycopy(b, 0, remainRFDataBuffer, 0, nRFReceive);

                    mRFRemainData.add(remainRFDataBuffer);

                    remainRFDataLength = 0;
                    for (int i = 0; i < mRFRemainData.size(); i++) {
                        remainRFDataLength += mRFRemainData.get(i).length;
                    }

                    if (remainRFDataLength < POWER_SET_PACKET_SIZE) {
                        LogUtil.log(0, DEBUG, TAG, "GetDataForRF: length < POWER_SET_PACKET_SIZE");
                        return;
                    } else {
                        mRFRemainData.remove(mRFRemainData.size() - 1);
                    }
                }

                // Same gathering for the three states 4096, 8192 and 16384, each with its own
                // threshold.
                if (mProtocol.getState() == 4096 || mProtocol.getState() == 8192 || mProtocol.getState() == 16384) {
                    byte[] remainRFDataBuffer = new byte[nRFReceive];

                    System.arraycopy(b, 0, remainRFDataBuffer, 0, nRFReceive);

                    mRFRemainData.add(remainRFDataBuffer);

                    remainRFDataLength = 0;
                    for (int i = 0; i < mRFRemainData.size(); i++) {
                        remainRFDataLength += mRFRemainData.get(i).length;
                    }

                    if (mProtocol.getState() == 4096) {
                        if (remainRFDataLength < UPDATE_FW_BEGIN_PACKET_SIZE) {
                            LogUtil.log(0, DEBUG, TAG, "GetDataForRF: length < UPDATE_FW_BEGIN_PACKET_SIZE");
                            return;
                        } else {
                            mRFRemainData.remove(mRFRemainData.size() - 1);
                        }
                    } else if (mProtocol.getState() == 8192) {
                        if (remainRFDataLength < UPDATE_FW_PACKET_SIZE) {
                            LogUtil.log(0, DEBUG, TAG, "GetDataForRF: length < UPDATE_FW_PACKET_SIZE");
                            return;
                        } else {
                            mRFRemainData.remove(mRFRemainData.size() - 1);
                        }
                    }
                    else if (mProtocol.getState() == 16384) {
                        if (remainRFDataLength < UPDATE_FW_END_PACKET_SIZE) {
                            LogUtil.log(0, DEBUG, TAG, "GetDataForRF: length < UPDATE_FW_END_PACKET_SIZE");
                            return;
                        } else {
                            mRFRemainData.remove(mRFRemainData.size() - 1);
                        }
                    }
                }

                // From here any stored fragments precede b in the buffer and are then cleared.
                remainRFDataLength = 0;

                if (mRFRemainData.size() > 0) {
                    for (byte[] data : mRFRemainData) {
                        remainRFDataLength += data.length;
                    }

                    nRFReceive = nRFReceive + remainRFDataLength;
                }

                LogUtil.log(3, DEBUG, TAG, "GetDataForRF: b.length=" + b.length + ", nRFReceive=" + nRFReceive + ", remainRFDataLength=" + remainRFDataLength);

                buffer = new byte[nRFReceive];

                if (remainRFDataLength > 0) {
                    int pointer = 0;

                    for (byte[] data : mRFRemainData) {
                        System.arraycopy(data, 0, buffer, pointer, data.length);
                        pointer += data.length;
                    }

                    System.arraycopy(b, 0, buffer, remainRFDataLength, nRFReceive - remainRFDataLength);

                    mRFRemainData.clear();
                } else {
                    System.arraycopy(b, 0, buffer, 0, nRFReceive);
                }

                // The seven gathering states pass the whole joined buffer as a single packet.
                switch (mProtocol.getState()) {
                    case 256 :
                    case 512 :
                    case 1024 :
                    case 2048 :
                    case 4096 :
                    case 8192 :
                    case 16384 :
                        analyzePacketOf(buffer);
                        break;
                    default :
                        // Length-prefixed mode needs at least 6 bytes to read the value at offset
                        // 5. Shorter input is stored whole and joined with the next chunk.
                        if (nRFReceive > 5) {
                            int pointer = 0;

                            LogUtil.log(3, DEBUG, TAG, "GetDataForRF: check for normal packet.");

                            while (pointer < nRFReceive - LENGTH_FIELD_OFFSET) {
                                // Packet size is an 8-byte header plus four bytes per unit of the
                                // value ByteUtil.toInt reads at offset 5. For example, a value of
                                // 3 gives 8 + 12 = 20 bytes.
                                int packetLength = 8 + (4 * ByteUtil.toInt(buffer, pointer + 5));
                                LogUtil.log(3, DEBUG, TAG, "GetDataForRF: packetLength=" + packetLength);

                                // A size over 4096 is not accepted as a packet. If the bytes at
                                // the pointer form a tag-header or zero frame, scanning stops and
                                // that frame is handled below. Otherwise the method returns
                                // without storing anything, so the unparsed rest of the buffer is
                                // dropped.
                                if (packetLength > MAX_BUFFER_SIZE) {
                                    LogUtil.log(1, DEBUG, TAG, "GetDataForRF: invalid packet length. skip");

                                    if ((nRFReceive - pointer) >= TAG_PACKET_SIZE) {
                                        LogUtil.log(3, DEBUG, TAG, "GetDataForRF: check for impinj packet.");

                                        if (isImpinjTagHeader(buffer, pointer)) {
                                            break;
                                        } else if (isZeroFrame(buffer, pointer)) {
                                            break;
                                        }
                                    }

                                    return;
                                }

                                // An incomplete packet ends the scan, and its bytes are saved
                                // below as the tail.
                                if (nRFReceive < pointer + packetLength) {
                                    LogUtil.log(3, DEBUG, TAG, "GetDataForRF: not enough data. nRFReceive < (pointer + packetLength)");
                                    break;
                                }

                                // Each packet is copied into its own array so the handler receives
                                // exactly packetLength bytes.
                                byte[] packet = new byte[packetLength];

                                System.arraycopy(buffer, pointer, packet, 0, packetLength);

                                analyzePacketOf(packet);

                                pointer += packetLength;
                            }

                            // Only one 8-byte frame is checked after the packets. A tag-header
                            // frame is analyzed unless the ignore flag is set, in which case the
                            // flag is cleared and the frame skipped. A zero frame is skipped
                            // without analysis, and either frame moves the pointer past it.
                            if ((nRFReceive - pointer) >= IDLE_PACKET_SIZE) {

                                LogUtil.log(3, DEBUG, TAG, "GetDataForRF: check for impinj packet.");

                                if (isImpinjTagHeader(buffer, pointer)) {
                                    if (isIgnoreAbort()) {
                                        setIgnoreAbort(false);
                                    } else {
                                        byte[] packet = new byte[IDLE_PACKET_SIZE];

                                        System.arraycopy(buffer, pointer, packet, 0, packet.length);

                                        analyzePacketOf(packet);
                                    }

                                    pointer += IDLE_PACKET_SIZE;
                                } else if (isZeroFrame(buffer, pointer)) {
                                    pointer += IDLE_PACKET_SIZE;
                                }
                            }

                            // Any bytes left, such as a partial packet, are kept to lead the next
                            // chunk.
                            if (pointer < nRFReceive) {
                                LogUtil.log(3, DEBUG, TAG, "GetDataForRF: store not processed packet data. len=" + (nRFReceive - pointer));

                                byte[] remainRFDataBuffer = new byte[nRFReceive - pointer];

                                System.arraycopy(buffer, pointer, remainRFDataBuffer, 0, nRFReceive - pointer);

                                mRFRemainData.add(remainRFDataBuffer);
                            }
                        } else {
                            mRFRemainData.add(buffer);

                            return;
                        }
                        break;
                }
            }

            /**
             * Sends a packet to handleRfResponsePacket in the seven states 256, 512, 1024, 2048,
             * 4096, 8192 and 16384, and to analyzeOtherPacket2 in every other state. The state is
             * read once here, so one call uses a single handler.
             */
            private void analyzePacketOf(byte[] b) {
                synchronized (b) {
                    int state = mProtocol.getState();
                    switch (state) {
                        case 256 :
                        case 512 :
                        case 1024 :
                        case 2048 :
                        case 4096 :
                        case 8192 :
                        case 16384 :
                            mProtocol.handleRfResponsePacket(b);
                            break;
                        default :
                            mProtocol.analyzeOtherPacket2(b);
                            break;
                    }
                }
            }

            /**
             * Matches a fixed 8-byte pattern in which only byte 6 may take either of two values.
             * It reads pointer through pointer + 7.
             */
            private boolean isImpinjTagHeader(byte[] b, int pointer) {

                if (b[pointer] == (byte)0x40 &&
                    b[pointer + 1] == (byte)0x03 &&
                    b[pointer + 2] == (byte)0xBF &&
                    b[pointer + 3] == (byte)0xFC &&
                    b[pointer + 4] == (byte)0xBF &&
                    b[pointer + 5] == (byte)0xFC &&
                    (b[pointer + 6] == (byte)0xBF || b[pointer + 6] == (byte)0xBE) &&
                    b[pointer + 7] == (byte)0xFC) {
                    return true;
                }

                return false;
            }

            /**
             * Matches a fixed 8-byte pattern, reading pointer through pointer + 7.
             */
            private boolean isZeroFrame(byte[] b, int pointer) {

                if (b[pointer] == (byte) 0x00 &&
                        b[pointer + 1] == (byte) 0x00 &&
                        b[pointer + 2] == (byte) 0x09 &&
                        b[pointer + 3] == (byte) 0x00 &&
                        b[pointer + 4] == (byte) 0x00 &&
                        b[pointer + 5] == (byte) 0x00 &&
                        b[pointer + 6] == (byte) 0x00 &&
                        b[pointer + 7] == (byte) 0x00) {
                    return true;
                }

                return false;
            }

            /**
             * One queued chunk. Without an equals override, removing it from the queue goes by
             * object identity, so equal-looking chunks are kept apart.
             */
            private class QueuedPacket {
                public int type;
                public byte[] payload;
            }

            public PacketAnalyzerThread() {
                mRFRemainData = new CopyOnWriteArrayList<byte[]>();
                mPacketQueue = new CopyOnWriteArrayList<QueuedPacket>();
                mLoop = false;
                setIgnoreAbort(false);
            }

            /**
             * Empties leftover fragments and pending chunks; the stream buffer used by
             * processRfBytes keeps its contents.
             */
            public void clearQueues() {
                if (mRFRemainData != null) {
                    mRFRemainData.clear();
                }

                if (mPacketQueue != null) {
                    mPacketQueue.clear();
                }
            }

            /**
             * Writes the flag directly rather than through the synchronized setter used elsewhere.
             */
            public void resetIgnoreAbort() {
                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread resetIgnoreAbort");
                mIgnoreAbort = false;
            }

            /**
             * Handles the chunks present when the iterator is made. CopyOnWriteArrayList iterators
             * work on a snapshot, so chunks enqueued meanwhile wait for the next run, and removals
             * during iteration do not disturb it. Each chunk is removed after handling, whatever
             * its type. mLoop is set true on every entry, so only a cancel3() during this run
             * stops it.
             */
            @Override
            public void run() {
                mLoop = true;

                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: enter");

                if (mPacketQueue == null) {
                    LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit due to mPacketQueue == null");
                    return;
                }

                if (mPacketQueue.size() <= 0) {
                    LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit due to mPacketQueue.size() <= 0");
                    return;
                }

                LogUtil.log(3, DEBUG, TAG, "packet size = " + mPacketQueue.size());

                Iterator<QueuedPacket> iterator = mPacketQueue.iterator();
                while (mLoop && iterator.hasNext()) {
                    QueuedPacket packet = iterator.next();

                    switch (packet.type) {
                        case 4 :
                            parseRfData(packet.payload);
                            break;

                    }

                    mPacketQueue.remove(packet);
                }

                LogUtil.log(3, DEBUG, TAG, "PacketAnalyzerThread: exit");
            }

            /**
             * Copies b, so the caller may reuse or change its array after the call.
             */
            public synchronized void enqueuePacket(int type, byte[] b) {
                QueuedPacket packet = new QueuedPacket();
                packet.type = type;
                packet.payload = new byte[b.length];
                System.arraycopy(b, 0, packet.payload, 0, b.length);

                mPacketQueue.add(packet);
            }

            /**
             * Stops run() before its next chunk; the chunk being parsed still finishes.
             */
            public void cancel3() {
                mLoop = false;
            }

        }

    }

    /**
     * Timeout watcher. run() loops until the protocol state becomes 0, cancelLoop() is called or
     * mTimeout ms pass, and only the last case records a timeout.
     */
    public class IndyResponseThread extends Thread {

        private static final String TAG = "IndyResponseThread";

        private static final boolean DEBUG = false;

        protected static final long DEFAULT_TIMEOUT_MS = 200;

        private long mTimeout;

        private boolean	mLoop;

        private Ro900MiProtocol mProtocol = null;

        /**
         * A timeout of 0 selects the 200 ms default; any other value is used as given, so a
         * negative one times out at the first check.
         */
        public IndyResponseThread(Ro900MiProtocol protocol, long timeout) {
            LogUtil.log(3, DEBUG, TAG, "IndyResponseThread");

            if (protocol == null) {
                LogUtil.log(0, DEBUG, TAG, "protocol is null");
            }

            mProtocol = protocol;

            if (timeout == 0) {
                mTimeout = DEFAULT_TIMEOUT_MS;
            } else {
                mTimeout = timeout;
            }
        }

        /**
         * Takes effect even while run() is looping, since the loop compares against mTimeout on
         * every pass.
         */
        public void setTimeout(long timeout) {
            LogUtil.log(3, DEBUG, TAG, "setTimeout");

            if (timeout == 0) {
                mTimeout = DEFAULT_TIMEOUT_MS;
            } else {
                mTimeout = timeout;
            }
        }

        public void setTimeoutDefault() {
            LogUtil.log(3, DEBUG, TAG, "setTimeoutDefault");

            mTimeout = DEFAULT_TIMEOUT_MS;
        }

        /**
         * Ends run() at its next check without recording a timeout or changing the state.
         */
        public void cancelLoop() {
            LogUtil.log(3, DEBUG, TAG, "cancel(): Cancel loop.");

            mLoop = false;
        }

        @Override
        public void run() {
            LogUtil.log(3, DEBUG, TAG, "IndyResponseThread::run...");

            if (mProtocol == null) {
                LogUtil.log(0, DEBUG, TAG, "mProtocol is null");
                return;
            }

            boolean bHasTimedOut = false;

            mLoop = true;

            long nElapsed = 0;
            long nStart = SystemClock.elapsedRealtime();

            LogUtil.log(3, DEBUG, TAG, "Enter IndyResponseThread loop");

            // The checks run back to back with no pause, so this thread keeps a core busy until it
            // exits.
            while (mLoop) {
                if (mProtocol.getState() == 0) {
                    LogUtil.log(3, DEBUG, TAG, "Reader state is RS_NONE. Cancel loop.");
                    mLoop = false;

                    break;
                }

                // For example, with the 200 ms default, the first pass after more than 200 ms have
                // elapsed takes the timeout path.
                nElapsed = SystemClock.elapsedRealtime() - nStart;

                if (nElapsed > mTimeout) {
                    // Records -32 as the result text. After the loop the state is set to 0 through
                    // setState2, which is also passed the state read at that moment.
                    mProtocol.setResultString2(Integer.toString(-32));
                    bHasTimedOut = true;

                    mLoop = false;
                    LogUtil.log(3, DEBUG, TAG, "Thread timeout(nElapsed > mTimeout). Cancel loop.");
                    break;
                }

            }

            if (bHasTimedOut == true) {
                mProtocol.setState2(0, mProtocol.getState());
            }

            LogUtil.log(3, DEBUG, TAG, "Escape IndyResponseThread loop");

        }
    }

    /**
     * Class for processing a result of reader(RFID engine) operation.
     *
     */
    public class Operations {

        private static final String TAG = "Operations";

        private static final boolean DEBUG = false;

        private static final int DEFAULT_VALUE = 0;

        /**
         * Result counters read and written by callers. All start at 0 and return to 0 in
         * resetCounters().
         */
        private int totalReadCount;
        private int tagErrorCode;
        private int proErrorCode;
        private int successfulAccessPackets;
        private int backScatteredError;

        /**
         * SystemClock.elapsedRealtime() value when the stopwatch last started. That clock keeps
         * counting during deep sleep, so measured times include it.
         */
        private long watchStartTime;

        public Operations() {
            LogUtil.log(3, DEBUG, TAG, TAG);
            resetCounters();
        }

        /**
         * Also restarts the stopwatch, so getWatchElapsed() measures from the last reset.
         */
        public void resetCounters() {
            LogUtil.log(3, DEBUG, TAG, "Default");

            totalReadCount = DEFAULT_VALUE;
            tagErrorCode = DEFAULT_VALUE;
            proErrorCode = DEFAULT_VALUE;
            successfulAccessPackets = DEFAULT_VALUE;
            backScatteredError = DEFAULT_VALUE;

            startWatch();
        }

        public int getTotalReadCount() {
            LogUtil.log(3, DEBUG, TAG, "getTotalReadCount");

            return totalReadCount;
        }

        public int getTagErrorCode() {
            LogUtil.log(3, DEBUG, TAG, "getTagErrorCode");

            return tagErrorCode;
        }

        public int getProErrorCode() {
            LogUtil.log(3, DEBUG, TAG, "getProErrorCode");

            return proErrorCode;
        }

        public int getBackScatteredError() {
            LogUtil.log(3, DEBUG, TAG, "getBackScatteredError");

            return backScatteredError;
        }

        public int getSuccesfulAccessPackets() {
            LogUtil.log(3, DEBUG, TAG, "getSuccesfulAccessPackets");

            return successfulAccessPackets;
        }

        public void setTotalReadCount(int value) {
            LogUtil.log(3, DEBUG, TAG, "setTotalReadCount");

            totalReadCount = value;
        }

        public void setTagErrorCode(int value) {
            LogUtil.log(3, DEBUG, TAG, "setTagErrorCode");

            tagErrorCode = value;
        }

        public void setProErrorCode(int value) {
            LogUtil.log(3, DEBUG, TAG, "setProErrorCode");

            proErrorCode = value;
        }

        public void setBackScatteredError(int value) {
            LogUtil.log(3, DEBUG, TAG, "setBackScatteredError");

            backScatteredError = value;
        }

        public void setSuccesfulAccessPackets(int value) {
            LogUtil.log(3, DEBUG, TAG, "setSuccesfulAccessPackets");

            successfulAccessPackets = value;
        }

        public void incTotalReadCount() {
            LogUtil.log(3, DEBUG, TAG, "incTotalReadCount");

            totalReadCount++;
        }

        public void incSuccesfulAccessPackets() {
            LogUtil.log(3, DEBUG, TAG, "incSuccesfulAccessPackets");

            successfulAccessPackets++;
        }

        public void startWatch() {
            LogUtil.log(3, DEBUG, TAG, "WatchStart");

            watchStartTime = SystemClock.elapsedRealtime();
        }

        public long getWatchElapsed() {
            LogUtil.log(3, DEBUG, TAG, "WatchElapsed");

            return SystemClock.elapsedRealtime() - watchStartTime;
        }

        /**
         * A timeout of 0 or less never expires. Otherwise the result is true once more than
         * timeout ms have passed since startWatch(), for example timeout 1000 with 1001 ms
         * elapsed.
         */
        public boolean isWatchExpired(int timeout, boolean increaseExpiration) {
            LogUtil.log(3, DEBUG, TAG, "WatchElapsed");

            if (timeout > 0) {
                return getWatchElapsed() > timeout;
            }

            return false;
        }

        /**
         * True only when the four counters other than totalReadCount are all 0, whatever the read
         * count is.
         */
        public boolean hasNothingHappened() {
            LogUtil.log(3, DEBUG, TAG, "NothingHappened");

            return successfulAccessPackets == 0 && tagErrorCode == 0 && proErrorCode == 0 && backScatteredError == 0;
        }
    }
}
