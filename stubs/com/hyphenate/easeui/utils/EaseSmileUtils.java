// Replacement for the chat UI kit's EaseSmileUtils: turns the smiley codes of chat text into emoji.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

public class EaseSmileUtils {
    private static final String[][] SMILEYS = {
            {"[):]", "\uD83D\uDE0A"}, {"[:D]", "\uD83D\uDE03"}, {"[;)]", "\uD83D\uDE09"},
            {"[:(]", "\uD83D\uDE1E"}, {"[:P]", "\uD83D\uDE1B"}, {"[(H)]", "\uD83D\uDE0E"}};

    /**
     * The kit overlays image spans; this stub replaces each code with an emoji character and
     * ignores context.
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        for (String[] s : SMILEYS) {
            for (int i = sb.toString().indexOf(s[0]); i >= 0; i = sb.toString().indexOf(s[0], i + s[1].length())) {
                sb.replace(i, i + s[0].length(), s[1]);
            }
        }
        return sb;
    }
}
