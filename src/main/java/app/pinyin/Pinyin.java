package app.pinyin;

import java.util.List;

import app.ui.emoticons.EmoticonTrie;

public final class Pinyin {

    static List<PinyinDict> dictionaries;
    static EmoticonTrie segmenter;
    static SegmentMatcher matcher;

    /**
     * Reads a 9-bit value: the low 8 bits come from {@code freq}, the 9th bit
     * is taken from the packed {@code bits} array.
     *
     * @param bits  packed high bits, one bit per entry
     * @param freq  low 8 bits of each entry
     * @param index entry index
     * @return the combined value
     */
    private static short getFrequency(final byte[] bits, final byte[] freq, final int index) {
        int iArrayByteIndex = index / 8;
        int iArrayBitIndex = index % 8;

        short ret = (short) (freq[index] & 0xFF);
        if ((bits[iArrayByteIndex] & PinyinData.bitMasks[iArrayBitIndex]) != 0) {
            ret = (short) (ret | 0x100);
        }

        return ret;
    }

    /**
     * Chars from U+4E00 map to tables of 7000 entries each, so U+4E00+7005 reads table 2 at index
     * 5. Chars below U+4E00 give a negative index, so callers must range-check first, as isChinese
     * does.
     */
    private static int getCharFrequency(char c) {

        int codePointSection1 = c - 0x4E00;
        int codePointSection2 = codePointSection1 - 7000;
        int codePointSection3 = codePointSection2 - 7000;

        if (codePointSection1 >= 0 && codePointSection1 < 7000) {
            return getFrequency(PinyinCodeSet1.highBits, PinyinCodeSet1.lowBytes, codePointSection1);

        } else if (7000 <= codePointSection1 && codePointSection1 < 14000) {
            return getFrequency(PinyinCodeSet2.highBits, PinyinCodeSet2.lowBytes, codePointSection2);
        } else {
            return getFrequency(PinyinCodeSet3.highBits, PinyinCodeSet3.lowBytes, codePointSection3);
        }
    }


    /**
     * A zero table value marks a char with no reading. U+3007 is accepted separately.
     */
    public static boolean isChinese(char c) {
        return ('\u4E00' <= c && c <= '\u9FA5' && getCharFrequency(c) > 0)
                || '\u3007' == c;
    }

    public static String toPinyin(char c) {
        if (isChinese(c)) {
            if (c != '\u3007') {
                // The table value is used directly as the index into PinyinData.pinyins.
                int index = getCharFrequency(c);
                return PinyinData.pinyins[index];
            } else {
                return "LING";
            }
        } else {
            return String.valueOf(c);
        }
    }

    /**
     * Uses the static segmenter, dictionaries and matcher. If segmenter or matcher is null,
     * conversion is per character.
     */
    public static String convert(String sourceText, String connector) {
        return PinyinHelper.segmentToPinyin(sourceText, segmenter, dictionaries, connector, matcher);
    }

}
