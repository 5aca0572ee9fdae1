/*
 * Adapts a HoneywellEngine on a serial port to the ScannerDevice contract and turns its decode
 * callbacks into listener events. Both constructors build the engine with this object as its
 * Scan2dEventListener, so each decode reaches onScannerEvent, is mapped by toBarcodeType and then
 * goes to the inherited listener. connect powers the engine on before opening the link, and
 * disconnect closes the link before powering off. Parameters go through the engine's menu calls,
 * with single names or values wrapped in one-element arrays or lists. destroy drops the engine
 * reference, so it is the last call made on an instance.
 */
package com.jaldetor.lib.barcode.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.barcode.driver.HoneywellEngine;
import com.jaldetor.lib.barcode.type.BarcodeType;
import com.jaldetor.lib.barcode.type.ConfigurationCode;
import com.jaldetor.lib.barcode.type.RangeIntValue;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamName;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamValue;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamValueList;
import com.jaldetor.lib.barcode.vendor.honeywell.type.Barcode2dType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.OcrType;
import com.jaldetor.lib.event.Scan2dEventListener;
import com.jaldetor.lib.event.ScannerEventListener;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;

import java.util.Arrays;

public class ScannerIT5x80Device extends ScannerDevice implements Scan2dEventListener {
    private static final String TAG = "ScannerIT5x80Device";

    private static final boolean LOG_ENABLED = true;

    /**
     * Engine that all device calls go through. destroy and disconnect check it for null; every
     * other method assumes it is still set, so none of them may run after destroy.
     */
    private HoneywellEngine scannerLink;

    public ScannerIT5x80Device(@NonNull ScannerEventListener listener) {
        super(listener);

        // Port and baud rate come from ConfigUtil, and passing this routes the engine's decode
        // callbacks to onScannerEvent.
        scannerLink = new HoneywellEngine(ConfigUtil.getScannerSerialPort(),
                ConfigUtil.getDeviceScannerSerialPortBaudrate(), this);
        LogUtil.log(3, LOG_ENABLED, TAG,
                "SE4710 Scanner with serial i/f(port=" + ConfigUtil.getScannerSerialPort() +
                        ", baudrate=" + ConfigUtil.getDeviceScannerSerialPortBaudrate() + " is created!");
    }

    /**
     * Same as the default constructor, but the caller chooses the serial port and baud rate.
     */
    public ScannerIT5x80Device(@NonNull String port, int baudrate, @NonNull ScannerEventListener listener) {
        super(listener);

        scannerLink = new HoneywellEngine(port, baudrate, this) ;
        LogUtil.log(3, LOG_ENABLED, TAG,
                "SE4710 Scanner with serial i/f(port=" + port + ", baudrate=" + baudrate + " is created!");
    }

    @Override
    public void destroy() {
        LogUtil.log(3, LOG_ENABLED, TAG, "destroy()");

        // The link is closed and powered off only if it is connected; an engine that is not
        // connected is dropped without a powerOff call.
        if (scannerLink != null) {
            if (scannerLink.isConnected()) {
                scannerLink.disconnect();
                scannerLink.powerOff();
            }

            // Clearing the reference makes a second destroy take the else branch and only log.
            scannerLink = null;

            LogUtil.log(2, LOG_ENABLED, TAG, "Device is successfully destroyed!");
        } else {
            LogUtil.log(0, LOG_ENABLED, TAG, "Device is not opened!");
        }
    }

    @Override
    public boolean connect() {
        LogUtil.log(3, LOG_ENABLED, TAG, "connect()");

        // Returns true at once, so calling connect on an open link neither powers on again nor
        // reconnects.
        if (scannerLink.isConnected()) {
            LogUtil.log(1, LOG_ENABLED, TAG, "Device is already connected!");
            return true;
        }

        // An engine that reports not available makes connect fail before power is applied.
        if (!scannerLink.isAvailable()) {
            LogUtil.log(1, LOG_ENABLED, TAG, "Device is already running!");
            return false;
        }

        // Power must be applied before connect opens the link.
        scannerLink.powerOn();

        // If connect fails, the disconnect() call below also calls powerOff, so a failed attempt
        // does not leave the engine powered.
        if (!scannerLink.connect()) {
            // connection failed
            LogUtil.log(0, LOG_ENABLED, TAG, "Unable to connect to a device!");

            // clean up
            disconnect();

            // Once disconnect has run, the link is closed and the engine powered off, so a later
            // connect starts from the powered-down state.
            return false;
        }

        LogUtil.log(2, LOG_ENABLED, TAG, "Device is successfully connected!");

        return true;
    }

