package com.jaldetor.lib.remote.vendor.wiznet.thread;

/**
 * Adds nothing to Thread, so without a Runnable its run() returns at once.
 */
public class WizIdleThread extends Thread {
}
