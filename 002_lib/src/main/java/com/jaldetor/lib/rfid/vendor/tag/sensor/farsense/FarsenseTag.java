/*
 * Maps Farsense sensor EPCs to a table of models and builds selection criteria from them. getModel
 * and getProductId find the model code at a fixed position chosen by EPC length and whether the
 * EPC starts with the shared prefix; Model.fromModelCode turns that code into a table entry. Each
 * entry carries the EPC mask used for selection plus the word pointers, counts and data that
 * FarsenseSensorReader uses for reads and indicator writes. getTagSelect converts an entry's mask
 * into SelectionCriterias, falling back to the mask shared by all models.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.farsense;

import androidx.annotation.NonNull;

import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;

public class FarsenseTag {
    private static final String TAG = "RfmicronTag";
    private static final boolean DEBUG = false;

    /**
     * Shared start of all model masks; MODEL_ALL's mask is exactly this value, and each specific
     * mask adds two hex digits of model code.
     */
    private static final String EPC_PREFIX = "000000A93C00000000";
    /**
     * Returns the Model value for the model code carried in the given EPC.
     *
     * @param epc tag EPC as a hex string
     * @return Model value, MODEL_UNKNOWN if the EPC is not a Farsense one.
     */
    public static Model getModel(String epc) {
        Model model = Model.MODEL_UNKNOWN;
        String modelCode;

        // Any EPC that contains the 18-digit prefix is at least 18 digits long, so both substring
        // ranges below stay in bounds.
        if (epc != null && epc.contains(EPC_PREFIX)) {
            // A 32-digit EPC, or one of 20 or more digits that starts with the prefix, carries the
            // code in the two digits right after the prefix: "000000A93C00000000" + "0A" gives
            // 0x0A, Titan-R. Other EPCs use digits 10-11.
            if (epc.length() == 32 || (epc.startsWith(EPC_PREFIX) && epc.length() >= 20)) {
                modelCode = epc.substring(18, 20);
            } else {
                // Reached when the prefix sits elsewhere in an EPC that is not 32 digits long, or
                // when the EPC is the bare prefix of 18 or 19 digits.
                modelCode = epc.substring(10, 12);
            }
            // Two hex digits give 0 to 255, so -1 never comes back here; codes without a table
            // entry, such as 0x1A, give MODEL_UNKNOWN. Non-hex digits make Integer.valueOf throw
            // NumberFormatException.
            model = Model.fromModelCode(Integer.valueOf(modelCode, 16));
            if (model == Model.MODEL_UNKNOWN) {
                LogUtil.log(1, DEBUG, TAG, "Invalid model code! (" + modelCode + ")");
            }
        }
        return model;
    }

    /**
     * Returns null for a null or non-Farsense EPC. A 32-digit EPC, or one of 20 or more digits
     * that starts with the prefix, yields the ten digits 10-19, which are the tail of the prefix
     * plus the model code; other EPCs yield only digits 10-11.
     */
    public static String getProductId(String epc) {
        String productId = null;

        // Uses the same position rules as getModel, but returns the digits as they are without
        // parsing or checking them against the table.
        if (epc != null && epc.contains(EPC_PREFIX)) {
            if (epc.length() == 32 || (epc.startsWith(EPC_PREFIX) && epc.length() >= 20)) {
                productId = epc.substring(10, 20);
            } else {
                productId = epc.substring(10, 12);
            }
            LogUtil.log(1, DEBUG, TAG, "Product ID: " + productId);
        }

        return productId;
    }

    /**
     * MODEL_UNKNOWN falls back to MODEL_ALL, so the criteria always match at least the prefix. A
     * specific model's 20-digit mask gives length 80; MODEL_ALL's 18-digit mask gives 72.
     */
    public static SelectionCriterias getTagSelect(Model model) {
        if (model == Model.MODEL_UNKNOWN) {
            LogUtil.log(1, DEBUG, TAG, "Unknown Farsense sensor tag model!");
            model = Model.MODEL_ALL;
        }

        SelectionCriterias criteria = new SelectionCriterias();

        // The arguments 4, 1, 32 and 0 are the same for every model; only the mask and its length
        // change.
        int result = criteria.makeCriteria(
                4,
                1,
                model.getEpcMask(),
                32,
                model.getEpcMask().length() * 4,
                0);

        // Logs name(), the constant name, whereas toString gives the display name.
        LogUtil.log(1, DEBUG, TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
        LogUtil.log(1, DEBUG, TAG, criteria.toString());
        return criteria;
    }

    /**
     * Real models use codes 0x00 to 0x1F with no entry for 0x1A. MODEL_UNKNOWN and MODEL_ALL share
     * code -1 and match no single model's EPC.
     */
    public enum Model {
        //                                  Name,                   Code, EPC Mask,                 Sensor Data Word Pointer, Word Count, Indicator Word Pointer, Indicator Write Data
        MODEL_UNKNOWN                   ("Unkown Farsense Tag",     -1,     "",                     0x0000, 0,  0x0000, null),
        /**
         * Every model with codes 0x00 to 0x1E reads from 0x0100 except X5-R and Titan-R, which
         * read 1 word at 0x0092.
         */
        MODEL_IC_R                      ("Ic-R",                    0x00,   "000000A93C0000000000", 0x0100, 5,  0x0000, null),
        /**
         * One of three entries with an indicator, pointer 0x0091 and data "AAAA"; the others keep
         * pointer 0 and null data, which hasWriteData treats as no indicator.
         */
        MODEL_STELLA_R                  ("Stella-R",                0x01,   "000000A93C0000000001", 0x0100, 1,  0x0091, "AAAA"),
        MODEL_KINEO_RM                  ("Kineo-RM",                0x02,   "000000A93C0000000002", 0x0100, 5,  0x0091, "AAAA"),
        MODEL_R_METER_RM                ("Rmeter-RM",               0x03,   "000000A93C0000000003", 0x0100, 4,  0x0000, null),
        MODEL_KINEO_R                   ("Kineo-R",                 0x04,   "000000A93C0000000004", 0x0100, 5,  0x0000, null),
        MODEL_SPIDER_R                  ("Spider-R",                0x05,   "000000A93C0000000005", 0x0100, 5,  0x0000, null),
        MODEL_FENIX_VORTEX_RM           ("Fenix-Vortex-RM",         0x06,   "000000A93C0000000006", 0x0100, 6,  0x0000, null),
        MODEL_FENIX_RM                  ("Fenix-RM",                0x07,   "000000A93C0000000007", 0x0100, 4,  0x0000, null),
        MODEL_HYGRO_FENIX_RM            ("Hygro-Fenix-RM",          0x08,   "000000A93C0000000008", 0x0100, 6,  0x0000, null),
        MODEL_X5_R                      ("X5-R",                    0x09,   "000000A93C0000000009", 0x0092, 1,  0x0000, null),
        MODEL_TITAN_R                   ("Titan-R",                 0x0A,   "000000A93C000000000A", 0x0092, 1,  0x0000, null),
        MODEL_MEDUSA_RM                 ("Medusa-RM",               0x0B,   "000000A93C000000000B", 0x0100, 5,  0x0000, null),
        MODEL_METEO_RM                  ("Meteo-RM",                0x0C,   "000000A93C000000000C", 0x0100, 5,  0x0000, null),
        MODEL_MAGNETO_RM                ("Magneto-RM",              0x0D,   "000000A93C000000000D", 0x0100, 5,  0x0000, null),
        MODEL_C_METER_RM                ("Cmeter-RM",               0x0E,   "000000A93C000000000E", 0x0100, 4,  0x0000, null),
        MODEL_SPECTRE_RM                ("Spectre-RM",              0x0F,   "000000A93C000000000F", 0x0100, 5,  0x0000, null),
        MODEL_CYCLON_RM                 ("Cyclon-RM",               0x10,   "000000A93C0000000010", 0x0100, 5,  0x0091, "AAAA"),
        MODEL_ZYGOS_RM                  ("Zygos-RM",                0x11,   "000000A93C0000000011", 0x0100, 5,  0x0000, null),

        MODEL_FENIX_RML                 ("Fenix-RML",               0x12,   "000000A93C0000000012", 0x0100, 5,  0x0000, null),
        MODEL_HYGRO_FENIX_RML           ("Hygro-Fenix-RML",         0x13,   "000000A93C0000000013", 0x0100, 5,  0x0000, null),
        MDOEL_KINEO_RML                 ("Kineo-RML",               0x14,   "000000A93C0000000014", 0x0100, 5,  0x0000, null),
        MODEL_R_METER_RML               ("Rmeter-RML",              0x15,   "000000A93C0000000015", 0x0100, 5,  0x0000, null),
        MODEL_FENIX_VORTEX_RML          ("Fenix-Vortex-RML",        0x16,   "000000A93C0000000016", 0x0100, 5,  0x0000, null),
        MODEL_MAGNETO_RML               ("Magneto-RML",             0x17,   "000000A93C0000000017", 0x0100, 5,  0x0000, null),
        MODEL_SPECTRE_RML               ("Spectre-RML",             0x18,   "000000A93C0000000018", 0x0100, 5,  0x0000, null),
        MODEL_CYCLON_RML                ("Cyclon-RML",              0x19,   "000000A93C0000000019", 0x0100, 5,  0x0000, null),

        MODEL_ROTOR_WT_RM                ("Roter-Wt-RM",            0x1B,   "000000A93C000000001B", 0x0100, 5,  0x0000, null),
        MODEL_ROTOR_WC_RM                ("Roter-Wc-RM",            0x1C,   "000000A93C000000001C", 0x0100, 5,  0x0000, null),
        MODEL_ROTOR_WV_RM                ("Roter-Wv-RM",            0x1D,   "000000A93C000000001D", 0x0100, 5,  0x0000, null),
        MODEL_ELECTRA_CT_RM              ("Electra-Ct-RM",          0x1E,   "000000A93C000000001E", 0x0100, 5,  0x0000, null),

        /**
         * Reads 1 word from pointer 0x0000, unlike every other real model.
         */
        MODEL_OWELL                     ("Owell",                   0x1F,   "000000A93C000000001F", 0x0000, 1,  0x0000, null),

        /**
         * Its mask is only the prefix, so selecting with it matches every model.
         */
        MODEL_ALL                       ("All Farsense Tag",        -1,     "000000A93C00000000",   0x0100, 5,  0x0000, null),
        ;

        private String mName;
        private int mModelCode;
        private String mEpcMask;
        private int mReadWordPointer;
        private int mReadWordCount;
        private int mWriteWordPointer;
        private String mWriteData;

        Model(String name,
              int modelCode,
              String epcMask,
              int sensorDataWordPointer,
              int sensorDataWordCount,
              int indicatorWordPointer,
              String indicatorWriteData) {
            mName = name;
            mModelCode = modelCode;
            mEpcMask = epcMask;
            mReadWordPointer = sensorDataWordPointer;
            mReadWordCount = sensorDataWordCount;
            mWriteWordPointer = indicatorWordPointer;
            mWriteData = indicatorWriteData;
        }

        /**
         * Linear scan in declaration order returning the first match, so -1 gives MODEL_UNKNOWN,
         * declared before MODEL_ALL, and unlisted codes also give MODEL_UNKNOWN.
         */
        public static Model fromModelCode(int modelCode) {
            Model[] models = values();

            for (Model model : models) {
                if (model.mModelCode == modelCode) {
                    return model;
                }
            }

            return MODEL_UNKNOWN;
        }

        public int getModelCode() {
            return mModelCode;
        }

        public String getEpcMask() {
            return mEpcMask;
        }

        public int getReadWordPointer() {
            return mReadWordPointer;
        }

        public int getReadWordCount() {
            return mReadWordCount;
        }

        public int getWriteWordPointer() {
            return mWriteWordPointer;
        }

        public String getWriteData() {
            return mWriteData;
        }

        /**
         * Needs both a nonzero pointer and non-null data; FarsenseSensorReader.triggerPtlIndicator
         * returns -3 when this is false.
         */
        public boolean hasWriteData() {
            return mWriteWordPointer != 0x0000 && mWriteData != null;
        }

        @NonNull
        @Override
        public String toString() {
            // Returns the display name such as "Titan-R", so string concatenation in log messages
            // shows it instead of the constant name.
            return mName;
        }
    }
}
