/*
 * Adapts a Honeywell N3600 engine on a serial port to the library's generic ScannerDevice
 * contract. The device passes itself to the engine as its 2D event callback, so each decode
 * travels from the engine to onScannerEvent, through toBarcodeType, and on to the outer listener.
 * Connecting checks that the engine is available, powers it on and then opens the link, while
 * disconnecting closes the link before powering off. Parameters are read and written as
 * HoneywellParamValueList batches through the engine's menu calls, and the single-value helpers
 * wrap one entry.
 */
package com.jaldetor.lib.barcode.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.barcode.driver.HoneywellN3600Engine;
import com.jaldetor.lib.barcode.type.BarcodeType;
import com.jaldetor.lib.barcode.type.ConfigurationCode;
import com.jaldetor.lib.barcode.type.RangeIntValue;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamName;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamValue;
import com.jaldetor.lib.barcode.vendor.honeywell.param.HoneywellParamValueList;
import com.jaldetor.lib.barcode.vendor.honeywell.type.Barcode2dType;
import com.jaldetor.lib.event.Scan2dEventListener;
import com.jaldetor.lib.event.ScannerEventListener;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;

public class N3600ScannerDevice extends ScannerDevice implements Scan2dEventListener {
    private static final String TAG = "ScannerN3600Device";
    private static final boolean LOG_ENABLED = true;

    /**
     * The one engine handle that every method uses. It is set in the constructors and cleared only
     * by destroy(). The other methods use it without a null check, so none of them may be called
     * after destroy().
     */
    private HoneywellN3600Engine session;

    /**
     * Reads the serial port and baud rate from ConfigUtil. Passing this as the callback makes
     * engine decode events arrive in onScannerEvent.
     */
    public N3600ScannerDevice(@NonNull ScannerEventListener listener) {
        super(listener);
        session = new HoneywellN3600Engine(
                ConfigUtil.getScannerSerialPort(),
                ConfigUtil.getDeviceScannerSerialPortBaudrate(),
                this);
    }

    /**
     * Same wiring as the default constructor, but the caller supplies the port and baud rate.
     */
    public N3600ScannerDevice(@NonNull String serialPort, int baudrate, @NonNull ScannerEventListener listener) {
        super(listener);
        session = new HoneywellN3600Engine(
                serialPort,
                baudrate,
                this);
    }

    @Override
    public void onScannerEvent(Barcode2dType type, String barcode) {
        // Translates the symbology before forwarding it. A type with no case in toBarcodeType
        // reaches the listener as NO_READ.
        this.listener.onScannerEvent(toBarcodeType(type), barcode);
    }

    @Override
    public void destroy() {
        // The null check lets destroy() run twice: the second call finds session null and does
        // nothing.
        if (session != null) {
            // Like disconnect(), this path powers the engine off after disconnecting.
            if (session.isConnected()) {
                session.disconnect();
                session.powerOff();
            }
            // The handle is cleared even when the engine was never connected, which ends this
            // object's usable life.
            session = null;
        }
    }

    @Override
    public boolean connect() {
        // Returning early makes connect() idempotent and avoids powering the engine on again.
        if (session.isConnected()) {
            LogUtil.log(2, LOG_ENABLED, TAG, "aready connected.");
            return true;
        }

        // Availability is checked before powering on, so an engine in use by another app is left
        // as it is.
        if(!session.isAvailable()){
            LogUtil.log(0, LOG_ENABLED, TAG, "another barcode app is running.");
            return false;
        }

        // Power comes before the connect attempt. If the attempt fails, the disconnect() call
        // below powers the engine back off, so a failed connect leaves it unpowered.
        session.powerOn();

        if (!session.connect()) {
            LogUtil.log(0, LOG_ENABLED, TAG, "failed to connect device");
            disconnect();
            return false;
        }

        LogUtil.log(2, LOG_ENABLED, TAG, "Connected scanner device");
        return true;
    }

    @Override
    public void disconnect() {
        // Closes the link, then cuts power, in the same order as destroy(). It runs whether or not
        // a connection is open.
        session.disconnect();
        session.powerOff();
        LogUtil.log(2, LOG_ENABLED, TAG, "Disconnected scanner device");
    }

    @Override
    public boolean isConnected() {
        return session.isConnected();
    }

    @Override
    public boolean startDecode(boolean sync) {
        // The result is the engine's trigger-activation result.
        return session.triggerActivate();
    }

    @Override
    public void stopDecode() {
        session.triggerDeactivate();
    }

    @Override
    public boolean isDecoding() {
        // Decoding is reported as the engine's trigger state.
        return session.isTriggered();
    }

