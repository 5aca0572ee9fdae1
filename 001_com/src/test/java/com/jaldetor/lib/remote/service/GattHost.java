/*
 * Plays the host's side of a BLE link for the SDK under Robolectric. The constructor builds a
 * primary service holding read characteristics with the handheld's identity strings, a notify
 * characteristic with its client config descriptor, and a write characteristic. attach waits for
 * the SDK's connectGatt, installs the service on the newest BluetoothGatt shadow, wraps the SDK's
 * callback and reports the connection up. Each write the SDK makes is confirmed on the single
 * gatt-host thread. forward then feeds the bytes to the handheld, and deliver returns every answer
 * as a notification.
 */
package com.jaldetor.lib.remote.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.jaldetor.lib.remote.type.ServiceUuids;
import com.jaldetor.stubs.remote.RemoteHandheld;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The host's part of a BLE link under Robolectric: the remote handheld's GATT service (its
 * information characteristics, notify and write characteristics) on Robolectric's GATT shadow.
 * Bytes the SDK writes go to the handheld stand-in; its answers come back as notifications.
 */
final class GattHost {
    private final RemoteHandheld handheld;
    private final BluetoothGattService service;
    /**
     * Kept so deliver can set answers on it and pass it to onCharacteristicChanged; it is also
     * deliver's lock.
     */
    private final BluetoothGattCharacteristic notify;
    /**
     * Bytes already written but not yet consumed by handheld.receive; they are carried to the next
     * write so a packet split across writes is parsed whole.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Set by attach and null before it; deliver passes it with every notification.
     */
    private BluetoothGatt gatt;
    /**
     * The SDK's own callback, captured in attach; the wrapper forwards to it.
     */
    private BluetoothGattCallback sdk;
    /**
     * One thread keeps confirmations and notifications in write order; it is a daemon so it cannot
     * keep the JVM running.
     */
    private final ExecutorService stack = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gatt-host");
        t.setDaemon(true);
        return t;
    });

    GattHost(RemoteHandheld handheld) {
        this.handheld = handheld;
        service = new BluetoothGattService(ServiceUuids.SERIAL_PORT_PROFILE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readable(ServiceUuids.DEVICE_NAME_CHARACTERISTIC_UUID, handheld.deviceName);
        readable(ServiceUuids.VENDOR_CHARACTERISTIC_UUID, handheld.vendor);
        readable(ServiceUuids.MODEL_CHARACTERISTIC_UUID, handheld.model);
        readable(ServiceUuids.HARDWARE_CHARACTERISTIC_UUID, handheld.hardware);
        readable(ServiceUuids.SOFTWARE_CHARACTERISTIC_UUID, handheld.software);
        readable(ServiceUuids.BARCODE_MODULE_CHARACTERISTIC_UUID, handheld.barcodeModule);
        readable(ServiceUuids.RFID_MODULE_CHARACTERISTIC_UUID, handheld.rfidModule);
        // The notify characteristic carries the client config descriptor, which the SDK writes to
        // turn notifications on.
        notify = new BluetoothGattCharacteristic(ServiceUuids.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(ServiceUuids.CLIENT_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(ServiceUuids.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /**
     * The value is stored as UTF-8 bytes; a null string would throw at getBytes.
     */
    private void readable(UUID uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value.getBytes(StandardCharsets.UTF_8));
        service.addCharacteristic(c);
    }

    /** Waits for the SDK's connectGatt to the device, then reports the link up. */
    boolean attach(BluetoothDevice device, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 10 ms for up to timeoutMs; on timeout it returns false and changes nothing
        // on the shadow.
        while (shadowOf(device).getBluetoothGatts().isEmpty()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last BluetoothGatt is taken, so a reconnect that opens a new one gets the service
        // rather than an older gatt.
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        // Marks notify as a characteristic the SDK may enable notifications on.
        shadow.allowCharacteristicNotification(notify);
        // Captured before it is replaced, so the wrapper can pass callbacks through.
        sdk = shadow.getGattCallback();
        // Callbacks not overridden here fall to BluetoothGattCallback's empty defaults and never
        // reach the SDK; notifications bypass the wrapper through deliver.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                sdk.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                sdk.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                sdk.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                sdk.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // A Bluetooth stack reports a write after writeCharacteristic has returned, as
                // Robolectric's shadow does not: report it from the host's own thread.
                byte[] written = c.getValue();
                // The writing thread is recorded so the task can wait for it to leave
                // writeCharacteristic; c's value is read first because a later write may replace
                // it before the task runs.
                Thread writer = Thread.currentThread();
                stack.execute(() -> {
                    awaitReturn(writer);
                    // The write confirmation comes first and the handheld's answers after it, in
                    // that order for every write.
                    sdk.onCharacteristicWrite(g, c, status);
                    deliver(forward(written));
                });
            }
        });
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    /**
     * Waits until the writing thread has left writeCharacteristic, and a little more, as a
     * Bluetooth stack takes a connection interval to confirm a write.
     */
    private static void awaitReturn(Thread writer) {
        // Waits at most 1 s: if the writer never leaves writeCharacteristic, the confirmation goes
        // out anyway after the timeout.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end
                && Arrays.stream(writer.getStackTrace()).anyMatch(f -> f.getMethodName().equals("writeCharacteristic"))) {
            Thread.onSpinWait();
        }
        try {
            // The extra 20 ms stands for the connection interval after the writer has returned.
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Example: 3 bytes are left from the last write and 5 arrive, so all holds 8; if receive
     * consumes 6, the last 2 stay pending.
     */
    private synchronized List<byte[]> forward(byte[] written) {
        List<byte[]> answers = new ArrayList<>();
        try {
            pending.write(written);
            byte[] all = pending.toByteArray();
            // receive returns how many bytes of all it consumed; everything it writes to this
            // stream is an answer.
            int used = handheld.receive(all, new OutputStream() {
                @Override
                public void write(int b) {
                    // Each write call becomes one notification, so single-byte writes give
                    // one-byte notifications.
                    answers.add(new byte[] { (byte) b });
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    answers.add(Arrays.copyOfRange(b, off, off + len));
                }
            });
            pending.reset();
            // Only the unconsumed tail, all[used..], is kept.
            pending.write(all, used, all.length - used);
        } catch (java.io.IOException e) {
            // The failure leaves the task on the stack thread, so that write's answers are never
            // delivered.
            throw new IllegalStateException(e);
        }
        return answers;
    }

    private void deliver(List<byte[]> answers) {
        for (byte[] answer : answers) {
            // Setting the value and the callback that reads it happen under one lock on notify, so
            // no other delivery can change the value between them.
            synchronized (notify) {
                notify.setValue(answer);
                sdk.onCharacteristicChanged(gatt, notify);
            }
        }
    }
}
