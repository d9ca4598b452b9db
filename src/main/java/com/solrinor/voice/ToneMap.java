/*
 * Maps 4-bit values to tone frequencies through a lazily built static table, and rounds a shifted,
 * scaled float to an integer.
 */
package com.solrinor.voice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ToneMap {

    static class FrequencyPair {
        FrequencyPair(int freqIn, int numberIn) {
            frequency = freqIn;
            number = numberIn;
        }

        public int frequency;
        public int number;
    }

    private static Map<Integer, Integer> toneTable = null;

    /**
     * Synchronized so concurrent first calls build only one table; entry i is 3000 + 200*i Hz,
     * e.g. 15 gives 6000.
     */
    private static synchronized void initTable() {
        if (toneTable != null) {
            return;
        }

        toneTable = new HashMap<Integer, Integer>();
        for (int i = 0; i < 16; ++i) {
            toneTable.put(i, 3000 + i * 200);
        }

    }

    public static int frequencyForNibble(int nNum) {

        initTable();
        Integer nFreqVal = toneTable.get(nNum);
        if (nFreqVal != null) {
            return nFreqVal.intValue();
        }

        // Keys outside 0..15 have no entry, giving -1.
        return -1;
    }


    public static int frequencyToMidi(float decodeVal) {
        initTable();

        float fVal = (float) ((decodeVal - 69.0f) / 4.667);
        // Example: 78 gives (78-69)/4.667 ≈ 1.93, rounded half-up to 2.
        BigDecimal nOffset = new BigDecimal(fVal).setScale(0, BigDecimal.ROUND_HALF_UP);
        return nOffset.intValue();
    }

}
