/*
 * Listens for content changes and, on each change, reads the first row of the remote state
 * provider into a new SensorFlags, then posts it to the handler with the configured what code.
 * When present and nonzero, the barcode and RFID run-state columns set flag1 and flag2. A missing
 * column, an empty cursor or a null cursor leaves those flags at their defaults, and a message is
 * still sent.
 */
package com.jaldetor.lib.observer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.jaldetor.lib.hardware.SensorFlags;
import com.jaldetor.lib.util.LogUtil;

public class RemoteStateObserver extends ContentObserver {

	private static final String LOG_TAG = "RemoteStateObserver";
	private static final boolean LOG_ENABLED = true;

    private static final String REMOTE_STATE_PROVIDER_AUTHORITY = "com.jaldetor.remotemanager.RemoteStateProvider";

    private final Context context;
    private final Handler handler;
    private final int messageWhat;

	public RemoteStateObserver(Context context, Handler handler, int messageWhat) {
		// The handler given to super decides which thread onChange() runs on, and the same handler
		// also receives the result message.
		super(handler);
		
		this.context = context;
        this.handler = handler;
        this.messageWhat = messageWhat;
	}

	@Override
	public void onChange(boolean selfChange) {
		LogUtil.log(0, LOG_ENABLED, LOG_TAG, "onChange() selfChange=" + selfChange);
		super.onChange(selfChange);

        if (this.context == null) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "Context is null!");
            return;
        }

        SensorFlags sensorFlags = new SensorFlags();

        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + REMOTE_STATE_PROVIDER_AUTHORITY);
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (cursor.getColumnIndex("barcode_run_state") >= 0) {
                    // The column's presence is checked by name, but its value is read from the
                    // fixed position 1; the RFID value below is read from position 2.
                    int barcodeScannerState = cursor.getInt(1);
                    LogUtil.log(3, LOG_ENABLED, LOG_TAG, "remote scanner state: " + barcodeScannerState);
                    sensorFlags.flag1 = (barcodeScannerState != 0);
                }
                if (cursor.getColumnIndex("rfid_run_state") >= 0) {
                    int RFIDReaderState = cursor.getInt(2);
                    LogUtil.log(3, LOG_ENABLED, LOG_TAG, "remote reader state: " + RFIDReaderState);
                    sensorFlags.flag2 = (RFIDReaderState != 0);
                }
            } else {
                LogUtil.log(3, LOG_ENABLED, LOG_TAG, "Failed to move cursor to first!");
            }
            cursor.close();
        } else {
            LogUtil.log(3, LOG_ENABLED, LOG_TAG, "Cursor is null!");
        }

        if (handler != null) {
            // The flags travel as the message's obj, and a new SensorFlags instance is built for
            // each change.
            handler.obtainMessage(messageWhat, sensorFlags).sendToTarget();
        } else {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "Handler is null!");
        }
	}
}
