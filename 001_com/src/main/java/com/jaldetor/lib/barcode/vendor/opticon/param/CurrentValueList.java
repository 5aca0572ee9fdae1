/*
 * Holds an ordered list of barcode type on/off settings and turns it into the parameter commands
 * for an Opticon reader. Entries come in through the constructors or add methods, are read or
 * toggled by type, and are then passed through toParamValueList. That method maps each recognised
 * type to its enable or disable parameter and ends the list with a save-to-startup-area command.
 * Lookups by type act on the first matching entry only, so a duplicate added later never changes
 * what queries or toggles see, though it still yields its own parameter in the output.
 */
package com.jaldetor.lib.barcode.vendor.opticon.param;

import com.jaldetor.lib.barcode.vendor.opticon.type.OpticonBarcodeType;
import com.jaldetor.lib.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

public class CurrentValueList {
    /**
     * Tag and flag passed to LogUtil when each converted entry is logged; with DEBUG set to true,
     * the per-entry log call always runs.
     */
    private static final String TAG = "OpticonParamCurrentValueList";
    private static final boolean DEBUG = true;

    /**
     * Settings kept in insertion order, with duplicates allowed; this order is also the order of
     * the parameters produced.
     */
    private final ArrayList<BarcodeTypeSetting> entries = new ArrayList<>();

    public CurrentValueList() {
        // Do nothing
    }

    public CurrentValueList(final BarcodeTypeSetting entry) {
        addEntry(entry);
    }

    public CurrentValueList(final BarcodeTypeSetting[] entries) {
        addEntries(entries);
    }

    public void addEntry(final BarcodeTypeSetting entry) {
        entries.add(entry);
    }

    /**
     * Appends every element of the array in array order; a null array makes Collections.addAll
     * throw NullPointerException.
     */
    public void addEntries(final BarcodeTypeSetting[] entries) {
        Collections.addAll(this.entries, entries);
    }

    /**
     * Always appends a new entry, even when the type is already present, so a second call does not
     * change what isEnabled reports for that type.
     */
    public void addType(final OpticonBarcodeType barcodeType, final boolean enabled) {
        entries.add(new BarcodeTypeSetting(barcodeType, enabled));
    }

    public int size() {
        return entries.size();
    }

    /**
     * Scans from the front and returns the flag of the first entry with this type; a type that was
     * never added reports false, the same as one added as disabled.
     */
    public boolean isEnabled(final OpticonBarcodeType barcodeType) {
        boolean isEnabled = false;

        for (final BarcodeTypeSetting entry : entries) {
            if (entry.getBarcodeType() == barcodeType) {
                isEnabled = entry.isEnabled();
                break;
            }
        }

        return isEnabled;
    }

    /**
     * The index follows insertion order; an index outside 0 to size()-1 makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public OpticonBarcodeType getType(final int index) {
        return entries.get(index).getBarcodeType();
    }

    /**
     * Updates only the first entry of the given type and reports whether one was found. The
     * counter starts at -1 and rises to 0 at the first match before the loop breaks, so the result
     * is true exactly when a match exists. A missing type leaves the list unchanged and returns
     * false; no entry is added.
     */
    public boolean setEnabled(final OpticonBarcodeType barcodeType, final boolean enabled) {
        int index = -1;

        for (final BarcodeTypeSetting entry : entries) {
            if (entry.getBarcodeType() == barcodeType) {
                index++;
                entry.setEnabled(enabled);
                break;
            }
        }

        return index >= 0;
    }