    @Override
    public void disconnect() {
        LogUtil.log(3, LOG_ENABLED, TAG, "disconnect()");

        // disconnect is called even when the link is not connected; powerOff always follows it, so
        // the engine is powered down after every call with an engine present.
        if (scannerLink != null) {
            scannerLink.disconnect();
            scannerLink.powerOff();
        }
        else {
            LogUtil.log(1, LOG_ENABLED, TAG, "Device is not opened!");
        }

        LogUtil.log(2, LOG_ENABLED, TAG, "Device is successfully disconnected!");
    }

    @Override
    public boolean isConnected() {
        LogUtil.log(3, LOG_ENABLED, TAG, "isConnected()");

        // Reports the engine's own link state; this class keeps no separate connected flag.
        return scannerLink.isConnected();
    }

    @Override
    public boolean startDecode(boolean isContinue) {
        LogUtil.log(3, LOG_ENABLED, TAG, "startDecode()");

        // The result is the engine's triggerActivate2 result, so false means the trigger request
        // failed.
        return scannerLink.triggerActivate2();
    }

    @Override
    public void stopDecode() {
        LogUtil.log(3, LOG_ENABLED, TAG, "stopDecode()");

        // Ends the decode started by startDecode through the engine's trigger.
        scannerLink.triggerDeactivate2();
    }

    @Override
    public boolean isDecoding() {
        LogUtil.log(3, LOG_ENABLED, TAG, "isDecoding()");

        // Decoding state is the engine's trigger state, so it stays true between startDecode and
        // stopDecode.
        return scannerLink.isTriggered();
    }

    @Override
    @NonNull
    public String getVersion() {
        LogUtil.log(3, LOG_ENABLED, TAG, "getVersion()");

        // The engine's getRevision2 string is returned as is.
        return scannerLink.getRevision2();
    }

    @Override
    @NonNull
    public String getCharacterSet() {
        LogUtil.log(3, LOG_ENABLED, TAG, "getCharacterSet()");

        // The character set text is whatever the engine's getResponse returns.
        return scannerLink.getResponse();
    }

    @Override
    public boolean setCharacterSet(@NonNull String charsetName) {
        LogUtil.log(3, LOG_ENABLED, TAG, "setCharacterSet()");

        // The charset name is passed to the engine's sendCommand unchanged, and its success flag
        // is returned.
        return scannerLink.sendCommand(charsetName);
    }

    @Nullable
    public Object getParam(@NonNull HoneywellParamName name) {
        LogUtil.log(3, LOG_ENABLED, TAG, "getParam(): name=" + name);

        // Queries a one-element name array and picks that name's value from the returned list; the
        // list is used without a null check.
        return scannerLink.getMenu2(new HoneywellParamName[]{name}).getValueAt(name);
    }

    @Nullable
    public HoneywellParamValueList getParams(@NonNull HoneywellParamName[] names) {
        LogUtil.log(3, LOG_ENABLED, TAG, "getParams(): names=" + Arrays.toString(names));

        // Several parameters are fetched in one getMenu2 call; the caller reads each value from
        // the list by name.
        return scannerLink.getMenu2(names);
    }

    @Nullable
    public RangeIntValue getParamRange(@NonNull HoneywellParamName name) {
        LogUtil.log(3, LOG_ENABLED, TAG, "getParamRange(): name=" + name);

        // The value is cast to RangeIntValue, so a parameter whose range entry is of another type
        // throws ClassCastException here.
        return (RangeIntValue) scannerLink.getMenuRange2(new HoneywellParamName[]{name}).getValueAt(name);
    }

    @Nullable
    public HoneywellParamValueList getParamRanges(@NonNull HoneywellParamName[] names) {
        LogUtil.log(3, LOG_ENABLED, TAG, "getParamRanges(): names=" + Arrays.toString(names));

        // Ranges for several names come back in a single list, keyed the same way as getParams.
        return scannerLink.getMenuRange2(names);
    }

    public boolean setParam(@NonNull HoneywellParamValue value) {
        LogUtil.log(3, LOG_ENABLED, TAG, "setParam(): value=" + value);

        // A single value is wrapped in a one-entry list, because setMenu2 takes only lists.
        return scannerLink.setMenu2(new HoneywellParamValueList(value));
    }

    public boolean setParam(@NonNull HoneywellParamName name, @NonNull Object value) {
        LogUtil.log(3, LOG_ENABLED, TAG, "setParam(): name=" + name + ", value=" + value);

        // Builds the name and value pair itself; value must be of the type the engine expects for
        // that name.
        return scannerLink.setMenu2(new HoneywellParamValueList(new HoneywellParamValue(name, value)));
    }

    public boolean setParams(@NonNull HoneywellParamValueList list) {
        LogUtil.log(3, LOG_ENABLED, TAG, "setParams(): params=" + list);

        // All entries go in one setMenu2 call, and the single boolean result covers the whole
        // list.
        return scannerLink.setMenu2(list);
    }

