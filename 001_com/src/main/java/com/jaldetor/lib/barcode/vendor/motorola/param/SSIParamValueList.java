/*
 * Keeps an ordered list of scanner parameter name/value pairs together with one beep tone, and
 * converts that list to and from a compact byte form and a plain int form. toBytes writes the beep
 * code, then each entry's name bytes and a single value byte; parseParams walks the same layout
 * back into typed values. toInt and parseSWParams do the per-entry value conversion with ints
 * instead of bytes, and parseSWParams handles one name at a time. Each switch casts getValue() to
 * the type it expects for a name, so a name's value type has to match across the switches or a
 * ClassCastException follows.
 */
package com.jaldetor.lib.barcode.vendor.motorola.param;

import com.jaldetor.lib.barcode.vendor.motorola.type.Code11CheckDigitVerification;
import com.jaldetor.lib.barcode.vendor.motorola.type.CompositeBeepMode;
import com.jaldetor.lib.barcode.vendor.motorola.type.DecodeUpcEanSupplementals;
import com.jaldetor.lib.barcode.vendor.motorola.type.Gs1DataBarLimitedSecurityLevel;
import com.jaldetor.lib.barcode.vendor.motorola.type.I2of5CheckDigitVerification;
import com.jaldetor.lib.barcode.vendor.motorola.type.LinearCodeTypeSecurityLevel;
import com.jaldetor.lib.barcode.vendor.motorola.type.MsiCheckDigitAlgorithm;
import com.jaldetor.lib.barcode.vendor.motorola.type.MsiCheckDigits;
import com.jaldetor.lib.barcode.vendor.motorola.type.Preamble;
import com.jaldetor.lib.barcode.vendor.motorola.type.RedundancyLevel;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSIBeepVolumeType;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSIInverseType;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSIScanAngleType;
import com.jaldetor.lib.barcode.vendor.motorola.type.SSITriggerMode;
import com.jaldetor.lib.barcode.vendor.motorola.type.SecurityLevel;
import com.jaldetor.lib.barcode.vendor.motorola.type.UpcCompositeMode;
import com.jaldetor.lib.barcode.vendor.motorola.type.UpcEanSecurityLevel;
import com.jaldetor.lib.barcode.vendor.motorola.type.BeepTone;
import com.jaldetor.lib.barcode.vendor.motorola.type.BeepFrequency;
import com.jaldetor.lib.barcode.vendor.motorola.type.PowerMode;
import com.jaldetor.lib.barcode.vendor.motorola.type.TimeoutDuration;
import com.jaldetor.lib.barcode.vendor.motorola.type.DataFormat;
import com.jaldetor.lib.barcode.vendor.motorola.type.CodeIdType;
import com.jaldetor.lib.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Entries stay in insertion order and names may repeat, since nothing checks for an existing entry
 * before adding.
 */
public class SSIParamValueList {

    private static final String TAG = "SSIParamValueList";
    /**
     * Passed as the console flag on every LogUtil.log call in this class.
     */
    private static final boolean logToConsole = true;

    /**
     * Base for the beeper frequency adjustment: a stored value v is encoded as (v - 2500) / 10, so
     * 3000 becomes 50 and 2000 becomes -50.
     */
    private static final int FREQUENCY_OFFSET = 2500;

    /**
     * Written as the first byte by toBytes and read from the first byte by parseParams; it stays
     * NoChange unless set. toInt leaves it out.
     */
    private BeepTone mBeepCode = BeepTone.NoChange;
    /**
     * Entries in insertion order; toBytes and toInt emit them in this same order.
     */
    private final ArrayList<SSIParamValue> mValues = new ArrayList<SSIParamValue>();

    public SSIParamValueList() {
    }

    /**
     * Starts the list with one entry; the beep code stays NoChange.
     */
    public SSIParamValueList(SSIParamValue value) {
        add(value);
    }

    /**
     * Appends every element of the array in array order; the beep code stays NoChange.
     */
    public SSIParamValueList(SSIParamValue[] values) {
        add(values);
    }

    public BeepTone getBeepCode() {
        return mBeepCode;
    }

    /**
     * Only toBytes reads this; setting it does not touch the entries.
     */
    public void setBeepCode(BeepTone beepCode) {
        mBeepCode = beepCode;
    }

    /*
     * Values
     */
    public int getCount() {
        return mValues.size();
    }

    /**
     * No duplicate or null check; a null entry fails later when toBytes, toInt or getAt calls
     * getName() on it.
     */
    public void add(SSIParamValue value) {
        mValues.add(value);
    }

    public void add(SSIParamValue[] values) {
        Collections.addAll(mValues, values);
    }

    /**
     * Wraps the pair in a new SSIParamValue; the value must have the Java type the name's switch
     * cases cast to, such as Boolean for CODE39 or Float for AimDuration.
     */
    public void add(SSIParamName name, Object value) {
        mValues.add(new SSIParamValue(name, value));
    }

    /**
     * Removes the entries only; the beep code keeps its current value.
     */
    public void clear() {
        mValues.clear();
    }

    /**
     * Linear scan that returns the first entry with that name, or null if there is none; with
     * duplicates, later entries of the same name are never returned here.
     */
    public SSIParamValue getAt(SSIParamName name) {
        for (SSIParamValue value : mValues) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return null;
    }

    public SSIParamValue get(int index) {
        return mValues.get(index);
    }

    /**
     * Calls getValue() on the getAt result without a check, so the name must be present; an absent
     * name gives a NullPointerException.
     */
    public Object getValueAt(SSIParamName name) {
        return getAt(name).getValue();
    }

