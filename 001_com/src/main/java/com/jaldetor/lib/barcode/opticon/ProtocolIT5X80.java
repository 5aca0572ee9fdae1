package com.jaldetor.lib.barcode.opticon;

import android.os.SystemClock;

import com.jaldetor.lib.barcode.vendor.honeywell.HoneywellCommand;
import com.jaldetor.lib.barcode.vendor.honeywell.type.Barcode2dType;
import com.jaldetor.lib.event.Scan2dEventListener;
import com.jaldetor.lib.io.IoChannel;
import com.jaldetor.lib.util.LogTextFormatter;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * IT5X80 스캐너 커맨드 프로토콜을 처리하기 위한 클래스
 *
 */
public class ProtocolIT5X80 {
    private static final String TAG = "ProtocolIT5X80";
    private static final boolean DEBUG = true;

    private static final int DEFAULT_TIMEOUT = 3000;

    private final IoChannel connection;                      ///< Io 채널
    private final Scan2dEventListener scanListener;             ///< 스캔 이벤트를 전달하기 위한 리스너

    private ReceiverThread receiver;                        ///< 데이터 수신 쓰레드
    private CommandResponse response;                       ///< 전송한 커맨드에 대한 응답 데이터를 전달하기 위한 객체

    private int timeout = DEFAULT_TIMEOUT;                     ///< 응답 대기 시간(Timeout)
    private InputStream inputStream;                        ///< 입력 스트림
    private OutputStream outputStream;                      ///< 출력 스트림

    private WatchdogThread watchdog;                                    ///< 커맨드 응답 시간을 체크하기 위한 쓰레드

    private String characterSet;                            ///< 문자열 인코딩용 Charset
    private boolean comMode;                                ///< 수신 모드(데이터, 컴멘드)

    private long watchStartTime = 0;       ///< 응답 시간 체크 시작 시간
    private boolean watching = false;                          ///< 응답 시간을 체크하고 있는 지의 여부

    /**
     * ProtocolIT5X80 생성자.
     *
     * @param connection  IoChannel 인터페이스 객체
     * @param scanListener 스캔 이벤트 리스너
     */
    public ProtocolIT5X80(IoChannel connection, Scan2dEventListener scanListener) {
        this.scanListener = scanListener;

        receiver = null;
        watchdog = null;
        response = null;

        this.connection = connection;
        inputStream = null;
        outputStream = null;

        // COM 모드 해제
        comMode = false;

        // Initialize character set
        characterSet = Charset.defaultCharset().name();
    }

    /**
     * Initialize CommandProcessor. receiver와 response 객체를 초기화하고
     * watchdog 및 receiver 쓰레드를 활성화 한다.
     */
    public void open() {
        synchronized (this) {
            comMode = false;
        }

        // The streams must be set before the receiver thread starts, because its loop reads
        // inputStream right away.
        inputStream = connection.getInputStream();
        outputStream = connection.getOutputStream();

        response = new CommandResponse();
        watchdog = new WatchdogThread();
        watchdog.start();
        receiver = new ReceiverThread();
        // The watchdog is started first so that it is already running when the first command is
        // sent.
        receiver.start();
    }

    /**
     * CommandProcessor의 종료 작업을 수행한다. watchdog과 receiver 쓰레드를 종료시키고
     * 관련 객체를 모두 해제한다.
     *
     */
    public void close() {
        if (watchdog != null) {
            watchdog.shutdown();
            watchdog = null;
        }

        if (receiver != null) {
            receiver.shutdown();
            receiver = null;
        }
    }

    /**
     * 수신 데이터의 모드를 리턴한다.
     *
     * @return 수신모드(데이터 or 커맨드)
     */
    public boolean isComMode() {
        synchronized (this) {
            return comMode;
        }
    }

    /**
     * 수신 데이터 모드를 설정한다
     *
     * @param comMode 수신모드(dataMode or !dataMode)
     */
    public void setComMode(boolean comMode) {
        synchronized (this) {
            this.comMode = comMode;
        }
    }

    /**
     * 데이터를 처리하기 위한 character set을 얻어온다.
     *
     * @return character set을 리턴
     */
    public String getCharacterSet() {
        synchronized (this) {
            return characterSet;
        }
    }

    /**
     * 데이터를 처리하기 위한 character set을 설정한다.
     *
     * @param charsetName 사용할 character set의 명
     * @return 성공 여부를 리턴
     */
    public boolean setCharacterSet(String charsetName) {
        // A null or illegal name makes Charset.isSupported throw instead of returning false.
        if (!Charset.isSupported(charsetName)) {
            LogUtil.log(0, DEBUG, TAG,
                    "setCharacterSet(" + charsetName + ") failed to not supported");
            return false;
        }

        characterSet = charsetName;
        return true;
    }

