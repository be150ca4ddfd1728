package com.taobao.txc.common.util.text;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.apache.commons.lang.StringUtils;

/**
 * Static utility methods pertaining to SQL strings and texts.
 */
public class SqlStrings extends StringUtils {

    /**
     * Holds 10^0 through 10^18, the largest power of ten that fits in a long.
     */
    private static final long[] POWERS_OF_TEN = new long[] { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L, 1000000000L, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L, 1000000000000000L, 10000000000000000L, 100000000000000000L, 1000000000000000000L };

    private static Method toPlainStringMethod;
    static {
        try {
            toPlainStringMethod = BigDecimal.class.getMethod("toPlainString");
        } catch (NoSuchMethodException e) {
            // Not available; ignored.
        }
    }

    /**
     * Skips leading whitespace from index 0 before comparing; a null str matches only a null
     * prefix.
     */
    public static boolean startsWithIgnoreCaseAfterSpace(String str, String prefix) {
        return SqlStrings.startsWithIgnoreCaseFrom(str, prefix, 0);
    }

    public static boolean startsWithIgnoreCaseFrom(String str, String prefix, int from) {
        if (str == null) {
            return (prefix == null);
        }

        final int len = str.length();
        // ignore all space.
        while (from < len && Character.isWhitespace(str.charAt(from))) {
            from++;
        }

        return SqlStrings.regionMatchesIgnoreCase(str, from, prefix);
    }

    public static boolean regionMatchesIgnoreCase(String str, int from, String prefix) {
        // A non-null str with a null prefix throws here.
        return str.regionMatches(true, from, prefix, 0, prefix.length());
    }

    /**
     * Strip out comments from a MySQL string
     * 
     * @param p_stringWithCommentsInIt
     *            to process
     * @param p_stringOpens
     *            characters that open a quoted string
     * @param p_stringCloses
     *            characters that close a quoted string, matched by position with the openers
     * @param p_slashStarComments
     *            if slash-star starts a block comment or not
     * @param p_slashSlashComments
     *            if slash-slash is a 'end of line' comment or not
     * @param p_hashComments
     *            if hash is a 'end of line' comment char or not
     * @param p_dashDashComments
     *            if dash-dash is a 'end of line' comment or not
     * @return the string with comments removed, if any found.
     */
    public static String stripComments(String p_stringWithCommentsInIt, String p_stringOpens, String p_stringCloses,
                                       boolean p_slashStarComments, boolean p_slashSlashComments, boolean p_hashComments,
                                       boolean p_dashDashComments) {
        StringBuffer stringBuf = null;
        if (p_stringWithCommentsInIt == null) {
            return null;
        } else {
            stringBuf = new StringBuffer(p_stringWithCommentsInIt.length());
            StringReader stringIn = new StringReader(p_stringWithCommentsInIt);

            boolean inQuote = false;
            boolean escaped = false;
            char quoteToExpect = 0;
            int readIn = -1;

            try {
                while ((readIn = stringIn.read()) != -1) {

                    // A backslash toggles escape state, so two backslashes cancel and a quote
                    // after them still closes.
                    if (readIn == (int) '\\') {
                        escaped = !escaped;
                    } else if (quoteToExpect != 0 && (readIn == (int) quoteToExpect)) {
                        if (!escaped) {
                            inQuote = false;
                            quoteToExpect = 0;
                        }
                    } else {
                        int quoteTypeIdx = -1;
                        // The opener's position in p_stringOpens picks the closer at the same
                        // position in p_stringCloses.
                        if ((quoteTypeIdx = p_stringOpens.indexOf(readIn)) != -1) {
                            if (!escaped && !inQuote) {

                                quoteToExpect = (char) p_stringCloses.charAt(quoteTypeIdx);
                                inQuote = true;
                            }
                        }
                    }
                    if (readIn != (int) '\\') {
                        escaped = false;
                    }

                    // Comment markers count only outside quotes; a lone slash is kept along with
                    // the following character.
                    if (!inQuote && (readIn == (int) '/') && (p_slashStarComments || p_slashSlashComments)) {
                        readIn = stringIn.read();
                        if (readIn == (int) '*' && p_slashStarComments) {
                            int prevChar = 0;
                            // Consumes up to and including the closing star-slash, and the
                            // continue drops the whole block from the output.
                            while ((readIn = stringIn.read()) != '/' || prevChar != '*') {
                                if (readIn == '\r') {
                                    readIn = stringIn.read();
                                    if (readIn == '\n') {
                                        readIn = stringIn.read();
                                    }
                                } else {
                                    if (readIn == '\n') {
                                        readIn = stringIn.read();
                                    }
                                }

                                // An unterminated block comment ends the scan at end of input
                                // instead of looping forever.
                                if (readIn < 0) {
                                    break;
                                }

                                prevChar = readIn;
                            }
                            continue;
                        } else if (readIn == '/' && p_slashSlashComments) {
                            // Line comments are skipped up to the line break; the break itself is
                            // appended below.
                            while ((readIn = stringIn.read()) != '\n' && readIn != '\r' && readIn >= 0) {

                            }
                        } else {
                            stringBuf.append('/');
                        }
                    } else if (!inQuote && (readIn == (int) '#') && p_hashComments) {
                        while ((readIn = stringIn.read()) != '\n' && readIn != '\r' && readIn >= 0) {
                        }
                    } else if (!inQuote && (readIn == (int) '-') && p_dashDashComments) {
                        // check for comment, and skip to end of line if found
                        int n = stringIn.read();
                        // A single dash that is not a comment is kept along with the following
                        // character, which then bypasses quote tracking.
                        if (n != -1 && n == '-') {
                            while ((readIn = stringIn.read()) != '\n' && readIn != '\r' && readIn >= 0) {
                            }
                        } else {
                            // not a comment!

                            stringBuf.append('-');

                            if (n != -1) {
                                stringBuf.append((char) n);
                            }
                            continue;
                        }
                    }

                    // Guards the end-of-input value reached inside a skip loop from being appended
                    // as a character.
                    if (readIn != -1) {
                        stringBuf.append((char) readIn);
                    }
                }
            } catch (IOException ioEx) {
                // we'll never see this from a StringReader
            }
        }
        return stringBuf.toString();
    }

    public static int indexOfTracePrefix(String sql) {
        int startIdx = 0;
        for (int i = 0; i < sql.length(); ++i) {
            // Reads at startIdx, not i, so the loop just counts leading spaces, tabs and line
            // breaks.
            char ch = sql.charAt(startIdx);

            switch (ch) {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    startIdx++;
                    continue;
            }
            break;
        }

        String firstLine = sql;
        // Comparison is case-insensitive only because the prefix is lowercase; returns the index
        // just past "trace ".
        if (firstLine.toLowerCase().startsWith(SqlStrings.tracePrefix, startIdx)) {
            return startIdx + SqlStrings.tracePrefix.length();
        }

        return -1;
    }

    public static String tracePrefix = "trace ";
}
