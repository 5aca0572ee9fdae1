/*
 * Adapts a serial-port barcode scanner driver to the generic ScannerDevice contract. Most methods
 * forward straight to the Se955Scanner held in `connection` and return its success flag. Decode
 * results flow the other way: the driver calls back into the two onScannerEvent methods, which
 * turn vendor symbology codes into BarcodeType and hand them to the listener inherited from
 * ScannerDevice. The driver is built in a constructor and must be opened with connect() before
 * decode calls. destroy() sets `connection` to null, so no other method may be called after it.
 */
package com.jaldetor.lib.barcode.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.barcode.driver.Se955Scanner;
import com.jaldetor.lib.barcode.type.BarcodeType;
import com.jaldetor.lib.barcode.type.ConfigurationCode;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamName;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamValueList;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSIBarcodeType;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSIEventType;
import com.jaldetor.lib.event.ScanSSIEventListener;
import com.jaldetor.lib.event.ScannerEventListener;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;

public class ScannerSE955Device extends ScannerDevice implements ScanSSIEventListener {
    private static final boolean LOG_ENABLED = true;
    private static final String LOG_TAG = "ScannerSE955Device";

    /**
     * The driver reports a failed read as Code 39 data of type 'B' with this text; onScannerEvent
     * turns that case into BarcodeType.NO_READ.
     */
    private static final String NO_READ_CODE = "NR";

    /**
     * Set in each constructor and cleared only by destroy(); every other method dereferences it
     * without a null check.
     */
    private Se955Scanner connection = null;

    //-------------------------------------------------------------------------------------------------
    // Constructor / Destructor
    //-------------------------------------------------------------------------------------------------
    public ScannerSE955Device(@NonNull ScannerEventListener listener) {
        super(listener);

        // Port and baud rate come from ConfigUtil. Passing `this` registers the device as the
        // driver's SSI event listener, so scan results arrive at the onScannerEvent methods below.
        connection = new Se955Scanner(ConfigUtil.getScannerSerialPort(),
                                        ConfigUtil.getDeviceScannerSerialPortBaudrate(), this);
    }

    public ScannerSE955Device(@NonNull String serialPort, int baudrate,
                              @NonNull ScannerEventListener listener) {
        super(listener);

        connection = new Se955Scanner(serialPort, baudrate, this);
    }

    @Override
    public void destroy() {
        // The null check lets destroy() run more than once: a second call finds null and does
        // nothing. A driver that is not connected is just dropped, without a power-off.
        if (connection != null) {
            if (connection.isConnected()) {
                connection.disconnect();
                connection.powerOff();
            }
            connection = null;
        }
    }

