/*
 * Identifies Farsense sensor tags from their EPC hex strings and supplies per-model reader
 * parameters. Each Model constant carries a display name, a numeric code, an EPC mask, the read
 * word pointer and count, and an optional write pointer and data. getModel cuts a two-digit hex
 * code out of the EPC and resolves it with Model.fromModelCode. getTagSelect turns a model's EPC
 * mask into SelectionCriterias, which FarsenseReader.selectSensor applies for MODEL_ALL.
 * MODEL_UNKNOWN is the fallback wherever a model cannot be determined.
 */
package com.jaldetor.lib.rfid.vendor.tag.sensor.farsense;

import android.support.annotation.NonNull;

import com.jaldetor.lib.rfid.type.SelectionCriterias;
import com.jaldetor.lib.util.LogUtil;

/**
 * The helper class for Farsense sensor tag
 */
public class FarsenseTag {
    private static final String TAG = "FarsenseTag";          //!< The debug TAG
    private static final boolean DEBUG = true;                //!< Enable debug

    /**
     * Every real model's mask is this prefix plus two hex digits of its code, and MODEL_ALL uses
     * the prefix alone, giving an 18-digit mask that matches all of them.
     */
    private static final String EPC_PREFIX = "000000A93C00000000";

    /**
     * Constructor arguments are name, code, EPC mask, read word pointer, read word count, write
     * word pointer and write data. Codes run 0 to 31 with no entry for 26, and both MODEL_UNKNOWN
     * and MODEL_ALL use -1.
     */
    public enum Model {
        MODEL_UNKNOWN("Unkown Farsense Tag", -1, "", 0, 0, 0, null),
        MODEL_IC_R("Ic-R", 0, "000000A93C0000000000", 0x100, 5, 0x00, null),
        MODEL_STELLA_R("Stella-R", 1, "000000A93C0000000001", 0x100, 1, 0x91, "AAAA"),
        MODEL_KINEO_RM("Kineo-RM", 2, "000000A93C0000000002", 0x100, 5, 0x91, "AAAA"),
        MODEL_R_METER_RM("Rmeter-RM", 3, "000000A93C0000000003", 0x100, 4, 0x00, null),
        MODEL_KINEO_R("Kineo-R", 4, "000000A93C0000000004", 0x100, 5, 0x00, null),
        MODEL_SPIDER_R("Spider-R", 5, "000000A93C0000000005", 0x100, 5, 0x00, null),
        MODEL_FENIX_VORTEX_RM("Fenix-Vortex-RM", 6, "000000A93C0000000006", 0x100, 6, 0x00, null),
        MODEL_FENIX_RM("Fenix-RM", 7, "000000A93C0000000007", 0x100, 4, 0x00, null),
        MODEL_HYGRO_FENIX_RM("Hygro-Fenix-RM", 8, "000000A93C0000000008", 0x100, 6, 0x00, null),
        MODEL_X5_R("X5-R", 9, "000000A93C0000000009", 0x92, 1, 0x00, null),
        MODEL_TITAN_R("Titan-R", 10, "000000A93C000000000A", 0x92, 1, 0x00, null),
        MODEL_MEDUSA_RM("Medusa-RM", 11, "000000A93C000000000B", 0x100, 5, 0x00, null),
        MODEL_METEO_RM("Meteo-RM", 12, "000000A93C000000000C", 0x100, 5, 0x00, null),
        MODEL_MAGNETO_RM("Magneto-RM", 13, "000000A93C000000000D", 0x100, 5, 0x00, null),
        MODEL_C_METER_RM("Cmeter-RM", 14, "000000A93C000000000E", 0x100, 4, 0x00, null),
        MODEL_SPECTRE_RM("Spectre-RM", 15, "000000A93C000000000F", 0x100, 5, 0x00, null),
        MODEL_CYCLON_RM("Cyclon-RM", 16, "000000A93C0000000010", 0x100, 5, 0x91, "AAAA"),
        MODEL_ZYGOS_RM("Zygos-RM", 17, "000000A93C0000000011", 0x100, 5, 0x00, null),
        MODEL_FENIX_RML("Fenix-RML", 18, "000000A93C0000000012", 0x100, 5, 0x00, null),
        MODEL_HYGRO_FENIX_RML("Hygro-Fenix-RML", 19, "000000A93C0000000013", 0x100, 5, 0x00, null),
        MDOEL_KINEO_RML("Kineo-RML", 20, "000000A93C0000000014", 0x100, 5, 0x00, null),
        MODEL_R_METER_RML("Rmeter-RML", 21, "000000A93C0000000015", 0x100, 5, 0x00, null),
        MODEL_FENIX_VORTEX_RML("Fenix-Vortex-RML", 22, "000000A93C0000000016", 0x100, 5, 0x00, null),
        MODEL_MAGNETO_RML("Magneto-RML", 23, "000000A93C0000000017", 0x100, 5, 0x00, null),
        MODEL_SPECTRE_RML("Spectre-RML", 24, "000000A93C0000000018", 0x100, 5, 0x00, null),
        MODEL_CYCLON_RML("Cyclon-RML", 25, "000000A93C0000000019", 0x100, 5, 0x00, null),
        MODEL_ROTOR_WT_RM("Roter-Wt-RM", 27, "000000A93C000000001B", 0x100, 5, 0x00, null),
        MODEL_ROTOR_WC_RM("Roter-Wc-RM", 28, "000000A93C000000001C", 0x100, 5, 0x00, null),
        MODEL_ROTOR_WV_RM("Roter-Wv-RM", 29, "000000A93C000000001D", 0x100, 5, 0x00, null),
        MODEL_ELECTRA_CT_RM("Electra-Ct-RM", 30, "000000A93C000000001E", 0x100, 5, 0x00, null),
        MODEL_OWELL("Owell", 31, "000000A93C000000001F", 0x0, 1, 0x00, null),
        MODEL_ALL("All Farsense Tag", -1, EPC_PREFIX, 0x100, 5, 0x00, null);

