package com.pridalia.dps.mobile.sdk;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.OneDReader;

import java.util.Arrays;
import java.util.Map;

public final class Code93Reader extends OneDReader {

    public static final char[] alphabet;
    public static final int[] valueTable;
    public static final int terminatorCode;
    public final StringBuilder result;
    public final int[] counters;

    static {
        int k = XorStringUtil.randomValue();
        alphabet = XorStringUtil.xorTransform(k * 3 % k != 0 ? XorStringUtil.xorTransform("", 35) : "",
                3)
                .toCharArray();

        valueTable = new int[]{};
        terminatorCode = valueTable[47];
    }

    public Code93Reader() {
        result = new StringBuilder(20);
        counters = new int[6];
    }

    public static void verifyChecksum(CharSequence s) throws ChecksumException {
        int length = s.length();
        if (Integer.parseInt("") != 0) {
            length = 1;
        } else {
            verifyCheckChar(s, length - 2, 20);
        }
        verifyCheckChar(s, length - 1, 15);
    }

    private static String decodeEscapes(CharSequence raw) throws FormatException {
        int length = raw.length();
        StringBuilder result = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char c = raw.charAt(i);
            switch (c) {
                case 'a': {
                    if (i >= length - 1) {
                        throw FormatException.getFormatInstance();
                    }
                    char next = raw.charAt(i + 1);
                    char decodedChar = '\0';
                    if (next >= 'A' && next <= 'Z') {
                        decodedChar = (char) (next - 64);
                    } else {
                        throw FormatException.getFormatInstance();
                    }
                    result.append(decodedChar);
                    // bump up i again since we read two characters
                    i++;
                    break;
                }
                case 'b': {
                    if (i >= length - 1) {
                        throw FormatException.getFormatInstance();
                    }
                    char next = raw.charAt(i + 1);
                    char decodedChar;
                    if (next >= 'A' && next <= 'E') {
                        decodedChar = (char) (next - 38);
                    } else if (next >= 'F' && next <= 'J') {
                        decodedChar = (char) (next - 11);
                    } else if (next >= 'K' && next <= 'O') {
                        decodedChar = (char) (next + 16);
                    } else if (next >= 'P' && next <= 'T') {
                        decodedChar = (char) (next + 43);
                    } else if (next == 'U') {
                        decodedChar = 0;
                    } else if (next == 'V') {
                        decodedChar = '@';
                    } else if (next == 'W') {
                        decodedChar = '`';
                    } else if (next >= 'X' && next <= 'Z') {
                        decodedChar = 127;
                    } else {
                        throw FormatException.getFormatInstance();
                    }
                    result.append(decodedChar);
                    i++;
                    break;
                }
                case 'c': {
                    if (i >= length - 1) {
                        throw FormatException.getFormatInstance();
                    }
                    char next = raw.charAt(i + 1);
                    char decodedChar;
                    if (next >= 'A' && next <= 'O') {
                        decodedChar = (char) (next - 32);
                    } else if (next == 'Z') {
                        decodedChar = ':';
                    } else {
                        throw FormatException.getFormatInstance();
                    }
                    result.append(decodedChar);
                    i++;
                    break;
                }
                case 'd': {
                    if (i >= length - 1) {
                        throw FormatException.getFormatInstance();
                    }
                    char next = raw.charAt(i + 1);
                    char decodedChar;
                    if (next >= 'A' && next <= 'Z') {
                        decodedChar = (char) (next + 32);
                    } else {
                        throw FormatException.getFormatInstance();
                    }
                    result.append(decodedChar);
                    i++;
                    break;
                }
                default:
                    result.append(c);
            }
        }

