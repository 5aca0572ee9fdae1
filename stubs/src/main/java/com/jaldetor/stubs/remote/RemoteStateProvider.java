package com.jaldetor.stubs.remote;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the remote manager app's state provider (another app, authority
 * com.jaldetor.remotemanager.RemoteStateProvider): one row with the run states of the remote
 * scanner and reader. setState changes them and notifies the provider's observers.
 */
public class RemoteStateProvider extends ContentProvider {
    public static final String AUTHORITY = "com.jaldetor.remotemanager.RemoteStateProvider";

    private int barcodeRunState = 0;
    private int rfidRunState = 0;

    public void setState(int barcodeRunState, int rfidRunState) {
        this.barcodeRunState = barcodeRunState;
        this.rfidRunState = rfidRunState;
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY), null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "barcode_run_state", "rfid_run_state" });
        cursor.addRow(new Object[] { 1, barcodeRunState, rfidRunState });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
