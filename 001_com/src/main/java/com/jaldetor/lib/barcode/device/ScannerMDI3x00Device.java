/*
 * Adapts a serial-attached barcode reader to the generic ScannerDevice contract. Lifecycle,
 * decoding, version and character-set calls are forwarded to a single MdiSerialConnection, which
 * is created in the constructor with this object registered as its event callback. Decoded reads
 * come back through onScannerEvent. There the vendor symbology is folded into the generic
 * BarcodeType and passed, together with the data, to the listener inherited from the base class.
 * The expected call order is connect, then startDecode and stopDecode, then disconnect or destroy.
 */
package com.jaldetor.lib.barcode.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.barcode.driver.MdiSerialConnection;
import com.jaldetor.lib.barcode.type.BarcodeType;
import com.jaldetor.lib.barcode.type.ConfigurationCode;
import com.jaldetor.lib.barcode.vendor.opticon.param.OpticonParamName;
import com.jaldetor.lib.barcode.vendor.opticon.param.OpticonParamValueList;
import com.jaldetor.lib.barcode.vendor.opticon.type.OpticonBarcodeType;
import com.jaldetor.lib.barcode.vendor.opticon.type.ReservedSetting;
import com.jaldetor.lib.event.ScanOpticonEventListener;
import com.jaldetor.lib.event.ScannerEventListener;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.LogUtil;

public class ScannerMDI3x00Device extends ScannerDevice implements ScanOpticonEventListener {

    private final static String TAG = "ScannerMDI3x00Device";
    private final static boolean DEBUG = true;

    /**
     * Shared by every method below; it is set by either constructor and set to null only in
     * destroy.
     */
    private MdiSerialConnection connection;

    public ScannerMDI3x00Device(@NonNull ScannerEventListener eventListener) {
        super(eventListener);

        // Port and baud rate come from ConfigUtil. Passing this registers the device as the
        // receiver of the connection's scan events, which arrive through the onScannerEvent
        // overloads.
        connection = new MdiSerialConnection(ConfigUtil.getScannerSerialPort(),
                ConfigUtil.getDeviceScannerSerialPortBaudrate(),
                this);
    }

    public ScannerMDI3x00Device(@NonNull String port, int baudrate, @NonNull ScannerEventListener eventListener) {
        super(eventListener);

        // Same wiring as the configuration-based constructor, but with the port and rate supplied
        // by the caller.
        connection = new MdiSerialConnection(port, baudrate, this);
    }

    @Override
    public void destroy() {
        LogUtil.log(2, DEBUG, TAG, "destroy()");

        // The null check lets destroy run more than once: a second call finds the field already
        // null and does nothing. The link is disconnected only if it is still connected.
        if(connection != null) {
            if(connection.isConnected()) {
                connection.disconnect();
            }
            connection = null;
        }
    }

    @Override
    public void onScannerEvent(final ReservedSetting reservedSetting) {}

    @Override
    public void onScannerEvent(final OpticonBarcodeType barcodeType, final char symbologyIdentifier, final String barcodeData) {
        // The symbology identifier character is not passed on; the listener receives only the
        // mapped generic type and the raw data string.
        listener.onScannerEvent(toBarcodeType(barcodeType), barcodeData);
    }