    //-------------------------------------------------------------------------------------------------
    // Implementiotn of ScannerDevice
    //-------------------------------------------------------------------------------------------------
    @Override
    public boolean connect() {
        // An already open link returns true at once, so a repeated connect() does not power-cycle
        // the scanner.
        if (connection.isConnected()) {
            LogUtil.log(3, LOG_ENABLED, LOG_TAG, "aready connected.");
            return true;
        }
        // When the driver reports itself unavailable, which the log message attributes to another
        // barcode app, the method returns before the power-on, leaving the scanner untouched.
        if (!connection.isAvailable()) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "another barcode app is running.");
            return false;
        }

        connection.powerOn();
        // Gives the module 500 ms after power-on before the serial link is opened; this blocks the
        // calling thread for that long.
        SysUtil2.sleep(500L);

        if (!connection.connect()) {
            LogUtil.log(0, LOG_ENABLED, LOG_TAG, "failed to connect device");
            // disconnect() also powers the module off, so a failed attempt does not leave the
            // scanner powered.
            disconnect();
            return false;
        }
        LogUtil.log(2, LOG_ENABLED, LOG_TAG, "Connected device");
        return true;
    }

    @Override
    public void disconnect() {
        // Runs without checking isConnected(), because connect() calls it after a failed open as
        // well as callers using it after a successful one.
        connection.disconnect();
        connection.powerOff();
        LogUtil.log(2, LOG_ENABLED, LOG_TAG, "Disconnected device successfully");
    }

    @Override
    public boolean isConnected() {
        return connection.isConnected();
    }

    @Override
    public boolean startDecode(boolean callFromServer) {
        // The callFromServer flag is ignored; every caller gets the same driver call.
        return connection.startDecode();
    }

    @Override
    public void stopDecode() {
        connection.stopDecode();
    }

    @Override
    public boolean isDecoding() {
        return connection.isDecoding();
    }

    @NonNull
    @Override
    public String getVersion() {
        return connection.getRevision();
    }

    public boolean resume() {
        // resume() and suspend() map to the driver's wake-up and sleep commands and return whether
        // the driver accepted them.
        return connection.wakeUp();
    }

    public boolean suspend() {
        return connection.sleep();
    }

    public boolean controlAim(boolean flag) {
        // Each boolean toggle picks the driver's on or off command; the result is the driver's
        // success flag for whichever was sent.
        return flag ? connection.aimOn() : connection.aimOff();
    }

    public boolean controlLed(boolean flag) {
        return flag ? connection.ledOn() : connection.ledOff();
    }

    public boolean enableScan(boolean flag) {
        return flag ? connection.enableScan() : connection.disableScan();
    }

    @Nullable
    public SSIParamValueList getParams(@NonNull SSIParamName[] paramNames) {
        // Result may be null, as the annotation allows, so callers must check it before reading
        // values.
        return connection.requestParams(paramNames);
    }

    public boolean setParams(@NonNull SSIParamValueList paramValues) {
        return connection.sendParams(paramValues);
    }

    @Override
    public boolean setDefaultParams() {
        return connection.restoreDefaults();
    }

    @Override
    public boolean setAllParams(boolean activate) {
        return true;
    }

    @Override
    public void onScannerEvent(SSIEventType event) {
        // Status events are only logged; the external listener never sees them.
        LogUtil.log(2, LOG_ENABLED, LOG_TAG, "EVENT. onScannerEvent("+event+")");
    }

    @Override
    public void onScannerEvent(SSIBarcodeType codeType, char dataType, String data) {
        // Only the exact triple CODE39, 'B', "NR" becomes a no-read with empty data. For example
        // CODE39 with type 'A' and data "NR" falls to the else branch and is delivered as CODE39
        // with text "NR".
        if ((codeType == SSIBarcodeType.CODE39)
                    && (dataType == 'B')
                    && (data.equals(NO_READ_CODE))) {
            listener.onScannerEvent(BarcodeType.NO_READ, "");
        } else {
            listener.onScannerEvent(toBarcodeType(codeType), data);
        }
    }

    /**
     * Many vendor codes fold into one type. Add-on variants map to their base, e.g. EAN13_5 →
     * EAN13, the three RSS forms map to RSS, and all composite CCA/CCB/CCC codes map to COM_CODE.
     */
    private BarcodeType toBarcodeType(@NonNull SSIBarcodeType codeType) {
        switch (codeType) {
            case CODE39:
            case CODE39_FULL_ASCII:
                return BarcodeType.CODE39;
            case CODABAR:
                return BarcodeType.CODABAR;
            case CODE128:
                return BarcodeType.CODE128;
            case D2OF5:
                return BarcodeType.D2OF5;
            case IATA:
                return BarcodeType.IATA;
            case I2OF5:
                return BarcodeType.I2OF5;
            case CODE93:
                return BarcodeType.CODE93;
            case UPCA:
            case UPCA_2:
            case UPCA_5:
                return BarcodeType.UPCA;
            case UPCE:
            case UPCE1:
            case UPCE_2:
            case UPCE1_2:
            case UPCE_5:
            case UPCE1_5:
                return BarcodeType.UPCE;
            case EAN8:
            case EAN8_2:
            case EAN8_5:
                return BarcodeType.EAN8;
            case EAN13:
            case EAN13_2:
            case EAN13_5:
                return BarcodeType.EAN13;
            case CODE11:
                return BarcodeType.CODE11;
            case MSI:
                return BarcodeType.MSI;
            case EAN128:
                return BarcodeType.EAN128;
            case PDF417:
            case MACRO_PDF417:
                return BarcodeType.PDF417;
            case TRIOPTIC_CODE39:
                return BarcodeType.TRIOPTIC_CODE;
            case BOOKLAND_EAN:
                return BarcodeType.BOOKLAND_EAN;
            case COUPON_CODE:
                return BarcodeType.EAN13_COUPON_CODE;
            case ISBT128:
                return BarcodeType.ISBT128;
            case MICRO_PDF:
                return BarcodeType.MICRO_PDF;
            case DATA_MATRIX:
                return BarcodeType.DATA_MATRIX;
            case QR_CODE:
                return BarcodeType.QR_CODE;
            case POSTNET:
                return BarcodeType.POSTNET;
            case PLANET:
                return BarcodeType.PLANET_CODE;
            case CODE32:
                return BarcodeType.CODE32;
            case ISBT128_CONCAT:
                return BarcodeType.ISBT128_CONCAT;
            case POSTAL_JAPAN:
                return BarcodeType.JAPANESE_POST;
            case POSTAL_AUSTRALIA:
                return BarcodeType.AUSTRALIAN_POST;
            case POSTAL_DUTCH:
                return BarcodeType.KIX_POST;
            case MAXI_CODE:
                return BarcodeType.MAXI_CODE;
            case POSTBAR_CA:
                return BarcodeType.CANADIAN_POST;
            case POSTAL_UK:
                return BarcodeType.BRITISH_POST;
            case RSS14:
            case RSS_LIMITED:
            case RSS_EXPANDED:
                return BarcodeType.RSS;
            case PARAMETER_FNC3:
                return BarcodeType.PARAMETER_FNC3;
            case SCANLET_WEB_CODE:
                return BarcodeType.SCANLET_WEB_CODE;
            case CCA_EAN128:
            case CCA_EAN13:
            case CCA_EAN8:
            case CCA_RSS_EXPANDED:
            case CCA_RSS_LIMITED:
            case CCA_RSS14:
            case CCA_UPCA:
            case CCA_UPCE:
            case CCC_EAN128:
            case CCB_EAN128:
            case CCB_EAN13:
            case CCB_EAN8:
            case CCB_RSS_EXPANDED:
            case CCB_RSS_LIMITED:
            case CCB_RSS14:
            case CCB_UPCA:
            case CCB_UPCE:
                return BarcodeType.COM_CODE;
            case TLC39:
                return BarcodeType.TLC39;
            case MULTI_PACKET_FORMAT:
                return BarcodeType.MULTI_PACKET_FORMAT;
            case MACRO_MICRO_PDF:
                return BarcodeType.MACRO_MICRO_PDF;
        }
        // Any vendor type not listed above falls out of the switch to NO_READ, yet onScannerEvent
        // still passes its decoded data to the listener.
        return BarcodeType.NO_READ;
    }

    @NonNull
    @Override
    public String getCharacterSet() {
        // The character set is read as the driver's scanner info string; no separate query is
        // made.
        return connection.getScannerInfo();
    }

    @Override
    public boolean setCharacterSet(@NonNull String value) {
        // The value is sent to the scanner unchanged as a raw command, and the driver's success
        // flag is returned.
        return connection.sendCommand(value);
    }

    @Override
    public boolean setConfigurationBarcode(ConfigurationCode configCode, @NonNull String barcode) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG,
                "setConfigurationBarcode() code="+configCode+" barcode="+barcode+" --> Not implemented yet!");
        return false;
    }

    @Nullable
    @Override
    public String getConfigurationBarcode(ConfigurationCode configCode) {
        LogUtil.log(3, LOG_ENABLED, LOG_TAG,
                "getConfigurationBarcode() code="+configCode+" --> Not implemented yet!");
        return null;
    }
}
