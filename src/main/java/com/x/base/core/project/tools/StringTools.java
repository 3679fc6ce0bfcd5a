package com.x.base.core.project.tools;

public class StringTools {

    private StringTools() {
    }

    /** str cut to at most maxBytes UTF-8 bytes, never inside a character. */
    public static String utf8SubString(String str, int maxBytes) {
        int bytes = 0;
        int end = 0;
        while (end < str.length()) {
            int codePoint = str.codePointAt(end);
            // UTF-8 needs 1 to 4 bytes per code point. For example, "a中" with maxBytes 3 gives
            // "a", since 1 + 3 = 4 is over the limit.
            bytes += (codePoint < 0x80) ? 1 : (codePoint < 0x800) ? 2 : (codePoint < 0x10000) ? 3 : 4;
            if (bytes > maxBytes) {
                break;
            }
            // Steps over a surrogate pair as one character, so a pair is never split.
            end += Character.charCount(codePoint);
        }
        return str.substring(0, end);
    }
}
