/*
 * Drives sensor-tag access on a shared Reader and hands vendor-specific commands to one helper
 * chosen by setSensorVendor. enable(true) snapshots the reader's inventory mode, session,
 * selection and filter settings into fields, then applies the sensor inventory configuration;
 * enable(false) writes that snapshot back. selectSensor and the vendor read methods use the
 * matching helper, so setSensorVendor must pick that vendor first or a NullPointerException
 * follows. finalizeSensorAccess switches off the continuous carrier that
 * EmmicroReader.readSensorData turns on, then resets the selection target.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor;

import com.jaldetor.lib.rfid.Reader;
import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.rfid.vendor.tag.sensor.emmicro.EmmicroReader;
import com.jaldetor.lib.rfid.vendor.tag.sensor.farsense.FarsenseReader;
import com.jaldetor.lib.rfid.vendor.tag.sensor.farsense.FarsenseTag;
import com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron.RfmicronReader;
import com.jaldetor.lib.rfid.vendor.tag.sensor.rfmicron.RfmicronTag;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

public class SensorReader {
    private static final String TAG = "SensorReader";
    private static final boolean DEBUG = true;

    private static final int RETRY_LIMIT = 50;

    private final Reader reader;

    /**
     * At most one helper is non-null at a time, and all three stay null until setSensorVendor
     * runs.
     */
    private RfmicronReader rfmicronReader;
    private FarsenseReader farsenseReader;
    private EmmicroReader emmicroReader;

    /**
     * Snapshot written by backupSettings and read only by restoreSettings; each boolean records
     * whether the reader reported exactly 1.
     */
    private boolean savedInventoryMode = false;
    private SelectionCriterias savedSelection;

    private int savedSession;
    private int savedSessionTarget;
    private int savedSelectionTarget;
    private boolean savedSelectionMaskState = false;
    private boolean savedToggle = false;
    private boolean savedEpcFilter = false;
    private boolean savedRssiReport = false;

    /**
     * Tracks whether the sensor configuration is applied, so a repeated enable(true) cannot
     * overwrite the snapshot with sensor settings.
     */
    private boolean enabled = false;


    public SensorReader(Reader reader) {
        if (reader == null) {
            throw new NullPointerException();
        }

        this.reader = reader;
    }

    public void setSensorVendor(SensorVendor vendor) {
        // A null vendor throws NullPointerException from the switch itself; each call discards any
        // helper created earlier.
        switch (vendor){
            case RFMICRON:
                rfmicronReader = new RfmicronReader(reader);
                farsenseReader = null;
                emmicroReader = null;
                break;
            case FARSENSE:
                rfmicronReader = null;
                farsenseReader = new FarsenseReader(reader);
                emmicroReader = null;
                break;
            case EMMICRON:
                rfmicronReader = null;
                farsenseReader = null;
                emmicroReader = new EmmicroReader(reader);
                break;
            default:
                throw new NullPointerException();
        }
    }

    private void backupSettings() {
        LogUtil.log(3, DEBUG, TAG, "backupSettings()");

        // Any value other than 1, including a negative error code, is saved as off and later
        // restored as 0.
        savedInventoryMode = reader.getInventoryMode() == 1;

        savedSelection = reader.getSelectionMask();

        savedSession = reader.getSession();
        savedSessionTarget = reader.getInventorySessionTarget();
        savedSelectionTarget = reader.getInventorySelectionTarget();
        savedSelectionMaskState = reader.getSelectionMaskState() == 1;
        savedToggle = reader.getToggle() == 1;
        savedEpcFilter = reader.getInventoryEpcFilterState() == 1;
        savedRssiReport = reader.getInventoryRssiReportState() == 1;
    }

    private void restoreSettings() {
        LogUtil.log(3, DEBUG, TAG, "restoreSettings()");

        // A null or empty saved mask is restored by removing the mask rather than by setting an
        // empty one.
        if (savedSelection == null || savedSelection.size() == 0) {
            reader.removeSelectionMask();
        }
        else {
            reader.setSelectionMask(savedSelection);
        }

        reader.setInventoryMode(savedInventoryMode ? 1 : 0);

        reader.setSession(savedSession);
        reader.setInventorySessionTarget(savedSessionTarget);
        reader.setInventorySelectionTarget(savedSelectionTarget);
        reader.setSelectionMaskState(savedSelectionMaskState ? 1 : 0);
        reader.setToggle(savedToggle ? 1 : 0);
        reader.setInventoryEpcFilterState(savedEpcFilter ? 1 : 0);
        reader.setInventoryRssiReportState(savedRssiReport ? 1 : 0);
    }

    public void enable(boolean enabled) {
        LogUtil.log(3, DEBUG, TAG, "enable() enabled=" + enabled);

        // Acts only on a change of state: enable(true) while enabled, or enable(false) while
        // disabled, does nothing.
        if (enabled && !this.enabled) {
            backupSettings();

            // RSSI reporting is saved and restored but is not changed here.
            reader.setInventoryMode(1);

            reader.setSession(0);
            reader.setInventorySessionTarget(0);
            reader.setInventorySelectionTarget(0);
            reader.setSelectionMaskState(1);
            reader.setToggle(1);
            reader.setInventoryEpcFilterState(1);

            this.enabled = true;
        }
        else if (!enabled && this.enabled) {
            restoreSettings();

            this.enabled = false;
        }
    }

    public void selectSensor(SensorVendor vendor) {
        LogUtil.log(3, DEBUG, TAG, "selectSensor() vendor=" + vendor);

        // A vendor other than the one passed to setSensorVendor reaches a null helper and throws
        // NullPointerException.
        switch (vendor) {
            case RFMICRON:
                rfmicronReader.selectSensor();
                break;
            case FARSENSE:
                farsenseReader.selectSensor();
                break;
            case EMMICRON:
                emmicroReader.selectSensor();
                break;
            default:
                LogUtil.log(1, DEBUG, TAG, vendor + " is not supported!");
                break;
        }
    }

    public void unselectSensor() {
        LogUtil.log(3, DEBUG, TAG, "unselectSensor()");

        reader.setInventorySelectionTarget(0);
        reader.removeSelectionMask();

        // other settings are restored by enable(false)
    }

    /* RFMICRON sensor tag */

    public int readRfmicronSensorModelNumber(String epc) {
        // The vendor methods below log the call, then return the helper's result code unchanged.
        LogUtil.log(3, DEBUG, TAG, "readRfmicronSensorModelNumber() epc=" + epc);

        return rfmicronReader.readSensorModelNumber(epc);
    }

    public int readRfmicronSensorCode(String epc, RfmicronTag.Model model) {
        // model.name() throws NullPointerException for a null model, whereas the Farsense methods
        // concatenate the model and log null.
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

    /* Farsense sensor tag */

    public int readFarsenseSensorData(String epc, FarsenseTag.Model model) {
        LogUtil.log(3, DEBUG, TAG, "readFarsenseSensorData() epc=" + epc + ", model=" + model);

        return farsenseReader.readSensorCode(epc, model);
    }

    public int triggerFarsenseSensorPtlLedIndicator(String epc, FarsenseTag.Model model) {
        LogUtil.log(3, DEBUG, TAG, "triggerFarsenseSensorPtlLedIndicator() epc=" + epc + ", model=" + model);

        return farsenseReader.triggerSensorPtlIndicator(epc, model);
    }

    /* Emmicro sensor tag */

    public int readEmmicroSensorModelSerialNumber(String epc) {
        LogUtil.log(3, DEBUG, TAG, "readEmmicroSensorModelSerialNumber() epc=" + epc);

        return emmicroReader.readSensorModelSerialNumber(epc);
    }

    public int readEmmicroSensorCalibrationData(String epc) {
        LogUtil.log(3, DEBUG, TAG, "readEmmicroSensorCalibrationData() epc=" + epc);

        return emmicroReader.readSensorCalibrationData(epc);
    }

    public int readEmmicroSensorData(String epc) {
        LogUtil.log(3, DEBUG, TAG, "readEmmicroSensorData() epc=" + epc);

        return emmicroReader.readSensorData(epc);
    }

    public int finalizeSensorAccess() {
        LogUtil.log(3, DEBUG, TAG, "finalizeSensorAccess()");

        int result;

        // With RETRY_LIMIT at 50, the loop makes at most 50 attempts, each after
        // SysUtil2.sleep(10); a -4 still present after the last attempt is returned as a failure.
        int retry = RETRY_LIMIT;

        // retry while the reader returns -4, at most RETRY_LIMIT times
        do {
            SysUtil2.sleep(10);
            result = reader.Rfmicron_enableContinuousCarrier(false);
        } while (result == -4 && --retry > 0);

        // On failure the selection target is left as it was.
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to set set rfmicron energizing carrier! (" + result + ")");

            return result;
        }

        // The method returns 0 only when both the carrier switch-off and this reset succeed;
        // otherwise it returns the reset's code.
        result = reader.setInventorySelectionTarget(0);
        if (result != 0) {
            LogUtil.log(3, DEBUG, TAG, "Failed to reset invenotry selection target! (" + result + ")");
        }

        return result;
    }
}
