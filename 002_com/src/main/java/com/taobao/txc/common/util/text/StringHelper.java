/*
 * String utilities for SQL text and logging: cutting out or extracting marker-delimited spans,
 * splitting lines, joining names, building ids, shortening long text for display, and matching
 * against a list of regular expressions. Truncation lengths come from the public static fields
 * MAX_LENGTH and MAX_TAIL, so changing them affects every caller.
 */
package com.taobao.txc.common.util.text;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class StringHelper {

    public static int MAX_LENGTH = 3 * 50;
    public static int MAX_TAIL = 50;

    /**
     * Locates the first occurrence of a start marker and the next occurrence of an end marker
     * after it, then replaces that span, markers included, with a single space.
     * 
     * @param originalSql  originalSql
     * @param startMarker  startMarker
     * @param endMarker  endMarker
     */
    public static String removeBetween(String originalSql, String startMarker, String endMarker) {
        if (originalSql == null) {
            return null;
        }
        int start;
        if ((start = originalSql.indexOf(startMarker)) == -1) {
            return originalSql;
        }
        int endIndex;
        if ((endIndex = originalSql.indexOf(endMarker, start)) == -1) {
            return originalSql;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(originalSql.substring(0, start));
        builder.append(" ");
        builder.append(originalSql.substring(endIndex + endMarker.length()));
        return builder.toString();
    }

    public static String extractBetween(String originalSql, String startMarker, String endMarker) {
        if (originalSql == null) {
            return null;
        }
        int start;
        if ((start = originalSql.indexOf(startMarker)) == -1) {
            return null;
        }
        int endIndex;
        // Here the end marker is searched after the start marker, and the inner text is trimmed:
        // "x [ ab ] y" gives "ab". If either marker is missing, the result is null.
        if ((endIndex = originalSql.indexOf(endMarker, start + startMarker.length())) == -1) {
            return null;
        }
        return originalSql.substring(start + startMarker.length(), endIndex).trim();
    }

    public static List<String> splitLines(String sql) {
        if (sql == null) {
            return null;
        }
        try {
            List<String> list = new LinkedList<String>();
            BufferedReader in = new BufferedReader(new StringReader(sql));
            String line;
            // readLine splits on \n, \r or \r\n and drops the terminators; an empty string yields
            // an empty list.
            while ((line = in.readLine()) != null) {
                list.add(line);
            }
            return list;
        } catch (IOException e) {
            return null;
        }
    }

    public static String toVipDataId(String clientName) {
        // Splits at the first colon, so "host:8080" ends in ".host.8080" after the fixed prefix,
        // and any later colons stay in the port part. Input with no colon gives null.
        int pos = clientName.indexOf(":");
        if (pos == -1) {
            return null;
        }
        String vipServerName = clientName.substring(0, pos);
        String port = clientName.substring(pos + 1);
        return String.format("%s.%s.%s", "com.taobao.txc.vip", vipServerName, port);
    }

    public static String join(Set<String> tables) {
        if (tables == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String tableName : tables) {
            // i only flags the first element. Names are joined with commas and no spaces, in the
            // set's iteration order, and an empty set gives an empty string.
            if (i == 0) {
                i ++;
                sb.append(tableName);
            } else {
                sb.append(',');
                sb.append(tableName);
            }
        }
        return sb.toString();
    }

    public static String describeMethod(Method method) {
        return formatQualified(method.getDeclaringClass().getName(), method.getName());
    }

    public static String truncateHead(String sql) {
        if (sql != null && sql.length() > MAX_TAIL) {
            // Keeps the last MAX_TAIL characters: a 60-character string becomes "..." plus its
            // final 50, 53 characters in all. Shorter or null input is returned as is.
            sql = String.format("...%s", sql.substring(sql.length() - MAX_TAIL));
        }
        return sql;
    }

    public static String formatQualified(String callerClass, String callerMethod) {
        String qualifier = String.format("%s.%s", callerClass, callerMethod);
        if (qualifier.length() > MAX_LENGTH) {
            // Beyond MAX_LENGTH (150) characters, only the tail is kept after "...", so the method
            // name at the end survives.
            qualifier = String.format("...%s", qualifier.substring(qualifier.length() - MAX_LENGTH));
        }
        return qualifier;
    }

    public static String formatPair(String lastQualifier, String key) {
        return String.format("[%s]:[%s]", lastQualifier, key);
    }

    private static InputStream toInputStream(String input) {
        return toInputStream(input, Charset.defaultCharset());
    }

    private static InputStream toInputStream(String input, Charset charset) {
        return new ByteArrayInputStream(input.getBytes(charset));
    }

    public static boolean matchesAnyLine(String content, String multiRegexpLines) {
        DataInputStream stream = new DataInputStream(toInputStream(multiRegexpLines));
        String line, result = content;
        try {
            // Each line is a separate pattern that must match the whole content, not just part of
            // it. The first match returns true, and an empty pattern list gives false.
            while (null != (line = stream.readLine())) {
                if (Pattern.compile(line).matcher(result).matches()) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
