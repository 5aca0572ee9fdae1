package com.jaldetor.lib.rfid.timer;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer 기본 클래스
 */
public class BaseTimer implements TimerControl {
    // Handler
    protected Handler handler;

    // Timer
    private Timer timer;

    // Timer Task
    private TimerTask task;

    // Delay
    private int delay;

    /**
     * 생성자
     * @param handler Handler
     */
    BaseTimer(Handler handler) {
        // Subclasses use this handler in onTimeout to report expiry.
        this.handler = handler;
    }

    /**
     * 타이머를 설정한다.
     * @param delay 딜레이 (밀리초)
     */
    @Override
    public void schedule(int delay) {
        this.delay = delay;

        // Stops any pending timer first, so each instance has at most one timeout outstanding.
        cancel();

        task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not on the handler's thread.
                onTimeout();
            }
        };

        // A fresh Timer is needed each time, because a cancelled java.util.Timer takes no new
        // tasks. A negative delay makes Timer.schedule throw.
        timer = new Timer();
        timer.schedule(task, this.delay);
    }

    /**
     * 타이머를 해제한다.
     */
    @Override
    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 타이머가 만료되었을 때 호출된다.
     */
    @Override
    public void onTimeout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
