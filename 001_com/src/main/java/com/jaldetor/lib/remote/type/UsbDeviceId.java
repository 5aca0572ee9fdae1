/*
 * Immutable vendor and product id pair with no equals or hashCode of its own, so two instances
 * with equal ids are still distinct keys.
 */
package com.jaldetor.lib.remote.type;

/**
 * A USB device's vendor and product ids, as the USB clients and resolvers match them.
 */
public class UsbDeviceId {
    public final int vendorId;
    public final int productId;

    public UsbDeviceId(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }
}
