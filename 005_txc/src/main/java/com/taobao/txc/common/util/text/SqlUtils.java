package com.taobao.txc.common.util.text;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SqlUtils extends StringUtils
{

    /**
     * Holds 10^i at index i for i from 0 to 18; 10^18 is the largest power of ten that fits in a
     * long.
     */
    private static final long[] POWERS_OF_TEN             = { 1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L,
            10000000L, 100000000L, 1000000000L, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L,
            100000000000000L, 1000000000000000L, 10000000000000000L, 100000000000000000L, 1000000000000000000L   };
    private static Method         plainStringMethod;

    /**
     * Looks up BigDecimal.toPlainString by reflection; if the lookup fails, plainStringMethod
     * stays null.
     */
    static
    {
        try
        {
            plainStringMethod = BigDecimal.class.getMethod("toPlainString");
        }
        catch (NoSuchMethodException ex)
        {
        }
    }

    /**
     * Compared against the lower-cased SQL, so it only matches when written in lower case; it is
     * public and mutable, so a change affects every later indexAfterTracePrefix call.
     */
    public static String tracePrefix = "trace ";

    public static boolean startsWithIgnoreCase(String sql, String content)
    {
        return startsWithIgnoreCaseAt(sql, content, 0);
    }
    
    /**
     * Skips whitespace from offset, then compares content case-insensitively there; e.g. ("
     * select 1", "SELECT", 0) moves offset to 2 and returns true. A null sql matches only a null
     * content; with non-null sql, content must be non-null.
     */
    public static boolean startsWithIgnoreCaseAt(String sql, String content, int offset)
    {
        
        if (sql == null)
        {
            return (content == null);
        }

        int length = sql.length();

        for (/* nothing */; offset < length; offset++)
        {
            if (!Character.isWhitespace(sql.charAt(offset)))
            {
                break;
            }
        }
        return regionStartsWithIgnoreCase(sql, offset, content);
    }

    /**
     * Returns false rather than throwing when the region would run past the end of sql, since
     * regionMatches checks bounds.
     */
    public static boolean regionStartsWithIgnoreCase(String sql, int offset, String content)
    {
        return sql.regionMatches(
                true,
                offset,
                content,
                0,
                content.length()
        );
    }

    public static String stripComments(String src, String stringOpens, String stringCloses,
                                           boolean slashStarComments, boolean slashSlashComments, boolean hashComments, boolean dashDashComments)
        {
            if (src == null) return null;
            StringBuffer buffer = new StringBuffer(src.length());

            StringReader in = new StringReader(src);

            // contextMarker is the active opening quote, or Character.MIN_VALUE outside any quote;
            // markerTypeFound is its index into stringOpens, which picks the closing character.
            int contextMarker = Character.MIN_VALUE;
            boolean escaped = false;
            int markerTypeFound = -1;
            int ind = 0;

            int currentChar = 0;

            try
            {
                outer:while ((currentChar = in.read()) != -1)
                {
                    // A backslash toggles escaped, so a pair of backslashes cancels out and only
                    // an odd run escapes the next quote.
                    if (currentChar == '\\') escaped = !escaped;
                    else if (markerTypeFound != -1 && currentChar == stringCloses.charAt(markerTypeFound) && !escaped)
                    {
                        contextMarker = Character.MIN_VALUE;
                        markerTypeFound = -1;
                    }
                    else if ((ind = stringOpens.indexOf(currentChar)) != -1 && !escaped && contextMarker == Character.MIN_VALUE)
                    {
                        markerTypeFound = ind;
                        contextMarker = currentChar;
                    }
                    // Any other character clears the escape, so it reaches only one character.
                    if (currentChar != '\\') escaped = false;

                    if (contextMarker == Character.MIN_VALUE && currentChar == '/' && (slashSlashComments || slashStarComments))
                    {
                        currentChar = in.read();
                        if (currentChar == '*' && slashStarComments)
                        {
                            int prevChar = 0;
                            // Reads until a '/' directly follows a '*'; line breaks are read past
                            // so they never become prevChar, and end of input stops the scan.
                            while ((currentChar = in.read()) != '/' || prevChar != '*')
                            {
                                if (currentChar == '\r')
                                {

                                    currentChar = in.read();
                                    if (currentChar == '\n')
                                    {
                                        currentChar = in.read();
                                    }
                                }
                                else
                                {
                                    if (currentChar == '\n')
                                    {
                                        currentChar = in.read();
                                    }
                                }
                                if (currentChar < 0) break;
                                prevChar = currentChar;
                            }
                            // Skips the append at the bottom, so nothing of the block comment,
                            // including its closing '/', is kept.
                            continue;
                        }
                        else if (currentChar == '/' && slashSlashComments)
                        {
                            // Stops on the line break, which stays in currentChar and is appended
                            // below.
                            while ((currentChar = in.read()) != '\n' && currentChar != '\r' && currentChar >= 0)
                                ;
                        }
                        else
                        {
                            // A lone '/' is written here and the character read after it is
                            // appended at the bottom, so "a/b" stays "a/b".
                            buffer.append('/');
                        }
                    }
                    else if (contextMarker == Character.MIN_VALUE && currentChar == '#' && hashComments)
                    {
                        while ((currentChar = in.read()) != '\n' && currentChar != '\r' && currentChar >= 0)
                            ;
                    }
                    else if (contextMarker == Character.MIN_VALUE && currentChar == '-' && dashDashComments)
                    {
                        // A single '-' is written back together with the character that followed
                        // it, so "a-b" stays "a-b"; continue keeps c2 from being appended twice.
                        int c2 = in.read();
                        if (c2 == -1 || c2 != '-')
                        {
                            buffer.append('-');

                            if (c2 != -1)
                            {
                                buffer.append((char) c2);
                            }
                            continue;
                        }
                        else
                        {
                            while ((currentChar = in.read()) != '\n' && currentChar != '\r' && currentChar >= 0)
                                ;
                        }
                    }
                    // Keeps the -1 end-of-input value left by a comment that ran to the end out of
                    // the output.
                    if (currentChar != -1)
                    {
                        buffer.append((char) currentChar);
                    }
                }
            }
            catch (IOException ex)
            {
            }

            return buffer.toString();
        }

    /**
     * Skips only spaces, tabs, carriage returns and newlines, then returns the index just past
     * tracePrefix, or -1. E.g. "  TRACE select" with the default prefix gives 2 + 6 = 8.
     */
    public static int indexAfterTracePrefix(String sql)
    {
        String lowerCaseSql = sql;
        int i = 0;
        label:while (i < lowerCaseSql.length())
        {
            switch (lowerCaseSql.charAt(i))
            {
                case '\t':
                case '\n':
                case '\r':
                case ' ':
                    i++;
                    continue;
                default:
                    break label;
            }
        }
        if (lowerCaseSql.toLowerCase().startsWith(tracePrefix, i))
        {
            int index = i + tracePrefix.length();
            return index;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Accepts only a non-empty run of hex digits in either case; a prefix such as "0x" makes it
     * false.
     */
    public static boolean isHexString(String intStr)
    {
        if (intStr == null || intStr.isEmpty())
        {
            return false;
        }

        char[] cc = intStr.toCharArray();

        for (char c : cc)
        {
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')))
            {
                return false;
            }
        }
        return true;
    }

    public static String[] splitLeadingComment(String sql)
    {
        String[] ret = new String[2];
        ret[0] = TextUtils.extractBetween(sql, "/*", "*/");
        if (ret[0] != null && !ret[0].isEmpty())
        {
            ret[1] = TextUtils.removeBetween(sql, "/*", "*/").trim();
        }
        else
        {
            ret[1] = sql;
        }

        return ret;
    }

    /**
     * Re-attaches the annotation as a leading comment and copies paramCount lists from astParams
     * starting at offset. Slots past the end of astParams stay null, yet the returned offset
     * always advances by paramCount: offset 2, count 3 and four lists fill two slots and return 5.
     * astParams is read only when paramCount is positive.
     */
    public static int fillStatement(ArrayList<Object>[] astParams, String annotation, String sql, int offset,
            int paramCount, ParsedStatement statement)
    {
        if (!StringUtils.isEmpty(annotation))
        {
            statement.sql = String.format("/*%s*/ %s", annotation, sql);
        }
        else
        {
            statement.sql = sql;
        }
        statement.paramLists = new ArrayList[paramCount];

        for (int i = 0; i < paramCount && i + offset < astParams.length; ++i)
        {
            statement.paramLists[i] = astParams[i + offset];
        }

        offset += paramCount;
        return offset;
    }

    /**
     * Splits the body at semicolons outside quotes and gives each piece the parameter lists for
     * its ? marks, taken in order from astParams. E.g. "select ?; update t set a=? where b=?" with
     * lists p0, p1, p2 yields "select ?" with [p0] and " update t set a=? where b=?" with [p1,
     * p2]; pieces are not trimmed.
     */
    public static List<ParsedStatement> splitStatements(String sql, ArrayList<Object>[] astParams)
    {
            ArrayList<ParsedStatement> results = new ArrayList<ParsedStatement>();

            // Quote state is tracked by parity: an odd count of a quote character means the scan
            // is inside that kind of quote.
            int sglQuota = 0;
            int dulQuota = 0;
            int backQuota = 0;
            int i = 0;
            int offset = 0;
            int paramOffset = 0;
            int paramCount = 0;

            String[] parts = splitLeadingComment(sql);
            String body = parts[1];

            for (i = 0; i < body.length(); ++i)
            {
                char c = body.charAt(i);
                if (c == '\'')
                {
                    sglQuota ++;
                }
                else if (c == '"')
                {
                    dulQuota ++;
                }
                else if (c == '`')
                {
                    backQuota ++;
                }
                else if (c == '\\')
                {
                    // Skips the character after a backslash so an escaped quote, ? or ; is not
                    // counted.
                    i++;
                }
                else if (c == '?')
                {
                    if (sglQuota % 2 == 0 && dulQuota % 2 == 0 && backQuota % 2 == 0)
                    {
                        ++paramCount;
                    }
                }
                else if (c == ';')
                {
                    if (sglQuota % 2 == 0 && dulQuota % 2 == 0 && backQuota % 2 == 0)
                    {
                        // Blank pieces, such as between ";;", are dropped but still reset the
                        // quote counts and move offset past the semicolon.
                        String sql1 = body.substring(offset, i);

                        if (!StringUtils.isBlank(sql1))
                        {
                            ParsedStatement statement = new ParsedStatement();
                            paramOffset = fillStatement(astParams, parts[0], sql1, paramOffset, paramCount, statement);
                            paramCount = 0;

                            results.add(statement);
                        }

                        sglQuota = dulQuota = backQuota = 0;
                        offset = i + 1;
                    }
                }
            }

            // After the loop i equals the body length, so this picks up the text after the last
            // semicolon; the offset returned for it is not needed.
            if (i > offset)
            {
                String sql1 = body.substring(offset);

                if (!StringUtils.isBlank(sql1))
                {
                    ParsedStatement statement = new ParsedStatement();
                    fillStatement(astParams, parts[0], sql1, paramOffset, paramCount, statement);
                    results.add(statement);
                } 
            }
            return results;
    }


    public static List<String> splitStatementTexts(String sql)
    {
            ArrayList<String> results = new ArrayList<String>();
            int sglQuota = 0;
            int dulQuota = 0;
            int backQuota = 0;
            int i = 0;
            int offset = 0;
            String[] parts = splitLeadingComment(sql);
            String body = parts[1];

            for (i = 0; i < body.length(); ++i)
            {
                char c = body.charAt(i);
                if (c == '\'')
                {
                    ++sglQuota;
                }
                else if (c == '"')
                {
                    ++dulQuota;
                }
                else if (c == '`')
                {
                    ++backQuota;
                }
                else if (c == '\\')
                {
                    ++i;
                }
                else if (c == ';')
                {
                    if (sglQuota % 2 == 0 && dulQuota % 2 == 0 && backQuota % 2 == 0)
                    {
                        String sql1 = body.substring(offset, i);

                        if (!StringUtils.isBlank(sql1))
                        {
                            if (!StringUtils.isEmpty(parts[0]))
                            {
                                results.add(String.format("/*%s*/ %s", parts[0], sql1));
                            }
                            else
                            {
                                results.add(sql1);
                            }
                        }

                        sglQuota = dulQuota = backQuota = 0;
                        offset = i + 1;
                    }
                }
            }

            if (i > offset)
            {
                String sql1 = body.substring(offset);
                if (!StringUtils.isBlank(sql1))
                {
                    if (!StringUtils.isEmpty(parts[0]))
                    {
                        results.add(String.format("/*%s*/ %s", parts[0], sql1));
                    }
                    else
                    {
                        results.add(sql1);
                    }
                }
            }

            return results;
    }
}
