/*
 * Runs a one-shot delay on a new java.util.Timer and calls onTimeout from that timer's background
 * thread when the delay ends. schedule cancels any earlier timer first, so a new schedule replaces
 * a pending one. cancel and the base onTimeout both cancel the Timer and drop it. The Handler is
 * only stored, for subclasses to use.
 */
package com.jaldetor.lib.rfid.timer;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TimerScheduler implements Scheduler {

    private Timer timer;

    protected Handler handler;

    TimerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void schedule(int timer) {
        cancel();

        TimerTask timerTask = new TimerTask() {
            
            @Override
            public void run() {
                onTimeout();
            }
        };

        this.timer = new Timer();
        // The delay is in milliseconds, and java.util.Timer throws IllegalArgumentException for a
        // negative delay.
        this.timer.schedule(timerTask, timer);
    }

    @Override
    public void cancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    
    @Override
    public void onTimeout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

}
