/*
 * On first use SQLiteOpenHelper calls onCreate, which builds the table and its single row. Every
 * updater then rewrites one column of that row through updateRunState. The values are plain
 * integers with no check, so any int is stored as given.
 */
package com.jaldetor.lib.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaldetor.lib.util.LogUtil;

/**
 * Local store of the reader's and scanner's run state: one row whose columns Reader and Scanner
 * set to 1 on start and 0 on stop. The first columns follow the order RemoteStateObserver reads
 * (barcode_run_state at 1, rfid_run_state at 2).
 */
public class LocalStateDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "LocalStateDBHelper";
    private static final boolean D = true;

    private static final String DATABASE_NAME = "local_state.db";
    /**
     * Raising this runs onUpgrade, which drops the table and starts again from the all-zero row,
     * so stored states are lost.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "run_state";
    public static final String COLUMN_BARCODE_RUN_STATE = "barcode_run_state";
    public static final String COLUMN_RFID_RUN_STATE = "rfid_run_state";
    public static final String COLUMN_BARCODE_HID_RUN_STATE = "barcode_hid_run_state";
    public static final String COLUMN_RFID_HID_RUN_STATE = "rfid_hid_run_state";

    public LocalStateDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each column defaults to 0, so the new row starts with everything stopped.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
                + COLUMN_BARCODE_RUN_STATE + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_RFID_RUN_STATE + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_BARCODE_HID_RUN_STATE + " INTEGER NOT NULL DEFAULT 0, "
                + COLUMN_RFID_HID_RUN_STATE + " INTEGER NOT NULL DEFAULT 0)");
        // The row every UPDATE targets; without it the updates would change nothing.
        db.execSQL("INSERT INTO " + TABLE_NAME + " (_id) VALUES (1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void updateRfidRunState(int state) {
        updateRunState(COLUMN_RFID_RUN_STATE, state);
    }

    public void updateRfidHidRunState(int state) {
        updateRunState(COLUMN_RFID_HID_RUN_STATE, state);
    }

    public void updateBarcodeRunState(int state) {
        updateRunState(COLUMN_BARCODE_RUN_STATE, state);
    }

    public void updateBarcodeHidRunState(int state) {
        updateRunState(COLUMN_BARCODE_HID_RUN_STATE, state);
    }

    private void updateRunState(String column, int state) {
        LogUtil.log(3, D, TAG, "updateRunState() " + column + "=" + state);
        // The state is bound as a parameter, while the column name is concatenated and comes only
        // from the constants above. getWritableDatabase creates or opens the file on the first
        // call, on the caller's thread.
        getWritableDatabase().execSQL("UPDATE " + TABLE_NAME + " SET " + column + " = ? WHERE _id = 1",
                new Object[] { state });
    }
}
