/*
 * Keeps an ordered list of Honeywell engine settings, each a name, a value and a result code, and
 * converts it to and from the engine's command text of semicolon-separated tokens. getCommand
 * writes each entry as its tag followed by value text chosen per setting, and leaves out settings
 * that supportedByN3600 rejects when the target is N3600. parseParams reads such text back,
 * turning each token's middle part into a typed value and its last character into a ResultCode.
 * validate compares a reply against the stored values and records a result for each entry. The
 * three methods share one per-setting value mapping, so a setting changed in one switch must be
 * changed to match in the other two.
 */
package com.jaldetor.lib.barcode.vendor.honeywell.param;

import android.util.Log;

import com.jaldetor.lib.barcode.type.RangeIntValue;
import com.jaldetor.lib.barcode.vendor.honeywell.type.AimerMode;
import com.jaldetor.lib.barcode.vendor.honeywell.type.BinaryLevel;
import com.jaldetor.lib.barcode.vendor.honeywell.type.CaptureMode;
import com.jaldetor.lib.barcode.vendor.honeywell.type.CheckCharType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.CheckDigitRequiredType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.CodePageType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.CodeTableType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.ComCodeEmulationType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.CompressionMode;
import com.jaldetor.lib.barcode.vendor.honeywell.type.DecodeModeType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.Gs1EmulationType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.ImageFormat;
import com.jaldetor.lib.barcode.vendor.honeywell.type.Intensity;
import com.jaldetor.lib.barcode.vendor.honeywell.type.IsoCharsetType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.LengthModeType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.MSICheckCharType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.OcrType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.OperatingMode;
import com.jaldetor.lib.barcode.vendor.honeywell.type.Orientation;
import com.jaldetor.lib.barcode.vendor.honeywell.type.PixelPosition;
import com.jaldetor.lib.barcode.vendor.honeywell.type.PosiCodeLimitType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.PostalBarcodeType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.ResultCode;
import com.jaldetor.lib.barcode.vendor.honeywell.type.Rotation;
import com.jaldetor.lib.barcode.vendor.honeywell.type.SensitivityLevel;
import com.jaldetor.lib.barcode.vendor.honeywell.type.TelepenOutputType;
import com.jaldetor.lib.barcode.vendor.honeywell.type.TryStateType;
import com.jaldetor.lib.util.LogTextFormatter;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 해당 클래스는 Honeywell Barcode Engine에서 사용되는 설정 값들에 대한 리스트 정보를 제공한다.
 * HoneywellParamValue의 배열 리스트를 관리한다.
 *
 * @see HoneywellParamValue
 */
public class HoneywellParamValueList {
    /**
     * Log tag passed to every LogUtil.log call in this class.
     */
    private static final String TAG = "HoneywellParamValueList";
    /**
     * Passed as the enable flag to each LogUtil.log call here; whether a message is actually
     * written is decided inside LogUtil.
     */
    private static final boolean LOG_ENABLED = true;

    /**
     * HoneywellParamValue의 배열 리스트.
     */
    private final ArrayList<HoneywellParamValue> paramValues = new ArrayList<HoneywellParamValue>();


    /**
     * Starts with an empty list; entries come later from the add overloads or from parseParams,
     * which builds a new instance this way.
     */
    public HoneywellParamValueList() {
        super();
    }

    /**
     * The entry is appended as given, with no null check, so a null here becomes a list element
     * that getAt and getCommand would later call methods on.
     */
    public HoneywellParamValueList(HoneywellParamValue paramValue) {
        super();

        add(paramValue);
    }

    /**
     * Copies each array element into the list in array order through add(HoneywellParamValue[]); a
     * null array makes Collections.addAll throw NullPointerException.
     */
    public HoneywellParamValueList(HoneywellParamValue[] paramValues) {
        super();

        add(paramValues);
    }

    /**
     * 리스트에 등록된 설정 값들의 개수를 가져온다.
     * @return 설정 값들의 개수.
     */
    public int getCount() {
        // Counts every entry, including duplicates of the same name, so it can be larger than the
        // number of distinct settings.
        return paramValues.size();
    }

    /**
     * 리스트에 설정 값(HoneywellParamValue) 하나를 등록한다.
     * @param paramValue - 등록할 HoneywellParamValue 객체.
     */
    public void add(HoneywellParamValue paramValue) {
        // Appends at the end with no check for an existing entry of the same name; getAt keeps
        // returning the earlier one, while getCommand sends both in list order.
        paramValues.add(paramValue);
    }

    /**
     * 리스트에 설정 값(HoneywellParamValue) 배열을 등록한다.
     * @param newParamValues - 등록할 HoneywellParamValue 배열.
     */
    public void add(HoneywellParamValue[] newParamValues) {
        // Collections.addAll appends the elements one by one in array order; an empty array leaves
        // the list unchanged.
        Collections.addAll(paramValues, newParamValues);
    }

    /**
     * 한개의 설정 값을 추가한다.
     * @param name - 추가 할 설정 명령어.
     */
    public void add(HoneywellParamName name) {
        // Wraps the name in a new HoneywellParamValue and appends it at the end, like the other
        // add overloads, without replacing any earlier entry of that name.
        paramValues.add(new HoneywellParamValue(name));
    }

    /**
     * 한개의 설정 값을 추가한다.
     * @param name - 추가 할 설정 명령어.
     * @param value - 설정 값.
     */
    public void add(HoneywellParamName name, Object value) {
        // The value must have the Java type that the cases in getCommand and validate cast to for
        // this name, such as Boolean for on/off settings or Integer for lengths and timeouts; a
        // mismatch is not caught here and only throws ClassCastException when those methods run.
        paramValues.add(new HoneywellParamValue(name, value));
    }

    /**
     * 한개의 설정 값을 추가한다.
     * @param name - 추가 할 설정 명령어.
     * @param value - 설정 값.
     * @param code - 설정 시 결과 코드.
     */
    public void add(HoneywellParamName name, Object value, ResultCode code) {
        // Used by parseParams, which supplies both the parsed value and the result code read from
        // the last character of each token.
        paramValues.add(new HoneywellParamValue(name, value, code));
    }

    /**
     * 설정 값 리스트를 모두 clear시킨다.
     */
    public void clear() {
        // Removes all entries; getCommand on the emptied list returns an empty string.
        paramValues.clear();
    }