    /**
     * Index-based like get(int); an out-of-range index throws IndexOutOfBoundsException.
     */
    public Object getValue(int index) {
        return mValues.get(index).getValue();
    }

    /*
     * to bytes
     */
    public byte[] toBytes() {
        // Layout: one beep-code byte, then for each entry its name bytes followed by exactly one
        // value byte. Nothing separates entries, so a reader must know each name's length to find
        // where its value byte sits.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        stream.write(mBeepCode.getCode());
        // Entries are written in list order, so the byte order mirrors the list.
        for (SSIParamValue value : mValues) {
            SSIParamName name = value.getName();
            try {
                // The name goes out before its value byte so parseParams can recognize the name
                // first and then know how to read the byte after it.
                stream.write(name.toBytes());
            } catch (IOException e) {
                // A name that cannot be written skips the whole entry, so no value byte is ever
                // left in the stream without its name.
                LogUtil.log(0, logToConsole, TAG, "failed to write " + name.toString() + " parameter name");
                continue;
            }
            // Each case casts getValue() to the type parseParams produces for the same name; a
            // value of any other type throws ClassCastException here.
            switch (name) {
                case BeeperVolume:
                    // Enum-backed values are written through getCode(); write(int) keeps only the
                    // low 8 bits of whatever that returns.
                    stream.write(((SSIBeepVolumeType) value.getValue()).getCode());
                    break;

                case BeeperTone:
                    stream.write(((BeepFrequency) value.getValue()).getCode());
                    break;

                case BeeperFrequencyAdjustment:
                    // Example: 3000 gives (3000 - 2500) / 10 = 50. Values below 2500 go negative,
                    // so 2000 gives -50, sent as 0xCE, which parseParams reads back as a signed
                    // byte to restore 2000. Integer division drops the last digit, so 3005 also
                    // gives 50.
                    stream.write((byte) ((((Integer) value.getValue()) - FREQUENCY_OFFSET) / 10) & 0xFF);
                    break;

                case LaserOnTime:
                case AimDuration:
                case TimeoutBetweenSameSymbol:
                case HostSerialResponseTimeout:
                    // The value must be a Float, unboxed by the cast, and is sent in tenths: 1.5f
                    // gives 15. The product is cast to byte and read back unsigned by parseParams,
                    // so values up to 25.5f (byte 0xFF) come back intact.
                    stream.write((byte) ((float) value.getValue() * 10));
                    break;

                case ScanAngle:
                    stream.write(((SSIScanAngleType) value.getValue()).getCode());
                    break;

                case PowerMode:
                    stream.write(((PowerMode) value.getValue()).getCode());

                    break;

                case TriggerMode:
                    stream.write(((SSITriggerMode) value.getValue()).getCode());
                    break;

                case BeepAfterGoodDecode:
                case TransmitNoReadMessage:
                case ParameterScanning:
                case BidirectionalRedundancy:
                case Fuzzy1DProcessing:
                case MobilePhoneDisplayMode:
                case UPC_A:
                case UPC_E:
                case UPC_E1:
                case EAN_8:
                case EAN_13:
                case BOOKLAND_EAN:
                case Transmit_UPC_A_CheckDigit:
                case Transmit_UPC_E_CheckDigit:
                case Transmit_UPC_E1_CheckDigit:
                case Convert_UPC_E_To_A:
                case Convert_UPC_E1_To_A:
                case EAN_8_ZeroExtend:
                case UCC_CouponExtendedCode:
                case Convert_EAN_8_To_EAN_13_Type:
                case ISSN_EAN:
                case CODE128:
                case UCC_EAN_128:
                case ISBT128:
                case ISBT_Concatenation:
                case Check_ISBT_Table:
                case CODE39:
                case Trioptic_Code39:
                case Convert_Code39_To_Code32:
                case Code32_Prefix:
                case Code39_CheckDigitVerification:
                case Transmit_Code39_CheckDigit:
                case Code39_Full_ASCII_Conversion:
                case Buffer_Code39:
                case CODE93:
                case CODE11:
                case Transmit_Code11_CheckDigit:
                case I2OF5:
                case Transmit_I2of5_CheckDigit:
                case Convert_I2of5_To_EAN_13:
                case D2OF5:
                case CODABAR:
                case CLSI_Editing:
                case NOTIS_Editing:
                case MSI:
                case Transmit_MSI_CheckDigit:
                case CH2OF5:
                case MATRIX_2OF5:
                case Matrix2of5_Check_Digit:
                case Transmit_Matrix2of5_Check_Digit:
                case KOREA_3OF5:
                case US_POSTNET:
                case US_PLANET:
                case Transmit_US_Postal_Check_Digit:
                case UK_POSTAL:
                case Transmit_UK_Postal_Check_Digit:
                case JAPAN_POSTAL:
                case AUSTRALIA_POST:
                case NETHERLANDS_KIX_CODE:
                case USPS_4CB_ONECODE_INTELLIGENT_MAIL:
                case UPU_FICS_POSTAL:
                case RSS_14:
                case RSS_LIMITED:
                case RSS_EXPANDED:
                case Convert_GS1_DataBar_to_UPC_EAN:
                case COMPOSITE_CC_C:
                case COMPOSITE_CC_AB:
                case COMPOSITE_TLC_39:
                case GS1_128_Emulation_Mode_for_Composite_Codes:
                case PDF417:
                case MICRO_PDF417:
                case Code128_Emulation:
                case DATA_MATRIX:
                case MAXI_CODE:
                case QR_CODE:
                case MICRO_QR:
                case AZTEC:
                case HANXIN:
                case SoftwareHandshaking:
                case DecodeEvent:
                case BootUpEvent:
                case ParameterEvent:
                    // The value must be a Boolean; true writes 1 and false writes 0.
                    stream.write((byte) ((boolean) value.getValue() ? 1 : 0));
                    break;

                case TimeDelayToLowPowerMode:
                    stream.write(((TimeoutDuration) value.getValue()).getCode());
                    break;

                case IlluminationPowerLevel:
                    // Accepts an Integer or a Byte here; only the low 8 bits reach the stream.
                    stream.write((byte) ((Number) value.getValue()).intValue());
                    break;

                case Decode_UPC_EAN_Supplementals:
                    stream.write(((DecodeUpcEanSupplementals) value.getValue()).getCode());
                    break;

                case Decode_UPC_EAN_SupplementalRedundancy:
                case Code128_Length_Min:
                case Code128_Length_Max:
                case ISBT_Concatenation_Redundancy:
                case Code39_Length_Min:
                case Code39_Length_Max:
                case Code93_Length_Min:
                case Code93_Length_Max:
                case Code11_Length_Min:
                case Code11_Length_Max:
                case I2of5_Length_Min:
                case I2of5_Length_Max:
                case D2of5_Length_Min:
                case D2of5_Length_Max:
                case Codabar_Length_Min:
                case Codabar_Length_Max:
                case MSI_Length_Min:
                case MSI_Length_Max:
                case Matrix2of5_Length_Min:
                case Matrix2of5_Length_Max:
                case Australia_Post_Format:
                case Data_Matrix_Inverse:
                case Decode_Mirror_Image:
                case QR_Inverse:
                case Aztec_Inverse:
                case Prefix:
                case Suffix1:
                case Suffix2:
                case BaudRate:
                case Parity:
                case DecodeDataPacketFormat:
                case StopBitSelect:
                case InterchracterDelay:
                    // Plain integers sent as one byte; the mask keeps 0..255, so 300 would go out
                    // as 44. parseParams reads these back unsigned, so 0..255 come back unchanged.
                    int byteValue = ((Integer) value.getValue()).intValue();
                    stream.write((byte) (byteValue & 0xFF));
                    LogUtil.log(3, logToConsole, TAG, "name: " + name.toString() + ", value: " + value.getValue().toString());
                    break;

                case UPC_A_Preamble:
                case UPC_E_Preamble:
                case UPC_E1_Preamble:
                    stream.write(((Preamble) value.getValue()).getCode());
                    break;

                case Code11_CheckDigitVerification:
                    stream.write(((Code11CheckDigitVerification) value.getValue()).getCode());
                    break;

                case I2of5_CheckDigitVerification:
                    stream.write(((I2of5CheckDigitVerification) value.getValue()).getCode());
                    break;

                case MSI_CheckDigit:
                    stream.write(((MsiCheckDigits) value.getValue()).getCode());
                    break;

                case MSI_CheckDigitAlgorithm:
                    stream.write(((MsiCheckDigitAlgorithm) value.getValue()).getCode());
                    break;

                case Inverse_1D:
                case HanXinInverse:
                    SSIInverseType inverse = (SSIInverseType) value.getValue();
                    stream.write(inverse.getCode());
                    break;

                case RSS_Limited_Security_Level:
                    stream.write(((Gs1DataBarLimitedSecurityLevel) value.getValue()).getCode());
                    break;

                case UPC_Composite_Mode:
                    stream.write(((UpcCompositeMode) value.getValue()).getCode());
                    break;

                case Composite_Beep_Mode:
                    stream.write(((CompositeBeepMode) value.getValue()).getCode());
                    break;

                // LinearCodeTypeSecurityLevels and RedundancyLevel are written as separate entries
                // here, but parseParams turns either name's byte into entries for both names.
                case LinearCodeTypeSecurityLevels:
                    stream.write(((LinearCodeTypeSecurityLevel) value.getValue()).getCode());
                    break;

                case UPC_EAN_SecurityLevel:
                    stream.write(((UpcEanSecurityLevel) value.getValue()).getCode());
                    break;

                case RedundancyLevel:
                    stream.write(((RedundancyLevel) value.getValue()).getCode());
                    break;

                // SecurityLevel and UPC_EAN_SecurityLevel likewise go out separately, while
                // parseParams produces both entries from one byte.
                case SecurityLevel:
                    stream.write(((SecurityLevel) value.getValue()).getCode());
                    break;

                case TransmitCodeIDCharacter:
                    stream.write(((CodeIdType) value.getValue()).getCode());
                    break;

                case ScanDataTransmissionFormat:
                    stream.write(((DataFormat) value.getValue()).getCode());
                    break;

                case HostCharacterTimeout:
                    // The value is sent in units ten times coarser: 200 writes 20, and 205 also
                    // writes 20 because of integer division; parseParams multiplies by 10 again.
                    stream.write((byte) (((Integer) value.getValue()).intValue() / 10));
                    break;

                // A name with no case here still has its name bytes written above but gets no
                // value byte, so the next entry's name follows straight after it.
                default:
                    break;
            }
        }

        try {
            // flush on a ByteArrayOutputStream does nothing, but it declares IOException; on that
            // path the method returns null instead of partial bytes.
            stream.flush();
        } catch (IOException e) {
            LogUtil.log(0, logToConsole, TAG, "failed to flush parameter values");
            return null;
        }

        LogUtil.log(3, logToConsole, TAG, "--- toBytes");
        // toByteArray returns a new array each call, so callers can change it without affecting
        // the stream.
        return stream.toByteArray();
    }

