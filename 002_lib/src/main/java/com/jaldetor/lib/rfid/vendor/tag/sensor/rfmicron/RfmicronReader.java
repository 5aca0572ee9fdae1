/*
 * Reads values from sensor tags through a Reader. Each read builds a selection mask from a model
 * prefix plus the tag's EPC, applies it with inventory selection target 2, and then reads a fixed
 * bank, word offset and word count. enable(true) snapshots the reader's settings and switches to
 * session 0 settings, and enable(false) writes the snapshot back, so reads are meant to run
 * between the two calls. Each reader call marked below is retried after a 10 ms sleep while it
 * returns -4. Methods return the reader's status code, or -3 for a model they do not handle.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron.RfmicronTag.Model;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

public class RfmicronReader {
    private static final String TAG = "RfmicronReader";
    private static final boolean DEBUG = false;

    /**
     * Maximum attempts per retried reader call. With a 10 ms sleep before each attempt, 50
     * attempts wait at least 500 ms before giving up on -4.
     */
    private int retryCount = 50;

    private Reader reader;

    /**
     * Snapshot written by backupSettings and put back by restoreSettings. The boolean fields hold
     * the reader's 1/0 flags as true/false.
     */
    private SelectionCriterias savedSelectionMask;
    private int savedSession;
    private int savedInventorySessionTarget;
    private int savedInventorySelectionTarget;
    private boolean savedToggle = false;
    private boolean savedRssiReportState = false;
    private boolean savedSelectionMaskState = false;

    /**
     * True between enable(true) and enable(false). It stops a second enable(true) from overwriting
     * the snapshot with settings that are already changed.
     */
    private boolean enabled = false;

    /**
     * Fails at construction on a null reader rather than on the first reader call.
     */
    public RfmicronReader(Reader reader) {
        if (reader == null) {
            throw new NullPointerException();
        }

        this.reader = reader;
    }

    /**
     * Captures the selection mask, the session, both targets, and the mask, toggle and RSSI-report
     * flags. A flag value other than 1 is stored as false and is restored as 0.
     */
    private void backupSettings() {
        LogUtil.log(3, DEBUG, TAG, "backupSettings()");

        savedSelectionMask = reader.getSelectionMask();
        savedSession = reader.getSession();
        savedInventorySessionTarget = reader.getInventorySessionTarget();
        savedInventorySelectionTarget = reader.getInventorySelectionTarget();
        savedSelectionMaskState = (reader.getSelectionMaskState() == 1) ? true : false;
        savedToggle = (reader.getToggle() == 1) ? true : false;
        savedRssiReportState = (reader.getInventoryRssiReportState() == 1) ? true : false;
    }

    private void restoreSettings() {
        LogUtil.log(3, DEBUG, TAG, "restoreSettings()");

        // A null or empty saved mask is restored by removing the mask rather than by setting an
        // empty one.
        if (savedSelectionMask == null || savedSelectionMask.size() == 0) {
            reader.removeSelectionMask();
        } else {
            reader.setSelectionMask(savedSelectionMask);
        }

        reader.setSession(savedSession);
        reader.setInventorySessionTarget(savedInventorySessionTarget);
        reader.setInventorySelectionTarget(savedInventorySelectionTarget);
        reader.setSelectionMaskState(savedSelectionMaskState ? 1 : 0);
        reader.setToggle(savedToggle ? 1 : 0);
        reader.setInventoryRssiReportState(savedRssiReportState ? 1 : 0);
    }


    /**
     * Acts only on a change of state: enable(true) while already enabled, or enable(false) while
     * disabled, does nothing.
     */
    public void enable(boolean enabled) {
        LogUtil.log(3, DEBUG, TAG, "enable() enabled=" + enabled);

        if (enabled && !this.enabled) {
            backupSettings();

            // Only these five settings change here. The read methods later replace the mask and
            // the selection target, and restoreSettings also puts those back.
            reader.setSession(0);
            reader.setInventorySessionTarget(0);
            reader.setInventorySelectionTarget(0);
            reader.setSelectionMaskState(1);
            reader.setToggle(1);

            this.enabled = true;
        } else if (!enabled && this.enabled) {
            restoreSettings();
            this.enabled = false;
        }
    }

    /**
     * Masks the inventory to any tag matching the shared prefix from getTagSelect(MODEL_ALL), with
     * no EPC criterion. Unlike the read methods, it does not retry on -4 and ignores the status
     * codes.
     */
    public void selectSensor() {
        LogUtil.log(3, DEBUG, TAG, "selectSensor()");

        SelectionCriterias mask = RfmicronTag.getTagSelect(Model.MODEL_ALL);
        reader.setSelectionMask(mask);
        reader.setInventorySelectionTarget(2);
    }

    /**
     * Selects the one tag with the given EPC and reads 5 words from bank 2 at word offset 1, which
     * the failure log calls TID memory. The returned value is the status of that read.
     */
    public int readSensorModelNumber(String tag) {
        LogUtil.log(3, DEBUG, TAG, "readSensorModelNumber() epc=" + tag);

        int result = -1;
        int count = 0;

        SelectionCriterias mask = RfmicronTag.getTagSelect(Model.MODEL_ALL);
        // Adds a criterion for the EPC hex string at four bits per hex digit, so a 24-digit EPC
        // gives 96 bits. The returned code is only logged, because the next call overwrites
        // result.
        result = mask.makeCriteria(
                4,
                1,
                tag,
                16,
                tag.length() * 4,
                0);

        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + result);

        count = retryCount;
        // Retries only on -4. count starts at 50 and the loop stops when --count reaches 0, so
        // there are at most 50 attempts; any other code, success or failure, ends the loop at
        // once.
        do {
            SysUtil.sleep(10);
            result = reader.setSelectionMask(mask);
        } while (result == -4 && --count > 0);

        // The read runs only after this tag's mask has been applied.
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        // Set without retry, so a -4 here is returned like any other failure.
        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        count = retryCount;
        do {
            SysUtil.sleep(10);
            result = reader.read(2, 1, 5, reader.getAccessPassword(), true);
        } while (result == -4 && --count > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to read model number from TID memory! (" + result + ")");
        }

        return result;
    }

    /**
     * Uses the same selection steps as readSensorModelNumber but with the model's own prefix, then
     * reads one word: bank 3 offset 11 for 401, bank 0 offset 11 for 402, and bank 0 offset 12 for
     * 403. model must be non-null because its name is logged first.
     */
    public int readSensorCode(String epc, Model model) {
        LogUtil.log(3, DEBUG, TAG, "readSensorCode() epc=" + epc + ", model=" + model.name());

        int result = -1;
        int count = 0;

        SelectionCriterias mask = RfmicronTag.getTagSelect(model);
        result = mask.makeCriteria(
                4,
                1,
                epc,
                16,
                epc.length() * 4,
                0);

        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + result);

        count = retryCount;
        do {
            SysUtil.sleep(10);
            result = reader.setSelectionMask(mask);
        } while (result == -4 && --count > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        int selectedBank = 0;
        int selectedOffset = 0;
        int selectedWordCount = 1;

        // Other models are rejected only after the mask and target have been applied, so the -3
        // return leaves the reader with those settings.
        if (model == Model.MODEL_401) {
            selectedBank = 3;
            selectedOffset = 11;
        } else if (model == Model.MODEL_402) {
            selectedBank = 0;
            selectedOffset = 11;
        } else if (model == Model.MODEL_403) {
            selectedBank = 0;
            selectedOffset = 12;
        } else {
            LogUtil.log(3, DEBUG, TAG, "Unsupported model type!");
            return -3;
        }

        count = retryCount;
        do {
            SysUtil.sleep(10);
            result = reader.read(selectedBank, selectedOffset, selectedWordCount, reader.getAccessPassword(), true);
        } while (result == -4 && --count > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to read sensor code! (" + result + ")");
        }

        return result;
    }

    /**
     * Enables the reader's continuous carrier first, then selects the tag by its EPC and by an
     * RSSI-code criterion. It reads one word: bank 3 offset 9 for 401, or bank 0 offset 13 for 402
     * and 403.
     */
    public int readSensorRssiCode(String epc, Model model) {
        LogUtil.log(3, DEBUG, TAG, "readSensorRssiCode() epc=" + epc + ", model=" + model.name());

        int result = -1;
        int count = 0;

        count = retryCount;
        do {
            SysUtil.sleep(10);
            // If the carrier cannot be enabled, the method returns before touching the mask.
            result = reader.Rfmicron_enableContinuousCarrier(true);
        } while (result == -4 && --count > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
            return result;
        }

        SelectionCriterias mask = RfmicronTag.getTagSelect(model);
        result = mask.makeCriteria(
                4,
                1,
                epc,
                16,
                epc.length() * 4,
                0);

        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + result);

        // With sensor true and code 0 the criterion value is 0x20, sent as "20". Appending it
        // makes the applied mask carry both the EPC criterion and this one.
        SelectionCriterias sensorMask = RfmicronTag.getTagRssiCodeSelect(model, true, 0);
        mask.addAll(sensorMask);

        count = retryCount;
        do {
            SysUtil.sleep(10);
            result = reader.setSelectionMask(mask);
        } while (result == -4 && --count > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        int selectedBank = 0;
        int selectedOffset = 0;
        int selectedWordCount = 1;

        // As in readSensorCode, an unsupported model is rejected only after the carrier, mask and
        // target have been set.
        if (model == Model.MODEL_401) {
            selectedBank = 3;
            selectedOffset = 9;
        } else if (model == Model.MODEL_402 || model == Model.MODEL_403) {
            selectedBank = 0;
            selectedOffset = 13;
        } else {
            LogUtil.log(3, DEBUG, TAG, "Unsupported model type!");
            return -3;
        }

        count = retryCount;
        do {
            SysUtil.sleep(10);
            result = reader.read(selectedBank, selectedOffset, selectedWordCount, reader.getAccessPassword(), true);
        } while (result == -4 && --count > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to read rssi code! (" + result + ")");
        }

        return result;
    }

    public int readSensorTemperatureCode(String epc, Model model) {
        LogUtil.log(3, DEBUG, TAG, "readSensorTemperatureCode() epc=" + epc + ", model=" + model.name());

        // The model is checked before any reader call, so other models return -3 and leave the
        // reader untouched.
        if (model != Model.MODEL_403) {
            return -3;
        }

        int result = -1;
        int count = 0;

        count = retryCount;
        do {
            SysUtil.sleep(10);
            result = reader.Rfmicron_enableContinuousCarrier(true);
        } while (result == -4 && --count > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
            return result;
        }

        SelectionCriterias mask = RfmicronTag.getTagSelect(model);
        result = mask.makeCriteria(
                4,
                1,
                epc,
                16,
                epc.length() * 4,
                0);

        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + result);

        // The model check above guarantees MODEL_403, for which this builder returns a mask rather
        // than null before addAll.
        SelectionCriterias sensorMask = RfmicronTag.getTagTemperatureCodeSelect(model);
        mask.addAll(sensorMask);

        count = retryCount;
        do {
            SysUtil.sleep(10);
            result = reader.setSelectionMask(mask);
        } while (result == -4 && --count > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        // The temperature code is one word in bank 0 at word offset 14.
        int selectedBank = 0;
        int selectedOffset = 14;
        int selectedWordCount = 1;

        count = retryCount;
        do {
            SysUtil.sleep(10);
            result = reader.read(selectedBank, selectedOffset, selectedWordCount, reader.getAccessPassword(), true);
        } while (result == -4 && --count > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to read temperature code! (" + result + ")");
        }

        return result;
    }

    /**
     * Accepts only MODEL_403. Unlike the code reads, it neither enables the carrier nor adds a
     * sensor criterion; it selects by EPC and reads 4 words from bank 3 at word offset 8.
     */
    public int readSensorTemperatureCalibrationData(String epc, Model model) {
        LogUtil.log(3, DEBUG, TAG, "readSensorTemperatureCalibrationData() epc=" + epc + ", model=" + model.name());

        if (model != Model.MODEL_403) {
            return -3;
        }

        int result = -1;
        int count = 0;

        SelectionCriterias mask = RfmicronTag.getTagSelect(model);
        result = mask.makeCriteria(
                4,
                1,
                epc,
                16,
                epc.length() * 4,
                0);

        LogUtil.log(3, DEBUG, TAG, "makeCriteria() result=" + result);

        count = retryCount;
        do {
            SysUtil.sleep(10);
            result = reader.setSelectionMask(mask);
        } while (result == -4 && --count > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set selection mask! (" + result + ")");
            return result;
        }

        result = reader.setInventorySelectionTarget(2);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set invenotry selection target! (" + result + ")");
            return result;
        }

        count = retryCount;
        do {
            SysUtil.sleep(10);
            result = reader.read(3, 8, 4, reader.getAccessPassword(), true);
        } while (result == -4 && --count > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to read temperature calibration code! (" + result + ")");
        }

        return result;
    }

}