    /**
     * 설정 값 리스트로부터 해당 명령를 가진 설정 값(HoneywellParamValue)을 반환한다.
     * @param name - 설정 값을 검색할 명령어 Tag.
     * @return 검색한 명령어 Tag를 가진 설정 값(HoneywellParamValue) 객체
     * @see HoneywellParamValue
     */
    public HoneywellParamValue getAt(HoneywellParamName name) {
        // Linear scan in insertion order comparing enum names; the first match wins, so when a
        // name appears twice the later entry is never returned here.
        for(HoneywellParamValue paramValue : paramValues) {
            if(paramValue.getName().equals(name)) {
                return paramValue;
            }
        }
        // No entry has this name; getValueAt and validate both treat null as absent.
        return null;
    }

    /**
     * 설정 값 리스트로부터 해당 인덱스의 설정 값(HoneywellParamValue)을 반환한다.
     * @param index - 설정 값의 인덱스.
     * @return 인덱스를 가진 설정 값(HoneywellParamValue) 객체
     * @see HoneywellParamValue
     */
    public HoneywellParamValue get(int index) {
        // Delegates to ArrayList.get, so an index outside 0 to getCount()-1 throws
        // IndexOutOfBoundsException instead of returning null.
        return paramValues.get(index);
    }

    /**
     * 설정 값 리스트로부터 해당 명령을 가진 설정 값을 반환한다.
     * @param name - 설정 값을 검색할 명령어 Tag.
     * @return 검색한 명령어 Tag를 가진 설정 값.
     */
    public Object getValueAt(HoneywellParamName name) {
        HoneywellParamValue paramValue;

        paramValue = getAt(name);
        // A missing name gives null, and so does a present entry whose value is null, so the
        // caller cannot tell the two cases apart from this result alone.
        return (paramValue == null) ? null : paramValue.getValue();
    }


    /**
     * 설정 값 리스트로부터 해당 인덱스의 설정 값을 반환한다.
     * @param index - 설정 값의 인덱스.
     * @return 설정 값.
     */
    public Object getValue(int index) {
        HoneywellParamValue paramValue;

        paramValue = get(index);
        // get throws for a bad index, so the null branch is taken only when a null entry was added
        // to the list.
        return (paramValue == null) ? null : paramValue.getValue();
    }


    /** False for the settings the N3600 engine does not support. */
    static boolean supportedByN3600(HoneywellParamName name) {
        // Switch over the setting name: each listed name returns false, and every other name,
        // including any added to the enum later, falls to default and returns true. Only
        // getCommand calls it, and only when the target is HoneywellEngineType.N3600.
        switch(name) {
            case TELEPEN:
            case TelepenLengthMin:
            case TelepenLengthMax:
            case PLESSEY_CODE:
            case PlesseyCodeLengthMin:
            case PlesseyCodeLengthMax:
            case POSICODE:
            case PosiCodeLengthMin:
            case PosiCodeLengthMax:
            case CODE_16K:
            case Code16KLengthMin:
            case Code16KLengthMax:
            case CODE49:
            case Code49LengthMin:
            case Code49LengthMax:
            case POSTNET:
            case PLANET:
            case AztecCodeRunes:
            case OCRTemplate:
            case OCRVarG:
            case OCRVarH:
            case OCRCheckChar:
                return false;
            default:
                return true;
        }
    }

