/*
 * Holds a BLE device's advertised service UUIDs and name; the list is stored and returned as the
 * same reference, so any change to it shows through both.
 */
package com.jaldetor.lib.remote.type;

import java.util.List;
import java.util.UUID;

public class BleAdvertisedData {
    private final String TAG = "BleAdvertisedData";
    private final boolean DEBUG_ENABLED = true;

    private final List<UUID> serviceUuids;
    private final String name;

    public BleAdvertisedData(List<UUID> serviceUuids, String name) {
        this.serviceUuids = serviceUuids;
        this.name = name;
    }

    public List<UUID> getServiceUuids() {
        return serviceUuids;
    }

    public String getName() {
        return name;
    }
}