    /**
     * 지정된 command와 paramerter(data)를 전송하고 그 결과를 수신한 후 response 에 저장한다.
     *
     * @param command  command를 전달
     * @param data     data를 전달
     * @param response 결과를 저장
     * @return 성공 여부를 리턴
     */
    public synchronized boolean transact(HoneywellCommand command, String data,
            StringBuilder response) {

        // 기본값 복원 명령이면 character set도 기본값으로 되돌린다.
        if (command == HoneywellCommand.Menu) {
            // For Menu commands, data must not be null here.
            if (data.equals("DEFALT.")) {
                characterSet = Charset.defaultCharset().name();
            }
        }

        // 응답 대기 상태 설정
        this.response.setCommand(data);

        if (!postCommand(command, data)) {
            LogUtil.log(0, DEBUG, TAG, "failed to send pakcet(" + command.toString()
                    + ", " + data + LogTextFormatter.toLogText(data) + ")");

            // command 전송 실패
            return false;
        }

        // Timing starts only after the packet is written, so the write time is not counted against
        // the timeout.
        startWatching();

        this.response.waitResponse();
        if (this.response.isTimedOut()) {
            // Time out
            LogUtil.log(0, DEBUG, TAG, "failed to send packet(" + command.toString()
                    + ", " + data + LogTextFormatter.toLogText(data) + ") - Timeout");
            return false;
        }

        final String responseData = this.response.getResponse();
        // A reply that is empty after the trailing '.' is cut off counts as failure.
        if (responseData.isEmpty()) {
            LogUtil.log(0, DEBUG, TAG, "failed to send packet(" + command.toString()
                    + ", " + data + LogTextFormatter.toLogText(data) + ") - No Reponse");
            return false;
        }

        // The reply is appended, so anything the caller already put in the builder is kept.
        response.append(responseData);
        return true;
    }

    /**
     * 지정된 command만 전송한다.
     *
     * @param command command를 전달
     * @return 성공 여부를 리턴
     */
    public synchronized boolean sendCommand(HoneywellCommand command) {
        return postCommand(command, null);
    }

    /**
     * 지정된 명령과 데이터를 하나의 패킷으로 전송한다.
     *
     * @param command command를 전달
     * @param data     data를 전달
     * @return 성공 여부를 리턴
     */
    public synchronized boolean postCommand(HoneywellCommand command, String data) {
        String cmd = command.getCommand();
        if (data != null) {
            // The data is appended directly after the command text, with no separator.
            cmd += data;
        }

        try {
            receiver.send(cmd);
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "failed to post packet");
            return false;
        }