    @Override
    public boolean setDefaultParams() {
        LogUtil.log(3, LOG_ENABLED, TAG, "setDefaultParams()");

        return scannerLink.restoreDefaults();
    }

    @Override
    public boolean setAllParams(boolean enable) {
        // Builds one entry per symbology parameter, with enable boxed as the value. OCR is the
        // exception: it takes an OcrType, so true gives OcrA and false gives OffAll instead of a
        // boolean.
        HoneywellParamValueList paramList = new HoneywellParamValueList(
                new HoneywellParamValue[]{
                        new HoneywellParamValue(HoneywellParamName.AZTEC_CODE, enable),
                        new HoneywellParamValue(HoneywellParamName.CHINA_POST, enable),
                        new HoneywellParamValue(HoneywellParamName.CODABAR, enable),
                        new HoneywellParamValue(HoneywellParamName.CODABLOCK_F, enable),
                        new HoneywellParamValue(HoneywellParamName.CODE11, enable),
                        new HoneywellParamValue(HoneywellParamName.CODE128, enable),
                        new HoneywellParamValue(HoneywellParamName.CODE_16K, enable),
                        new HoneywellParamValue(HoneywellParamName.CODE39, enable),
                        new HoneywellParamValue(HoneywellParamName.CODE49, enable),
                        new HoneywellParamValue(HoneywellParamName.CODE93, enable),
                        new HoneywellParamValue(HoneywellParamName.MATRIX, enable),
                        new HoneywellParamValue(HoneywellParamName.EAN13, enable),
                        new HoneywellParamValue(HoneywellParamName.EAN8, enable),
                        new HoneywellParamValue(HoneywellParamName.COM_CODE, enable),
                        new HoneywellParamValue(HoneywellParamName.I2OF5, enable),
                        new HoneywellParamValue(HoneywellParamName.KOREA_POST, enable),
                        new HoneywellParamValue(HoneywellParamName.X2OF5, enable),
                        new HoneywellParamValue(HoneywellParamName.MAXI_CODE, enable),
                        new HoneywellParamValue(HoneywellParamName.MICRO_PDF, enable),
                        new HoneywellParamValue(HoneywellParamName.MSI, enable),
                        new HoneywellParamValue(HoneywellParamName.OCR, enable ? OcrType.OcrA : OcrType.OffAll),
                        new HoneywellParamValue(HoneywellParamName.PDF417, enable),
                        new HoneywellParamValue(HoneywellParamName.PLANET, enable),
                        new HoneywellParamValue(HoneywellParamName.PLESSEY_CODE, enable),
                        new HoneywellParamValue(HoneywellParamName.POSICODE, enable),
                        new HoneywellParamValue(HoneywellParamName.POSTNET, enable),
                        new HoneywellParamValue(HoneywellParamName.QR_CODE, enable),
                        new HoneywellParamValue(HoneywellParamName.RSS_EXPANDED, enable),
                        new HoneywellParamValue(HoneywellParamName.A2OF5, enable),
                        new HoneywellParamValue(HoneywellParamName.R2OF5, enable),
                        new HoneywellParamValue(HoneywellParamName.TELEPEN, enable),
                        new HoneywellParamValue(HoneywellParamName.UPCA, enable),
                        new HoneywellParamValue(HoneywellParamName.UPCE0, enable),
                        new HoneywellParamValue(HoneywellParamName.UPCE1, enable),
                        new HoneywellParamValue(HoneywellParamName.RSS14, enable),
                        new HoneywellParamValue(HoneywellParamName.RSS_LIMIT, enable),
                        new HoneywellParamValue(HoneywellParamName.TRIOPTIC_CODE, enable),
                        new HoneywellParamValue(HoneywellParamName.TLC39, enable),
                        new HoneywellParamValue(HoneywellParamName.BRITISH_POST, enable),
                        new HoneywellParamValue(HoneywellParamName.CANADIAN_POST, enable),
                        new HoneywellParamValue(HoneywellParamName.KIX_POST, enable),
                        new HoneywellParamValue(HoneywellParamName.AUSTRALIAN_POST, enable),
                        new HoneywellParamValue(HoneywellParamName.JAPANESE_POST, enable)
                }
        );

        // Returns setMenu2's result for the whole list, so a single failure gives false without
        // saying which symbology failed.
        return scannerLink.setMenu2(paramList);
    }

    @Override
    public boolean setConfigurationBarcode(ConfigurationCode name, @NonNull String barcode) {
        LogUtil.log(3, LOG_ENABLED, TAG, "setConfigurationBarcode() code=" + name + " barcode=" + barcode + " --> Not implemented yet!");

        return false;
    }