        return result.toString();
    }

    public static void verifyCheckChar(CharSequence s, int checkPosition, int weightMax) throws ChecksumException {
        int check = 0;
        int weight = 1;
        for (int i = checkPosition - 1; i >= 0; i--) {
            int alphabetLength;
            int decodeKey;
            if (Integer.parseInt("") != 0) {
                alphabetLength = 11;
                decodeKey = 1;
            } else {
                alphabetLength = 10;
                decodeKey = 3;
            }
            int number;
            if (alphabetLength != 0) {
                number = XorStringUtil.randomValue();
            } else {
                number = 1;
            }
            String characters = XorStringUtil.xorTransform(number * 3 % number == 0 ? ""
                            : XorStringUtil.xorTransform("", 29),
                    decodeKey);
            int step;
            char current;
            if (Integer.parseInt("") != 0) {
                step = 8;
                current = '\u0001';
            } else {
                current = s.charAt(i);
                step = 2;
            }
            if (step != 0) {
                check += characters.indexOf(current) * weight;
            }
            if (++weight > weightMax) {
                weight = 1;
            }
        }
        if (s.charAt(checkPosition) != alphabet[check % 47]) {
            throw ChecksumException.getChecksumInstance();
        }
    }

    @Override
    public Result decodeRow(int rowNumber, BitArray row, Map<DecodeHintType, ?> hints)
            throws NotFoundException, ChecksumException, FormatException {

        int[] start = findPatternRange(row);
        String text = "";
        int firstFlag = Integer.parseInt("");
        String spareText = "";
        String flagText;
        int nextStart;
        int step;
        if (firstFlag != 0) {
            flagText = "";
            start = null;
            nextStart = 1;
            step = 6;
        } else {
            nextStart = row.getNextSet(start[1]);
            flagText = "";
            step = 2;
        }
        int end;
        if (step != 0) {
            end = row.getSize();
            flagText = "";
        } else {
            end = nextStart;
            nextStart = 1;
        }
        int secondFlag = Integer.parseInt(flagText);
        int resultStep = 13;
        int fillStep;
        int[] counters;
        if (secondFlag != 0) {
            fillStep = 14;
            counters = null;
            end = 1;
        } else {
            counters = this.counters;
            fillStep = 13;
        }
        if (fillStep != 0) {
            Arrays.fill(counters, 0);
        } else {
            counters = null;
        }
        StringBuilder result = this.result;
        result.setLength(0);
        char decodedChar;
        int pointStep;
        int lastStart;
        do {
            OneDReader.recordPattern(row, nextStart, counters);
            int nextCode = patternToValue(counters);
            if (nextCode < 0) {
                throw NotFoundException.getNotFoundInstance();
            }
            decodedChar = patternToChar(nextCode);
            int appendFlag = Integer.parseInt("");
            pointStep = 8;
            int appendStep;
            if (appendFlag != 0) {
                decodedChar = '\u0001';
                appendStep = 6;
            } else {
                result.append(decodedChar);
                appendStep = 8;
            }
            lastStart = appendStep != 0 ? nextStart : 1;
            for (int counter : counters) {
                if (Integer.parseInt("") != 0) {
                    nextStart = counter;
                    counter = 1;
                }
                nextStart += counter;
            }
            nextStart = row.getNextSet(nextStart);
        } while (decodedChar != '*');
        result.deleteCharAt(result.length() - 1);
        int counterSum;
        if (Integer.parseInt("") != 0) {
            counterSum = 1;
        } else {
            counterSum = 0;
        }
        for (int counter : counters) {
            if (Integer.parseInt("") != 0) {
                counterSum = counter;
                counter = 1;
            }
            counterSum += counter;
        }

        // Should be at least one more black module
        if (nextStart == end || !row.get(nextStart)) {
            throw NotFoundException.getNotFoundInstance();
        }

        if (result.length() < 2) {
            throw NotFoundException.getNotFoundInstance();
        }

        verifyChecksum(result);
        String resultText;
        if (Integer.parseInt("") != 0) {
            resultStep = 10;
            resultText = "";
        } else {
            // Remove checksum chars
            result.setLength(result.length() - 2);
            resultText = "";
        }
        String resultString;
        if (resultStep != 0) {
            resultString = decodeEscapes(result);
            resultText = "";
        } else {
            resultString = null;
        }
        int patternEnd;
        if (Integer.parseInt(resultText) != 0) {
            patternEnd = 1;
        } else {
            patternEnd = start[1];
            pointStep = 7;
            resultText = "";
        }
        int patternBegin;
        if (pointStep != 0) {
            patternBegin = start[0];
            resultText = "";
            pointStep = 0;
        } else {
            pointStep += 6;
            patternBegin = 1;
        }
        int pointFlag = Integer.parseInt(resultText);
        float rightBase = 1.0F;
        float startSum;
        float divisor;
        if (pointFlag != 0) {
            pointStep += 12;
            spareText = resultText;
            startSum = 1.0F;
            divisor = 1.0F;
        } else {
            startSum = patternEnd + patternBegin;
            pointStep += 3;
            divisor = 2.0F;
        }
        float left;
        if (pointStep != 0) {
            left = startSum / divisor;
            pointStep = 0;
        } else {
            pointStep += 6;
            text = spareText;
            left = 1.0F;
            lastStart = 1;
        }
        float patternSize;
        if (Integer.parseInt(text) != 0) {
            pointStep += 5;
            patternSize = 1.0F;
        } else {
            rightBase = lastStart;
            patternSize = counterSum;
            pointStep += 9;
        }
        float right = pointStep != 0 ? rightBase + patternSize / 2.0F : rightBase;
        float y = (float) rowNumber;

        ResultPoint[] resultPoints = {new ResultPoint(left, y), new ResultPoint(right, y)};
        Result dr = new Result(resultString,
                null,
                resultPoints,
                BarcodeFormat.CODE_93);
        ResultMetadataType xor = ResultMetadataType.SYMBOLOGY_IDENTIFIER;

        int k = XorStringUtil.randomValue();
        dr.putMetadata(xor, XorStringUtil.xorTransform(
                k * 4 % k != 0 ? XorStringUtil.xorTransform("", 72) : "", 169));

        return dr;
    }

    /**
     * @throws NotFoundException if pattern is not found
     */
    public final int[] findPatternRange(BitArray row) throws NotFoundException {
        int rowOffset = row.getSize();
        int firstFlag = Integer.parseInt("");
        int index = 0;
        String flagText;
        int step;
        int width;
        if (firstFlag != 0) {
            flagText = "";
            step = 14;
            width = 1;
        } else {
            int nextSet = row.getNextSet(0);
            width = rowOffset;
            rowOffset = nextSet;
            flagText = "";
            step = 7;
        }
        int[] pattern = null;
        int[] cleared;
        if (step != 0) {
            cleared = this.counters;
            flagText = "";
        } else {
            rowOffset = 1;
            cleared = null;
        }
        int fillStep;
        Code93Reader reader;
        if (Integer.parseInt(flagText) != 0) {
            fillStep = 4;
            reader = null;
        } else {
            Arrays.fill(cleared, 0);
            flagText = "";
            reader = this;
            fillStep = 8;
        }
        int[] counters;
        int patternStart;
        if (fillStep != 0) {
            counters = reader.counters;
            patternStart = rowOffset;
            flagText = "";
            fillStep = 0;
        } else {
            fillStep += 9;
            patternStart = 1;
            counters = null;
        }
        boolean isWhite;
        if (Integer.parseInt(flagText) != 0) {
            fillStep += 5;
            isWhite = true;
            patternStart = 1;
        } else {
            fillStep += 7;
            isWhite = false;
        }
        int patternLength = fillStep != 0 ? counters.length : 1;
        int counterPosition = 0;
        for (; rowOffset < width; rowOffset++) {
            if (row.get(rowOffset) != isWhite) {
                counters[counterPosition]++;
            } else {
                if (counterPosition == patternLength - 1) {
                    if (patternToValue(counters) == terminatorCode) {
                        int[] found = new int[2];
                        if (Integer.parseInt("") != 0) {
                            index = 1;
                            patternStart = 1;
                        } else {
                            pattern = found;
                        }
                        pattern[index] = patternStart;
                        found[1] = rowOffset;
                        return found;
                    }
                    patternStart += counters[0] + (Integer.parseInt("") != 0 ? 1 : counters[1]);
                    if (Integer.parseInt("") == 0) {
                        System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
                    }
                    counters[counterPosition - 1] = 0;
                    counters[counterPosition] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }
                counters[counterPosition] = 1;
                isWhite ^= true;
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    private static char patternToChar(int pattern) throws NotFoundException {
        for (int i = 0; i < valueTable.length; i++) {
            if (valueTable[i] == pattern) {
                return alphabet[i];
            }
        }
        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * @return -1 if any width, scaled to nine modules, rounds outside 1..4
     */
    public static int patternToValue(int[] pattern) {
        int size = 0;

        // Calculate the size of the pattern
        for (int counterPattern : pattern) {
            int width = 1;
            if (Integer.parseInt("") != 0) {
                size = counterPattern;
            } else {
                width = counterPattern;
            }
            size += width;
        }

        int pos = 0;
        for (int i = 0; i < pattern.length; i++) {
            int counter = pattern[i];
            float scaled;
            int step;
            float divisor;
            if (Integer.parseInt("") != 0) {
                scaled = 1.0F;
                step = 13;
                divisor = 1.0F;
            } else {
                scaled = counter;
                divisor = 9.0F;
                step = 7;
            }
            if (step != 0) {
                scaled *= divisor;
                divisor = size;
            }
            int rounded = Math.round(scaled / divisor);
            if (rounded < 1 || rounded > 4) {
                return -1;
            }

            // Bars (even positions) add set bits, spaces add cleared bits
            if ((i & 1) == 0) {
                for (int j = 0; j < rounded; j++) {
                    pos = pos << 1 | 1;
                }
            } else {
                pos <<= rounded;
            }
        }
        return pos;
    }

}