    /**
     * 설정 값 리스트를 이용하여 바코드스캐너에 전송할 수 있는 명령어를 반환한다.
     * @param engineType - Honeywell Barcode Engine 타입
     * @return 명령어.
     */
    public String getCommand(HoneywellEngineType engineType) {
        // Accumulates tokens of the form tag plus value text, joined by ';' with no separator
        // before the first token or after the last. Example: two Boolean entries holding true and
        // false give tag1 + "1" + ";" + tag2 + "0".
        StringBuilder sb = new StringBuilder();

        // Entries are visited in list order, so the command keeps the order in which settings were
        // added.
        for(HoneywellParamValue paramValue : paramValues) {
            // N3600 엔진에서 지원하지 않는 설정은 건너뛴다.
            if(engineType == HoneywellEngineType.N3600 && !supportedByN3600(paramValue.getName())) {
                // A skipped entry adds nothing, not even a separator, because the separator check
                // below runs only for entries that are actually written.
                continue;
            }

            HoneywellParamName name = paramValue.getName();

            // The separator goes before every token except the first, judged by whether anything
            // has been written yet; an empty list therefore yields an empty string.
            if(sb.length() > 0) {
                sb.append(";");
            }

            // The tag always comes first and the switch appends the value text right after it with
            // no delimiter, which is why parseParams and validate cut the value at
            // HoneywellParamName.COMMAND_LENGTH.
            sb.append(name.getTag());

            // Each case casts the stored value to the type parseParams creates for that name; a
            // value of another type throws ClassCastException and a null Boolean or enum throws
            // NullPointerException, which aborts the whole command rather than skipping one entry.
            switch(name) {
                case Revision:
                case AddPrefix:
                case AddSuffix:
                case EnterDataFormat:
                    // Free text is appended without quotes; a null String is written by
                    // StringBuilder as the four characters null.
                    sb.append((String)paramValue.getValue());
                    break;

                case ImageVga:
                case Beep:
                case Led:
                case LedAfterDecode:
                case IlluminationLights:
                case CenterWindow:
                case MultipleSymbols:
                case NO_READ:
                case VideoReverse:
                case FuncCodeTransmit:
                case ALL_SYMBOL:
                case CODABAR:
                case CodabarStartStopChar:
                case CODE39:
                case Code39StartStopChar:
                case Code39Append:
                case Code39Pharmaceutical:
                case Code39FullAscii:
                case I2OF5:
                case NEC_2OF5:
                case CODE93:
                case Code93Append:
                case R2OF5:
                case A2OF5:
                case X2OF5:
                case CODE11:
                case CODE128:
                case IsbtConcatenation:
                case Code128Append:
                case GS1128:
                case TELEPEN:
                case UPCA:
                case UPCACheckDigit:
                case UPCANumberSystem:
                case UPCA2DigitAdd:
                case UPCA5DigitAdd:
                case UPCAAddReq:
                case UPCAAddSep:
                case UPCACouponCode:
                case ConvertUPCAtoEAN13:
                case UPCE0:
                case UPCE0Expand:
                case UPCE0CheckDigit:
                case UPCE0NumberSystem:
                case UPCE02DigitAdd:
                case UPCE05DigitAdd:
                case UPCE0AddReq:
                case UPCE0AddSep:
                case UPCE1:
                case EAN13:
                case EAN13CheckDigit:
                case EAN132DigitAdd:
                case EAN135DigitAdd:
                case EAN13AddReq:
                case EAN13AddSep:
                case IsbnTranslate:
                case EAN8:
                case EAN8CheckDigit:
                case EAN82DigitAdd:
                case EAN85DigitAdd:
                case EAN8AddReq:
                case EAN8AddSep:
                case MSI:
                case PLESSEY_CODE:
                case RSS14:
                case RSS_LIMIT:
                case RSS_EXPANDED:
                case POSICODE:
                case TRIOPTIC_CODE:
                case CODA_BLOCK_A:
                case CODABLOCK_F:
                case CODE_16K:
                case CODE49:
                case PDF417:
                case MACRO_PDF417:
                case MICRO_PDF:
                case COM_CODE:
                case TLC39:
                case POSTNET:
                case PostnetCheckDigit:
                case PLANET:
                case PlanetCheckDigit:
                case BRITISH_POST:
                case CANADIAN_POST:
                case KIX_POST:
                case AUSTRALIAN_POST:
                case JAPANESE_POST:
                case CHINA_POST:
                case KOREA_POST:
                case KoreaPostCheckDigit:
                case QR_CODE:
                case QRCodeAppend:
                case MATRIX:
                case MatrixAppend:
                case MAXI_CODE:
                case AZTEC_CODE:
                case AztecAppend:
                case AztecCodeRunes:
                case HanXinCode:
                case ImageBeep:
                case ImageLed:
                case ImageTrigger:
                case ImageFilter:
                case ImageCompensation:
                case ImageHistogram:
                case ImageFlySpec:
                case ImageShipHistogram:
                    // On/off settings are written as one digit, "1" for true and "0" for false,
                    // which matches parseParams, where only the number 1 reads back as true.
                    sb.append(((Boolean)paramValue.getValue()) ? "1" : "0");
                    break;

                case BeepVolume:
                    // Enum-valued settings write the text their own type supplies through getValue
                    // or getCodeText, and parseParams maps the number back through that type's
                    // fromCode or valueOf.
                    sb.append(((SensitivityLevel)paramValue.getValue()).getValue());
                    break;

                case BeepFreq:
                case BeepNumber:
                case GoodReadDelay:
                case ReadTimeout:
                case LowPowerTimeout:
                case LedTimeout:
                case PresentSensitifity:
                case HandsFreeTimeout:
                case RereadDelay:
                case LedPowerLevel:
                case ImagerTimeout:
                case AimerDelay:
                case PrintWeight:
                case IntercharacterDelay:
                case IntercharacterDelayLength:
                case CharacterTriggerDelay:
                case InterfunctionDelay:
                case IntermessageDealy:
                case CodabarLengthMin:
                case CodabarLengthMax:
                case Code39LengthMin:
                case Code39LengthMax:
                case I2of5LengthMin:
                case I2of5LengthMax:
                case NEC2of5LengthMin:
                case NEC2of5LengthMax:
                case Code93LengthMin:
                case Code93LengthMax:
                case R2of5LengthMin:
                case R2of5LengthMax:
                case A2of5LengthMin:
                case A2of5LengthMax:
                case X2of5LengthMin:
                case X2of5LengthMax:
                case Code11LengthMin:
                case Code11LengthMax:
                case Code128LengthMin:
                case Code128LengthMax:
                case GS1128LengthMin:
                case GS1128LengthMax:
                case TelepenLengthMin:
                case TelepenLengthMax:
                case MSILengthMin:
                case MSILengthMax:
                case PlesseyCodeLengthMin:
                case PlesseyCodeLengthMax:
                case RSSExpLengthMin:
                case RSSExpLengthMax:
                case PosiCodeLengthMin:
                case PosiCodeLengthMax:
                case CodablockALengthMin:
                case CodablockALengthMax:
                case CodablockFLengthMin:
                case CodablockFLengthMax:
                case Code16KLengthMin:
                case Code16KLengthMax:
                case Code49LengthMin:
                case Code49LengthMax:
                case PDF417LengthMin:
                case PDF417LengthMax:
                case MicroPDFLengthMin:
                case MicroPDFLengthMax:
                case ComCodeLengthMin:
                case ComCodeLengthMax:
                case ChinaPostLengthMin:
                case ChinaPostLengthMax:
                case KoreaPostLengthMin:
                case KoreaPostLengthMax:
                case QRCodeLengthMin:
                case QRCodeLengthMax:
                case MatrixLengthMin:
                case MatrixLengthMax:
                case MaxiCodeLengthMin:
                case MaxiCodeLengthMax:
                case AztecCodeLengthMin:
                case AztecCodeLengthMax:
                case HanXinCodeLengthMin:
                case HanXinCodeLengthMax:
                case ImageFrameRate:
                case ImageDelta:
                case ImageUpdate:
                case ImageWhite:
                case ImagePercentage:
                case ImagePixelDepth:
                case ImageSharpenEdges:
                case ImageInvertX:
                case ImageInvertY:
                case ImageQuality:
                case ImageGamma:
                case ImageCropLeft:
                case ImageCropBottom:
                case ImageCropMargin:
                case ImageDocFilter:
                    // Integers are appended as their decimal text with no padding, so 5 becomes
                    // "5" and -1 becomes "-1".
                    sb.append((Integer)paramValue.getValue());
                    break;

                case BeepDuration:
                    sb.append(((LengthModeType)paramValue.getValue()).getValue());
                    break;

                case LedPolarity:
                case BeepPolarity:
                    sb.append(((BinaryLevel)paramValue.getValue()).getCodeText());
                    break;

                case TriggerMode:
                    sb.append(((OperatingMode)paramValue.getValue()).getCodeText());
                    break;

                case AimerMode:
                    sb.append(((AimerMode)paramValue.getValue()).getValue());
                    break;

                case DecodeMode:
                    sb.append(((DecodeModeType)paramValue.getValue()).getValue());
                    break;

                case RequireSequence:
                case DataFormatter:
                case CodabarConcatenation:
                    sb.append(((TryStateType)paramValue.getValue()).getValue());
                    break;

                case WorkingOrientation:
                    sb.append(((Orientation)paramValue.getValue()).getCodeText());
                    break;

                case CodabarCheckChar:
                case Code39CheckChar:
                case I2of5CheckDigit:
                case NEC2of5CheckDigit:
                    sb.append(((CheckCharType)paramValue.getValue()).getValue());
                    break;

                case Code39CodePage:
                case Code93CodePage:
                case Code128CodePage: {
                    Object paramValObj = paramValue.getValue();
                    // The stored type decides the text: a CodePageType, which parseParams builds
                    // for IT5x00, uses its own value, and any other object is cast to
                    // IsoCharsetType, the type parseParams builds for every other engine.
                    if(paramValObj.getClass() == CodePageType.class) {
                        sb.append(((CodePageType)paramValObj).getValue());
                    } else {
                        sb.append(((IsoCharsetType)paramValObj).getValue());
                    }
                    break;
                }

                case Code11CheckDigit:
                    sb.append(((CheckDigitRequiredType)paramValue.getValue()).getValue());
                    break;

                case TelepenOutput:
                    sb.append(((TelepenOutputType)paramValue.getValue()).getValue());
                    break;

                case MSICheckChar: {
                    Object paramValObj = paramValue.getValue();
                    // Same split by stored type as the code pages: an MSICheckCharType writes its
                    // value, and otherwise the value must be the Boolean that parseParams stores
                    // for IT5x00, written as "1" or "0".
                    if(paramValObj.getClass() == MSICheckCharType.class) {
                        sb.append(((MSICheckCharType)paramValObj).getValue());
                    } else {
                        sb.append(((Boolean)paramValObj) ? "1" : "0");
                    }
                    break;
                }

                case PosiCodeLimit:
                    sb.append(((PosiCodeLimitType)paramValue.getValue()).getValue());
                    break;

                case ComCodeEmulation:
                    sb.append(((ComCodeEmulationType)paramValue.getValue()).getValue());
                    break;

                case GS1Emulation:
                    sb.append(((Gs1EmulationType)paramValue.getValue()).getValue());
                    break;

                case QRCodePage:
                case MatrixCodePage:
                case AztecCodePage:
                    // These three code pages hold IsoCharsetType for every engine, unlike the
                    // Code39, Code93 and Code128 pages above.
                    sb.append(((IsoCharsetType)paramValue.getValue()).getValue());
                    break;

                case PostalCodes:
                    sb.append(((PostalBarcodeType)paramValue.getValue()).getCodeText());
                    break;

                case AustralianPostInterpretation:
                    sb.append(((CodeTableType)paramValue.getValue()).getValue());
                    break;

                case ImageStyle:
                    sb.append(((CaptureMode)paramValue.getValue()).getCodeText());
                    break;

                case ImageGain:
                    sb.append(((Intensity)paramValue.getValue()).getCodeText());
                    break;

                case ImageFormat:
                    sb.append(((ImageFormat)paramValue.getValue()).getCodeText());
                    break;

                case ImageRotate:
                    sb.append(((Rotation)paramValue.getValue()).getCodeText());
                    break;

                case ImageProtocol:
                    sb.append(((CompressionMode)paramValue.getValue()).getCodeText());
                    break;

                case ImageShipEvery:
                    sb.append(((PixelPosition)paramValue.getValue()).getCodeText());
                    break;

                case OCR:
                    sb.append(((OcrType)paramValue.getValue()).getValue());
                    break;

                case OCRTemplate:
                case OCRVarG:
                case OCRVarH:
                case OCRCheckChar:
                    // OCR strings are wrapped in double quotes; parseParams strips them again by
                    // taking only the text up to the first closing quote.
                    sb.append("\"").append((String)paramValue.getValue()).append("\"");
                    break;

                default:
                    // A name with no case is sent as the bare tag with no value text; the default
                    // case in validate compares such an entry against an empty string.
                    break;
            }
        }

        // Entries appear in list order, duplicates included, minus any skipped for N3600.
        return sb.toString();
    }