    /**
     * Builds one parameter per entry in list order, followed by the save command. For example,
     * entries [QR_CODE enabled, EAN8 disabled] produce QRCODE_MULTIPLE, EAN8_DISABLE, then
     * SAVE_SETTINGS_IN_STARTUP_SETTING_AREA. An empty list still produces the save command alone.
     */
    public OpticonParamValueList toParamValueList() {
        final OpticonParamValueList resultList = new OpticonParamValueList();

        for (final BarcodeTypeSetting entry : entries) {
            final OpticonBarcodeType barcodeType = entry.getBarcodeType();
            final boolean isEnabled = entry.isEnabled();

            if (DEBUG) {
                LogUtil.log(3, DEBUG, TAG, "Type: " + barcodeType + ", Enabled: " + isEnabled);
            }

            final OpticonParamValue valueToAdd;

            // Enabled types map to their _MULTIPLE parameter and disabled ones to _DISABLE.
            // Several type names differ from their parameter names, such as CHINESE_POST to
            // CHINESE_POST_MATRIX_2OF5 and DATA_MATRIX to DATA_MATRIX_ECC200. Every listed case
            // assigns valueToAdd, which keeps it definitely assigned for the add below.
            switch (barcodeType) {
                case UPCA -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.UPC_MULTIPLE) : new OpticonParamValue(OpticonParamName.UPC_DISABLE);
                case EAN13 -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.EAN13_MULTIPLE) : new OpticonParamValue(OpticonParamName.EAN13_DISABLE);
                case EAN8 -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.EAN8_MULTIPLE) : new OpticonParamValue(OpticonParamName.EAN8_DISABLE);
                case CODE39 -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.CODE39_MULTIPLE) : new OpticonParamValue(OpticonParamName.CODE39_DISABLE);
                case CODABAR -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.CODABAR_MULTIPLE) : new OpticonParamValue(OpticonParamName.CODABAR_DISABLE);
                case INDUSTRIAL_2OF5 -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.INDUSTRIAL_2OF5_MULTIPLE) : new OpticonParamValue(OpticonParamName.INDUSTRIAL_2OF5_DISABLE);
                case INTERLEAVED_2OF5 -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.INTERLEAVED_2OF5_MULTIPLE) : new OpticonParamValue(OpticonParamName.INTERLEAVED_2OF5_DISABLE);
                case SCODE -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.SCODE_MULTIPLE) : new OpticonParamValue(OpticonParamName.SCODE_DISABLE);
                case MATRIX_2OF5 -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.MATRIX_2OF5_MULTIPLE) : new OpticonParamValue(OpticonParamName.MATRIX_2OF5_DISABLE);
                case CHINESE_POST -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.CHINESE_POST_MATRIX_2OF5_MULTIPLE) : new OpticonParamValue(OpticonParamName.CHINESE_POST_MATRIX_2OF5_DISABLE);
                case IATA -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.IATA_MULTIPLE) : new OpticonParamValue(OpticonParamName.IATA_DISABLE);
                case MSI_PLESSEY -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.MSI_PLESSEY_MULTIPLE) : new OpticonParamValue(OpticonParamName.MSI_PLESSEY_DISABLE);
                case TELEPEN -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.TELEPEN_MULTIPLE) : new OpticonParamValue(OpticonParamName.TELEPEN_DISABLE);
                case UK_PLESSEY -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.UK_PLESSEY_MULTIPLE) : new OpticonParamValue(OpticonParamName.UK_PLESSEY_DISABLE);
                case CODE128 -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.CODE128_MULTIPLE) : new OpticonParamValue(OpticonParamName.CODE128_DISABLE);
                case CODE93 -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.CODE93_MULTIPLE) : new OpticonParamValue(OpticonParamName.CODE93_DISABLE);
                case CODE11 -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.CODE11_MULTIPLE) : new OpticonParamValue(OpticonParamName.CODE11_DISABLE);
                case KOREAN_POSTAL_AUTHORITY -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.KOREAN_POSTAL_AUTHORITY_MULTIPLE) : new OpticonParamValue(OpticonParamName.KOREAN_POSTAL_AUTHORITY_DISABLE);
                case INTELLIGENT_MAIL_BARCODE -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.INTELLIGENT_MAIL_BARCODE_MULTIPLE) : new OpticonParamValue(OpticonParamName.INTELLIGENT_MAIL_BARCODE_DISABLE);
                case POSTNET -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.POSTNET_MULTIPLE) : new OpticonParamValue(OpticonParamName.POSTNET_DISABLE);
                case CODABLOCK_F -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.CODABLOCKF_MULTIPLE) : new OpticonParamValue(OpticonParamName.CODABLOCKF_DISABLE);
                case DATA_MATRIX -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.DATA_MATRIX_ECC200_MULTIPLE) : new OpticonParamValue(OpticonParamName.DATA_MATRIX_ECC200_DISABLE);
                case AZTEC -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.AZTEC_CODE_MULTIPLE) : new OpticonParamValue(OpticonParamName.AZTEC_CODE_DISABLE);
                case AZTEC_RUNES -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.AZTEC_RUNES_MULTIPLE) : new OpticonParamValue(OpticonParamName.AZTEC_RUNES_DISABLE);
                case CHINESE_SENSIBLE_CODE -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.CHINESE_SENSIBLE_CODE_MULTIPLE) : new OpticonParamValue(OpticonParamName.CHINESE_SENSIBLE_CODE_DISABLE);
                case QR_CODE -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.QRCODE_MULTIPLE) : new OpticonParamValue(OpticonParamName.QRCODE_DISABLE);
                case MICRO_QRCODE -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.MICRO_QR_MULTIPLE) : new OpticonParamValue(OpticonParamName.MICRO_QR_DISABLE);
                case MAXI_CODE -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.MAXICODE_MULTIPLE) : new OpticonParamValue(OpticonParamName.MAXICODE_DISABLE);
                case PDF417 -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.PDF417_MULTIPLE) : new OpticonParamValue(OpticonParamName.PDF417_DISABLE);
                case MICRO_PDF417 -> valueToAdd = isEnabled ?
                        new OpticonParamValue(OpticonParamName.MICRO_PDF417_MULTIPLE) : new OpticonParamValue(OpticonParamName.MICRO_PDF417_DISABLE);
                // A type with no case here is left out of the result whatever its flag; continue
                // moves the enclosing for loop on to the next entry, so nothing is added for it.
                default -> {
                    // Do nothing
                    continue;
                }
            }

            resultList.add(valueToAdd);
        }

        // Save the settings in the startup setting area
        resultList.add(new OpticonParamValue(OpticonParamName.SAVE_SETTINGS_IN_STARTUP_SETTING_AREA));

        return resultList;
    }
}
