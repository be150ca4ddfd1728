/*
 * Debug helpers: a sentinel stack frame that marks SQL exceptions, and a byte-to-hex formatter.
 */
package com.taobao.txc.common.util.text;

import java.util.regex.Pattern;

public class DebugUtils {
    static Pattern  TRAILING_DIGITS   = Pattern.compile("\\d+$");
    public static StackTraceElement SQL_EXCEPTION_MARKER = new StackTraceElement("------- one sql exceptions-----", "", "", 0);

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        boolean first = true;
        for (byte b: bytes) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            // Masking maps negative bytes to 0..255 with no zero padding, so {1, -1, 10} prints as
            // (0x1,0xff,0xa).
            int i = b & 0xff;

            sb.append("0x").append(Integer.toHexString(i));
        }
        sb.append(")");
        return sb.toString();
    }
}
