/*
 * Names the integer protocol-mode codes 0x00 to 0x06 of an E2S module and gives each a label and a
 * description. toString returns the label, and valueOf(int) maps a code back to its constant.
 */
package com.jaldetor.lib.remote.type.e2s;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@SuppressWarnings("unused")
public enum E2sProtocolMode {
    TCP_CLIENT(0x00, "TCP_CLIENT", "TCP Client mode"),
    TCP_SERVER(0x01, "TCP_SERVER", "TCP Server mode"),
    TCP_MIXED(0x02, "TCP_MIXED", "TCP Mixed mode"),
    UDP(0x03, "UDP", "UDP mode"),
    SSL_TCP_CLIENT(0x04, "SSL_TCP_CLIENT", "SSL TCP Client mode"),
    MQTT_CLIENT(0x05, "MQTT_CLIENT", "MQTT Client"),
    MQTTS_CLIENT(0x06, "MQTTS_CLIENT", "MQTTS Client");

    private final int code;
    private final String name;
    private final String description;

    E2sProtocolMode(int code, @NonNull String name, @NonNull String description) {
        this.code = code;
        this.name = name;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getDescription() {
        return description;
    }

    @Override
    @NonNull
    public String toString() {
        return name;
    }

    /**
     * Overloads the enum's built-in valueOf(String) but looks up by numeric code, so valueOf(0x05)
     * gives MQTT_CLIENT while valueOf(0x07) gives null.
     */
    @Nullable
    public static E2sProtocolMode valueOf(int code) {
        for (E2sProtocolMode elem : E2sProtocolMode.values()) {
            if (elem.getCode() == code) {
                return elem;
            }
        }
        return null;
    }
}
