// Replacement for the chat SDK's HanziToPinyin: splits a name into tokens whose target is the sort key; for a Chinese
// character the key is its first pinyin letter, found with a Chinese collator against one boundary character per letter.
package com.hyphenate.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

public class HanziToPinyin {
    public static class Token {
        public static final int LATIN = 1, PINYIN = 2, UNKNOWN = 3;
        public int type;
        public String source;
        public String target;

        Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    // first character of each initial in the collator's order (level-1 characters end at LAST)
    private static final String BOUNDS = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";
    private static final String LAST = "座";
    private static HanziToPinyin instance;
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    public static synchronized HanziToPinyin getInstance() {
        if (instance == null) instance = new HanziToPinyin();
        return instance;
    }

    public synchronized ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) return tokens;
        StringBuilder latin = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c < 128 && Character.isLetterOrDigit(c)) {
                latin.append(c);
                continue;
            }
            if (latin.length() > 0) {
                tokens.add(new Token(Token.LATIN, latin.toString(), latin.toString()));
                latin.setLength(0);
            }
            if (Character.isWhitespace(c)) continue;
            String s = String.valueOf(c);
            String letter = initial(s);
            tokens.add(letter == null ? new Token(Token.UNKNOWN, s, s) : new Token(Token.PINYIN, s, letter));
        }
        if (latin.length() > 0) tokens.add(new Token(Token.LATIN, latin.toString(), latin.toString()));
        return tokens;
    }

    private String initial(String s) {
        char c = s.charAt(0);
        if (c < 0x4E00 || c > 0x9FFF || collator.compare(s, LAST) > 0 || collator.compare(s, BOUNDS.substring(0, 1)) < 0) {
            return null;
        }
        int k = 0;
        for (int i = 1; i < BOUNDS.length(); i++) {
            if (collator.compare(s, BOUNDS.substring(i, i + 1)) >= 0) k = i;
        }
        return LETTERS.substring(k, k + 1);
    }
}
