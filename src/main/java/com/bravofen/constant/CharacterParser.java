package com.bravofen.constant;

import com.hyphenate.util.HanziToPinyin;

/**
 * Turns names into pinyin letters for the alphabetic contact index.
 */
public class CharacterParser {
    private static CharacterParser instance;

    public static CharacterParser getInstance() {
        if (instance == null) instance = new CharacterParser();
        return instance;
    }

    /** Pinyin of the Chinese characters in lower case, other characters kept; "" for null. */
    public String getSelling(String chs) {
        StringBuilder sb = new StringBuilder();
        if (chs != null) {
            for (HanziToPinyin.Token token : HanziToPinyin.getInstance().get(chs)) {
                sb.append(token.target);
            }
        }
        return sb.toString().toLowerCase();
    }

    /** Swaps the case of every letter, e.g. "aB1" gives "Ab1". */
    public static String exChange(String str) {
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            sb.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
        }
        return sb.toString();
    }
}