    /**
     * Gives one int per entry in list order, using the same scaling as toBytes but without the
     * beep code or the names. Integer groups and the frequency adjustment are not masked to 8 bits
     * here, while the tenths values and HostCharacterTimeout are still cast to byte.
     */
    public int[] toInt() {
        int[] result = new int[mValues.size()];

        // Counts only entries that matched a case, so it can fall behind the loop position.
        int index = 0;
        for (SSIParamValue value : mValues) {
            SSIParamName name = value.getName();
            switch (name) {
                case BeeperVolume:
                    result[index] = ((SSIBeepVolumeType) value.getValue()).getCode();
                    break;

                case BeeperTone:
                    result[index] = ((BeepFrequency) value.getValue()).getCode();
                    break;

                case BeeperFrequencyAdjustment:
                    // Same offset math as toBytes but left unmasked: 2000 gives -50 here, not 206.
                    result[index] = ((((Integer) value.getValue()) - FREQUENCY_OFFSET) / 10);
                    break;

                case LaserOnTime:
                case AimDuration:
                case TimeoutBetweenSameSymbol:
                case HostSerialResponseTimeout:
                    // The byte cast keeps results in -128..127: 1.5f gives 15, while 20.0f gives
                    // 200, which the cast turns into -56.
                    result[index] = (byte) ((float) value.getValue() * 10);
                    break;

                case ScanAngle:
                    result[index] = ((SSIScanAngleType) value.getValue()).getCode();
                    break;

                case PowerMode:
                    result[index] = ((PowerMode) value.getValue()).getCode();
                    break;

                case TriggerMode:
                    result[index] = ((SSITriggerMode) value.getValue()).getCode();
                    break;

                case BeepAfterGoodDecode:
                case TransmitNoReadMessage:
                case ParameterScanning:
                case BidirectionalRedundancy:
                case Fuzzy1DProcessing:
                case MobilePhoneDisplayMode:
                case UPC_A:
                case UPC_E:
                case UPC_E1:
                case EAN_8:
                case EAN_13:
                case BOOKLAND_EAN:
                case Transmit_UPC_A_CheckDigit:
                case Transmit_UPC_E_CheckDigit:
                case Transmit_UPC_E1_CheckDigit:
                case Convert_UPC_E_To_A:
                case Convert_UPC_E1_To_A:
                case EAN_8_ZeroExtend:
                case UCC_CouponExtendedCode:
                case Convert_EAN_8_To_EAN_13_Type:
                case ISSN_EAN:
                case CODE128:
                case UCC_EAN_128:
                case ISBT128:
                case ISBT_Concatenation:
                case Check_ISBT_Table:
                case CODE39:
                case Trioptic_Code39:
                case Convert_Code39_To_Code32:
                case Code32_Prefix:
                case Code39_CheckDigitVerification:
                case Transmit_Code39_CheckDigit:
                case Code39_Full_ASCII_Conversion:
                case Buffer_Code39:
                case CODE93:
                case CODE11:
                case Transmit_Code11_CheckDigit:
                case I2OF5:
                case Transmit_I2of5_CheckDigit:
                case Convert_I2of5_To_EAN_13:
                case D2OF5:
                case CODABAR:
                case CLSI_Editing:
                case NOTIS_Editing:
                case MSI:
                case Transmit_MSI_CheckDigit:
                case CH2OF5:
                case MATRIX_2OF5:
                case Matrix2of5_Check_Digit:
                case Transmit_Matrix2of5_Check_Digit:
                case KOREA_3OF5:
                case US_POSTNET:
                case US_PLANET:
                case Transmit_US_Postal_Check_Digit:
                case UK_POSTAL:
                case Transmit_UK_Postal_Check_Digit:
                case JAPAN_POSTAL:
                case AUSTRALIA_POST:
                case NETHERLANDS_KIX_CODE:
                case USPS_4CB_ONECODE_INTELLIGENT_MAIL:
                case UPU_FICS_POSTAL:
                case RSS_14:
                case RSS_LIMITED:
                case RSS_EXPANDED:
                case Convert_GS1_DataBar_to_UPC_EAN:
                case COMPOSITE_CC_C:
                case COMPOSITE_CC_AB:
                case COMPOSITE_TLC_39:
                case GS1_128_Emulation_Mode_for_Composite_Codes:
                case PDF417:
                case MICRO_PDF417:
                case Code128_Emulation:
                case DATA_MATRIX:
                case MAXI_CODE:
                case QR_CODE:
                case MICRO_QR:
                case AZTEC:
                case HANXIN:
                case SoftwareHandshaking:
                case DecodeEvent:
                case BootUpEvent:
                case ParameterEvent:
                    // Boolean values become 1 or 0, as in toBytes.
                    result[index] = ((boolean) value.getValue() ? 1 : 0);
                    break;

                case TimeDelayToLowPowerMode:
                    result[index] = ((TimeoutDuration) value.getValue()).getCode();
                    break;

                case IlluminationPowerLevel:
                    // parseParams stores this value as a Byte, while callers may set an Integer; a
                    // Byte is sign-extended, so a stored 0xFF comes out as -1.
                    if (value.getValue() instanceof Integer) {
                        result[index] = ((Integer) value.getValue()).intValue();
                    } else {
                        result[index] = ((Byte) value.getValue()).intValue();
                    }
                    break;

                case Decode_UPC_EAN_Supplementals:
                    result[index] = ((DecodeUpcEanSupplementals) value.getValue()).getCode();
                    break;

                case Decode_UPC_EAN_SupplementalRedundancy:
                case Code128_Length_Min:
                case Code128_Length_Max:
                case ISBT_Concatenation_Redundancy:
                case Code39_Length_Min:
                case Code39_Length_Max:
                case Code93_Length_Min:
                case Code93_Length_Max:
                case Code11_Length_Min:
                case Code11_Length_Max:
                case I2of5_Length_Min:
                case I2of5_Length_Max:
                case D2of5_Length_Min:
                case D2of5_Length_Max:
                case Codabar_Length_Min:
                case Codabar_Length_Max:
                case MSI_Length_Min:
                case MSI_Length_Max:
                case Matrix2of5_Length_Min:
                case Matrix2of5_Length_Max:
                case Australia_Post_Format:
                case Data_Matrix_Inverse:
                case Decode_Mirror_Image:
                case QR_Inverse:
                case Aztec_Inverse:
                case Prefix:
                case Suffix1:
                case Suffix2:
                case BaudRate:
                case Parity:
                case DecodeDataPacketFormat:
                case StopBitSelect:
                case InterchracterDelay:
                    int byteValue = ((Integer) value.getValue()).intValue();
                    // Passed through whole, so 300 stays 300 here while toBytes would send 44.
                    result[index] = byteValue;
                    break;

                case UPC_A_Preamble:
                case UPC_E_Preamble:
                case UPC_E1_Preamble:
                    result[index] = ((Preamble) value.getValue()).getCode();
                    break;

                case Code11_CheckDigitVerification:
                    result[index] = ((Code11CheckDigitVerification) value.getValue()).getCode();

                    break;

                case I2of5_CheckDigitVerification:
                    result[index] = ((I2of5CheckDigitVerification) value.getValue()).getCode();
                    break;

                case MSI_CheckDigit:
                    result[index] = ((MsiCheckDigits) value.getValue()).getCode();
                    break;

                case MSI_CheckDigitAlgorithm:
                    result[index] = ((MsiCheckDigitAlgorithm) value.getValue()).getCode();
                    break;

                case Inverse_1D:
                case HanXinInverse:
                    SSIInverseType inverse = (SSIInverseType) value.getValue();
                    result[index] = inverse.getCode();
                    break;

                case RSS_Limited_Security_Level:
                    result[index] = ((Gs1DataBarLimitedSecurityLevel) value.getValue()).getCode();
                    break;

                case UPC_Composite_Mode:
                    result[index] = ((UpcCompositeMode) value.getValue()).getCode();
                    break;

                case Composite_Beep_Mode:
                    result[index] = ((CompositeBeepMode) value.getValue()).getCode();
                    break;

                case LinearCodeTypeSecurityLevels:
                    result[index] = ((LinearCodeTypeSecurityLevel) value.getValue()).getCode();
                    break;

                case UPC_EAN_SecurityLevel:
                    result[index] = ((UpcEanSecurityLevel) value.getValue()).getCode();
                    break;

                case RedundancyLevel:
                    result[index] = ((RedundancyLevel) value.getValue()).getCode();
                    break;

                case SecurityLevel:
                    result[index] = ((SecurityLevel) value.getValue()).getCode();
                    break;

                case TransmitCodeIDCharacter:
                    result[index] = ((CodeIdType) value.getValue()).getCode();
                    break;

                case ScanDataTransmissionFormat:
                    result[index] = ((DataFormat) value.getValue()).getCode();
                    break;

                case HostCharacterTimeout:
                    // Same division by 10 as toBytes, then cast to byte: 200 gives 20.
                    result[index] = (byte) (((Integer) value.getValue()).intValue() / 10);
                    break;

                default:
                    // continue skips the index++ below, so later results shift left over the
                    // skipped entry.
                    continue;
            }
            index++;
        }

        // The array always has one slot per entry; slots after the last matched entry keep their
        // default 0.
        return result;
    }