        return true;
    }

    /**
     * 지정된 데이터를 전송한다.
     *
     * @param data 전송할 데이터를 전달
     * @return 성공 여부를 리턴
     */
    public synchronized boolean writeData(String data) {
        try {
            receiver.send(data);
        } catch (IOException e) {
            LogUtil.log(0, DEBUG, TAG, "failed to write data");
            return false;
        }

        return true;
    }

    /**
     * 커맨드 응답을 대기하는 Timeout 값을 얻어온다.
     *
     * @return Timeout 값을 리턴
     */
    public synchronized int getTimeout() {
        return timeout;
    }

    /**
     * 커맨드 응답을 대기하는 Timeout 값을 설정한다.
     *
     * @param timeout 설정할 Timeout 값을 전달
     */
    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    private void startWatching() {
        LogUtil.log(3, DEBUG, TAG, "Watching Start!!!");

        watchStartTime = SystemClock.elapsedRealtime();
        watching = true;
    }

    private void resetWatching() {
        LogUtil.log(3, DEBUG, TAG, "Watching Reset!!!");

        watchStartTime = SystemClock.elapsedRealtime();
        watching = false;
    }

    private boolean isWatching() {
        return watching;
    }

    private long getWatchElapsed() {
        // Milliseconds since the last start or reset, measured on the monotonic clock so that
        // wall-clock changes do not affect it.
        return SystemClock.elapsedRealtime() - watchStartTime;
    }

    /**
     * 커맨드 응답 시간을 체크하기 위한 쓰레드 클래스
     *
     */
    private class WatchdogThread extends Thread {
        /**
         * Polling period in milliseconds. It is also the worst-case delay before a timeout is
         * flagged.
         */
        private final static long INTERVAL = 500;

        private boolean stopRequested = false;

        @Override
        public void run() {
            LogUtil.log(3, DEBUG, TAG, "Start Watching Thread");

            while (!stopRequested) {
                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException ex) {
                    // Nothing to do
                }

                if (isWatching()) {
                    long elapsed = getWatchElapsed();
                    LogUtil.log(3, DEBUG, TAG, "Watching [" + elapsed + ", " + timeout
                            + "]");

                    // The watchdog only checks every INTERVAL, so a timeout is flagged up to 500
                    // ms late. With timeout 3000 it fires somewhere between 3000 and about 3500 ms
                    // after the send. If timeout is zero or negative, watching is simply reset and
                    // the waiter is never released by a timeout.
                    if (elapsed > timeout) {
                        if (timeout > 0) {
                            response.setTimedOut();
                        }
                        resetWatching();
                    }
                }
            }
        }

        public void shutdown() {
            stopRequested = true;
            // interrupt() wakes the thread from its sleep so it exits without waiting out the
            // interval.
            interrupt();

            LogUtil.log(3, DEBUG, TAG, "Stop Watching Thread");
        }
    }

    private class ReceiverThread extends Thread {
        private static final int BUFFER_SIZE = 8192;

        private final String END_MARKER = new String(new byte[] { 0x0d, 0x0a, 0x03 });  ///< COM 모드의 끝을 의미하는 끝 문자열(CR, LF, ETX)
        private final String ACK_MARKER = new String(new byte[] { 0x06, 0x2e });        ///< COM 모드의 정상 응답을 의미하는 문자열(ACK)
        private final String NAK_MARKER = new String(new byte[] { 0x15, 0x2e });        ///< COM모드의 거절 응답을 의미하는 문자열(NACK)

        private boolean running = false;

        public ReceiverThread() {
        }

        /**
         * 데이터를 전송한다
         *
         * @param data 전송 데이터
         * @throws IOException 입출력 에러가 발생하면 예외를 던진다.
         */
        public synchronized void send(String data) throws IOException {
            try {
                // When the stream is not open, nothing is written and no exception is thrown, so
                // callers still see success.
                if (outputStream != null) {
                    LogUtil.log(3, DEBUG, TAG, "SEND. " + LogTextFormatter.toLogText(data));
                    outputStream.write(data.getBytes());
                }
            } catch (IOException ex) {
                LogUtil.log(0, DEBUG, TAG, "failed to write send data");
                throw ex;
            }
        }

        /**
         * 데이터를 수신하는 Thread를 종료한다.
         *
         */
        public synchronized void shutdown() {
            // Closing the streams makes a blocked read throw, which ends the receive loop so that
            // join() can return.
            closeStreams();

            if (isAlive() && (inputStream != null || outputStream != null)) {
                try {
                    join();
                } catch (Exception ex) {
                    LogUtil.log(0, DEBUG, TAG, "failed to join data receive thread.");
                }
            }

            LogUtil.log(2, DEBUG, TAG, "Cancel data receive thread");
        }

        private void closeStreams() {
            running = false;

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex) {
                LogUtil.log(0, DEBUG, TAG, "failed to close input stream.");
            }

            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex) {
                LogUtil.log(0, DEBUG, TAG, "failed to close output stream.");
            }
        }

        /**
         * 입력 스트림으로부터 데이터를 읽어 analyze()로 분석 처리한다.
         * COM Mode인 경우 수신 데이터를 누적하여 처리하고,
         * 처리되지 않은 데이터는 다음 수신 데이터와 함께 처리한다.
         *
         */
        @Override
        public void run() {
            LogUtil.log(2, DEBUG, TAG, "Start data receive thread");

            byte[] data = new byte[BUFFER_SIZE];
            String tmp = "";

            byte[] comBuf = new byte[BUFFER_SIZE];
            int comLen = 0;

            running = true;
            while (running) {
                try {
                    // The receiver polls every 10 ms instead of blocking in read(), so the running
                    // flag is noticed promptly.
                    if (inputStream.available() == 0) {
                        SysUtil2.sleep(10);
                        continue;
                    }

                    int length = inputStream.read(data, 0, BUFFER_SIZE);

                    // Outside COM mode each read is decoded on its own and appended to the text
                    // that has not yet been handled.
                    if (!comMode) {
                        // 문자열로 디코딩
                        String dsData = new String(data, 0, length, characterSet);
                        tmp = tmp + dsData;
                    }
                    else {
                        // Used COM Mode data
                        System.arraycopy(data, 0, comBuf, comLen, length);
                        comLen += length;
                        // In COM mode the raw bytes are accumulated and the whole buffer is
                        // decoded again on every read. This way a multi-byte character split
                        // across two reads still decodes correctly. comLen is reset once
                        // analyze() consumes any of the text.
                        tmp = new String(comBuf, 0, comLen, characterSet);
                    }

                    if (length > 0) {
                        LogUtil.log(3, DEBUG, TAG, "+ Analyze");
                        int pos = analyze(tmp);
                        LogUtil.log(3, DEBUG, TAG, "- Analyze");
                        // A positive pos drops the consumed prefix. A zero pos keeps all the text
                        // so it can be combined with the next read.
                        if (pos > 0) {
                            if (pos < tmp.length()) {
                                tmp = tmp.substring(pos);
                                comLen = 0;
                            } else {
                                tmp = "";
                                comLen = 0;
                            }
                        }
                    }
                } catch (Exception ex) {
                    LogUtil.log(0, DEBUG, TAG, "failed to receive data...");
                    // Any read or decode error stops the loop for good, because closeStreams()
                    // clears running.
                    closeStreams();
                }
            }

            LogUtil.log(2, DEBUG, TAG, "Stop data receive thread");
        }

        private int analyze(String data) {
            int result = 0;

            StringBuilder respData = new StringBuilder();
            int headPos;
            int tailPos = -1;
            boolean anotherComm = false;

            LogUtil.log(3, DEBUG, TAG, "Analyze [" + LogTextFormatter.toLogText(data) + "]");

            if (comMode) {
                int endMarkerPos;
                // The last END_MARKER decides how much is consumed. When it ends the buffer,
                // everything is handled and result covers the whole text.
                while ((endMarkerPos = data.lastIndexOf(END_MARKER)) >= 0) {
                    if (data.length() <= endMarkerPos + END_MARKER.length()) {
                        // 마지막 END_MARKER가 데이터 끝에 있으면 전체 데이터를 처리한다.
                        result = data.length();
                        while (true) {
                            headPos = data.indexOf(END_MARKER);
                            if (headPos < 0) {
                                LogUtil.log(0, DEBUG, TAG, "offset is null  ");
                            } else if (data.length() > headPos + END_MARKER.length()) {
                                // COM Mode 데이터가 복수인 경우 다중 응답으로 판단된다.
                                respData.append(data.substring(0, headPos));
                                data = data.substring(headPos + END_MARKER.length() + 1);
                                anotherComm = true;
                                continue;
                            } else {
                                respData.append(data);
                            }
                            data = "";
                            break;
                        }
                    } else {
                        respData = new StringBuilder(data.substring(0, endMarkerPos + END_MARKER.length()));
                        data = data.substring(endMarkerPos + END_MARKER.length());
                        result = respData.length();
                    }

                    // Each delivered COM frame switches back to command/data mode, so COM mode
                    // must be set again for the next frame.
                    synchronized (this) {
                        comMode = false;
                    }

                    Barcode2dType dtype;

                    // More than one END_MARKER-terminated frame in one buffer is reported as a
                    // single COM_CODE event instead of using the first character as the type.
                    if (anotherComm) {
                        dtype = Barcode2dType.COM_CODE;
                    } else {
                        dtype = Barcode2dType.valueOf(respData.charAt(
                                0));
                    }

                    // respData still ends with END_MARKER and starts with the type character, so
                    // both are stripped. For example, "A123" followed by CR LF ETX is 7 characters
                    // long, end is 4, and the payload is "123".
                    int end = respData.length() - END_MARKER.length();
                    scanListener.onScannerEvent(dtype,
                            respData.substring(1, end));
                }

                return result;
            }

            if (response.isWaiting()) {
                while (true) {
                    // ACK는 이전 응답의 '.' 위치부터 검색한다.
                    headPos = data.indexOf(ACK_MARKER, tailPos);
                    if (headPos >= 0) {
                        if (data.length() >= headPos + ACK_MARKER.length()) {
                            respData = new StringBuilder(data.substring(0,
                                    headPos + ACK_MARKER.length()));
                            data = data.substring(headPos + ACK_MARKER.length());
                        } else {
                            respData = new StringBuilder(data);
                            data = "";
                        }
                    } else {
                        headPos = data.indexOf(NAK_MARKER);
                        if (headPos >= 0) {
                            if (data.length() >= headPos + NAK_MARKER.length()) {
                                respData = new StringBuilder(data.substring(0,
                                        headPos + NAK_MARKER.length()));
                                data = data.substring(headPos + NAK_MARKER.length());
                            } else {
                                respData = new StringBuilder(data);
                                data = "";
                            }
                        } else {
                            break;
                        }
                    }

                    // result covers the reply text that was cut from the front of data, and the
                    // run loop drops that many characters.
                    result = respData.length();

                    // short delay
                    SysUtil2.sleep(50);

                    // Stopping the watch here keeps the watchdog from marking this command as
                    // timed out after its reply has arrived.
                    resetWatching();

                    // Both markers end with '.', so cutting at the last '.' removes it. The reply
                    // is left ending in the ACK or NAK byte, which callers can check.
                    tailPos = respData.lastIndexOf(".");
                    if (tailPos >= 0) {
                        respData = new StringBuilder(respData.substring(0, tailPos));
                    }
                    response.setResponse(respData.toString());
                }
            } else {
                // Data received while no command is waiting is consumed and dropped, so stray
                // input cannot be taken as the reply to a later command.
                result = data.length();
            }

            return result;
        }
    }

    /**
     * Command 응답 정보를 저장하기 위한 클래스
     *
     */
    private static class CommandResponse {
        private String command = "";                ///< 전송된 command를 저장
        private String response = "";               ///< 응답된 response를 저장
        private boolean waiting = false;            ///< response 대기 상태를 저장
        private boolean timedOut = false;           ///< response 대기 시간 초과를 저장

        public CommandResponse() {
        }

        /**
         * 응답을 대기할 명령을 설정한다.
         *
         * @param command 명령어
         */
        public void setCommand(String command) {
            this.command = command;
            this.response = "";
            // Setting waiting here, before the send, lets a reply that arrives quickly be stored.
            this.waiting = true;
            this.timedOut = false;
        }

        /**
         * 명령에 대한 응답이 있을 때까지 기다린다.
         */
        public void waitResponse() {
            try {
                LogUtil.log(2, DEBUG, TAG, "waitResponse()");

                // setCommand() set waiting before the send, so a reply that came first has
                // already cleared it and there is nothing to wait for.
                synchronized (this) {
                    while (this.waiting) {
                        this.wait();
                    }
                }
            } catch (InterruptedException e) {
                LogUtil.log(0, DEBUG, TAG, "Fialed to wait " + this.command
                        + " command response");
            }
        }

        /**
         * 명령에 대한 응답을 저장하고 기다리는 작업을 해제한다.
         *
         * @param data 명령에 대한 응답
         */
        public void setResponse(String data) {
            LogUtil.log(2, DEBUG, TAG, "setResponse()");

            // Only the first of reply or timeout takes effect. Once waiting is cleared, a late
            // reply or timeout is only logged.
            if (waiting) {
                this.response = data;
                this.timedOut = false;
                this.waiting = false;
                synchronized (this) {
                    this.notifyAll();
                }
            } else {
                LogUtil.log(0, DEBUG, TAG, "failed to setResponse(" + this.command + ")");
            }
        }

        /**
         * 명령에 대한 응답 대기 시간 초과 상태를 설정한다.
         *
         */
        public void setTimedOut() {
            // This clears response, so transact() sees a timeout rather than an empty reply.
            if (waiting) {
                this.response = "";
                this.timedOut = true;
                this.waiting = false;
                synchronized (this) {
                    this.notifyAll();
                }
            } else {
                LogUtil.log(0, DEBUG, TAG, "failed to setTimeout(" + this.command + ")");
            }
        }

        /**
         * 명령에 대한 응답 대기를 해제한다.
         *
         */
        public void cancelWait() {
            if (waiting) {
                waiting = false;
                // This notifies without holding the monitor, so it must only be called from a
                // method that already holds it.
                this.notifyAll();
            }
        }

        /**
         * 응답 대기 여부를 리턴한다.
         *
         * @return 응담 대기 여부
         */
        public synchronized boolean isWaiting() {
            return waiting;
        }

        /**
         * 응답 대기 중인 명령을 리턴한다
         *
         * @return 응답을 대기 중인 명령
         */
        public synchronized String getCommand() {
            return command;
        }

        /**
         * 응답 데이터를 리턴한다.
         *
         * @return 응답 데이터
         */
        public synchronized String getResponse() {
            return response;
        }

        /**
         * 응답 대기 시간 초과 여부를 리턴한다.
         *
         * @return 응답 대기 시간 초과 여부
         */
        public synchronized boolean isTimedOut() {
            return timedOut;
        }
    }
}
