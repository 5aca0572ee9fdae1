/*
 * Dispatches messages queued to an Android Handler onto a Ro900MiProtocol instance. Code 1 hands a
 * received byte array to handleReceivedData, 2 calls stopOperation, and 3 always raises event 15.
 * Codes 4 to 10 and 200 to 208 each set one state bit through setState2 and raise an event, but
 * only when the protocol's cmdSender is not in state 14. Every notification passes 61440 as its
 * first argument, and other codes are ignored.
 */
package com.jaldetor.lib.rfid.protocol;

import android.os.Handler;
import android.os.Message;

class ReaderHandler extends Handler {

    /**
     * The handler reads this object's cmdSender and calls into it directly, so each dispatched
     * protocol call runs on the thread of this handler's Looper.
     */
    final Ro900MiProtocol protocol;

    /**
     * Relies on Handler's no-argument constructor, which binds to the Looper of the creating
     * thread, so it must be built on a thread that has one.
     */
    ReaderHandler(Ro900MiProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void handleMessage(Message msg) {
        // Read once before the switch so every case tests the same snapshot; codes 1 to 3 do not
        // consult it.
        int cmdState = this.protocol.cmdSender.getState();
        switch (msg.what) {
            case 1:
                // msg.obj must be a byte array, otherwise the cast throws ClassCastException.
                this.protocol.handleReceivedData((byte[]) msg.obj);
                break;
            case 2:
                this.protocol.stopOperation();
                break;
            case 3:
                // Raised regardless of cmdState, unlike the codes below.
                this.protocol.notifyEvent(61440, 15);
                break;
            case 4:
                if (cmdState != 14) {
                    // Codes 4 to 8 set bits 2, 4, 8, 16 and 32 in order, each with its own event
                    // code.
                    this.protocol.setState2(2, 0);
                    this.protocol.notifyEvent(61440, 16);
                }
                break;
            case 5:
                if (cmdState != 14) {
                    this.protocol.setState2(4, 0);
                    this.protocol.notifyEvent(61440, 17);
                }
                break;
            case 6:
                if (cmdState != 14) {
                    this.protocol.setState2(8, 0);
                    this.protocol.notifyEvent(61440, 18);
                }
                break;
            case 7:
                if (cmdState != 14) {
                    this.protocol.setState2(16, 0);
                    this.protocol.notifyEvent(61440, 19);
                }
                break;
            case 8:
                if (cmdState != 14) {
                    this.protocol.setState2(32, 0);
                    this.protocol.notifyEvent(61440, 31);
                }
                break;
            case 9:
                if (cmdState != 14) {
                    // Codes 9 and 10 break the doubling order: 9 sets 128 and 10 sets 64, with
                    // events 46 and 30.
                    this.protocol.setState2(128, 0);
                    this.protocol.notifyEvent(61440, 46);
                }
                break;
            case 10:
                if (cmdState != 14) {
                    this.protocol.setState2(64, 0);
                    this.protocol.notifyEvent(61440, 30);
                }
                break;
            default:
                // Messages 200-208 set their own state bit and all report event 47.
                switch (msg.what) {
                    // Each code sets bit 1 << (what - 183). For example, 203 gives 1 << 20 =
                    // 1048576 and 208 gives 1 << 25 = 33554432.
                    case 200:
                        if (cmdState != 14) {
                            this.protocol.setState2(131072, 0);
                            this.protocol.notifyEvent(61440, 47);
                        }
                        break;
                    case 201:
                        if (cmdState != 14) {
                            this.protocol.setState2(262144, 0);
                            this.protocol.notifyEvent(61440, 47);
                        }
                        break;
                    case 202:
                        if (cmdState != 14) {
                            this.protocol.setState2(524288, 0);
                            this.protocol.notifyEvent(61440, 47);
                        }
                        break;
                    case 203:
                        if (cmdState != 14) {
                            this.protocol.setState2(1048576, 0);
                            this.protocol.notifyEvent(61440, 47);
                        }
                        break;
                    case 204:
                        if (cmdState != 14) {
                            this.protocol.setState2(2097152, 0);
                            this.protocol.notifyEvent(61440, 47);
                        }
                        break;
                    case 205:
                        if (cmdState != 14) {
                            this.protocol.setState2(4194304, 0);
                            this.protocol.notifyEvent(61440, 47);
                        }
                        break;
                    case 206:
                        if (cmdState != 14) {
                            this.protocol.setState2(8388608, 0);
                            this.protocol.notifyEvent(61440, 47);
                        }
                        break;
                    case 207:
                        if (cmdState != 14) {
                            this.protocol.setState2(16777216, 0);
                            this.protocol.notifyEvent(61440, 47);
                        }
                        break;
                    case 208:
                        if (cmdState != 14) {
                            this.protocol.setState2(33554432, 0);
                            this.protocol.notifyEvent(61440, 47);
                        }
                        break;
                    // Any other code, including 0 and 11 to 199, falls through here and has no
                    // effect.
                    default:
                        break;
                }
        }
    }
}
