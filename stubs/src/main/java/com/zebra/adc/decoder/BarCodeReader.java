package com.zebra.adc.decoder;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's software decoder API (BarCodeReader on the camera interface), with
 * only the members ScannerSE4710Device and SWDecoderParameter call. It decodes nothing itself:
 * present() hands it a symbology and the decoded bytes, and it delivers them to the callback as a
 * completed decode when a decode is running; timeOut() ends a running decode with no read. One
 * reader can be open at a time; parameters are held per reader, numbered as SSI parameters, with
 * one-byte values. The version it reports is the one setVersion() hands it.
 */
public class BarCodeReader {

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    private static final int PROPERTY_VERSION = 7;
    private static final int MAX_PARAMETER = 0xFFFF;

    private static BarCodeReader opened = null;
    private static volatile String version = null;

    private final Map<Integer, Integer> parameters = new HashMap<>();
    private DecodeCallback callback;
    private boolean decoding = false;
    private boolean handsFree = false;

    private BarCodeReader() {
    }

    /**
     * Opens reader 0 or 1; throws RuntimeException while a reader is open, as the decoder is then
     * in use.
     */
    public static synchronized BarCodeReader open(int readerId, Context context) {
        if (readerId < 0 || readerId > 1) {
            throw new RuntimeException("no reader " + readerId);
        }
        if (opened != null) {
            throw new RuntimeException("reader in use");
        }
        opened = new BarCodeReader();
        return opened;
    }

    public void release() {
        synchronized (BarCodeReader.class) {
            decoding = false;
            if (opened == this) {
                opened = null;
            }
        }
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    /**
     * In this stub startDecode only marks a decode as running and captures nothing, so a decode
     * ends only through present() or timeOut(); the library's BarCodeReader starts the imager and
     * decodes what it captures itself.
     */
    public synchronized void startDecode() {
        decoding = true;
        handsFree = false;
    }

    public synchronized int startHandsFreeDecode(int mode) {
        decoding = true;
        handsFree = true;
        return 0;
    }

    public synchronized void stopDecode() {
        decoding = false;
        handsFree = false;
    }

    public String getStrProperty(int property) {
        return property == PROPERTY_VERSION ? version : null;
    }

    /** The version text the decoder reports (null: none). */
    public static void setVersion(String decoderVersion) {
        version = decoderVersion;
    }

    /**
     * The value set for the parameter, or -1 if none is set.
     */
    public synchronized int getNumParameter(int parameter) {
        Integer value = parameters.get(parameter);
        return value == null ? -1 : value;
    }

    /**
     * Sets the parameter; -1 if the number or the value (one byte) is out of range.
     */
    public synchronized int setParameter(int parameter, int value) {
        if (parameter < 0 || parameter > MAX_PARAMETER || value < 0 || value > 0xFF) {
            return -1;
        }
        parameters.put(parameter, value);
        return 0;
    }

    /**
     * Here this only forgets every value set, so getNumParameter then gives -1 for all parameters;
     * the library's reader sets each parameter back to its default value, which it then reports.
     */
    public synchronized void setDefaultParameters() {
        parameters.clear();
    }

    /**
     * Hands the open reader a read barcode. Delivered as a completed decode only while a decode
     * runs; a trigger decode ends with it, a hands-free decode goes on. False if nothing was
     * delivered.
     */
    public static boolean present(int symbology, byte[] data) {
        BarCodeReader reader = current();
        if (reader == null || !reader.takeDecode()) {
            return false;
        }
        reader.callback.onDecodeComplete(symbology, data.length, data, reader);
        return true;
    }

    /**
     * Ends the running decode of the open reader with no read (length 0).
     */
    public static boolean timeOut() {
        BarCodeReader reader = current();
        if (reader == null || !reader.takeDecode()) {
            return false;
        }
        reader.callback.onDecodeComplete(0, 0, new byte[0], reader);
        return true;
    }

    private static synchronized BarCodeReader current() {
        return opened;
    }

    private synchronized boolean takeDecode() {
        if (!decoding || callback == null) {
            return false;
        }
        if (!handsFree) {
            decoding = false;
        }
        return true;
    }
}
