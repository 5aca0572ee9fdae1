/*
 * Runs reader command sequences for one vendor's sensor tags and returns 0 or the first nonzero
 * reader code; data read from the tag is not returned here. The read methods narrow inventory to
 * the tag with the given EPC through a selection mask, set the inventory selection target to 2,
 * and then issue a memory read or a sensor command. Reader calls that return -4 are retried up to
 * RETRY_LIMIT times, with a sleep before each attempt. readSensorData also turns on the continuous
 * carrier and leaves it on; SensorReader.finalizeSensorAccess turns it off.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.emmicro;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.DeviceUtil2;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

public class EmmicroReader {
    private static final String TAG = "EmmicroReader";
    private static final boolean DEBUG = true;

    private static final int RETRY_LIMIT = 50;

    private final Reader reader;

    public EmmicroReader(Reader reader) {
        if (reader == null) {
            throw new NullPointerException();
        }

        this.reader = reader;
    }

    public void selectSensor() {
        LogUtil.log(1, DEBUG, TAG, "selectSensor()");

        SelectionCriterias selection = EmmicroTag.getTagSelect();
        reader.setSelectionMask(selection);
        reader.setInventorySelectionTarget(2);
    }

    public int readSensorModelSerialNumber(String epc) {
        LogUtil.log(3, DEBUG, TAG, "readSensorModelSerialNumber() epc=" + epc);

        SelectionCriterias selection = new SelectionCriterias();

        // The mask length is four times the EPC string's length, so 96 for a 24-character EPC. A
        // null epc throws here, and the makeCriteria result is only logged before the mask is
        // applied.
        int result = selection.makeCriteria(4, 1, epc, 0x10, epc.length() * 4, 0);
        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + result);

        // retry counts down from 50 and the loop stops when it reaches 0, so at most 50 attempts
        // run.
        int retry = RETRY_LIMIT;

        // retry while the reader returns -4, at most RETRY_LIMIT times
        do {
            SysUtil2.sleep(10);
            result = reader.setSelectionMask(selection);
        } while (result == -4 && --retry > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        // Same selection target that selectSensor uses.
        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        retry = RETRY_LIMIT;

        do {
            SysUtil2.sleep(10);
            result = reader.read(2, 3, 3);
        } while (result == -4 && --retry > 0);

        // Both paths return result, which is 0 here on success.
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to read model and serial number from TID memory! (" + result  + ")");
            return result;
        }

        return result;
    }

    public int readSensorCalibrationData(String epc) {
        LogUtil.log(3, DEBUG, TAG, "readSensorCalibrationData() epc=" + epc);

        SelectionCriterias selection = new SelectionCriterias();

        // Same selection steps as readSensorModelSerialNumber; only the read arguments differ.
        int result = selection.makeCriteria(4, 1, epc, 0x10, epc.length() * 4, 0);
        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + result);

        int retry = RETRY_LIMIT;

        do {
            SysUtil2.sleep(10);
            result = reader.setSelectionMask(selection);
        } while (result == -4 && --retry > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        retry = RETRY_LIMIT;

        do {
            SysUtil2.sleep(10);
            result = reader.read(2, 13, 1);
        } while (result == -4 && --retry > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to read model and serial number from TID memory! (" + result  + ")");
            return result;
        }

        return result;
    }

    public int readSensorData(String epc) {
        LogUtil.log(1, DEBUG, TAG, "readSensorData() epc=" + epc);

        int result;
        int retry;

        retry = RETRY_LIMIT;

        do {
            SysUtil2.sleep(10);
            // Once this succeeds, the carrier stays on through every later return in this method.
            result = reader.Rfmicron_enableContinuousCarrier(true);
        } while (result == -4 && --retry > 0);

        if (result != 0) {
            LogUtil.log(1, DEBUG, TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
            return result;
        }

        SelectionCriterias selection = new SelectionCriterias();

        result = selection.makeCriteria(4, 1, epc, 0x10, epc.length() * 4, 0);
        LogUtil.log(1, DEBUG, TAG, "makeCriteria() result=" + result);

        retry = RETRY_LIMIT;

        do {
            SysUtil2.sleep(10);
            result = reader.setSelectionMask(selection);
        } while (result == -4 && --retry > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        // Any value other than 0 or 1 is treated as an error code and returned as is, for example
        // -1.
        int mask = reader.getSelectionMaskState();
        if (mask != 1 && mask != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to get selection mask state! (" + mask + ")");
            return mask;
        }

        // the mask is switched on for this read only when it was off
        boolean changedSelectionMask = mask == 0;

        if (changedSelectionMask) {
            result = reader.setSelectionMaskState(1);
            if (result != 0) {
                LogUtil.log(3, DEBUG, TAG, "Failed to set selection mask state! (" + result + ")");
                return result;
            }
        }

        // One retry budget serves whichever of the two read paths runs.
        retry = RETRY_LIMIT;
        
        // Devices that support the dedicated sensor command use it; others fall back to a memory
        // read.
        if (DeviceUtil2.supportsEmmicronSensorCommand()) {
            do {
                SysUtil2.sleep(10);
                result = reader.Emmicron_getSensorData();
            } while (result == -4 && --retry > 0);
        }
        else {
            do {
                SysUtil2.sleep(10);
                result = reader.read(3, 0x100, 2);
            } while (result == -4 && --retry > 0);
        }

        // A failed read is only logged here so that the mask-state restore below still runs.
        if (result != 0) {
            LogUtil.log(1, DEBUG, TAG, "Failed to read sensor code! (" + result + ")");
        }

        // The restore's own result is ignored, so the caller receives the read's code.
        if (changedSelectionMask) {
            reader.setSelectionMaskState(0);
        }

        return result;
    }

}
