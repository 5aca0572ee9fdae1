/*
 * Robolectric shadow for UsbManager with no permission dialog. requestPermission grants the device
 * and at once sends the caller's PendingIntent carrying EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED
 * set to true. A receiver of that intent proceeds just as after the user accepts.
 */
package com.jaldetor.lib.remote.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The host's part where Robolectric's UsbManager shadow has no permission dialog: a permission
 * request is granted at once and answered through the app's PendingIntent, as the system does
 * when the user accepts.
 */
@Implements(UsbManager.class)
public class UsbHostManager extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Granted before the intent is sent, so hasPermission is already true when the receiver
        // handles it.
        grantPermission(device);
        try {
            // The intent is sent on the calling thread and carries both extras a receiver reads.
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent becomes an unchecked exception thrown to whoever called
            // requestPermission.
            throw new IllegalStateException(e);
        }
    }
}