        private final String mName;
        private final int mModelCode;
        private final String mEpcMask;
        private final int mReadWordPointer;
        private final int mReadWordCount;
        private final int mWriteWordPointer;
        private final String mWriteData;

        Model(String name, int modelCode, String epcMask, int readWordPointer, int readWordCount, int writeWordPointer, String writeData) {
            mName = name;
            mModelCode = modelCode;
            mEpcMask = epcMask;
            mReadWordPointer = readWordPointer;
            mReadWordCount = readWordCount;
            mWriteWordPointer = writeWordPointer;
            mWriteData = writeData;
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

        public boolean isWritable() {
            // Both a nonzero write pointer and non-null data are required; only Stella-R, Kineo-RM
            // and Cyclon-RM have them, each writing "AAAA" at 0x91.
            if (mWriteWordPointer == 0 || mWriteData == null) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public @NonNull String toString() {
            return mName;
        }

        /**
         * Linear scan in declaration order that returns the first match, so -1 gives MODEL_UNKNOWN
         * rather than MODEL_ALL, and codes with no entry, such as 26 or 32, also give
         * MODEL_UNKNOWN.
         */
        public static Model fromModelCode(int code) {
            for (Model model : Model.values()) {
                if (model.mModelCode == code) {
                    return model;
                }
            }
            return MODEL_UNKNOWN;
        }
    }

    /**
     * Get the sensor tag model using EPC code
     *
     * @param epc The EPC code
     * @return The sensor tag model
     */
    public static Model getModel(String epc) {
        // The check uses contains, not startsWith, so the prefix may sit anywhere in the string
        // here; a null EPC or one without the prefix is reported as unknown without logging.
        if (epc == null || !epc.contains(EPC_PREFIX)) {
            return Model.MODEL_UNKNOWN;
        }

        String modelCodeString;
        // A 32-digit EPC, or any EPC of 20 or more digits that starts with the prefix, has the
        // code at 18..19. For example "000000A93C0000000005…" gives "05", which is 5, Spider-R.
        if (epc.length() == 32 || (epc.startsWith(EPC_PREFIX) && epc.length() >= 20)) {
            modelCodeString = epc.substring(18, 20);
        } else {
            // Shorter EPCs take digits 10..11 instead; for example an EPC equal to the bare
            // 18-digit prefix yields "00", which resolves to Ic-R.
            modelCodeString = epc.substring(10, 12);
        }
        // Parsed as hexadecimal, so "0A" is 10, Titan-R; non-hex characters at these positions
        // make Integer.valueOf throw NumberFormatException.
        int modelCode = Integer.valueOf(modelCodeString, 16);
        Model model = Model.fromModelCode(modelCode);
        if (model == Model.MODEL_UNKNOWN) {
            LogUtil.log(1, DEBUG, TAG, "Invalid model code! (" + modelCodeString + ")");
        }

        return model;
    }

    /**
     * Get ProductId code from  EPC code
     *
     * @param epc The EPC code
     * @return The Product Id
     */
    public static String getProductId(String epc) {
        // Same guard as getModel, but a failed check yields null rather than a model.
        if (epc == null || !epc.contains(EPC_PREFIX)) {
            return null;
        }

        String productId;
        // For 32 digits, or 20 or more that start with the prefix, this takes digits 10..19: the
        // prefix's eight trailing zeros plus the model code, e.g. "0000000005". For other EPCs it
        // takes only the two digits at 10..11.
        if (epc.length() == 32 || (epc.startsWith(EPC_PREFIX) && epc.length() >= 20)) {
            productId = epc.substring(10, 20);
        } else {
            productId = epc.substring(10, 12);
        }

        LogUtil.log(1, DEBUG, TAG, "Product ID: " + productId);
        return productId;
    }

    /**
     * Create selection criteria for sensor tag
     *
     * @param model The sensor tag model
     * @return The selection criteria
     */
    public static SelectionCriterias getTagSelect(Model model) {
        // MODEL_UNKNOWN is swapped for MODEL_ALL, so the criteria use the bare prefix mask and
        // match any Farsense tag.
        if (model == Model.MODEL_UNKNOWN) {
            LogUtil.log(1, DEBUG, TAG, "Unknown Farsense sensor tag model!");
            model = Model.MODEL_ALL;
        }

        SelectionCriterias criterias = new SelectionCriterias();
        String epcMask = model.getEpcMask();
        // The length argument is four per mask character: 80 for a 20-digit single-model mask and
        // 72 for the 18-digit MODEL_ALL prefix. The fourth argument is 32 here, while
        // FarsenseReader passes 16 when it masks on a full EPC.
        int result = criterias.makeCriteria(
                4,
                1,
                epcMask,
                32,
                epcMask.length() * 4,
                0
        );
        LogUtil.log(1, DEBUG, TAG, "getTagSelect() model=" + model.name() + ", result=" + result);
        LogUtil.log(1, DEBUG, TAG, criterias.toString());
        // The makeCriteria result is only logged; the criteria are returned whatever that result
        // was.
        return criterias;
    }
}
