/*
 * Fills byte arrays from one shared SecureRandom.
 */
package com.jaldetor.lib.util;

import java.security.SecureRandom;

public final class RandomUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * count random bytes (2 * count random hex digits).
     */
    public static byte[] randomHexBytes(int count) {
        byte[] bytes = new byte[count];
        // A count of 0 gives an empty array; a negative count throws NegativeArraySizeException.
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
