package com.ibm.etill.framework.supervisor;

import java.util.Random;

/**
 * Shared source of pseudo random numbers (e.g. candidate batch numbers).
 */
public final class PseudoRandom {

    private static final Random random = new Random();

    private PseudoRandom() {
    }

    /**
     * Returns a number drawn uniformly from low to high, both included.
     */
    public static synchronized int getUniformInt(int low, int high) {
        // Expects low <= high. The long keeps the width from overflowing int. For example, low 1
        // and high 6 give 1 + floor(d * 6), which is always 1 to 6.
        return low + (int) (random.nextDouble() * ((long) high - low + 1));
    }
}
