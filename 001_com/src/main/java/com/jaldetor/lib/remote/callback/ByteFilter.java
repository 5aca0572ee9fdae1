/*
 * Declares a one-method predicate that accepts or rejects a byte array.
 */
package com.jaldetor.lib.remote.callback;

public interface ByteFilter {
    boolean accept(final byte[] data);
}
