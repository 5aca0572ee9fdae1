/*
 * Runs the SDK's RFID walkthrough as a JUnit test method under Robolectric. main hands the
 * module's port to the test through the example.port system property, runs the class with
 * JUnitCore, prints each failure's trace and turns the result into the exit code. The test method
 * calls the reader one step at a time and drives the main looper between steps, so the listener
 * can print events before the next call.
 */
package com.jaldetor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jaldetor.lib.event.DeviceEvent;
import com.jaldetor.lib.event.ReaderEventListener;
import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.stubs.rfid.RfidModuleStandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK's short example: an app gets an RFID reader over TCP, starts it, prints the module's
 * version, inventories for a moment printing each tag event, reads one tag's user memory, then
 * stops and destroys the reader.
 *
 * main() starts the RFID module stand-in with the tags given as arguments and runs the app once
 * under Robolectric, which hosts it as Android would (Robolectric hosts code through a JUnit
 * runner; this class is run from main() only and is no test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RfidExample {

    public static void main(String[] args) throws Exception {
        RfidModuleStandIn module = RfidModuleStandIn.fromArgs(args);
        // The port goes through a system property because JUnitCore creates the test class itself
        // and no argument reaches it; the module is already listening before the run starts.
        System.setProperty("example.port", String.valueOf(module.listen(0)));
        // JUnitCore collects failures into the Result instead of throwing, so the module is closed
        // and an exit code set even when the example fails.
        Result result = new JUnitCore().run(RfidExample.class);
        result.getFailures().forEach(f -> System.out.println("example failed: " + f.getTrace()));
        module.close();
        // Exit code 0 on success and 1 on any failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void app() {
        Context context = RuntimeEnvironment.getApplication();
        // Integer.getInteger gives null when the property is not set, and unboxing that into int
        // throws NullPointerException, so app() works only when started through main.
        int port = Integer.getInteger("example.port");

        Reader reader = Reader.getReader(context, "127.0.0.1", port, false);
        // Only reader events and device state changes are printed; the remote key and setting
        // callbacks are left empty.
        reader.setEventListener(new ReaderEventListener() {
            @Override
            public void onReaderEvent(int event, int result, String data) {
                System.out.println("event " + event + " result " + result + (data != null ? " data " + data : ""));
            }

            @Override
            public void onReaderRemoteKeyEvent(int source, int key) {
            }

            @Override
            public void onReaderRemoteSettingChanged(int settingType, Object settings) {
            }

            @Override
            public void onReaderDeviceStateChanged(DeviceEvent state) {
                System.out.println("device " + state);
            }
        });

        // On failure the method returns before any inventory starts.
        if (!reader.start()) {
            System.out.println("The reader did not start.");
            return;
        }
        System.out.println("RFID version: " + reader.getRFIDVersion());

        System.out.println("startInventory: " + reader.startInventory());
        // Each reader call is followed by a wait on the looper, so its events are printed before
        // the next call.
        runEvents(300);
        System.out.println("stopOperation: " + reader.stopOperation());
        runEvents(300);

        // Bank 3 (user memory), from word 0, 4 words.
        System.out.println("read: " + reader.read(3, 0, 4));
        runEvents(500);

        System.out.println("stop: " + reader.stop());
        reader.destroy();
    }

    /** The app's main thread: deliver the reader's events for a while. */
    private static void runEvents(long millis) {
        // Advances the looper clock 10 ms at a time and sleeps 10 ms of real time each round, so
        // work posted from other threads has time to arrive; 300 ms means 30 rounds.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        }
    }
}