    @Override
    @NonNull
    public String getVersion() {
        return session.getRevision();
    }

    @Override
    @NonNull
    public String getCharacterSet() {
        return session.getResponse();
    }

    @Override
    public boolean setCharacterSet(@NonNull String charSet) {
        // The character-set string goes to the engine unchanged as a command, and the result is
        // that command's success.
        return session.sendCommand(charSet);
    }

    @Nullable
    public Object getParam(@NonNull HoneywellParamName name) {
        // Wraps the name in a one-element array, fetches that menu list and picks out the name's
        // value.
        return session.getMenu(new HoneywellParamName[]{name}).getValueAt(name);
    }

    @Nullable
    public HoneywellParamValueList getParams(@NonNull HoneywellParamName[] names) {
        return session.getMenu(names);
    }

    @Nullable
    public RangeIntValue getParamRange(@NonNull HoneywellParamName name) {
        // Uses the same single-name pattern as getParam, but reads range data. The entry is cast
        // to RangeIntValue, so it must hold that type.
        return (RangeIntValue) session.getMenuRange(new HoneywellParamName[]{name}).getValueAt(name);
    }

    @Nullable
    public HoneywellParamValueList getParamRanges(@NonNull HoneywellParamName[] names) {
        return session.getMenuRange(names);
    }

    public boolean setParamValue(@NonNull HoneywellParamValue paramValue) {
        // Wraps one name/value pair in a list so every setter goes through a single setMenu call.
        return session.setMenu(new HoneywellParamValueList(paramValue));
    }

    public boolean setParam(@NonNull HoneywellParamName name, @NonNull Object value) {
        // Builds the HoneywellParamValue here from the name and raw value, then sends it as a
        // one-entry list.
        return session.setMenu(new HoneywellParamValueList(new HoneywellParamValue(name, value)));
    }

    public boolean setParamValues(@NonNull HoneywellParamValueList paramValueList) {
        // Sends the whole list in one setMenu call, and the result is that call's success.
        return session.setMenu(paramValueList);
    }

    @Override
    public boolean setDefaultParams() {
        return session.restoreDefaults();
    }

    @Override
    public boolean setAllParams(boolean on) {
        // Returns true for either value of on without any engine call.
        return true;
    }

    @Override
    public boolean setConfigurationBarcode(ConfigurationCode code, @NonNull String barcode) {
        // Logs at level 3 and returns false, so callers see the request as not applied.
        LogUtil.log(3, LOG_ENABLED, TAG, "setConfigurationBarcode() code=" + code + " barcode=" + barcode + " --> Not implemented yet!");
        return false;
    }

    @Override
    @Nullable
    public String getConfigurationBarcode(ConfigurationCode code) {
        // Logs at level 3 and returns null, so callers get no barcode content for any code.
        LogUtil.log(3, LOG_ENABLED, TAG, "getConfigurationBarcode() code=" + code + " --> Not implemented yet!");
        return null;
    }

    // Maps the Honeywell symbology to the library's generic barcode type.
    private BarcodeType toBarcodeType(@NonNull Barcode2dType type) {
        // Most cases map to the same-named constant. For example, MICRO_PDF417 becomes MICRO_PDF,
        // and a null type would throw NullPointerException at this switch.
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
                return BarcodeType.MICRO_PDF;
            case MSI:
                return BarcodeType.MSI;
            case OCR:
                return BarcodeType.OCR;
            case PDF417:
                return BarcodeType.PDF417;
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
            // The RSS variants are reported as the single generic RSS type, so callers cannot
            // tell them apart.
            case RSS:
            case RSS_EXPANDED:
            case RSS_LIMITED:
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
            case UPCE:
                return BarcodeType.UPCE;
            case NEC_2OF5:
                return BarcodeType.NEC_2OF5;
            // CHINESE_SENSIBLE is reported under the differently named HANXIN constant.
            case CHINESE_SENSIBLE:
                return BarcodeType.HANXIN;
            case CODA_BLOCK_A:
                return BarcodeType.CODA_BLOCK_A;
            case INFO_MAIL:
                return BarcodeType.INFO_MAIL;
            case INTELLIGENT_MAIL_BARCODE:
                return BarcodeType.INTELLIGENT_MAIL_BARCODE;
            case POSTAL_4I:
                return BarcodeType.POSTAL_4I;
            case VERI_CODE:
                return BarcodeType.VERI_CODE;
            // Any symbology without a case, including values added later, falls through to NO_READ
            // rather than failing.
            default:
                return BarcodeType.NO_READ;
        }
    }
}
