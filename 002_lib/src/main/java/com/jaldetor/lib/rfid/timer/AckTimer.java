package com.jaldetor.lib.rfid.timer;

import android.os.Handler;
import android.os.Message;

import com.jaldetor.lib.util.LogUtil;

/**
 * ACK 타이머 클래스
 */
final class AckTimer extends TimerScheduler {
    private final static String TAG = "a";
    private final static boolean DEBUG = false;

    /**
     * 생성자
     * @param handler Handler
     */
    AckTimer(Handler handler) {
        super(handler);
        LogUtil.log(3, DEBUG, TAG, "AckTimer");
    }

    /**
     * 타이머를 설정한다.
     * @param delay 딜레이 (밀리초)
     */
    @Override
    public void schedule(int delay) {
        super.schedule(delay);
    }

    /**
     * 타이머를 해제한다.
     */
    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     * 타이머가 만료되었을 때 호출된다.
     */
    @Override
    public void onTimeout() {
        Message message = new Message();
        message.what = 0;
        // dispatchMessage runs the handler's handleMessage right here on the Timer thread, with
        // what = 0.
        handler.dispatchMessage(message);

        // This runs after dispatch, so a schedule() made inside handleMessage would be cancelled
        // again here.
        super.onTimeout();
    }
}