    /*
     * parsing
     */
    public static SSIParamValueList parseParams(byte[] val) {
        // Reads the layout toBytes writes: a beep-code byte, then repeated name bytes plus one
        // value byte. val must hold at least one byte, since val[0] is read without a length
        // check.
        SSIParamValueList values = new SSIParamValueList();

        int index = 0;
        // The beep code is always taken from the first byte, before any name is looked for.
        values.setBeepCode(BeepTone.fromCode(val[index++]));

        // Each pass starts at a candidate name position; the loop ends once index reaches the end
        // of val.
        while (index < val.length) {
            SSIParamName name = SSIParamName.valueOf(val, index);
            // When no name is recognized at index, the scan moves on by one byte and tries again,
            // so unrecognized bytes are skipped one at a time rather than ending the parse.
            if (name == null) {
                index++;
                continue;
            }

            // Steps over as many bytes as the matched name's own toBytes form holds, so names of
            // different lengths are handled.
            index += name.toBytes().length;
            // Each case reads exactly one value byte after the name; a name at the very end of val
            // with no byte left after it makes val[index++] throw ArrayIndexOutOfBoundsException.
            switch (name) {
                case BeeperVolume:
                    values.add(name, SSIBeepVolumeType.valueOf(val[index++]));
                    break;

                case BeeperTone:
                    values.add(name, BeepFrequency.fromCode(val[index++]));
                    break;

                case BeeperFrequencyAdjustment:
                    // The byte is read signed, so 50 gives 2500 + 500 = 3000 and -50 (0xCE) gives
                    // 2000.
                    values.add(name, Integer.valueOf(FREQUENCY_OFFSET + val[index++] * 10));
                    break;

                case LaserOnTime:
                case AimDuration:
                case TimeoutBetweenSameSymbol:
                case HostSerialResponseTimeout:
                    // Read unsigned and scaled to tenths: 15 gives 1.5f and 0xFF gives 25.5f.
                    values.add(name, Float.valueOf((val[index++] & 0xFF) / 10.0f));
                    break;

                case ScanAngle:
                    values.add(name, SSIScanAngleType.valueOf(val[index++]));
                    break;

                case PowerMode:
                    values.add(name, PowerMode.fromCode(val[index++]));
                    break;

                case TriggerMode:
                    values.add(name, SSITriggerMode.valueOf(val[index++]));
                    break;

                case BeepAfterGoodDecode:
                case TransmitNoReadMessage:
                case ParameterScanning:
                case BidirectionalRedundancy:
                case Fuzzy1DProcessing:
                case MobilePhoneDisplayMode:
                case UPC_A:
                case UPC_E:
                case UPC_E1:
                case EAN_8:
                case EAN_13:
                case BOOKLAND_EAN:
                case Transmit_UPC_A_CheckDigit:
                case Transmit_UPC_E_CheckDigit:
                case Transmit_UPC_E1_CheckDigit:
                case Convert_UPC_E_To_A:
                case Convert_UPC_E1_To_A:
                case EAN_8_ZeroExtend:
                case UCC_CouponExtendedCode:
                case Convert_EAN_8_To_EAN_13_Type:
                case ISSN_EAN:
                case CODE128:
                case UCC_EAN_128:
                case ISBT128:
                case ISBT_Concatenation:
                case Check_ISBT_Table:
                case CODE39:
                case Trioptic_Code39:
                case Convert_Code39_To_Code32:
                case Code32_Prefix:
                case Code39_CheckDigitVerification:
                case Transmit_Code39_CheckDigit:
                case Code39_Full_ASCII_Conversion:
                case Buffer_Code39:
                case CODE93:
                case CODE11:
                case Transmit_Code11_CheckDigit:
                case I2OF5:
                case Transmit_I2of5_CheckDigit:
                case Convert_I2of5_To_EAN_13:
                case D2OF5:
                case CODABAR:
                case CLSI_Editing:
                case NOTIS_Editing:
                case MSI:
                case Transmit_MSI_CheckDigit:
                case CH2OF5:
                case MATRIX_2OF5:
                case Matrix2of5_Check_Digit:
                case Transmit_Matrix2of5_Check_Digit:
                case KOREA_3OF5:
                case US_POSTNET:
                case US_PLANET:
                case Transmit_US_Postal_Check_Digit:
                case UK_POSTAL:
                case Transmit_UK_Postal_Check_Digit:
                case JAPAN_POSTAL:
                case AUSTRALIA_POST:
                case NETHERLANDS_KIX_CODE:
                case USPS_4CB_ONECODE_INTELLIGENT_MAIL:
                case UPU_FICS_POSTAL:
                case RSS_14:
                case RSS_LIMITED:
                case RSS_EXPANDED:
                case Convert_GS1_DataBar_to_UPC_EAN:
                case COMPOSITE_CC_C:
                case COMPOSITE_CC_AB:
                case COMPOSITE_TLC_39:
                case GS1_128_Emulation_Mode_for_Composite_Codes:
                case PDF417:
                case MICRO_PDF417:
                case Code128_Emulation:
                case DATA_MATRIX:
                case MAXI_CODE:
                case QR_CODE:
                case MICRO_QR:
                case AZTEC:
                case HANXIN:
                case SoftwareHandshaking:
                case DecodeEvent:
                case BootUpEvent:
                case ParameterEvent:
                    // The byte is compared signed: 0x01..0x7F become true, while 0x00 and
                    // 0x80..0xFF become false.
                    values.add(name, Boolean.valueOf(val[index++] > 0 ? true : false));
                    break;

                case TimeDelayToLowPowerMode:
                    values.add(name, TimeoutDuration.fromCode(val[index++]));
                    break;

                case IlluminationPowerLevel:
                    // Kept as the raw signed Byte; toBytes accepts it because it casts this value
                    // to Number.
                    values.add(name, Byte.valueOf(val[index++]));
                    break;

                case Decode_UPC_EAN_Supplementals:
                    values.add(name, DecodeUpcEanSupplementals.valueOf(val[index++]));
                    break;

                case Decode_UPC_EAN_SupplementalRedundancy:
                case Code128_Length_Min:
                case Code128_Length_Max:
                case ISBT_Concatenation_Redundancy:
                case Code39_Length_Min:
                case Code39_Length_Max:
                case Code93_Length_Min:
                case Code93_Length_Max:
                case Code11_Length_Min:
                case Code11_Length_Max:
                case I2of5_Length_Min:
                case I2of5_Length_Max:
                case D2of5_Length_Min:
                case D2of5_Length_Max:
                case Codabar_Length_Min:
                case Codabar_Length_Max:
                case MSI_Length_Min:
                case MSI_Length_Max:
                case Matrix2of5_Length_Min:
                case Matrix2of5_Length_Max:
                case Australia_Post_Format:
                case Data_Matrix_Inverse:
                case Decode_Mirror_Image:
                case QR_Inverse:
                case Aztec_Inverse:
                case Prefix:
                case Suffix1:
                case Suffix2:
                case BaudRate:
                case Parity:
                case DecodeDataPacketFormat:
                case StopBitSelect:
                case InterchracterDelay:
                    // Masked to unsigned, so 0xFF gives 255 rather than -1.
                    values.add(name, Integer.valueOf(val[index++] & 0xFF));
                    break;

                case UPC_A_Preamble:
                case UPC_E_Preamble:
                case UPC_E1_Preamble:
                    values.add(name, Preamble.valueOf(val[index++]));
                    break;

                case Code11_CheckDigitVerification:
                    values.add(name, Code11CheckDigitVerification.valueOf(val[index++]));
                    break;

                case I2of5_CheckDigitVerification:
                    values.add(name, I2of5CheckDigitVerification.valueOf(val[index++]));
                    break;

                case MSI_CheckDigit:
                    values.add(name, MsiCheckDigits.valueOf(val[index++]));
                    break;

                case MSI_CheckDigitAlgorithm:
                    values.add(name, MsiCheckDigitAlgorithm.valueOf(val[index++]));
                    break;

                case Inverse_1D:
                case HanXinInverse:
                    values.add(name, SSIInverseType.valueOf(val[index++]));
                    break;

                case RSS_Limited_Security_Level:
                    values.add(name, Gs1DataBarLimitedSecurityLevel.valueOf(val[index++]));
                    break;

                case UPC_Composite_Mode:
                    values.add(name, UpcCompositeMode.valueOf(val[index++]));
                    break;

                case Composite_Beep_Mode:
                    values.add(name, CompositeBeepMode.valueOf(val[index++]));
                    break;

                case LinearCodeTypeSecurityLevels:
                case RedundancyLevel:
                    // Either name reads the same single byte into two entries, RedundancyLevel and
                    // LinearCodeTypeSecurityLevels, whichever of the two was found. The first read
                    // does not advance index; the second advances past the shared byte.
                    values.add(SSIParamName.RedundancyLevel, RedundancyLevel.valueOf(val[index]));
                    values.add(SSIParamName.LinearCodeTypeSecurityLevels, LinearCodeTypeSecurityLevel.valueOf(val[index++]));
                    break;

                case UPC_EAN_SecurityLevel:
                case SecurityLevel:
                    // Same shared-byte handling: one byte yields both a SecurityLevel entry and a
                    // UPC_EAN_SecurityLevel entry, and index moves past it only once.
                    values.add(SSIParamName.SecurityLevel, SecurityLevel.valueOf(val[index]));
                    values.add(SSIParamName.UPC_EAN_SecurityLevel, UpcEanSecurityLevel.valueOf(val[index++]));
                    break;

                case TransmitCodeIDCharacter:
                    values.add(name, CodeIdType.fromCode(val[index++]));
                    break;

                case ScanDataTransmissionFormat:
                    values.add(name, DataFormat.fromCode(val[index++]));
                    break;

                case HostCharacterTimeout:
                    // Unsigned byte times 10: 20 gives 200 and 0xFF gives 2550.
                    values.add(name, Integer.valueOf((val[index++] & 0xFF) * 10));
                    break;

                // A recognized name with no case here consumes no value byte, so the byte after it
                // is next tried as a name.
                default:
                    break;
            }
        }

        return values;
    }