    /**
     * Maps many vendor types to one generic type. Add-on variants collapse to their base type, so
     * EAN13_ADDON5 gives EAN13, and GS1_128 gives CODE128. Any vendor type without a case,
     * including ones added to the vendor enum later, falls through to NO_READ.
     */
    private BarcodeType toBarcodeType(@NonNull OpticonBarcodeType barcodeType) {
        switch(barcodeType) {
            case UPCA:
            case UPCA_ADDON2:
            case UPCA_ADDON5: return BarcodeType.UPCA;

            case UPCE:
            case UPCE_ADDON2:
            case UPCE_ADDON5: return BarcodeType.UPCE;

            case EAN13:
            case EAN13_ADDON2:
            case EAN13_ADDON5: return BarcodeType.EAN13;

            case EAN8:
            case EAN8_ADDON2:
            case EAN8_ADDON5: return BarcodeType.EAN8;

            case CODE39:
            case CODE39_FULL_ASCII: return BarcodeType.CODE39;

            case CODABAR:
            case CODABAR_ABC:
            case CODABAR_CX: return BarcodeType.CODABAR;

            case INDUSTRIAL_2OF5: return BarcodeType.INDUSTRIAL_2OF5;

            case INTERLEAVED_2OF5: return BarcodeType.I2OF5;
            case SCODE: return BarcodeType.SCODE;
            case MATRIX_2OF5: return BarcodeType.X2OF5;
            case IATA: return BarcodeType.IATA;
            case MSI_PLESSEY: return BarcodeType.MSI;

            case TELEPEN: return BarcodeType.TELEPEN;
            case UK_PLESSEY: return BarcodeType.PLESSEY_CODE;
            case CODE128:
            case GS1_128: return BarcodeType.CODE128;
            case CODE93: return BarcodeType.CODE93;

            case CODE11: return BarcodeType.CODE11;
            case KOREAN_POSTAL_AUTHORITY: return BarcodeType.KOREA_POST ;
            case INTELLIGENT_MAIL_BARCODE: return BarcodeType.USPS_4CB_ONE_CODE_INTELIGENT_MAIL;
            case POSTNET: return BarcodeType.POSTNET;
            case GS1_DATABAR: return BarcodeType.RSS;
            case CODABLOCK_F: return BarcodeType.CODABLOCK_F;

            case DATA_MATRIX: return BarcodeType.DATA_MATRIX;
            case AZTEC:
            case AZTEC_RUNES: return BarcodeType.AZTEC_CODE;
            case CHINESE_SENSIBLE_CODE: return BarcodeType.HANXIN;
            case QR_CODE: return BarcodeType.QR_CODE;
            case MICRO_QRCODE: return BarcodeType.MICRO_QR;
            case MAXI_CODE: return BarcodeType.MAXI_CODE;
            case PDF417: return BarcodeType.PDF417;
            case MICRO_PDF417: return BarcodeType.MICRO_PDF;
            case JAPANESE_POST: return BarcodeType.JAPANESE_POST;
            case AUSTRALIAN_POST: return BarcodeType.AUSTRALIAN_POST;
            case BRITISH_POST: return BarcodeType.BRITISH_POST;

            default: return BarcodeType.NO_READ;
        }
    }

    @Override
    public boolean connect() {
        // Returning early makes connect idempotent: a second call while connected returns true
        // without reopening the port.
        if(connection.isConnected()) {
            LogUtil.log(2, DEBUG, TAG, "aready connected.");
            return true;
        }

        // When the connection reports itself unavailable, this returns false before open is
        // called, leaving the port untouched.
        if(!connection.isAvailable()) {
            LogUtil.log(0, DEBUG, TAG, "another barcode app is running.");
            return false; // The other apps using this device.
        }
        // open must come before connect. If connect fails, disconnect below undoes both steps and
        // closes the port opened here, so a failed attempt leaves nothing open.
        connection.open();

        if(!connection.connect()) {
            LogUtil.log(0, DEBUG, TAG, "failed to connect device");
            disconnect();
            return false;
        }

        LogUtil.log(2, DEBUG, TAG, "Connected device");
        return true;
    }

    @Override
    public void disconnect() {
        // Tears down in the reverse order of connect: the link is disconnected first, then the
        // port is closed.
        connection.disconnect();
        connection.close();
        LogUtil.log(2, DEBUG, TAG, "Disconnected device successfully");
    }

    @Override
    public boolean isConnected() {
        return connection.isConnected();
    }

    @Override
    public boolean startDecode(boolean isSilence) {
        // The result only reports whether decoding started; decoded data arrives later through
        // onScannerEvent, not through this return value.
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
        return connection.getVersion();
    }

    @NonNull
    @Override
    public String getCharacterSet() {
        return connection.getCharacterSet();
    }

    @Override
    public boolean setCharacterSet(@NonNull String charSet) {
        return connection.setCharacterSet(charSet);
    }

    @Nullable
    public OpticonParamValueList getParams(@NonNull OpticonParamName[] params) {
        return connection.getParams(params);
    }

    /**
     * Returns the connection's success flag unchanged.
     */
    public boolean setParams(@NonNull OpticonParamValueList params) {
        return connection.setParams(params);
    }

    @Override
    public boolean setDefaultParams() {
        // NOOP
        return true;
    }

    @Override
    public boolean setAllParams(boolean enable) {
        // NOOP
        return true;
    }

    @Override
    public boolean setConfigurationBarcode(ConfigurationCode configurationCode, @NonNull String barcode) {
        // TODO: implement it;
        LogUtil.log(3, DEBUG, TAG, "setConfigurationBarcode() code=" + configurationCode + " barcode=" + barcode + " --> Not implemented yet!");
        return false;
    }

    @Nullable
    @Override
    public String getConfigurationBarcode(ConfigurationCode configurationCode) {
        // TODO: implement it;
        LogUtil.log(3, DEBUG, TAG, "getConfigurationBarcode() code=" + configurationCode + " --> Not implemented yet!");
        return null;
    }
}
