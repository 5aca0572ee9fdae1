/*
 * Drives a foundation Reader through the steps for talking to one Farsense sensor tag. It turns on
 * the continuous carrier, sets a selection mask built from the tag's full EPC and sets inventory
 * selection target 2. It then either reads the model's sensor words or writes the model's data
 * word, with per-model addresses and data taken from FarsenseTag.Model. selectSensor instead
 * applies the all-models mask from FarsenseTag.getTagSelect. Busy results of -4 are retried, and
 * any other nonzero result stops the sequence and is returned to the caller.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.farsense;

import android.support.annotation.NonNull;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

/**
 * THe helper class for Farsense reader
 */
public class FarsenseReader {
    private static final String TAG = "FarsenseReader";          //!< The debug TAG
    private static final boolean DEBUG = true;                   //!< Enable debug

    /**
     * Attempt limit for each busy-retry loop; with the 10 ms sleep before every attempt, one loop
     * sleeps at most about 500 ms before giving up with -4.
     */
    private static final int MAX_RETRIES = 50;

    /**
     * Used by every method; each operation rewrites its selection mask and target, so a later call
     * replaces what an earlier one set.
     */
    private final Reader reader;

    /**
     * Constructor for making FarsenseReader instance with foundation reader
     *
     * @param reader The foundation reader
     */
    public FarsenseReader(@NonNull Reader reader) {
        // The explicit check backs up the @NonNull annotation, which is not enforced at runtime.
        if (reader == null) {
            throw new NullPointerException();
        }
        this.reader = reader;
    }

    /**
     * Limits inventories to any Farsense tag by setting the MODEL_ALL mask, whose EPC data is the
     * 18-digit prefix, and then target 2; unlike the per-tag operations it neither retries nor
     * reports a result.
     */
    public void selectSensor() {
        LogUtil.log(1, DEBUG, TAG, "selectSensor()");
        SelectionCriterias tagSelect = FarsenseTag.getTagSelect(FarsenseTag.Model.MODEL_ALL);

        reader.setSelectionMask(tagSelect);
        reader.setInventorySelectionTarget(2);
    }


    /**
     * Read sensor code from the sensor tag
     *
     * @param epc The target EPC code
     * @param model The target tag model
     * @return The result code
     */
    public int readSensorCode(@NonNull String epc, @NonNull FarsenseTag.Model model) {
        LogUtil.log(1, DEBUG, TAG, "readSensorCode() epc=" + epc + ", model=" + model);

        // -3 is this class's own code for a model it cannot handle; no reader call is made in that
        // case.
        if (model == FarsenseTag.Model.MODEL_UNKNOWN) {
            return -3;
        }

        int result;
        int retries = MAX_RETRIES;

        // retry while the reader reports busy (-4)
        do {
            SysUtil2.sleep(10L);
            // The do-while makes at least one attempt and repeats only on -4, so with retries at
            // 50 there are at most 50 attempts, and a final -4 falls through to the check below.
            result = reader.Rfmicron_enableContinuousCarrier(true);
        } while (result == -4 && --retries > 0);

        if (result != 0) {
            LogUtil.log(1, DEBUG, TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
            return result;
        }

        SelectionCriterias criterias = new SelectionCriterias();
        // The criteria match the full EPC passed in, so only that one tag is selected; the length
        // argument is four per hex character, e.g. a 24-digit EPC gives 96.
        result = criterias.makeCriteria(
                4,
                1,
                epc,
                16,
                epc.length() * 4,
                0
        );
        LogUtil.log(1, DEBUG, TAG, "makeCriteria() result=" + result);

        retries = MAX_RETRIES;
        do {
            SysUtil2.sleep(10L);
            result = reader.setSelectionMask(criterias);
        } while (result == -4 && --retries > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        // Target 2 is the same value selectSensor uses.
        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        retries = MAX_RETRIES;
        do {
            SysUtil2.sleep(10L);
            // Reads getReadWordCount words starting at getReadWordPointer; for example Spider-R
            // reads 5 words from 0x100 and X5-R reads 1 word from 0x92.
            result = reader.read(
                    3,
                    model.getReadWordPointer(),
                    model.getReadWordCount()
            );
        } while (result == -4 && --retries > 0);

        if (result != 0) {
            LogUtil.log(1, DEBUG, TAG, "Failed to read sensor code! (" + result + ")");
        }
        // 0 means the read succeeded; any other value is the last code from the reader or the
        // retry loop.
        return result;
    }

    /**
     * Trigger PTL indicator on the sensor tag
     *
     * @param epc The target EPC code
     * @param model The target tag model
     * @return The result code
     */
    public int triggerSensorPtlIndicator(@NonNull String epc, @NonNull FarsenseTag.Model model) {
        LogUtil.log(1, DEBUG, TAG, "triggerSensorPtlIndicator() epc=" + epc + ", model=" + model);

        // Only models with both a nonzero write pointer and write data pass; all others get -3
        // before the carrier is touched.
        if (!model.isWritable()) {
            return -3;
        }


        int result;

        int retries = MAX_RETRIES;
        do {
            SysUtil2.sleep(10L);
            result = reader.Rfmicron_enableContinuousCarrier(true);
        } while (result == -4 && --retries > 0);

        if (result != 0) {
            LogUtil.log(1, DEBUG, TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
            return result;
        }

        SelectionCriterias criterias = new SelectionCriterias();
        result = criterias.makeCriteria(
                4,
                1,
                epc,
                16,
                epc.length() * 4,
                0
        );
        LogUtil.log(1, DEBUG, TAG, "makeCriteria() result=" + result);

        retries = MAX_RETRIES;
        do {
            SysUtil2.sleep(10L);
            result = reader.setSelectionMask(criterias);
        } while (result == -4 && --retries > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        retries = MAX_RETRIES;
        do {
            SysUtil2.sleep(10L);
            // Writes the model's fixed data, "AAAA" at word 0x91 for the three writable models, to
            // the tag selected by its EPC.
            result = reader.write(
                    3,
                    model.getWriteWordPointer(),
                    model.getWriteData()
            );
        } while (result == -4 && --retries > 0);

        if (result != 0) {
            LogUtil.log(1, DEBUG, TAG, "Failed to read sensor code! (" + result + ")");
        }
        return result;
    }

}
