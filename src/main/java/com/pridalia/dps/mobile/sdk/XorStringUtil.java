/*
 * Provides a random integer and a character-wise XOR of a string with a key that starts at
 * keyOffset and rises by one per character.
 */
package com.pridalia.dps.mobile.sdk;

import java.util.Random;

public abstract class XorStringUtil {

    /**
     * nextInt(75) yields 0 to 74, so the result lies in 1 to 75 and is never zero, which keeps the
     * callers' modulo by it from dividing by zero.
     */
    public static int randomValue() {
        return new Random().nextInt(75) + 1;
    }

    public static String xorTransform(String xor, int keyOffset) {
        String flagText = "0";
        int base;
        int step;
        String shiftText;
        int increment;
        if (Integer.parseInt("0") != 0) {
            base = 2;
            step = 9;
            shiftText = "0";
            increment = 0;
        } else {
            base = 4;
            step = 12;
            shiftText = "4";
            increment = 1;
        }
        int shift;
        if (step != 0) {
            shift = increment + base;
            shiftText = "0";
        } else {
            shift = base;
        }
        int charsFlag = Integer.parseInt(shiftText);
        char[] chars = null;
        int charStep;
        int index;
        char[] source;
        if (charsFlag != 0) {
            charStep = 6;
            index = 1;
            source = null;
        } else {
            source = xor.toCharArray();
            shiftText = "4";
            index = 0;
            charStep = 15;
        }
        int length;
        if (charStep != 0) {
            length = source.length;
            chars = source;
        } else {
            length = 1;
            flagText = shiftText;
        }
        if (Integer.parseInt(flagText) != 0) {
            index = 1;
        } else {
            base <<= shift;
            shift = -1;
        }
        // With base settled at 4 and shift at 5, base becomes 4 << 5 = 128 and shift becomes -1,
        // so mask is (128 - 1) ^ 0x20 = 95.
        int mask = base + shift ^ 0x20;
        // XOR each character with the running key, limited by the mask
        for (; index != length; index++) {
            // Because & binds tighter than ^, each char is XORed with keyOffset & 95. For example,
            // keyOffset 3 flips the two low bits of the first char, and 4 then applies to the
            // next. Repeating the call with the same keyOffset restores the input.
            int value = chars[index] ^ keyOffset & mask;
            keyOffset++;
            chars[index] = (char) value;
        }
        // toCharArray returned a new array, so the caller's string is untouched and a new string
        // is built from the changed chars.
        return String.valueOf(chars, 0, length);
    }
}