    @Override
    @Nullable
    public String getConfigurationBarcode(ConfigurationCode name) {
        LogUtil.log(3, LOG_ENABLED, TAG, "getConfigurationBarcode() code=" + name + " --> Not implemented yet!");

        return null;
    }

    @Override
    public void onScannerEvent(Barcode2dType type, String barcode) {
        LogUtil.log(3, LOG_ENABLED, TAG, "onScannerEvent(): type=" + type + ", barcode=" + barcode);

        listener.onScannerEvent(toBarcodeType(type), barcode);
    }

    /**
     * Maps each engine symbology to the shared BarcodeType, mostly to the constant of the same
     * name. Example: Barcode2dType.MICRO_PDF417 becomes BarcodeType.MICRO_PDF, and a type with no
     * case here becomes NO_READ.
     */
    private BarcodeType toBarcodeType(@NonNull Barcode2dType type) {
        LogUtil.log(3, LOG_ENABLED, TAG, "getBarcodeType(): type=" + type);

        switch (type) {

            case AUSTRALIAN_POST:
                return BarcodeType.AUSTRALIAN_POST;

            case AZTEC_CODE:
                return BarcodeType.AZTEC_CODE;

            case BRITISH_POST:
                return BarcodeType.BRITISH_POST;

            case CANADIAN_POST:
                return BarcodeType.CANADIAN_POST;

            case CHINA_POST:
                return BarcodeType.CHINA_POST;

            case CODABAR:
                return BarcodeType.CODABAR;

            case CODABLOCK_F:
                return BarcodeType.CODABLOCK_F;

            case CODE11:
                return BarcodeType.CODE11;

            case CODE128:
                return BarcodeType.CODE128;

            case CODE_16K:
                return BarcodeType.CODE_16K;

            case CODE32:
                return BarcodeType.CODE32;

            case CODE39:
                return BarcodeType.CODE39;

            case CODE49:
                return BarcodeType.CODE49;

            case CODE93:
                return BarcodeType.CODE93;

            // The decode type is DATA_MATRIX, while the matching enable parameter in setAllParams
            // is MATRIX.
            case DATA_MATRIX:
                return BarcodeType.DATA_MATRIX;

            case EAN13:
                return BarcodeType.EAN13;

            case EAN8:
                return BarcodeType.EAN8;

            case COM_CODE:
                return BarcodeType.COM_CODE;

            case EAN13_COUPON_CODE:
                return BarcodeType.EAN13_COUPON_CODE;

            case I2OF5:
                return BarcodeType.I2OF5;

            case JAPANESE_POST:
                return BarcodeType.JAPANESE_POST;

            case KIX_POST:
                return BarcodeType.KIX_POST;

            case KOREA_POST:
                return BarcodeType.KOREA_POST;

            case X2OF5:
                return BarcodeType.X2OF5;

            case MAXI_CODE:
                return BarcodeType.MAXI_CODE;

            case MICRO_PDF417:
                // The names differ here: the engine's MICRO_PDF417 maps to MICRO_PDF, which
                // matches the parameter name used in setAllParams.
                return BarcodeType.MICRO_PDF;

            case MSI:
                return BarcodeType.MSI;

            case OCR:
                return BarcodeType.OCR;

            case PDF417:
                return BarcodeType.PDF417;

            // The decode type is PLANET_CODE, while the enable parameter is PLANET.
            case PLANET_CODE:
                return BarcodeType.PLANET_CODE;

            case PLESSEY_CODE:
                return BarcodeType.PLESSEY_CODE;

            case POSICODE:
                return BarcodeType.POSICODE;

            case POSTNET:
                return BarcodeType.POSTNET;

            case QR_CODE:
                return BarcodeType.QR_CODE;

            // One RSS decode type covers results that setAllParams controls through three
            // parameters: RSS14, RSS_EXPANDED and RSS_LIMIT.
            case RSS:
                return BarcodeType.RSS;

            case R2OF5:
                return BarcodeType.R2OF5;

            case TLC39:
                return BarcodeType.TLC39;

            case TELEPEN:
                return BarcodeType.TELEPEN;

            case TRIOPTIC_CODE:
                return BarcodeType.TRIOPTIC_CODE;

            case EAN128:
                return BarcodeType.EAN128;

            case UPCA:
                return BarcodeType.UPCA;

            // One UPCE type is reported, while setAllParams controls UPCE0 and UPCE1 separately.
            case UPCE:
                return BarcodeType.UPCE;

            case VERI_CODE:
                return BarcodeType.VERI_CODE;

            // Any engine type not listed above reaches the listener as NO_READ, so the barcode
            // text still arrives but its symbology is unknown.
            default:
                return BarcodeType.NO_READ;
        }
    }

}
