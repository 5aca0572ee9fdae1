/*
 * Sets the contract that each scanner backend implements: connecting and releasing the device,
 * starting and stopping decoding, and reading or writing parameters, character set and
 * configuration barcodes. Decoded results reach the listener given to the constructor, which
 * subclasses use to report each scan.
 */
package com.jaldetor.lib.barcode.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jaldetor.lib.barcode.type.ConfigurationCode;
import com.jaldetor.lib.event.ScannerEventListener;

public abstract class ScannerDevice {
    /**
     * Receives decode results from the subclass; it is set once in the constructor and not checked
     * for null here.
     */
    protected ScannerEventListener listener;

    protected ScannerDevice(ScannerEventListener listener) {
        this.listener = listener;
    }

    public abstract void destroy();
    public abstract boolean connect();
    public abstract void disconnect();
    public abstract boolean isConnected();

    public abstract boolean startDecode(boolean isContinue);
    public abstract void stopDecode();
    public abstract boolean isDecoding();

    public abstract boolean setDefaultParams();
    public abstract boolean setAllParams(boolean enable);

    @NonNull
    public abstract String getVersion();

    @NonNull
    public abstract String getCharacterSet();

    public abstract boolean setCharacterSet(@NonNull String charsetName);

    /**
     * Nullable, so callers must handle a missing configuration barcode for the given code.
     */
    @Nullable
    public abstract String getConfigurationBarcode(ConfigurationCode name);

    public abstract boolean setConfigurationBarcode(ConfigurationCode name, @NonNull String barcode);
}
