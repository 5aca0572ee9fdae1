package com.jaldetor.lib.rfid.timer;

/**
 * Timer 설정을 위한 인터페이스
 */
public interface TimerControl {
    /**
     * 타이머를 설정한다.
     * @param delay 딜레이 (밀리초)
     */
    void schedule(int delay);

    /**
     * 타이머를 해제한다.
     */
    void cancel();

    /**
     * 타이머가 만료되었을 때 호출된다.
     */
    void onTimeout();
}
