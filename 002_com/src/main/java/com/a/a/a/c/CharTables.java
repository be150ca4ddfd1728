/*
 * Builds three 256-entry lookup tables once at class load and answers character-class queries from
 * them: hex digits, identifier characters and whitespace. isDigit uses a plain range test instead.
 * Each query checks the range before indexing, but each treats chars at or above 256 differently.
 */
package com.a.a.a.c;

public class CharTables {
    private static final boolean[] hexFlags = new boolean[256];
    private static final boolean[] identFlags;
    private static final boolean[] spaceFlags;

    static {
        //0到F
        for (char ch = 0; ch < hexFlags.length; ++ch) {
            if (ch >= 'A' && ch <= 'F') {
                hexFlags[ch] = true;
            } else if (ch >= 'a' && ch <= 'f') {
                hexFlags[ch] = true;
            } else if (ch >= '0' && ch <= '9') {
                hexFlags[ch] = true;
            }
        }

        identFlags = new boolean[256];
        for (char ch = 0; ch < identFlags.length; ++ch) {
            if (ch >= 'A' && ch <= 'Z') {
                identFlags[ch] = true;
            } else if (ch >= 'a' && ch <= 'z') {
                identFlags[ch] = true;
            } else if (ch >= '0' && ch <= '9') {
                identFlags[ch] = true;
            }
        }
        // _ and $ are the only non-alphanumeric characters marked.
        identFlags['_'] = true;
        identFlags['$'] = true;

        spaceFlags = new boolean[256];
        spaceFlags[' '] = true;//32
        spaceFlags['\n'] = true;//10 换行
        spaceFlags['\r'] = true;//13
        spaceFlags['\t'] = true;//9 水平制表符
        spaceFlags['\f'] = true;//12 换页
        // Backspace counts as whitespace here, which Character.isWhitespace does not do.
        spaceFlags['\b'] = true;//8 backspace
    }

    public static boolean isHexDigit(char ch) {
        // The range test runs first, so the table is never indexed past its end, and no char at or
        // above 256 is a hex digit.
        return ch < 256 && hexFlags[ch];
    }

    public static boolean isDigit(char ch) {
        return ch >= 48 && ch <= 57;
    }

    public static boolean isIdentifierPart(char h) {
        // Unlike the other queries, any char at or above 256 counts as an identifier part without
        // a lookup, so every non-Latin-1 character passes.
        return h >= identFlags.length || identFlags[h];
    }

    public static boolean isWhitespace(char c) {
        return c < spaceFlags.length && spaceFlags[c];
    }
}
