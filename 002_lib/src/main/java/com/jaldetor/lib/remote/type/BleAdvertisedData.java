/*
 * Holds what a Bluetooth LE device advertised, its service UUID list and its local name, in an
 * object that never changes its references after construction.
 */
package com.jaldetor.lib.remote.type;

import java.util.List;
import java.util.UUID;

public class BleAdvertisedData {
    private final String tag = "BleAdvertisedData";
    private final boolean valid = true;

    ////////////////////////////////////////////////////////////////////////////////////////////
    private List<UUID> serviceUuids;
    private String localName;

    /**
     * Stores the list reference as given, without copying, so later changes to the caller's list
     * show through getServiceUuids.
     */
    public BleAdvertisedData(List<UUID> serviceUuids, String localName) {
        this.serviceUuids = serviceUuids;
        this.localName = localName;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public List<UUID> getServiceUuids() {
        return serviceUuids;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public String getLocalName() {
        return localName;
    }
}
