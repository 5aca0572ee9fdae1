/*
 * Two position-keyed enums: the outer one lists configuration-code kinds, and the nested
 * TriggerMode pairs a display name with a command code string. Unlike BarcodeType.from, both
 * integer lookups here return null when no position matches.
 */
package com.jaldetor.lib.barcode.type;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum ConfigurationCode {

    TRIGGER_MODE_LEVEL,
    TRIGGER_MODE_PRESENTATION
    ;

    /**
     * Overloads the generated valueOf(String). valueOf(1) gives TRIGGER_MODE_PRESENTATION, while 2
     * or a negative value gives null, so callers must check the result.
     */
    @Nullable
    public static ConfigurationCode valueOf(int value) {
        for (ConfigurationCode type : ConfigurationCode.values()) {
            if (type.ordinal() == value) {
                return type;
            }
        }
        return null;
    }

    public enum TriggerMode {
        LEVEL           ("Software/Manual/Level", "APULSETECHTRIGGERMODELEVEL"),
        PULSE           ("Level", "APULSETECHTRIGGERMODEPULSE"),
        CONTINUOUS      ("Continuous", "APULSETECHTRIGGERMODECONTINUOUS"),
        PRESENTATION    ("Presentation", "APULSETECHTRIGGERMODEPRESENTATION"),
        HOST            ("Host", "APULSETECHTRIGGERMODEHOST"),
        AUTO_AIM        ("", "APULSETECHTRIGGERMODEAUTOAIM")
        ;

        private final String displayName;
        /**
         * Not final: setCode changes this field on the shared constant, so every user of that
         * constant sees the new code for the rest of the process.
         */
        private String code;

        TriggerMode(String displayName, String code) {
            this.displayName = displayName;
            this.code = code;
        }

        public String getName() {
            return displayName;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        @NonNull
        @Override
        public String toString() {
            return displayName;
        }

        /**
         * Same position lookup, so valueOf(3) returns PRESENTATION and valueOf(6) returns null.
         */
        @Nullable
        public static TriggerMode valueOf(int value) {
            for (TriggerMode type : TriggerMode.values()) {
                if (type.ordinal() ==  value) {
                    return type;
                }
            }
            return null;
        }
    }
}
