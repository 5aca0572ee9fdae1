/*
 * Accesses Farsense sensor tags through a shared Reader. selectSensor sets a mask matching every
 * Farsense EPC with selection target 2 for inventory. readSensorCode and triggerPtlIndicator
 * address one tag by its EPC in a fixed order: switch the continuous carrier on, set a mask built
 * from the EPC, set target 2, then read or write the model's words. The carrier, mask and read or
 * write calls are retried while they return -4, and the first nonzero code is returned. After a
 * successful call the carrier stays on and the mask stays set.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.farsense;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

public class FarsenseSensorReader {
    private static final String TAG = "FarsenseReader";
    private static final boolean DEBUG = false;

    /**
     * Cap on calls per retry loop: --retry ends the loop after 50 calls that all return -4.
     */
    private int retryLimit = 50;
    private Reader reader;

    public FarsenseSensorReader(Reader reader) {
        if (reader != null) {
            this.reader = reader;
        } else {
            throw new NullPointerException();
        }
    }

    public void selectSensor() {
        LogUtil.log(1, DEBUG, TAG, "selectSensor()");
        // MODEL_ALL's mask is the shared EPC prefix, so every Farsense tag matches it.
        SelectionCriterias criteria = FarsenseTag.getTagSelect(FarsenseTag.Model.MODEL_ALL);
        reader.setSelectionMask(criteria);
        reader.setInventorySelectionTarget(2);
    }

    public int readSensorCode(String epc, FarsenseTag.Model model) {
        LogUtil.log(1, DEBUG, TAG, "readSensorCode() epc=" + epc + ", model=" + model);
        int retry;
        int result;

        // Rejected before any reader call, so carrier and mask stay unchanged; MODEL_ALL passes
        // and reads with its own pointer and count.
        if (model == FarsenseTag.Model.MODEL_UNKNOWN) {
            return -3;
        }

        // Set rfmicron energizing carrier to true
        retry = retryLimit;
        do {
            SysUtil.sleep(10);
            result = reader.Rfmicron_enableContinuousCarrier(true);
        } while (result == -4 && --retry > 0);

        if (result != 0) {
            LogUtil.log(1, DEBUG, TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
            return result;
        }

        SelectionCriterias criteria = new SelectionCriterias();
        // Mask length is four bits per hex digit, e.g. a 24-digit EPC gives 96. The fourth
        // argument is 16 here, where getTagSelect uses 32.
        result = criteria.makeCriteria(
                4,
                1,
                epc,
                32 - 16,
                epc.length()  * 4,
                0);

        LogUtil.log(1, DEBUG, TAG, "makeCriteria() result=" + result);

        retry = retryLimit;
        do {
            SysUtil.sleep(10);
            result = reader.setSelectionMask(criteria);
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

        retry = retryLimit;
        do {
            SysUtil.sleep(10);
            // Pointer and count come from the model table, e.g. Titan-R reads 1 word at 0x0092.
            // Only a result of 0 counts as success.
            result = reader.read(3, model.getReadWordPointer(), model.getReadWordCount(), reader.getAccessPassword(), true);
        } while (result == -4 && --retry > 0);

        if (result != 0) {
            LogUtil.log(1, DEBUG, TAG, "Failed to read sensor code! (" + result + ")");
        }

        return result;
    }

    public int triggerPtlIndicator(String epc, FarsenseTag.Model model) {
        LogUtil.log(1, DEBUG, TAG, "triggerSensorPtlIndicator() epc=" + epc + ", model=" + model);
        int retry;
        int result;

        // hasWriteData is true only for Stella-R, Kineo-RM and Cyclon-RM, so every other model
        // returns -3 before any reader call.
        if (!model.hasWriteData()) {
            return -3;
        }

        // Set rfmicron energizing carrier to true
        retry = retryLimit;
        do {
            SysUtil.sleep(10);
            result = reader.Rfmicron_enableContinuousCarrier(true);
        } while (result == -4 && --retry > 0);

        if (result != 0) {
            LogUtil.log(1, DEBUG, TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
            return result;
        }

        SelectionCriterias criteria = new SelectionCriterias();
        result = criteria.makeCriteria(
                4,
                1,
                epc,
                32 - 16,
                epc.length()  * 4,
                0);

        LogUtil.log(1, DEBUG, TAG, "makeCriteria() result=" + result);

        retry = retryLimit;
        do {
            SysUtil.sleep(10);
            result = reader.setSelectionMask(criteria);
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

        retry = retryLimit;
        do {
            SysUtil.sleep(10);
            // All three models that pass the check write "AAAA" at word 0x0091.
            result = reader.write(3, model.getWriteWordPointer(), model.getWriteData(), reader.getAccessPassword(), true);
        } while (result == -4 && --retry > 0);

        if (result != 0) {
            LogUtil.log(1, DEBUG, TAG, "Failed to read sensor code! (" + result + ")");
        }

        return result;
    }
}
