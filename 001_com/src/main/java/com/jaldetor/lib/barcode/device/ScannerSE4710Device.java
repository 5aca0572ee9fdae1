/*
 * Drives an SE4710 barcode scanner over one of two transports and reports what it reads through
 * the inherited listener. The constructor picks the transport: a Zebra BarCodeReader opened
 * through the camera interface (csif), or an Se4710Scanner driver on a serial port. Almost every
 * public method then branches on usesCsifInterface. On the csif path, results and reader events
 * arrive through onDecodeComplete and onEvent, while the serial driver calls back into
 * onScannerEvent; both routes map vendor symbologies through toBarcodeType before calling
 * listener. The csif path shares decodeMode, isDecodingActive and handsFreeActive between the
 * control methods and these callbacks, and connect or resume must open the reader before the
 * decode, parameter and version methods use barCodeReader directly.
 */
package com.jaldetor.lib.barcode.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.barcode.driver.Se4710Scanner;
import com.jaldetor.lib.barcode.type.BarcodeType;
import com.jaldetor.lib.barcode.type.ConfigurationCode;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamName;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamValue;
import com.jaldetor.lib.barcode.vendor.motorola.param.SSIParamValueList;
import com.jaldetor.lib.barcode.vendor.motorola.type.CodeIdType;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSIBarcodeType;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSIEventType;
import com.jaldetor.lib.event.ScanSSIEventListener;
import com.jaldetor.lib.event.ScannerEventListener;
import com.jaldetor.lib.util.ConfigUtil;
import com.jaldetor.lib.util.DeviceUtil;
import com.jaldetor.lib.util.ArrayUtil;
import com.jaldetor.lib.util.LogUtil;
import com.jaldetor.lib.remote.codec.SysUtil2;
import com.zebra.adc.decoder.BarCodeReader;
import com.zebra.adc.decoder.SWDecoderParameter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

@SuppressLint("ObsoleteSdkInt")
public class ScannerSE4710Device extends ScannerDevice implements ScanSSIEventListener, BarCodeReader.DecodeCallback {
    private static final String TAG = "ScannerSE4710Device";
    private static final boolean LOGGING_ENABLED = true;

    private static final int INTERFACE_SERIAL = 0;
    private static final int INTERFACE_CSIF = 1;

    /**
     * When a csif result starts with this byte, onDecodeComplete skips three bytes instead of one
     * before decoding the text.
     */
    private static final byte PREFIX_P = 0x50;
    private static final byte PREFIX_T = 0x54;

    /**
     * A serial result is a no-read only when this payload comes with type CODE39 and code id 'B'.
     */
    private static final String NO_READ_TEXT = "NR";

    private static final float SCALE_FACTOR = 0.8f;

    private Context context = null;

    private BarCodeReader barCodeReader = null;
    private Se4710Scanner serialDevice;
    private SWDecoderParameter decoderParameter;

    /**
     * Charset used to turn csif result bytes into text. It starts as the JVM default and changes
     * only through setCharacterSet, which checks Charset.isSupported first. The serial path does
     * not use it.
     */
    private String charsetName;

    /**
     * Last decoded text on the csif path. It is written in onDecodeComplete and kept between
     * callbacks, so a failed conversion leaves the value set before it in place.
     */
    private String barcodeData;

    /**
     * Both fields hold enum constants, so setCode changes a value that every instance in the
     * process shares, not a value held per device.
     */
    private final ConfigurationCode.TriggerMode levelTriggerCode = ConfigurationCode.TriggerMode.LEVEL;
    private final ConfigurationCode.TriggerMode presentationTriggerCode = ConfigurationCode.TriggerMode.PRESENTATION;

    // 0: idle, 1: decoding
    private int decodeMode = 0;
    /**
     * Only the first constructor sets this. The path-and-baudrate constructor leaves it false, so
     * that instance always takes the serial branches and has no context.
     */
    private boolean usesCsifInterface = false;
    /**
     * Written under stateLock. It is true from startDecode until stopDecode, setIdle, or a result
     * in onDecodeComplete outside hands-free mode.
     */
    private boolean isDecodingActive = false;
    /**
     * Lets onDecodeComplete keep isDecodingActive set after a hands-free result, because the
     * reader is still scanning.
     */
    private boolean handsFreeActive = false;

    private final boolean unusedFlag = false;

    /**
     * Guards each write of isDecodingActive, both from the control methods and from
     * onDecodeComplete.
     */
    private final Object stateLock = new Object();