    /**
     * 명령을 설정 값 리스트와 비교하여 설정 결과 코드를 업데이트 한다.
     * @param commands - 설정 값들에 대한 명령어.
     * @return 항상 true.
     */
    public boolean validate(String commands) {
        // Splits a reply in the same token format. For each recognised name that also has an entry
        // here, it rebuilds the text getCommand would send for that entry and compares it with the
        // reply's value. Entries the reply does not mention keep their previous result, and reply
        // tokens with no matching entry are ignored.
        String[] tokens;

        // String.split drops trailing empty strings, so a trailing ';' adds no token, while an
        // empty token between two separators is still passed to the name lookup below.
        tokens = commands.split(";");
        for(String token : tokens) {
            HoneywellParamName name;
            // HoneywellParamName.valueOf reads the tag starting at offset 0 of the token; a token
            // it does not recognise returns UNKNOWN and is skipped.
            if((name = HoneywellParamName.valueOf(token, 0)) != HoneywellParamName.UNKNOWN) {
                // The value text lies between the tag and the final result character. Example: if
                // COMMAND_LENGTH were 6, a 9-character token gives tag characters 0 to 5, value
                // characters 6 and 7, and the result code at index 8. A recognised token shorter
                // than COMMAND_LENGTH + 1 makes substring throw StringIndexOutOfBoundsException.
                String strValue = token.substring(HoneywellParamName.COMMAND_LENGTH, token.length() - 1);
                // The last character of every token is the engine's result code for that setting,
                // converted by ResultCode.fromCode.
                ResultCode resultCode = ResultCode.fromCode(token.charAt(token.length() - 1));

                // Only the first entry of this name is checked and updated, since getAt stops at
                // the first match.
                HoneywellParamValue paramValue = getAt(name);
                if(paramValue != null) {
                    String compValueStr;
                    // Mirror of the switch in getCommand: each case must produce exactly the text
                    // getCommand appends after the tag, or a value the engine accepted would be
                    // marked InvalidValue.
                    switch(name) {
                        case Revision:
                        case AddPrefix:
                        case AddSuffix:
                        case EnterDataFormat:
                            // Free text is compared as sent; a null value leaves compValueStr
                            // null, and String.equals then returns false.
                            compValueStr = (String)paramValue.getValue();
                            break;

                        case ImageVga:
                        case Beep:
                        case Led:
                        case LedAfterDecode:
                        case IlluminationLights:
                        case CenterWindow:
                        case MultipleSymbols:
                        case NO_READ:
                        case VideoReverse:
                        case FuncCodeTransmit:
                        case ALL_SYMBOL:
                        case CODABAR:
                        case CodabarStartStopChar:
                        case CODE39:
                        case Code39StartStopChar:
                        case Code39Append:
                        case Code39Pharmaceutical:
                        case Code39FullAscii:
                        case I2OF5:
                        case NEC_2OF5:
                        case CODE93:
                        case Code93Append:
                        case R2OF5:
                        case A2OF5:
                        case X2OF5:
                        case CODE11:
                        case CODE128:
                        case IsbtConcatenation:
                        case Code128Append:
                        case GS1128:
                        case TELEPEN:
                        case UPCA:
                        case UPCACheckDigit:
                        case UPCANumberSystem:
                        case UPCA2DigitAdd:
                        case UPCA5DigitAdd:
                        case UPCAAddReq:
                        case UPCAAddSep:
                        case UPCACouponCode:
                        case ConvertUPCAtoEAN13:
                        case UPCE0:
                        case UPCE0Expand:
                        case UPCE0CheckDigit:
                        case UPCE0NumberSystem:
                        case UPCE02DigitAdd:
                        case UPCE05DigitAdd:
                        case UPCE0AddReq:
                        case UPCE0AddSep:
                        case UPCE1:
                        case EAN13:
                        case EAN13CheckDigit:
                        case EAN132DigitAdd:
                        case EAN135DigitAdd:
                        case EAN13AddReq:
                        case EAN13AddSep:
                        case IsbnTranslate:
                        case EAN8:
                        case EAN8CheckDigit:
                        case EAN82DigitAdd:
                        case EAN85DigitAdd:
                        case EAN8AddReq:
                        case EAN8AddSep:
                        case MSI:
                        case PLESSEY_CODE:
                        case RSS14:
                        case RSS_LIMIT:
                        case RSS_EXPANDED:
                        case POSICODE:
                        case TRIOPTIC_CODE:
                        case CODA_BLOCK_A:
                        case CODABLOCK_F:
                        case CODE_16K:
                        case CODE49:
                        case PDF417:
                        case MACRO_PDF417:
                        case MICRO_PDF:
                        case COM_CODE:
                        case TLC39:
                        case POSTNET:
                        case PostnetCheckDigit:
                        case PLANET:
                        case PlanetCheckDigit:
                        case BRITISH_POST:
                        case CANADIAN_POST:
                        case KIX_POST:
                        case AUSTRALIAN_POST:
                        case JAPANESE_POST:
                        case CHINA_POST:
                        case KOREA_POST:
                        case KoreaPostCheckDigit:
                        case QR_CODE:
                        case QRCodeAppend:
                        case MATRIX:
                        case MatrixAppend:
                        case MAXI_CODE:
                        case AZTEC_CODE:
                        case AztecAppend:
                        case AztecCodeRunes:
                        case HanXinCode:
                        case ImageBeep:
                        case ImageLed:
                        case ImageTrigger:
                        case ImageFilter:
                        case ImageCompensation:
                        case ImageHistogram:
                        case ImageFlySpec:
                        case ImageShipHistogram:
                            // Booleans compare as the digit that was sent, so a reply value of "1"
                            // matches only a stored true.
                            compValueStr = ((Boolean)paramValue.getValue()) ? "1" : "0";
                            break;

                        case BeepVolume:
                            compValueStr = ((SensitivityLevel)paramValue.getValue()).getValue();
                            break;

                        case BeepFreq:
                        case BeepNumber:
                        case GoodReadDelay:
                        case ReadTimeout:
                        case LowPowerTimeout:
                        case LedTimeout:
                        case PresentSensitifity:
                        case HandsFreeTimeout:
                        case RereadDelay:
                        case LedPowerLevel:
                        case ImagerTimeout:
                        case AimerDelay:
                        case PrintWeight:
                        case IntercharacterDelay:
                        case IntercharacterDelayLength:
                        case CharacterTriggerDelay:
                        case InterfunctionDelay:
                        case IntermessageDealy:
                        case CodabarLengthMin:
                        case CodabarLengthMax:
                        case Code39LengthMin:
                        case Code39LengthMax:
                        case I2of5LengthMin:
                        case I2of5LengthMax:
                        case NEC2of5LengthMin:
                        case NEC2of5LengthMax:
                        case Code93LengthMin:
                        case Code93LengthMax:
                        case R2of5LengthMin:
                        case R2of5LengthMax:
                        case A2of5LengthMin:
                        case A2of5LengthMax:
                        case X2of5LengthMin:
                        case X2of5LengthMax:
                        case Code11LengthMin:
                        case Code11LengthMax:
                        case Code128LengthMin:
                        case Code128LengthMax:
                        case GS1128LengthMin:
                        case GS1128LengthMax:
                        case TelepenLengthMin:
                        case TelepenLengthMax:
                        case MSILengthMin:
                        case MSILengthMax:
                        case PlesseyCodeLengthMin:
                        case PlesseyCodeLengthMax:
                        case RSSExpLengthMin:
                        case RSSExpLengthMax:
                        case PosiCodeLengthMin:
                        case PosiCodeLengthMax:
                        case CodablockALengthMin:
                        case CodablockALengthMax:
                        case CodablockFLengthMin:
                        case CodablockFLengthMax:
                        case Code16KLengthMin:
                        case Code16KLengthMax:
                        case Code49LengthMin:
                        case Code49LengthMax:
                        case PDF417LengthMin:
                        case PDF417LengthMax:
                        case MicroPDFLengthMin:
                        case MicroPDFLengthMax:
                        case ComCodeLengthMin:
                        case ComCodeLengthMax:
                        case ChinaPostLengthMin:
                        case ChinaPostLengthMax:
                        case KoreaPostLengthMin:
                        case KoreaPostLengthMax:
                        case QRCodeLengthMin:
                        case QRCodeLengthMax:
                        case MatrixLengthMin:
                        case MatrixLengthMax:
                        case MaxiCodeLengthMin:
                        case MaxiCodeLengthMax:
                        case AztecCodeLengthMin:
                        case AztecCodeLengthMax:
                        case HanXinCodeLengthMin:
                        case HanXinCodeLengthMax:
                        case ImageFrameRate:
                        case ImageDelta:
                        case ImageUpdate:
                        case ImageWhite:
                        case ImagePercentage:
                        case ImagePixelDepth:
                        case ImageSharpenEdges:
                        case ImageInvertX:
                        case ImageInvertY:
                        case ImageQuality:
                        case ImageGamma:
                        case ImageCropLeft:
                        case ImageCropBottom:
                        case ImageCropMargin:
                        case ImageDocFilter:
                            // Decimal text of the stored Integer. Example: a stored 5 gives "5",
                            // so a reply value of "05" would not match and the entry would get
                            // InvalidValue.
                            compValueStr = "" + (Integer)paramValue.getValue();
                            break;

                        case BeepDuration:
                            compValueStr = ((LengthModeType)paramValue.getValue()).getValue();
                            break;

                        case LedPolarity:
                        case BeepPolarity:
                            compValueStr = ((BinaryLevel)paramValue.getValue()).getCodeText();
                            break;

                        case TriggerMode:
                            compValueStr = ((OperatingMode)paramValue.getValue()).getCodeText();
                            break;

                        case AimerMode:
                            compValueStr = ((AimerMode)paramValue.getValue()).getValue();
                            break;

                        case DecodeMode:
                            compValueStr = ((DecodeModeType)paramValue.getValue()).getValue();
                            break;

                        case RequireSequence:
                        case DataFormatter:
                        case CodabarConcatenation:
                            compValueStr = ((TryStateType)paramValue.getValue()).getValue();
                            break;

                        case WorkingOrientation:
                            compValueStr = ((Orientation)paramValue.getValue()).getCodeText();
                            break;

                        case CodabarCheckChar:
                        case Code39CheckChar:
                        case I2of5CheckDigit:
                        case NEC2of5CheckDigit:
                            compValueStr = ((CheckCharType)paramValue.getValue()).getValue();
                            break;

                        case Code39CodePage:
                        case Code93CodePage:
                        case Code128CodePage: {
                            Object paramValObj = paramValue.getValue();
                            // The stored type picks the text exactly as in getCommand, so a list
                            // parsed for IT5x00 compares against CodePageType text and any other
                            // list against IsoCharsetType text.
                            if(paramValObj.getClass() == CodePageType.class) {
                                compValueStr = ((CodePageType)paramValObj).getValue();
                            } else {
                                compValueStr = ((IsoCharsetType)paramValObj).getValue();
                            }
                            break;
                        }

                        case Code11CheckDigit:
                            compValueStr = ((CheckDigitRequiredType)paramValue.getValue()).getValue();
                            break;

                        case TelepenOutput:
                            compValueStr = ((TelepenOutputType)paramValue.getValue()).getValue();
                            break;

                        case MSICheckChar: {
                            Object paramValObj = paramValue.getValue();
                            if(paramValObj.getClass() == MSICheckCharType.class) {
                                compValueStr = ((MSICheckCharType)paramValObj).getValue();
                            } else {
                                // Any value that is not MSICheckCharType is read as the Boolean
                                // form that parseParams stores for IT5x00.
                                compValueStr = ((Boolean)paramValObj) ? "1" : "0";
                            }
                            break;
                        }

                        case PosiCodeLimit:
                            compValueStr = ((PosiCodeLimitType)paramValue.getValue()).getValue();
                            break;

                        case ComCodeEmulation:
                            compValueStr = ((ComCodeEmulationType)paramValue.getValue()).getValue();
                            break;

                        case GS1Emulation:
                            compValueStr = ((Gs1EmulationType)paramValue.getValue()).getValue();
                            break;

                        case QRCodePage:
                        case MatrixCodePage:
                        case AztecCodePage:
                            compValueStr = ((IsoCharsetType)paramValue.getValue()).getValue();
                            break;

                        case PostalCodes:
                            compValueStr = ((PostalBarcodeType)paramValue.getValue()).getCodeText();
                            break;

                        case AustralianPostInterpretation:
                            compValueStr = ((CodeTableType)paramValue.getValue()).getValue();
                            break;

                        case ImageStyle:
                            compValueStr = ((CaptureMode)paramValue.getValue()).getCodeText();
                            break;

                        case ImageGain:
                            compValueStr = ((Intensity)paramValue.getValue()).getCodeText();
                            break;

                        case ImageFormat:
                            compValueStr = ((ImageFormat)paramValue.getValue()).getCodeText();
                            break;

                        case ImageRotate:
                            compValueStr = ((Rotation)paramValue.getValue()).getCodeText();
                            break;

                        case ImageProtocol:
                            compValueStr = ((CompressionMode)paramValue.getValue()).getCodeText();
                            break;

                        case ImageShipEvery:
                            compValueStr = ((PixelPosition)paramValue.getValue()).getCodeText();
                            break;

                        case OCR:
                            compValueStr = ((OcrType)paramValue.getValue()).getValue();
                            break;

                        case OCRTemplate:
                        case OCRVarG:
                        case OCRVarH:
                        case OCRCheckChar:
                            // Quotes are added here because strValue is the raw slice from the
                            // reply and still carries them, not the extracted string.
                            compValueStr = "\"" + (String)paramValue.getValue() + "\"";
                            break;

                        default:
                            // Matches the default case in getCommand, which sends no value text,
                            // so such an entry matches only an empty reply value.
                            compValueStr = "";
                            break;
                    }

                    // On a match the engine's own result code is kept, so a rejection reported by
                    // the engine is still recorded even when the echoed value is correct.
                    if(strValue.equals(compValueStr)) {
                        paramValue.setResult(resultCode);
                    } else {
                        // Any difference in the echoed text replaces the engine's code with
                        // InvalidValue, whatever that code was.
                        paramValue.setResult(ResultCode.InvalidValue);
                    }
                    // Logged for each checked entry after its result has been set.
                    LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "validate {" + paramValue.toString() + "}");
                }
            }
        }

