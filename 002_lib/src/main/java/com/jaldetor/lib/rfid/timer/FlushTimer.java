package com.jaldetor.lib.rfid.timer;

import android.os.Handler;
import android.os.Message;

import com.jaldetor.lib.util.LogUtil;

/**
 * Flush 타이머 클래스
 */
final class FlushTimer extends TimerScheduler {
    private final static String TAG = "c";
    private final static boolean DEBUG = false;

    // 서비스 메시지 유형
    private final static int MSG_FLUSH = 1;

    /**
     * 생성자
     * @param handler Handler
     */
    FlushTimer(Handler handler) {
        super(handler);
        LogUtil.log(3, DEBUG, TAG, "FlushTimer");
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
        message.what = MSG_FLUSH;
        // dispatchMessage runs handleMessage synchronously on the Timer thread, with what =
        // MSG_FLUSH.
        handler.dispatchMessage(message);

        // This comes after dispatch, so rescheduling from inside handleMessage gets cancelled by
        // this call.
        super.onTimeout();
    }
}