    static {
        // The native libraries load once per class, and only when DeviceUtil.supported() is true.
        // The reader library depends on the SDK level: SDK 24 loads libbarcodereader70, and SDK 19
        // loads barcodereader44.
        if (DeviceUtil.supported()) {
            System.loadLibrary("IAL");
            System.loadLibrary("SDL");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                System.loadLibrary("libbarcodereader80");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                System.loadLibrary("libbarcodereader70");
            } else if (Build.VERSION.SDK_INT >= 19) {
                System.loadLibrary("barcodereader44");
            } else if (Build.VERSION.SDK_INT >= 18) {
                System.loadLibrary("barcodereader43");
            } else {
                System.loadLibrary("barcodereader");
            }
        }
    }

    /**
     * Any interfaceMode other than INTERFACE_CSIF selects the serial driver, with its port and
     * baud rate taken from ConfigUtil. The csif reader is not opened here but in connect.
     */
    public ScannerSE4710Device(@NonNull Context context, int interfaceMode, @NonNull ScannerEventListener scannerEventListener) {
        super(scannerEventListener);

        this.context = context;

        this.charsetName = Charset.defaultCharset().name();

        if (interfaceMode == INTERFACE_CSIF) {
            usesCsifInterface = true;
            LogUtil.log(3, LOGGING_ENABLED, TAG, "SE4710 Scanner with csif i/f is created!");
        } else {
            usesCsifInterface = false;
            // The driver gets this object as its listener, so its results reach onScannerEvent.
            serialDevice = new Se4710Scanner(ConfigUtil.getScannerSerialPort(),
                                             ConfigUtil.getDeviceScannerSerialPortBaudrate(),
                                             this);

            LogUtil.log(3, LOGGING_ENABLED, TAG,
                        "SE4710 Scanner with serial i/f(port=" + ConfigUtil.getScannerSerialPort() +
                        ", baudrate=" + ConfigUtil.getDeviceScannerSerialPortBaudrate() + " is created!");
        }
    }

    /**
     * Serial-only variant for an explicit port and baud rate. Nothing is opened until connect
     * powers on and connects the driver created here.
     */
    public ScannerSE4710Device(@NonNull String path, int baudrate, @NonNull ScannerEventListener scannerEventListener) {
        super(scannerEventListener);

        serialDevice = new Se4710Scanner(path, baudrate, this);
        LogUtil.log(3, LOGGING_ENABLED, TAG,
                    "SE4710 Scanner with serial i/f(port=" + path + ", baudrate=" + baudrate + " is created!");
    }

    /**
     * On csif, setIdle stops a trigger decode before the reader is released. On serial, only a
     * connected driver is disconnected and powered off, and then serialDevice is dropped. The
     * other serial branches use serialDevice without a null check, so destroy must be the last
     * call on such an instance.
     */
    @Override
    public void destroy() {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "destroy()");

        if (usesCsifInterface) {
            if (barCodeReader != null) {
                // setIdle needs barCodeReader, so it has to run before release and the null
                // assignment.
                setIdle();
                barCodeReader.release();
                barCodeReader = null;
                LogUtil.log(2, LOGGING_ENABLED, TAG, "Device is successfully destroyed!");
            }
        } else {
            if (serialDevice != null) {
                if (serialDevice.isConnected()) {
                    serialDevice.disconnect();
                    serialDevice.powerOff();
                }
                serialDevice = null;

                LogUtil.log(2, LOGGING_ENABLED, TAG, "Device is successfully destroyed!");
            } else {
                LogUtil.log(0, LOGGING_ENABLED, TAG, "Device is not opened!");
            }
        }
    }

    /**
     * Returns true when the transport is open afterwards, including when it was already open.
     */
    @Override
    public boolean connect() {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "connect()");

        if (usesCsifInterface) {
            if (barCodeReader == null) {
                // A fresh reader starts idle, so setIdle stops nothing until a trigger decode or a
                // motion event sets decodeMode to 1.
                decodeMode = 0;

                try {
                    // Reader index 1 is opened when Build.MODEL contains "a811", index 0
                    // otherwise. A RuntimeException from open counts as a failure and leaves the
                    // field null.
                    barCodeReader = BarCodeReader.open(Build.MODEL.contains("a811") ? 1 : 0, context);
                } catch (RuntimeException e) {
                    barCodeReader = null;
                }

                if (barCodeReader == null) {
                    LogUtil.log(0, LOGGING_ENABLED, TAG, "failed to open scanner!");
                    return false;
                } else {
                    LogUtil.log(1, LOGGING_ENABLED, TAG, "Reader is already opened!");
                }

                // Without this registration, decode results and reader events would not reach
                // onDecodeComplete and onEvent.
                barCodeReader.setDecodeCallback(this);

                decoderParameter = new SWDecoderParameter();

                // If no saved parameters can be loaded, the base set from initDeviceParam is
                // applied and saved instead.
                if (!decoderParameter.load(barCodeReader)) {
                    setParams(initDeviceParam());
                }
            } else {
                LogUtil.log(1, LOGGING_ENABLED, TAG, "Scanner is already opened!");
            }
        } else {
            if (serialDevice.isConnected()) {
                LogUtil.log(1, LOGGING_ENABLED, TAG, "Device is already connected!");
                return true;
            } else if (!serialDevice.isAvailable()) {
                LogUtil.log(1, LOGGING_ENABLED, TAG, "Device is already running!");
                return false;
            }

            serialDevice.powerOn();
            SysUtil2.sleep(500L); // give it some time for the device to start up

            if (!serialDevice.connect()) {
                LogUtil.log(0, LOGGING_ENABLED, TAG, "Unable to connect to a device!");
                // disconnect powers the device back off after the failed connect. serialDevice is
                // kept, so connect can be tried again.
                disconnect();
                return false;
            }
        }

        LogUtil.log(2, LOGGING_ENABLED, TAG, "Device is successfully connected!");
        return true;
    }

    /**
     * Unlike destroy, the serial branch disconnects and powers off even a driver that is not
     * connected, and it keeps serialDevice for a later connect. The csif branch releases the
     * reader, so connect or resume opens a new one.
     */
    @Override
    public void disconnect() {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "disconnect()");

        if (usesCsifInterface) {
            if (barCodeReader != null) {
                setIdle();
                barCodeReader.release();
                barCodeReader = null;
            } else {
                LogUtil.log(1, LOGGING_ENABLED, TAG, "Reader is not opened!");
            }
        } else {
            if (serialDevice != null) {
                serialDevice.disconnect();
                serialDevice.powerOff();
            } else {
                LogUtil.log(1, LOGGING_ENABLED, TAG, "Device is not opened!");
            }
        }

        LogUtil.log(2, LOGGING_ENABLED, TAG, "Device is successfully disconnected!");
    }

    @Override
    public boolean isConnected() {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "isConnected()");

        // On csif, connected means only that a reader object is held. The serial driver reports
        // its own state.
        return usesCsifInterface ? barCodeReader != null : serialDevice.isConnected();
    }

    /**
     * On csif this needs an open reader and returns false otherwise. The serial branch returns the
     * driver's result and leaves the csif state fields untouched.
     */
    @Override
    public boolean startDecode(boolean handsfree) {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "startDecode()");

        if (usesCsifInterface) {
            if (barCodeReader != null) {
                if (handsfree) {
                    // A hands-free start does not set decodeMode, so until a motion event arrives,
                    // setIdle will not call stopDecode on the reader.
                    barCodeReader.startHandsFreeDecode(7);
                } else {
                    // decodeMode 1 tells setIdle to stop this decode. onDecodeComplete clears it
                    // when the result arrives.
                    decodeMode = 1;
                    barCodeReader.startDecode();
                }

                synchronized (stateLock) {
                    isDecodingActive = true;
                }
                // onDecodeComplete reads this to decide whether a result ends the decoding state.
                handsFreeActive = handsfree;

                LogUtil.log(2, LOGGING_ENABLED, TAG, "Decoding is successfully started!");
                return true;
            }

            LogUtil.log(0, LOGGING_ENABLED, TAG, "Reader is not opened!");
            return false;
        } else {
            return serialDevice.startDecode();
        }
    }

    /**
     * decodeMode is left as it is here, so a later setIdle may call stopDecode on the reader
     * again. Only onDecodeComplete and setIdle reset it.
     */
    @Override
    public void stopDecode() {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "stopDecode()");

        if (usesCsifInterface) {
            if (barCodeReader != null) {
                barCodeReader.stopDecode();
                synchronized (stateLock) {
                    isDecodingActive = false;
                }
                handsFreeActive = false;

                LogUtil.log(2, LOGGING_ENABLED, TAG, "Decoding is successfully stopped!");
            } else {
                LogUtil.log(0, LOGGING_ENABLED, TAG, "Reader is not opened!");
            }
        } else {
            serialDevice.stopDecode();
        }
    }

    /**
     * The csif answer comes from the tracked flag, not from the reader, so it follows startDecode,
     * stopDecode, setIdle and onDecodeComplete.
     */
    @Override
    public boolean isDecoding() {
        boolean result = usesCsifInterface ? isDecodingActive : serialDevice.isDecoding();
        LogUtil.log(3, LOGGING_ENABLED, TAG, "isDecoding() " + result);
        return result;
    }

    @Override
    @NonNull
    public String getVersion() {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "getVersion()");

        if (usesCsifInterface) {
            // Needs an open reader. String property 7 is read and trimmed, and a null is replaced
            // by an empty string so the @NonNull contract holds.
            final String version = barCodeReader.getStrProperty(7);
            return version != null ? version.trim() : "";
        } else {
            return serialDevice.getRevision();
        }
    }

    @Override
    @NonNull
    public String getCharacterSet() {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "getCharacterSet()");

        // The csif answer is the charset name kept locally. The serial answer is whatever the
        // driver's getScannerInfo returns.
        return usesCsifInterface ? charsetName : serialDevice.getScannerInfo();
    }

    @Override
    public boolean setCharacterSet(@NonNull String charsetName) {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "setCharacterSet()");

        if (usesCsifInterface) {
            // A rejected name leaves the previous charset in effect. An illegal name makes
            // Charset.isSupported throw IllegalCharsetNameException instead of returning false.
            if (!Charset.isSupported(charsetName)) {
                LogUtil.log(0, LOGGING_ENABLED, TAG, charsetName + "is not supported!");
                return false;
            } else {
                this.charsetName = charsetName;
                return true;
            }
        } else {
            // The serial branch passes the name to the driver as a command string and returns the
            // driver's result.
            return serialDevice.sendCommand(charsetName);
        }
    }

    /**
     * Reopens the csif reader only if it was released; an open reader is kept. A reader opened
     * here gets neither the setDecodeCallback call nor the parameter load that connect performs.
     * The serial branch wakes the driver.
     */
    public boolean resume() {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "resume()");

        if (usesCsifInterface) {
            // decodeMode is reset even when the reader is kept, so setIdle will not stop a decode
            // that was running before.
            decodeMode = 0;

            try {
                // suspend() leaves an open reader open, so it is kept with its decode callback.
                if (barCodeReader == null) {
                    barCodeReader = BarCodeReader.open(Build.MODEL.contains("a811") ? 1 : 0, context);
                }
            } catch (RuntimeException e) {
                barCodeReader = null;
            }

            if (barCodeReader != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return serialDevice.wakeUp();
        }
    }

    /**
     * On csif nothing is done and true is returned, because the || short-circuits before the
     * driver is touched. On serial, the driver's sleep result is returned.
     */
    public boolean suspend() {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "suspend()");

        return usesCsifInterface || serialDevice.sleep();
    }

    public boolean controlAim(boolean enabled) {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "controlAim(): enabled=" + enabled);

        if (usesCsifInterface) {
            // the camera-interface reader has no such control
            return false;
        } else if (enabled) {
            return serialDevice.aimOn();
        } else {
            return serialDevice.aimOff();
        }
    }

    public boolean controlLed(boolean enabled) {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "controlLed(): enabled=" + enabled);

        if (usesCsifInterface) {
            // the camera-interface reader has no such control
            return false;
        } else if (enabled) {
            return serialDevice.ledOn();
        } else {
            return serialDevice.ledOff();
        }
    }

    public boolean enableScan(boolean enabled) {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "enableScan(): enabled=" + enabled);

        if (usesCsifInterface) {
            // the camera-interface reader has no such control
            return false;
        } else if (enabled) {
            return serialDevice.enableScan();
        } else {
            return serialDevice.disableScan();
        }
    }

    /**
     * On csif, paramConvert turns each name into a numeric id, and the values are read from the
     * reader one at a time, so the list keeps the input order. A failed read (-1) is logged and
     * still passed to parseSWParams. The serial branch asks the driver for all the names in one
     * request. The csif branch needs an open reader.
     */
    @Nullable
    public SSIParamValueList getParams(@NonNull SSIParamName[] paramNames) {
        SSIParamValueList valueList;

        if (usesCsifInterface) {

            valueList = new SSIParamValueList();
            for (SSIParamName paramName : paramNames) {
                int intParamByte = paramConvert(paramName.toBytes());
                int temp = barCodeReader.getNumParameter(intParamByte);
                LogUtil.log(3, LOGGING_ENABLED, TAG,
                        paramName.toString() + " ==> decimal=" + intParamByte + ", parameter=" + temp);

                if (temp == -1) {
                    LogUtil.log(0, LOGGING_ENABLED, TAG,
                            "failed to get parameter[" + paramName.toString() + "(" + intParamByte + ")]");
                    temp = -1;
                }

                valueList.add(new SSIParamValue(paramName, SSIParamValueList.parseSWParams(paramName, temp)));
            }
        } else {
            valueList = serialDevice.requestParams(paramNames);
        }

        LogUtil.log(3, LOGGING_ENABLED, TAG, "getParams(): " + Arrays.toString(paramNames) + " ==> " + valueList);

        return valueList;
    }

    /**
     * Converts a parameter name's bytes to the numeric id the reader expects. With more than two
     * bytes, the first is dropped and the rest are read as hex, e.g. {0xF8,0x01,0x2C} gives 0x012C
     * = 300. With exactly two, the first nibble is dropped and 256 is added, e.g. {0xF1,0x23}
     * gives 0x123 + 256 = 547. Shorter input goes to hexBytesToInt.
     */
    public int paramConvert(byte[] bytes) {
        int dec = 0;
        StringBuilder sb = new StringBuilder();
        String barTmp;
        if (bytes.length > 2) {
            for (int i = 1; i < bytes.length; i++) {
                barTmp = String.format("%02X", bytes[i]);
                sb.append(barTmp);
            }
            // The remaining bytes must fit an int. For example, four remaining bytes starting at
            // 0x80 or above, or five or more bytes, make parseInt throw NumberFormatException.
            dec = Integer.parseInt(sb.toString(), 16);
        } else if (bytes.length == 2) {
            for (int i = 0; i < bytes.length; i++) {
                barTmp = String.format("%02X", bytes[i]);
                sb.append(barTmp);
            }
            dec = Integer.parseInt(sb.substring(1, 4), 16);
            dec = 256 + dec;
        } else {
            // Zero or one byte lands here. An empty array reaches parseInt as an empty string and
            // throws NumberFormatException.
            dec = hexBytesToInt(bytes);
        }

        LogUtil.log(3, LOGGING_ENABLED, TAG,
                "paramConvert(): " + Arrays.toString(bytes) + " ==> " + dec);

        return dec;
    }

    /**
     * On csif, each entry is written to the reader under its paramConvert id, with the value from
     * values.toInt() at the same index. It is saved through a new SWDecoderParameter only when
     * setParameter does not return -1. bRet never changes on that path, so the result is true even
     * if some writes failed; those failures show only in the log. The serial branch sends the
     * whole list to the driver and returns its result.
     */
    public boolean setParams(@NonNull SSIParamValueList values) {
        boolean bRet = true;

        if (usesCsifInterface) {
            int intsetByte = 0;
            int[] iValue = values.toInt();

            for (int i=0;i<values.getCount();i++) {
                decoderParameter = new SWDecoderParameter();

                SSIParamName name = values.get(i).getName();

                intsetByte = paramConvert(name.toBytes());
                int temp = barCodeReader.setParameter(intsetByte, iValue[i]);
                LogUtil.log(3, LOGGING_ENABLED, TAG, name + "[" + paramConvert(name.toBytes()) + "] ==> " + iValue[i]);

                if (temp == -1) {
                    LogUtil.log(0, LOGGING_ENABLED, TAG,
                            "failed to set parameter[" + values.get(i).getName() + "(" + temp + ") ==> " + iValue[i]);
                } else {
                    decoderParameter.save(intsetByte, iValue[i]);
                }
            }
        } else {
            bRet = serialDevice.sendParams(values);
        }

        LogUtil.log(3, LOGGING_ENABLED, TAG,
                    "paramConvert(): " + values + " ==> " + (bRet ? "success" : "fail"));
        return bRet;
    }

    /**
     * The csif order is: reader defaults, then the base set from initDeviceParam written and saved
     * entry by entry, then delete on a new SWDecoderParameter. That path always returns true and
     * needs an open reader.
     */
    @Override
    public boolean setDefaultParams() {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "setDefaultParams()");

        if (usesCsifInterface) {
            barCodeReader.setDefaultParameters();
            setParams(initDeviceParam());
            decoderParameter = new SWDecoderParameter();
            decoderParameter.delete();
            return true;
        } else {
            return serialDevice.restoreDefaults();
        }
    }


    /**
     * Ignores the flag and returns true without touching either transport.
     */
    @Override
    public boolean setAllParams(boolean b) {
        return true;
    }

    @Override
    public boolean setConfigurationBarcode(ConfigurationCode configurationCode, @NonNull String s) {
        // Only TRIGGER_MODE_LEVEL and TRIGGER_MODE_PRESENTATION store s; any other code changes
        // nothing. Every path returns false, including one that stored the code.
        if (s == null) {
            return false;
        }

        switch (configurationCode) {
            case TRIGGER_MODE_LEVEL:
                levelTriggerCode.setCode(s);
                break;

            case TRIGGER_MODE_PRESENTATION:
                presentationTriggerCode.setCode(s);
                break;
        }

        return false;
    }

    @Override
    @Nullable
    public String getConfigurationBarcode(ConfigurationCode configurationCode) {
        // Returns null for any code other than the two trigger modes.
        switch (configurationCode) {
            case TRIGGER_MODE_LEVEL:
                return levelTriggerCode.getCode();

            case TRIGGER_MODE_PRESENTATION:
                return presentationTriggerCode.getCode();
        }

        return null;
    }

    /**
     * Status events from the driver are only logged.
     */
    @Override
    public void onScannerEvent(SSIEventType event) {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "onScannerEvent(): event=" + event);
    }

    @Override
    public void onScannerEvent(SSIBarcodeType type, char codeId, String data) {
        LogUtil.log(3, LOGGING_ENABLED, TAG,
                    "onScannerEvent(): type=" + type + ", codeId=" + codeId + ", barcode=" + data);

        // For example, type CODE39 with codeId 'B' and data "NR" is reported as NO_READ with empty
        // text. The same "NR" with any other code id passes through as a normal CODE39 read.
        if (type == SSIBarcodeType.CODE39 && codeId == 'B' && data.equals(NO_READ_TEXT)) { // No Read message
            listener.onScannerEvent(BarcodeType.NO_READ, "");
        } else {
            listener.onScannerEvent(toBarcodeType(type), data);
        }
    }

    /**
     * Several vendor variants collapse into one type: UPCE1_5 and UPCE_2 both become UPCE, and
     * every CCA_ and CCB_ composite becomes COM_CODE_CCAB. Any type without a case falls to
     * NO_READ.
     */
    private BarcodeType toBarcodeType(@NonNull SSIBarcodeType type) {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "getBarcodeType(): type=" + type);

        switch (type) {
            case UNKNOWN: return BarcodeType.UNKNOWN;

            case CODE39: case CODE39_FULL_ASCII: return BarcodeType.CODE39;
            case CODABAR: return BarcodeType.CODABAR;
            case CODE128: return BarcodeType.CODE128;
            case D2OF5: return BarcodeType.D2OF5;
            case IATA: return BarcodeType.IATA;
            case I2OF5: return BarcodeType.I2OF5;
            case CODE93: return BarcodeType.CODE93;
            case UPCA: case UPCA_2: case UPCA_5: return BarcodeType.UPCA;
            case UPCE: case UPCE1: case UPCE_2: case UPCE1_2: case UPCE_5: case UPCE1_5: return BarcodeType.UPCE;
            case EAN8: case EAN8_2: case EAN8_5: return BarcodeType.EAN8;
            case EAN13: case EAN13_2: case EAN13_5: return BarcodeType.EAN13;
            case CODE11: return BarcodeType.CODE11;
            case MSI: return BarcodeType.MSI;
            case EAN128: return BarcodeType.EAN128;
            case PDF417: case MACRO_PDF417: return BarcodeType.PDF417;
            case TRIOPTIC_CODE39: return BarcodeType.TRIOPTIC_CODE;
            case BOOKLAND_EAN: return BarcodeType.BOOKLAND_EAN;
            case COUPON_CODE: return BarcodeType.EAN13_COUPON_CODE;
            case ISBT128: return BarcodeType.ISBT128;
            case MICRO_PDF: return BarcodeType.MICRO_PDF;
            case DATA_MATRIX: return BarcodeType.DATA_MATRIX;
            case QR_CODE: return BarcodeType.QR_CODE;
            case POSTNET: return BarcodeType.POSTNET;
            case PLANET: return BarcodeType.PLANET_CODE;
            case CODE32: return BarcodeType.CODE32;
            case ISBT128_CONCAT: return BarcodeType.ISBT128_CONCAT;
            case POSTAL_JAPAN: return BarcodeType.JAPANESE_POST;
            case POSTAL_AUSTRALIA: return BarcodeType.AUSTRALIAN_POST;
            case POSTAL_DUTCH: return BarcodeType.KIX_POST;
            case MAXI_CODE: return BarcodeType.MAXI_CODE;
            case POSTBAR_CA: return BarcodeType.CANADIAN_POST;
            case POSTAL_UK: return BarcodeType.BRITISH_POST;
            case MICRO_QR: return BarcodeType.MICRO_QR;
            case AZTEC_CODE: return BarcodeType.AZTEC_CODE;
            case RSS14: case RSS_LIMITED: case RSS_EXPANDED: return BarcodeType.RSS;
            case PARAMETER_FNC3: return BarcodeType.PARAMETER_FNC3;
            case USPS_4CB_ONE_CODE_INTELIGENT_MAIL: return BarcodeType.USPS_4CB_ONE_CODE_INTELIGENT_MAIL;
            case UPUFICS_POSTAL: return BarcodeType.UPUFICS_POSTAL;
            case SCANLET_WEB_CODE: return BarcodeType.SCANLET_WEB_CODE;
            case MATRIX_2OF5: return BarcodeType.X2OF5;
            case CCA_EAN128: case CCA_EAN13: case CCA_EAN8: case CCA_RSS_EXPANDED: case CCA_RSS14:
            case CCA_RSS_LIMITED: case CCA_UPCA: case CCA_UPCE: case CCB_EAN128: case CCB_EAN13:
            case CCB_EAN8: case CCB_RSS_EXPANDED: case CCB_RSS_LIMITED: case CCB_RSS14: case CCB_UPCA:
            case CCB_UPCE:
                return BarcodeType.COM_CODE_CCAB;
            case CCC_EAN128: return BarcodeType.COM_CODE_CCC;
            case TLC39: return BarcodeType.TLC39;
            case MULTI_PACKET_FORMAT: return BarcodeType.MULTI_PACKET_FORMAT;
            case HANXIN: return BarcodeType.HANXIN;
            case MACRO_MICRO_PDF: return BarcodeType.MACRO_MICRO_PDF;
            default: return BarcodeType.NO_READ;
        }
    }

    /**
     * Stops the reader only when decodeMode is 1. That means a trigger decode that has not yet
     * delivered a result, or a hands-free decode after motion was seen. decodeMode ends at 0 in
     * every case. Callers must hold a non-null barCodeReader.
     */
    private void setIdle() {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "setIdle()");

        final int previousMode = decodeMode;
        decodeMode = 0;

        if (previousMode == 1) {
            synchronized (stateLock) {
                isDecodingActive = false;
            }
            handsFreeActive = false;
            barCodeReader.stopDecode();
        }
    }

    /**
     * Masks each byte to 0-255 and pads it to two hex digits before parsing. For example, {0x0A}
     * gives "0a" = 10, and {(byte)0xFF} gives 255.
     */
    private int hexBytesToInt(byte[] hexBytes) {
        StringBuilder sb = new StringBuilder(hexBytes.length);
        for (byte b : hexBytes) {
            // Prefixing "0" and keeping the last two characters pads single-digit values, so 0x5
            // becomes "05".
            String tmp = "0" + Integer.toHexString(b & 0xff);
            sb.append(tmp.substring(tmp.length() - 2));
        }

        int result = Integer.parseInt(sb.toString(), 16);

        LogUtil.log(3, LOGGING_ENABLED, TAG,
                    "hexBytesToInt(): hexBytes=" + Arrays.toString(hexBytes) + " ==> " + result);

        return result;
    }

    /**
     * Waits 100 ms, then returns the base settings that connect and setDefaultParams write: Symbol
     * code ID characters transmitted, no-read message off, and illumination power level 7.
     */
    private SSIParamValueList initDeviceParam()  {
        LogUtil.log(3, LOGGING_ENABLED, TAG, "initDeviceParam()");

        try {
            // Catching InterruptedException here ends the wait early and clears the thread's
            // interrupt status.
            Thread.sleep(100);
        }
        catch (InterruptedException e) {
            ;
        }

        SSIParamValueList values = new SSIParamValueList(new SSIParamValue[]{
                new SSIParamValue(SSIParamName.TransmitCodeIDCharacter, CodeIdType.SymbolCodeIdCharacter),
                new SSIParamValue(SSIParamName.TransmitNoReadMessage, false),
                new SSIParamValue(SSIParamName.IlluminationPowerLevel, 7)
        });

        return values;
    }


    /**
     * Turns one csif result into listener calls. For a positive length, multi-packet results are
     * flattened first. The bytes then become text in charsetName, and the text is checked for a
     * no-read marker and then against the two trigger configuration codes before it is reported
     * with its mapped type. Lengths 0 and -1 are reported as NO_READ; other negative lengths are
     * only logged.
     */
    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader) {
        LogUtil.log(3, LOGGING_ENABLED, TAG,
                    "onDecodeComplete():  symbology=" + symbology + ", length=" + length + ", data=" + ArrayUtil.toHexString(data));

        byte[] addByte = null;
        boolean tempFlag = false;

        // A completed trigger decode returns the reader to idle, so a later setIdle() does not
        // stop it again.
        if (decodeMode == 1) {
            decodeMode = 0;
        }

        if (length > 0) {
            if (symbology != 105) {
                if (symbology == 153) {
                    // reassemble the payload of a multi-packet result
                    tempFlag = true;
                    // Here data[0] holds the real symbology and data[1] the packet count, and the
                    // loop walks the packets from index 2.
                    symbology = data[0];
                    byte cnt = data.length > 1 ? data[1] : 0;
                    int p = 2;
                    int offset = 0;
                    addByte = new byte[data.length];

                    // Each pass skips two bytes and reads a length byte val. It then copies val-1
                    // bytes starting one byte after val and advances the output offset by val,
                    // which leaves one zero byte after each piece. Example: with data {s, 1, x, x,
                    // 4, y, 'A', 'B', 'C'}, p goes from 2 to 4, val = 4, p becomes 5, bytes 6 to 8
                    // ("ABC") go to addByte[0..2], and offset becomes 4.
                    for (int i = 0; i < cnt; i++) {
                        p = p + 2;
                        if (p >= data.length) {
                            break;
                        }
                        int val = data[p++];
                        // A length byte of 128 or more is negative as a signed byte and stops the
                        // loop. So does a packet that reaches past the input or fills the output
                        // buffer.
                        if (val < 1 || p + val > data.length || offset + val >= addByte.length) {
                            break;
                        }
                        System.arraycopy(data, p + 1, addByte, offset, val - 1);
                        p = p + val;
                        offset = offset + val;
                    }

                    // This zero byte and the buffer's unused zero tail become NUL characters in
                    // the text. trim() below removes them, since it strips every char up to U+0020
                    // at both ends.
                    addByte[offset] = 0;
                    data = addByte;
                }

                barcodeData = "";
            }

            try {
                // Ordinary results drop one leading byte, or three when that byte is 'P', so {'P',
                // a, b, '1', '2'} gives "12". A flattened multi-packet buffer is decoded whole
                // unless it too starts with 'P'.
                if (data[0] == PREFIX_P) {
                    barcodeData = new String(data, 3, data.length - 3, charsetName);
                } else {
                    if (tempFlag) {
                        barcodeData = new String(data, 0, data.length - 0, charsetName);
                    } else {
                        barcodeData = new String(data, 1, data.length - 1, charsetName);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // If this happens, barcodeData stays at the value it had before the try.
                e.printStackTrace();
            }

            // Text starting with "BNR" ends handling here as NO_READ. The return skips the
            // isDecodingActive update below.
            if (barcodeData.startsWith("BNR")) {
                listener.onScannerEvent(BarcodeType.NO_READ, "");
                return;
            }

            // A symbology with no matching SSIBarcodeType gives null, and then nothing is sent to
            // the listener for this result.
            SSIBarcodeType type = SSIBarcodeType.valueOf((byte)symbology);
            if (type != null) {
                String decodedData = barcodeData.trim();

                // A trimmed text that matches a trigger configuration code switches mode instead
                // of delivering data. The level code stops decoding, the presentation code starts
                // hands-free decoding, and in both cases the code itself is reported as
                // CONFIGURATION_CODE.
                if (levelTriggerCode.getCode().equals(decodedData)) {
                    stopDecode();
                    listener.onScannerEvent(BarcodeType.CONFIGURATION_CODE, decodedData);
                } else if (presentationTriggerCode.getCode().equals(decodedData)) {
                    // startDecode(true) sets handsFreeActive, so the check below then leaves
                    // isDecodingActive true.
                    startDecode(true);
                    listener.onScannerEvent(BarcodeType.CONFIGURATION_CODE, decodedData);
                } else {
                    listener.onScannerEvent(toBarcodeType(type), decodedData);
                }
            }

            // In hands-free mode the reader keeps scanning, so isDecodingActive stays true after a
            // result. It is cleared only by stopDecode() or setIdle().
            if (!handsFreeActive) {
                synchronized (stateLock) {
                    isDecodingActive = false;
                }
            }
        } else {
            // A cancelled, timed-out or failed decode ends the decoding state just as a result
            // does, except in hands-free mode.
            if (!handsFreeActive) {
                synchronized (stateLock) {
                    isDecodingActive = false;
                }
            }

            switch (length) {
                case -1: {
                    LogUtil.log(3, LOGGING_ENABLED, TAG, "DECODE_STATUS_CANCELED");
                    listener.onScannerEvent(BarcodeType.NO_READ, "");
                    break;
                }

                case 0: {
                    LogUtil.log(3, LOGGING_ENABLED, TAG, "DECODE_STATUS_TIMEOUT");
                    listener.onScannerEvent(BarcodeType.NO_READ, "");
                    break;
                }

                default: {
                    LogUtil.log(3, LOGGING_ENABLED, TAG, "DECODE_STATUS_ERROR");
                    break;
                }
            }
        }
    }

    /**
     * Reader events are logged by number, and only motion detection changes any state.
     */
    @Override
    public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
        LogUtil.log(3, LOGGING_ENABLED, TAG,
                    "onEvent(): event=" + event + ", info=" + info + ", data=" + Arrays.toString(data));

        // The whole switch, including the motion branch that sets decodeMode, runs only because
        // LOGGING_ENABLED is true. Turning logging off would also stop motion events from making
        // hands-free decodes stoppable by setIdle.
        if (LOGGING_ENABLED) {
            switch (event) {
                case 5: {
                    LogUtil.log(3, LOGGING_ENABLED, TAG, "BCRDR_EVENT_SCAN_MODE_CHANGED");
                    break;
                }

                case 6: {
                    LogUtil.log(3, LOGGING_ENABLED, TAG, "BCRDR_EVENT_MOTION_DETECTED");
                    if (barCodeReader != null) {
                        // Hands-free decoding never sets decodeMode itself. This event is what
                        // lets setIdle() stop a decode that was started by motion.
                        decodeMode = 1;
                    }
                    break;
                }

                case 7: {
                    LogUtil.log(3, LOGGING_ENABLED, TAG, "BCRDR_EVENT_SCANNER_RESET");
                    break;
                }

                default: {
                    LogUtil.log(3, LOGGING_ENABLED, TAG, "Unknown event!");
                    break;
                }
            }
        }
    }
}