        // The result is true whatever the comparisons found; callers read the outcomes from each
        // entry's result code.
        return true;
    }

    /**
     * 설정값이 담긴 명령 문자열을 이용하여 설정 값들을 파싱한다.
     * @param commands - 설정값들을 포함하는 명령어.
     * @param type - Honeywell Barcode Engine 타입
     * @return HoneywellParamValueList.
     */
    public static HoneywellParamValueList parseParams(String commands, HoneywellEngineType type) {
        // Parses into typed values, the same as passing true for notifyObservers.
        return parseParams(commands, true, type);
    }

    /**
     * 설정값이 담긴 명령 문자열을 이용하여 설정 값들을 파싱한다.
     * @param commands - 설정값들을 포함하는 명령어.
     * @param notifyObservers - true이면 설정 별 타입으로 값을 파싱하고, false이면 RangeIntValue로 파싱한다.
     * @param type - Honeywell Barcode Engine 타입
     * @return HoneywellParamValueList.
     */
    public static HoneywellParamValueList parseParams(String commands, boolean notifyObservers, HoneywellEngineType type) {
        // A new list is built and returned on every call; nothing outside this call is modified.
        HoneywellParamValueList paramValues = new HoneywellParamValueList();
        // Declared outside the loop, but every branch of the switch and the RangeIntValue path
        // assign it before use, so no value carries over from one token to the next.
        Object value = null;
        // Set to 0 whenever the value text is not a plain integer.
        int iValue = 0;

        // LogTextFormatter.format prepares the raw text only for the log line; the split below
        // works on the unmodified string.
        LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "parseParams([" + LogTextFormatter.format(commands) + "])");

        // Same token format as getCommand and validate: tag, value text and one result character,
        // with tokens separated by ';'.
        String[] tokens = commands.split(";");
        for(String token : tokens) {
            HoneywellParamName name;

            // A tag the lookup does not recognise returns UNKNOWN, and the whole token is dropped
            // with nothing added to the list.
            if((name = HoneywellParamName.valueOf(token, 0)) != HoneywellParamName.UNKNOWN) {
                // Same slice as in validate: characters from COMMAND_LENGTH up to, but not
                // including, the final result character.
                String strValue = token.substring(HoneywellParamName.COMMAND_LENGTH, token.length() - 1);

                // When true, the value becomes the type that getCommand expects for this name;
                // when false, every name, strings and OCR settings included, goes through
                // RangeIntValue.parse instead.
                if(notifyObservers) {
                    try {
                        // Integer parsing is tried for every token, including free-text settings
                        // where the number is then unused.
                        iValue = Integer.parseInt(strValue);
                    } catch(Exception e) {
                        // Non-numeric text, or a number outside the int range, becomes 0, so an
                        // enum lookup then receives code 0 and an on/off setting becomes false.
                        iValue = 0;
                    }

                    // Each case builds the type that the matching case in getCommand and validate
                    // later casts to, so changing a type here means changing it there too.
                    switch(name) {
                        case Revision:
                        case AddPrefix:
                        case AddSuffix:
                        case EnterDataFormat:
                            // Free-text settings keep the value text exactly as received, with no
                            // quote stripping, unlike the OCR strings below.
                            value = strValue;
                            break;

                        case ImageVga:
                        case Beep:
                        case Led:
                        case LedAfterDecode:
                        case IlluminationLights:
                        case CenterWindow:
                        case MultipleSymbols:
                        case NO_READ:
                        case VideoReverse:
                        case FuncCodeTransmit:
                        case ALL_SYMBOL:
                        case CODABAR:
                        case CodabarStartStopChar:
                        case CODE39:
                        case Code39StartStopChar:
                        case Code39Append:
                        case Code39Pharmaceutical:
                        case Code39FullAscii:
                        case I2OF5:
                        case NEC_2OF5:
                        case CODE93:
                        case Code93Append:
                        case R2OF5:
                        case A2OF5:
                        case X2OF5:
                        case CODE11:
                        case CODE128:
                        case IsbtConcatenation:
                        case Code128Append:
                        case GS1128:
                        case TELEPEN:
                        case UPCA:
                        case UPCACheckDigit:
                        case UPCANumberSystem:
                        case UPCA2DigitAdd:
                        case UPCA5DigitAdd:
                        case UPCAAddReq:
                        case UPCAAddSep:
                        case UPCACouponCode:
                        case ConvertUPCAtoEAN13:
                        case UPCE0:
                        case UPCE0Expand:
                        case UPCE0CheckDigit:
                        case UPCE0NumberSystem:
                        case UPCE02DigitAdd:
                        case UPCE05DigitAdd:
                        case UPCE0AddReq:
                        case UPCE0AddSep:
                        case UPCE1:
                        case EAN13:
                        case EAN13CheckDigit:
                        case EAN132DigitAdd:
                        case EAN135DigitAdd:
                        case EAN13AddReq:
                        case EAN13AddSep:
                        case IsbnTranslate:
                        case EAN8:
                        case EAN8CheckDigit:
                        case EAN82DigitAdd:
                        case EAN85DigitAdd:
                        case EAN8AddReq:
                        case EAN8AddSep:
                        case MSI:
                        case PLESSEY_CODE:
                        case RSS14:
                        case RSS_LIMIT:
                        case RSS_EXPANDED:
                        case POSICODE:
                        case TRIOPTIC_CODE:
                        case CODA_BLOCK_A:
                        case CODABLOCK_F:
                        case CODE_16K:
                        case CODE49:
                        case PDF417:
                        case MACRO_PDF417:
                        case MICRO_PDF:
                        case COM_CODE:
                        case TLC39:
                        case POSTNET:
                        case PostnetCheckDigit:
                        case PLANET:
                        case PlanetCheckDigit:
                        case BRITISH_POST:
                        case CANADIAN_POST:
                        case KIX_POST:
                        case AUSTRALIAN_POST:
                        case JAPANESE_POST:
                        case CHINA_POST:
                        case KOREA_POST:
                        case KoreaPostCheckDigit:
                        case QR_CODE:
                        case QRCodeAppend:
                        case MATRIX:
                        case MatrixAppend:
                        case MAXI_CODE:
                        case AZTEC_CODE:
                        case AztecAppend:
                        case AztecCodeRunes:
                        case HanXinCode:
                        case ImageBeep:
                        case ImageLed:
                        case ImageTrigger:
                        case ImageFilter:
                        case ImageCompensation:
                        case ImageHistogram:
                        case ImageFlySpec:
                        case ImageShipHistogram:
                            // Only exactly 1 gives true; 0, 2 or unparsable text all give false.
                            value = (iValue==1)?true:false;
                            break;

                        case BeepVolume:
                            // Enum settings map the integer code through their type's fromCode or
                            // valueOf; what each returns for a code it does not know is decided by
                            // that type.
                            value = SensitivityLevel.fromCode(iValue);
                            break;

                        case BeepFreq:
                        case BeepNumber:
                        case GoodReadDelay:
                        case ReadTimeout:
                        case LowPowerTimeout:
                        case LedTimeout:
                        case PresentSensitifity:
                        case HandsFreeTimeout:
                        case RereadDelay:
                        case LedPowerLevel:
                        case ImagerTimeout:
                        case AimerDelay:
                        case PrintWeight:
                        case IntercharacterDelay:
                        case IntercharacterDelayLength:
                        case CharacterTriggerDelay:
                        case InterfunctionDelay:
                        case IntermessageDealy:
                        case CodabarLengthMin:
                        case CodabarLengthMax:
                        case Code39LengthMin:
                        case Code39LengthMax:
                        case I2of5LengthMin:
                        case I2of5LengthMax:
                        case NEC2of5LengthMin:
                        case NEC2of5LengthMax:
                        case Code93LengthMin:
                        case Code93LengthMax:
                        case R2of5LengthMin:
                        case R2of5LengthMax:
                        case A2of5LengthMin:
                        case A2of5LengthMax:
                        case X2of5LengthMin:
                        case X2of5LengthMax:
                        case Code11LengthMin:
                        case Code11LengthMax:
                        case Code128LengthMin:
                        case Code128LengthMax:
                        case GS1128LengthMin:
                        case GS1128LengthMax:
                        case TelepenLengthMin:
                        case TelepenLengthMax:
                        case MSILengthMin:
                        case MSILengthMax:
                        case PlesseyCodeLengthMin:
                        case PlesseyCodeLengthMax:
                        case RSSExpLengthMin:
                        case RSSExpLengthMax:
                        case PosiCodeLengthMin:
                        case PosiCodeLengthMax:
                        case CodablockALengthMin:
                        case CodablockALengthMax:
                        case CodablockFLengthMin:
                        case CodablockFLengthMax:
                        case Code16KLengthMin:
                        case Code16KLengthMax:
                        case Code49LengthMin:
                        case Code49LengthMax:
                        case PDF417LengthMin:
                        case PDF417LengthMax:
                        case MicroPDFLengthMin:
                        case MicroPDFLengthMax:
                        case ComCodeLengthMin:
                        case ComCodeLengthMax:
                        case ChinaPostLengthMin:
                        case ChinaPostLengthMax:
                        case KoreaPostLengthMin:
                        case KoreaPostLengthMax:
                        case QRCodeLengthMin:
                        case QRCodeLengthMax:
                        case MatrixLengthMin:
                        case MatrixLengthMax:
                        case MaxiCodeLengthMin:
                        case MaxiCodeLengthMax:
                        case AztecCodeLengthMin:
                        case AztecCodeLengthMax:
                        case HanXinCodeLengthMin:
                        case HanXinCodeLengthMax:
                        case ImageFrameRate:
                        case ImageDelta:
                        case ImageUpdate:
                        case ImageWhite:
                        case ImagePercentage:
                        case ImagePixelDepth:
                        case ImageSharpenEdges:
                        case ImageInvertX:
                        case ImageInvertY:
                        case ImageQuality:
                        case ImageGamma:
                        case ImageCropLeft:
                        case ImageCropBottom:
                        case ImageCropMargin:
                        case ImageDocFilter:
                            // Stored as an Integer by autoboxing, the type that getCommand and
                            // validate cast to for these names.
                            value = iValue;
                            break;

                        case BeepDuration:
                            value = LengthModeType.fromCode(iValue);
                            break;

                        case LedPolarity:
                        case BeepPolarity:
                            value = BinaryLevel.fromCode(iValue);
                            break;

                        case TriggerMode:
                            value = OperatingMode.fromCode(iValue);
                            break;

                        case AimerMode:
                            value = AimerMode.valueOf(iValue);
                            break;

                        case DecodeMode:
                            value = DecodeModeType.fromCode(iValue);
                            break;

                        case RequireSequence:
                        case DataFormatter:
                        case CodabarConcatenation:
                            value = TryStateType.valueOf(iValue);
                            break;

                        case WorkingOrientation:
                            value = Orientation.fromCode(iValue);
                            break;

                        case CodabarCheckChar:
                        case Code39CheckChar:
                        case I2of5CheckDigit:
                        case NEC2of5CheckDigit:
                            value = CheckCharType.valueOf(iValue);
                            break;

                        case Code39CodePage:
                        case Code93CodePage:
                        case Code128CodePage:
                            // The engine type picks the stored class: CodePageType for IT5x00 and
                            // IsoCharsetType otherwise. getCommand and validate branch on that
                            // runtime class, so the list is written back the same way whichever
                            // engine it came from.
                            if(type == HoneywellEngineType.IT5x00) {
                                value = CodePageType.valueOf(iValue);
                            } else {
                                value = IsoCharsetType.fromCode(iValue);
                            }
                            break;

                        case Code11CheckDigit:
                            value = CheckDigitRequiredType.valueOf(iValue);
                            break;

                        case TelepenOutput:
                            value = TelepenOutputType.valueOf(iValue);
                            break;

                        case MSICheckChar:
                            // For IT5x00 this setting is stored as an on/off Boolean, where only 1
                            // is true; other engines use MSICheckCharType.
                            if(type == HoneywellEngineType.IT5x00) {
                                value = (iValue==1)?true:false;
                            } else {
                                value = MSICheckCharType.valueOf(iValue);
                            }
                            break;

                        case PosiCodeLimit:
                            value = PosiCodeLimitType.valueOf(iValue);
                            break;

                        case ComCodeEmulation:
                            value = ComCodeEmulationType.valueOf(iValue);
                            break;

                        case GS1Emulation:
                            value = Gs1EmulationType.fromCode(iValue);
                            break;

                        case QRCodePage:
                        case MatrixCodePage:
                        case AztecCodePage:
                            value = IsoCharsetType.fromCode(iValue);
                            break;

                        case PostalCodes:
                            value = PostalBarcodeType.fromCode(iValue);
                            break;

                        case AustralianPostInterpretation:
                            value = CodeTableType.fromCode(iValue);
                            break;

                        case ImageStyle:
                            value = CaptureMode.fromCode(iValue);
                            break;

                        case ImageGain:
                            value = Intensity.fromCode(iValue);
                            break;

                        case ImageFormat:
                            value = ImageFormat.fromCode(iValue);
                            break;

                        case ImageRotate:
                            value = Rotation.fromCode(iValue);
                            break;

                        case ImageProtocol:
                            value = CompressionMode.fromCode(iValue);
                            break;

                        case ImageShipEvery:
                            value = PixelPosition.fromCode(iValue);
                            break;

                        case OCR:
                            value = OcrType.valueOf(iValue);
                            break;

                        case OCRTemplate:
                        case OCRVarG:
                        case OCRVarH:
                        case OCRCheckChar: {
                            // Stays null when the value text holds no quoted segment.
                            value = null;
                            // 따옴표로 감싼 문자열을 추출한다.
                            Matcher matcher = Pattern.compile("\"(.*?)\"").matcher(strValue);
                            // The non-greedy pattern takes the first pair of quotes. Example:
                            // value text "AB", quotes included, yields AB; text without quotes
                            // leaves the value null.
                            if(matcher.find()) {
                                value = matcher.group(1);
                            }
                            break;
                        }

                        default:
                            // A name with no case gets a null value; getCommand would write it
                            // back as the bare tag.
                            value = null;
                            break;
                    }
                } else {
                    // Every name, strings and OCR settings included, goes through
                    // RangeIntValue.parse on the same value slice.
                    value = RangeIntValue.parse(strValue);
                }

                // The result character is read the same way in both parsing modes, from the last
                // position of the token.
                ResultCode resultCode = ResultCode.fromCode(token.charAt(token.length() - 1));

                LogUtil.log(Log.DEBUG, LOG_ENABLED, TAG, "parseParams - Add([" + name.toString()+ "], [" + iValue + "], [" + resultCode.toString() +"]");

                // Appended in reply order; a name that appears twice in the reply yields two
                // entries.
                paramValues.add(name, value, resultCode);
                // Each UPCA token also adds a ConvertUPCAtoEAN13 entry with the same value and
                // result code, placed right after it. If the reply carries its own
                // ConvertUPCAtoEAN13 token as well, the list holds two, and getAt returns
                // whichever comes first.
                if(name == HoneywellParamName.UPCA) {
                    paramValues.add(HoneywellParamName.ConvertUPCAtoEAN13, value, resultCode);
                }
            }
        }

        // Tokens with unknown names are dropped and each UPCA token adds two entries, so the count
        // can differ from the number of tokens in either direction.
        return paramValues;
    }
}