    /**
     * Converts one int value for the given name into the same kind of object parseParams builds,
     * or null for names with no case. Enum lookups take only the low 8 bits of n through the byte
     * cast, so 0x101 looks up code 1.
     */
    public static Object parseSWParams(SSIParamName name, int n) {
        // Stays null for names that reach default, including LinearCodeTypeSecurityLevels and
        // UPC_EAN_SecurityLevel, which have no case in this switch.
        Object result = null;
        switch (name) {
            case BeeperVolume:
                result = SSIBeepVolumeType.valueOf((byte) n);
                break;

            case BeeperTone:
                result = BeepFrequency.fromCode((byte) n);
                break;

            case BeeperFrequencyAdjustment:
                // Reverses the toBytes offset math with no byte cast: 50 gives 3000 and -50 gives
                // 2000, boxed as an Integer.
                result = FREQUENCY_OFFSET + n * 10;
                break;

            case LaserOnTime:
            case AimDuration:
            case TimeoutBetweenSameSymbol:
            case HostSerialResponseTimeout:
                // n is not masked, so 15 gives 1.5f and -56 gives -5.6f.
                result = n / 10.0f;
                break;

            case ScanAngle:
                result = SSIScanAngleType.valueOf((byte) n);
                break;

            case PowerMode:
                result = PowerMode.fromCode((byte) n);
                break;

            case TriggerMode:
                result = SSITriggerMode.valueOf((byte) n);
                break;

            case BeepAfterGoodDecode:
            case TransmitNoReadMessage:
            case ParameterScanning:
            case BidirectionalRedundancy:
            case Fuzzy1DProcessing:
            case MobilePhoneDisplayMode:
            case UPC_A:
            case UPC_E:
            case UPC_E1:
            case EAN_8:
            case EAN_13:
            case BOOKLAND_EAN:
            case Transmit_UPC_A_CheckDigit:
            case Transmit_UPC_E_CheckDigit:
            case Transmit_UPC_E1_CheckDigit:
            case Convert_UPC_E_To_A:
            case Convert_UPC_E1_To_A:
            case EAN_8_ZeroExtend:
            case UCC_CouponExtendedCode:
            case Convert_EAN_8_To_EAN_13_Type:
            case ISSN_EAN:
            case CODE128:
            case UCC_EAN_128:
            case ISBT128:
            case ISBT_Concatenation:
            case Check_ISBT_Table:
            case CODE39:
            case Trioptic_Code39:
            case Convert_Code39_To_Code32:
            case Code32_Prefix:
            case Code39_CheckDigitVerification:
            case Transmit_Code39_CheckDigit:
            case Code39_Full_ASCII_Conversion:
            case Buffer_Code39:
            case CODE93:
            case CODE11:
            case Transmit_Code11_CheckDigit:
            case I2OF5:
            case Transmit_I2of5_CheckDigit:
            case Convert_I2of5_To_EAN_13:
            case D2OF5:
            case CODABAR:
            case CLSI_Editing:
            case NOTIS_Editing:
            case MSI:
            case Transmit_MSI_CheckDigit:
            case CH2OF5:
            case MATRIX_2OF5:
            case Matrix2of5_Check_Digit:
            case Transmit_Matrix2of5_Check_Digit:
            case KOREA_3OF5:
            case US_POSTNET:
            case US_PLANET:
            case Transmit_US_Postal_Check_Digit:
            case UK_POSTAL:
            case Transmit_UK_Postal_Check_Digit:
            case JAPAN_POSTAL:
            case AUSTRALIA_POST:
            case NETHERLANDS_KIX_CODE:
            case USPS_4CB_ONECODE_INTELLIGENT_MAIL:
            case UPU_FICS_POSTAL:
            case RSS_14:
            case RSS_LIMITED:
            case RSS_EXPANDED:
            case Convert_GS1_DataBar_to_UPC_EAN:
            case COMPOSITE_CC_C:
            case COMPOSITE_CC_AB:
            case COMPOSITE_TLC_39:
            case GS1_128_Emulation_Mode_for_Composite_Codes:
            case PDF417:
            case MICRO_PDF417:
            case Code128_Emulation:
            case DATA_MATRIX:
            case MAXI_CODE:
            case QR_CODE:
            case MICRO_QR:
            case AZTEC:
            case HANXIN:
            case SoftwareHandshaking:
            case DecodeEvent:
            case BootUpEvent:
            case ParameterEvent:
                // Any positive n gives true; zero and negative values give false.
                result = n > 0 ? true : false;
                break;

            case TimeDelayToLowPowerMode:
                result = TimeoutDuration.fromCode((byte) n);
                break;

            // IlluminationPowerLevel comes back as an Integer here, unlike the Byte from
            // parseParams; toBytes takes either through its Number cast.
            case IlluminationPowerLevel:
            case Decode_UPC_EAN_SupplementalRedundancy:
            case Code128_Length_Min:
            case Code128_Length_Max:
            case ISBT_Concatenation_Redundancy:
            case Code39_Length_Min:
            case Code39_Length_Max:
            case Code93_Length_Min:
            case Code93_Length_Max:
            case Code11_Length_Min:
            case Code11_Length_Max:
            case I2of5_Length_Min:
            case I2of5_Length_Max:
            case D2of5_Length_Min:
            case D2of5_Length_Max:
            case Codabar_Length_Min:
            case Codabar_Length_Max:
            case MSI_Length_Min:
            case MSI_Length_Max:
            case Matrix2of5_Length_Min:
            case Matrix2of5_Length_Max:
            case Australia_Post_Format:
            case Data_Matrix_Inverse:
            case Decode_Mirror_Image:
            case QR_Inverse:
            case Aztec_Inverse:
            case Prefix:
            case Suffix1:
            case Suffix2:
            case BaudRate:
            case Parity:
            case DecodeDataPacketFormat:
            case StopBitSelect:
            case InterchracterDelay:
                // Boxed as an Integer with no masking or range check.
                result = n;
                break;

            case Decode_UPC_EAN_Supplementals:
                result = DecodeUpcEanSupplementals.valueOf((byte) n);
                break;

            case UPC_A_Preamble:
            case UPC_E_Preamble:
            case UPC_E1_Preamble:
                result = Preamble.valueOf((byte) n);
                break;

            case Code11_CheckDigitVerification:
                result = Code11CheckDigitVerification.valueOf((byte) n);
                break;

            case I2of5_CheckDigitVerification:
                result = I2of5CheckDigitVerification.valueOf((byte) n);
                break;

            case MSI_CheckDigit:
                result = MsiCheckDigits.valueOf((byte) n);
                break;

            case MSI_CheckDigitAlgorithm:
                result = MsiCheckDigitAlgorithm.valueOf((byte) n);
                break;

            case Inverse_1D:
            case HanXinInverse:
                result = SSIInverseType.valueOf((byte) n);
                break;

            case RSS_Limited_Security_Level:
                result = Gs1DataBarLimitedSecurityLevel.valueOf((byte) n);
                break;

            case UPC_Composite_Mode:
                result = UpcCompositeMode.valueOf((byte) n);
                break;

            case Composite_Beep_Mode:
                result = CompositeBeepMode.valueOf((byte) n);
                break;

            // Each of these names maps to its own single result here, unlike parseParams, which
            // produces both paired entries from one byte.
            case RedundancyLevel:
                result = RedundancyLevel.valueOf((byte) n);
                break;
            case SecurityLevel:
                result = SecurityLevel.valueOf((byte) n);
                break;
            case TransmitCodeIDCharacter:
                result = CodeIdType.fromCode((byte) n);
                break;

            case ScanDataTransmissionFormat:
                result = DataFormat.fromCode((byte) n);
                break;

            case HostCharacterTimeout:
                // Scaled back up by 10, as in parseParams but without the unsigned mask: 20 gives
                // 200.
                result = n * 10;
                break;

            default:
                break;
        }

        // Callers cast the result to the type the name expects; null means the name had no case.
        return result;
    }
}
