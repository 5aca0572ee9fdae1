/*
 * Wraps a Reader so that sensor tags from one vendor at a time can be selected, read or triggered.
 * enable(true) saves the reader's mask, session, targets and on/off flags into the fields below
 * and applies fixed sensor settings; enable(false) writes the saved values back. setSensorVendor
 * must run before selectSensor or any vendor-specific call, because it creates the single vendor
 * reader those calls forward to. finalizeSensorAccess ends an access by switching the continuous
 * carrier off and resetting the selection target.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.tag.sensor.farsense.FarsenseSensorReader;
import com.jaldetor.lib.rfid.vendor.tag.sensor.farsense.FarsenseTag;
import com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron.RfmicronReader;
import com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron.RfmicronTag;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.util.SysUtil;

public class SensorReader {
    private static final String TAG = "FarsenseReader";
    private static final boolean DEBUG = false;

    /**
     * Attempt cap for the -4 retry loop in finalizeSensorAccess: the loop stops once --retry
     * reaches 0, so at most 50 calls are made.
     */
    private final int retryLimit = 50;
    private Reader reader;
    /**
     * At most one of these two vendor readers is non-null at a time; setSensorVendor sets one and
     * clears the other.
     */
    private RfmicronReader rfmicronReader;
    private FarsenseSensorReader farsenseReader;
    /**
     * Settings saved by backupSettings and written back by restoreSettings; they only hold
     * meaningful values while enabled is true.
     */
    private SelectionCriterias selectionMask;
    private int session;
    private int inventorySessionTarget;
    private int inventorySelectionTarget;
    private boolean toggle = false;
    private boolean inventoryRssiReportState = false;
    private boolean selectionMaskState = false;
    private boolean enabled = false;

    public SensorReader(Reader reader) {
        if (reader != null) {
            this.reader = reader;
        } else {
            throw new NullPointerException();
        }
    }

    private void backupSettings() {
        LogUtil.log(3, DEBUG, TAG, "backupSettings()");

        selectionMask = reader.getSelectionMask();
        session = reader.getSession();
        inventorySessionTarget = reader.getInventorySessionTarget();
        inventorySelectionTarget = reader.getInventorySelectionTarget();

        // Only a reported value of 1 counts as on; any other value, say 2, is saved as false and
        // later restored as 0.
        if (reader.getSelectionMaskState() == 1) {
            selectionMaskState = true;
        } else {
            selectionMaskState = false;
        }

        if (reader.getToggle() == 1) {
            toggle = true;
        } else {
            toggle = false;
        }

        if (reader.getInventoryRssiReportState() == 1) {
            inventoryRssiReportState = true;
        } else {
            inventoryRssiReportState = false;
        }
    }

    private void restoreSettings() {
        LogUtil.log(3, DEBUG, TAG, "restoreSettings()");

        // A null or empty saved mask means none was set, so the mask is removed rather than set to
        // an empty criteria list.
        if (selectionMask != null && selectionMask.size() != 0) {
            reader.setSelectionMask(selectionMask);
        } else {
            reader.removeSelectionMask();
        }

        reader.setSession(session);
        reader.setInventorySessionTarget(inventorySessionTarget);
        reader.setInventorySelectionTarget(inventorySelectionTarget);
        reader.setSelectionMaskState((selectionMaskState) ? 1 : 0);
        reader.setToggle((toggle) ? 1 : 0);
        reader.setInventoryRssiReportState((inventoryRssiReportState) ? 1 : 0);
    }

    /**
     * A null vendor throws NullPointerException at the switch itself. Choosing a vendor discards
     * any vendor reader created earlier.
     */
    public void setSensorVendor(SensorVendor vendor) {
        switch (vendor) {
            case RFMICRON:
                rfmicronReader = new RfmicronReader(reader);
                farsenseReader = null;
                break;

            case FARSENSE:
                rfmicronReader = null;
                farsenseReader = new FarsenseSensorReader(reader);
                break;

            default:
                throw new NullPointerException();
        }
    }

    /**
     * Settings are backed up only on the first enable, so the saved values are never overwritten
     * with the sensor settings. Disabling while enabled restores that backup and clears the
     * enabled state; any other call does nothing.
     */
    public void enable(boolean enable) {
        LogUtil.log(3, DEBUG, TAG, "enable() enabled=" + enable);

        if (enable && !enabled) {
            backupSettings();

            // These values stay in force until enable(false). The RSSI report flag is saved and
            // restored but not changed here.
            reader.setSession(0);
            reader.setInventorySessionTarget(0);
            reader.setInventorySelectionTarget(0);

            reader.setSelectionMaskState(1);
            reader.setToggle(1);

            enabled = true;
        } else if (!enable && enabled) {
            restoreSettings();

            enabled = false;
        }
    }

    /**
     * Passing the vendor that setSensorVendor did not set reaches a null field and throws
     * NullPointerException.
     */
    public void selectSensor(SensorVendor vendor) {
        LogUtil.log(3, DEBUG, TAG, "selectSensor() vendor=" + vendor);
        switch (vendor) {
            case RFMICRON:
                rfmicronReader.selectSensor();
                break;

            case FARSENSE:
                farsenseReader.selectSensor();
                break;

            default:
                LogUtil.log(1, DEBUG, TAG, vendor + " is not supported!");
                break;
        }
    }

    /**
     * Clears only the target and mask that selectSensor set; the other settings stay as
     * enable(true) applied them.
     */
    public void unselectSensor() {
        LogUtil.log(3, DEBUG, TAG, "unselectSensor()");
        reader.setInventorySelectionTarget(0);
        reader.removeSelectionMask();
    }

    /**
     * Each Rfmicron call returns the vendor reader's status code unchanged and needs
     * setSensorVendor(RFMICRON) first.
     */
    public int readRfmicronSensorModelNumber(String epc) {
        LogUtil.log(3, DEBUG, TAG, "readRfmicronSensorModelNumber() epc=" + epc);
        return rfmicronReader.readSensorModelNumber(epc);
    }

    public int readRfmicronSensorCode(String epc, RfmicronTag.Model model) {
        // model.name() is evaluated to build the log string even with logging off, so a null model
        // throws here.
        LogUtil.log(3, DEBUG, TAG, "readRfmicronSensorCode() epc=" + epc + ", model=" + model.name());
        return rfmicronReader.readSensorCode(epc, model);
    }

    public int readRfmicronSensorRssiCode(String epc, RfmicronTag.Model model) {
        LogUtil.log(3, DEBUG, TAG, "readRfmicronSensorRssiCode() epc=" + epc + ", model=" + model.name());
        return rfmicronReader.readSensorRssiCode(epc, model);
    }

    public int readRfmicronSensorTemperatureCode(String epc, RfmicronTag.Model model) {
        LogUtil.log(3, DEBUG, TAG, "readRfmicronSensorTemperatureCode() epc=" + epc + ", model=" + model.name());
        return rfmicronReader.readSensorTemperatureCode(epc, model);
    }

    public int readRfmicronSensorTemperatureCalibrationData(String epc, RfmicronTag.Model model) {
        LogUtil.log(3, DEBUG, TAG, "readRfmicronSensorTemperatureCalibrationData() epc=" + epc + ", model=" + model.name());
        return rfmicronReader.readSensorTemperatureCalibrationData(epc, model);
    }

    /**
     * farsenseReader switches the continuous carrier on and leaves it on after a successful call;
     * finalizeSensorAccess switches it off.
     */
    public int readFarsenseSensorData(String epc, FarsenseTag.Model model) {
        LogUtil.log(3, DEBUG, TAG, "readFarsenseSensorData() epc=" + epc + ", model=" + model);
        return farsenseReader.readSensorCode(epc, model);
    }

    public int triggerFarsenseSensorPtlLedIndicator(String epc, FarsenseTag.Model model) {
        LogUtil.log(3, DEBUG, TAG, "triggerFarsenseSensorPtlLedIndicator() epc=" + epc + ", model=" + model);
        return farsenseReader.triggerPtlIndicator(epc, model);
    }

    /**
     * Retries switching the carrier off while the call returns -4, up to 50 calls, then sets the
     * selection target to 0. Returns 0 on success or the first nonzero code; a carrier failure
     * skips the target reset.
     */
    public int finalizeSensorAccess() {
        int retry;
        LogUtil.log(3, DEBUG, TAG, "finalizeSensorAccess()");

        retry = retryLimit;
        int result;
        do {
            SysUtil.sleep(10);
            result = reader.Rfmicron_enableContinuousCarrier(false);
        } while (result == -4 && --retry > 0);

        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");
            return result;
        }

        result = reader.setInventorySelectionTarget(0);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to reset invenotry selection target! (" + result + ")");
        }
        return result;
    }
}
