/*
 * Produces strings of the constructor's length whose characters are drawn uniformly by a
 * SecureRandom from digits and letters.
 */
package com.zaltafen.pmx_client.utils;

import java.security.SecureRandom;

/**
 * Creates random strings of letters and digits of a fixed length.
 */
public class RandomStringGenerator {

    private static final char[] SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final SecureRandom mRandom = new SecureRandom();
    /**
     * Reused by every call; new String copies it, so returned strings do not change afterwards. A
     * length of 0 gives an empty string.
     */
    private final char[] mBuffer;

    public RandomStringGenerator(int length) {
        mBuffer = new char[length];
    }

    public String nextString() {
        for (int i = 0; i < mBuffer.length; i++) {
            mBuffer[i] = SYMBOLS[mRandom.nextInt(SYMBOLS.length)];
        }
        return new String(mBuffer);
    }
}
