/*
 * Rebuilds packets from a raw byte stream and reports them to an Android Handler or to a callback,
 * while watching two timeouts. Incoming bytes are added to a shared StreamBuffer and parsed in a
 * loop. handlePacket turns each parsed packet into Handler messages by type, and
 * handlePacketCallback passes each parsed packet to a listener. A buffer timer empties the buffer
 * when no data arrives for the heartbeat interval plus five seconds. A heartbeat timer posts
 * message 105 when nothing restarts it within the interval, and it runs only after startHeartbeat,
 * setHeartbeatInterval or a handlePacket call.
 */
package com.jaldetor.lib.remote.handler;

import android.os.Handler;

import com.jaldetor.lib.remote.type.RemotePacket;
import com.jaldetor.lib.remote.type.StreamBuffer;
import com.jaldetor.lib.util.LogUtil;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PacketHandler {
    private static final String TAG = "PacketHandler";
    private static final boolean LOG_ENABLED = true;

    /**
     * Packet type codes compared with RemotePacket.getType(); handlePacket acts only on
     * TYPE_CONTROL, TYPE_DATA and TYPE_HEARTBEAT and logs any other type as unsupported.
     */
    public static final int TYPE_HEARTBEAT = 0;
    public static final int TYPE_ACK = 1;
    public static final int TYPE_DATA = 2;
    public static final int TYPE_CONTROL = 3;
    public static final int TYPE_EVENT = 4;
    public static final int TYPE_STATUS = 5;
    public static final int TYPE_ERROR = 6;
    
    /**
     * Five seconds: it is added to heartbeatInterval for the buffer timer's delay, and it is the
     * minimum gap between message 104 posts made after a parse.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Holds bytes across calls so that a packet split over several reads can be completed later;
     * both handle methods and the buffer timer's thread use it.
     */
    private final StreamBuffer buffer;
    
    private final Handler handler;

    /**
     * Time in milliseconds of the last heartbeat packet or the last 104 post; 0 means none yet,
     * which forces a 104 post after the first parse.
     */
    private long lastHeartbeatTime = 0;

    private Timer bufferTimer;
    private Timer heartbeatTimer;
    /**
     * Delay in milliseconds before the heartbeat timer fires; with the default of 40000 the buffer
     * timer waits 45000 ms.
     */
    private int heartbeatInterval = 40000;

    public interface PacketListener {
        void onPacket(RemotePacket packet);
    }

    public PacketHandler(final int bufferLength, final Handler handler) {
        buffer = new StreamBuffer(bufferLength);
        this.handler = handler;
    }

    public PacketHandler(final Handler handler) {
        buffer = new StreamBuffer(327680);
        this.handler = handler;
    }
    
    public void startHeartbeat() {
    	restartHeartbeatTimer();
    }
    
    /**
     * Takes effect at once because the heartbeat timer is rescheduled, which also starts it if it
     * was stopped; a running buffer timer keeps its old delay until it is next restarted.
     */
    public void setHeartbeatInterval(final int interval) {
    	heartbeatInterval = interval;
    	restartHeartbeatTimer();
    }
    
    public void stopHeartbeat() {
    	cancelHeartbeatTimer();
    }
    
    public void stopBuffering() {
    	cancelBufferTimer();
    }


    /**
     * Emptiness is checked only through data.length, while size decides how many bytes writeBytes
     * takes.
     */
    public void handlePacket(byte[] data, final int size) {
        if (null == data || 0 == data.length) {
            LogUtil.log(1, LOG_ENABLED, TAG, "handlePacket() stream has no data!");
            return;
        }

        buffer.writeBytes(data, size);
        // Restarted on each call, so a stream that keeps arriving never has its partial packet
        // discarded.
        startBufferTimer();

        // The loop exits only on parse error 10 or 16; any other error drops one byte and retries,
        // so the loop scans forward until it reaches one of those two.
        while (true) {
            final RemotePacket packet = RemotePacket.parseStream(buffer);
            if (packet.hasNoError()) {
                LogUtil.log(3, LOG_ENABLED, TAG, "packet=" + packet.toString());
                final int type = packet.getType();

                if (type == TYPE_CONTROL || type == TYPE_DATA) {
                    if (null != handler) {
                    	// Message 103 carries the whole RemotePacket as obj for the receiving
                    	// handler to decode.
                    	handler.obtainMessage(103, packet).sendToTarget();
                        LogUtil.log(3, LOG_ENABLED, TAG, "Sent a packet to remote controller.");
                    } else {
                        LogUtil.log(1, LOG_ENABLED, TAG, "Null handler!");
                    }
                } else if (type == TYPE_HEARTBEAT) {
                    // Recording the time here keeps the five-second check below from posting a
                    // second 104 right after this one.
                    lastHeartbeatTime = Calendar.getInstance().getTimeInMillis();

                    if (null != handler) {
                        handler.obtainMessage(104).sendToTarget();
                    }
                    LogUtil.log(1, LOG_ENABLED, TAG, "Received heart beat packet!");
                } else {
                    LogUtil.log(1, LOG_ENABLED, TAG, "Invalid or unsupported packet type!");
                }

                startBufferTimer();
                restartHeartbeatTimer();

                final long currentTime = Calendar.getInstance().getTimeInMillis();
                // Limits these 104 posts to one per five seconds: if the last was at 1000 ms, a
                // parse at 7000 ms (gap 6000) posts and stores 7000, and a parse at 9000 ms (gap
                // 2000) does not.
                if (lastHeartbeatTime == 0 || TIMEOUT_MS < currentTime - lastHeartbeatTime) {
                    lastHeartbeatTime = currentTime;
                    if (null != handler) {
                        handler.obtainMessage(104).sendToTarget();
                    }
                }
            } else {
                final int error = packet.getError();

                // These two errors leave the buffer untouched, so the bytes can be parsed again
                // once more data is written.
                if (10 == error || 16 == error) {
                    break;
                }

                // A parse error still counts as activity, so both timers restart and the heartbeat
                // timeout is pushed back.
                startBufferTimer();
                restartHeartbeatTimer();

                final long currentTime = Calendar.getInstance().getTimeInMillis();
                if (lastHeartbeatTime == 0 || TIMEOUT_MS < currentTime - lastHeartbeatTime) {
                    lastHeartbeatTime = currentTime;
                    if (null != handler) {
                        handler.obtainMessage(104).sendToTarget();
                    }
                }

                // Drop one byte and try parsing again
                buffer.skip(1);
            }
        }
    }
    
    /**
     * Like handlePacket, this drops one byte on parse errors other than 10 and 16, but it never
     * restarts the heartbeat timer.
     */
    public void handlePacketCallback(byte[] data, final int size, final PacketListener listener) {
        if (null == data || 0 == data.length) {
            LogUtil.log(1, LOG_ENABLED, TAG, "handlePacket() stream has no data!");
            return;
        }

        if (null == listener) {
            LogUtil.log(1, LOG_ENABLED, TAG, "Null packet callback!");
            return;
        }

        // Writes to the same buffer as handlePacket, so calling both methods on one instance mixes
        // their bytes.
        buffer.writeBytes(data, size);
        startBufferTimer();

        while (true) {
            final RemotePacket packet = RemotePacket.parseStream(buffer);
            if (packet.hasNoError()) {
                LogUtil.log(3, LOG_ENABLED, TAG, "packet=" + packet.toString());
                listener.onPacket(packet);
            } else {
                final int error = packet.getError();

                if (10 == error || 16 == error) {
                    break;
                }

                // Drop one byte and try parsing again
                buffer.skip(1);
            }
        }
    }
    

    /**
     * Discards everything buffered unless it is restarted within TIMEOUT_MS + heartbeatInterval;
     * the task runs on the timer's own thread, not the caller's.
     */
    private void startBufferTimer() {
        cancelBufferTimer();

        final TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.log(1, LOG_ENABLED, TAG, "Buffering timeout!");
                buffer.discardAll();
            }
        };

        bufferTimer = new Timer();
        bufferTimer.schedule(timeoutTask, TIMEOUT_MS + heartbeatInterval);
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and the next start
     * creates a new Timer.
     */
    private void cancelBufferTimer() {
        if (null != bufferTimer) {
            bufferTimer.purge();
            bufferTimer.cancel();
            bufferTimer = null;
        }
    }


    /**
     * Fires once after heartbeatInterval ms without a restart and posts message 105; the task
     * cancels its own timer, so the timer's thread ends without needing another packet.
     */
    private void restartHeartbeatTimer() {
        cancelHeartbeatTimer();

        final TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.log(1, LOG_ENABLED, TAG, "Heart beat timeout!");
                cancelHeartbeatTimer();

                if (null != handler) {
                    handler.obtainMessage(105).sendToTarget();
                }
            }
        };


        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(timeoutTask, (long) heartbeatInterval);
    }

    private void cancelHeartbeatTimer() {
    	if (heartbeatTimer != null) {
    		heartbeatTimer.purge();
            heartbeatTimer.cancel();
            heartbeatTimer = null;
    	}
    }
}
