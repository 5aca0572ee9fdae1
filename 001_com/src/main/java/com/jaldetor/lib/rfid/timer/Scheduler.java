/*
 * A three-call contract for one timeout: arm it with an int delay, cancel it, and handle its
 * expiry.
 */
package com.jaldetor.lib.rfid.timer;

public interface Scheduler {

    void schedule(int timer);
    void cancel();
    void onTimeout();

}
