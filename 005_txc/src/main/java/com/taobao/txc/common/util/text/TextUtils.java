/*
 * Provides string helpers: marker-bounded removal and extraction, line splitting, shortening names
 * for display, hex and date formatting, regex matching against a cached multi-line pattern list,
 * and parsing -D options into a map. The only shared state is the two public length limits read by
 * the truncating methods and the pattern cache that matchesAnyPattern fills.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class TextUtils
{

    /**
     * Maximum kept length for qualifiedNameTail and truncateFromStart; both limits are public and
     * mutable, so a change applies to all callers.
     */
    public static int                                     maxNameLength = 150;
    public static int                                     maxTailLength = 50;
    private static ConcurrentHashMap<String, List<Pattern>> patternCache   = new ConcurrentHashMap<String, List<Pattern>>();

    public static String removeBetween(String total, String begin, String end)
    {
        if (total == null)
        {
            return null;
        }

        int start = total.indexOf(begin);
        if (start == -1) return total;

        int stop = total.indexOf(end, start);
        if (stop == -1)
        {
            return total;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(total.substring(0, start));
        builder.append(" ");
        builder.append(total.substring(stop + end.length()));

        return builder.toString();
    }

    public static String extractBetween(String total, String begin, String end)
    {
        if (total == null)
        {
            return null;
        }

        int start = total.indexOf(begin);
        if (start == -1) return null;

        int stop = total.indexOf(end, start + begin.length());
        if (stop == -1) return null;

        return total.substring(start + begin.length(), stop).trim();
    }

    /**
     * Splits on \n, \r or \r\n via BufferedReader.readLine; a trailing line break adds no empty
     * last line. Returns null for null input or on IOException.
     */
    public static List<String> splitLines(String text)
    {
        if (text == null)
        {
            return null;
        }

        List<String> list;
        try
        {
            list = new LinkedList<String>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line = null;

            while ((line = reader.readLine()) != null)
            {
                list.add(line);
            }
        }
        catch (IOException e)
        {
            list = null;
        }

        return list;
    }

    /**
     * Splits at the first ':' and returns "com.taobao.txc.vip.<vip>.<key>", e.g. "a:b" gives
     * "com.taobao.txc.vip.a.b"; later colons stay in the key, and input without ':' returns null.
     */
    public static String buildVipName(String vipAndKey)
    {
        int pos = vipAndKey.indexOf(":");
        if (pos == -1) return null;
        String vip = vipAndKey.substring(0, pos);
        String key = vipAndKey.substring(pos + 1);


        return String.format("%s.%s.%s",
                "com.taobao.txc.vip", 
                vip, 
                key);
    }
    
    /**
     * Joins in the set's iteration order; an empty set gives "" and null gives null.
     */
    public static String joinWithComma(Set<String> appItems)
    {
        if (appItems == null) return null;
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (String item : appItems)
        {
            if (count++ == 0) builder.append(item);
            else
            {
                builder.append(',').append(item);
            }
        }
        
        return builder.toString();
    }

    public static String describeMethod(Method method) {
        return qualifiedNameTail(method.getDeclaringClass().getName(), method.getName());
    }

    /**
     * Keeps the last maxTailLength characters behind "...", so a 60-character text becomes 53
     * characters.
     */
    public static String truncateFromStart(String originText) {
        if (originText != null && originText.length() > maxTailLength) {
            originText = String.format("...%s", originText.substring(originText.length() - maxTailLength));
        }
        return originText;
    }

    /**
     * Applies the same tail rule to "className.name" with maxNameLength, so the member name at the
     * end survives truncation.
     */
    public static String qualifiedNameTail(String className, String name) {
        String s = String.format("%s.%s", className, name);
        if (s.length() > maxNameLength) {
            s = String.format("...%s", s.substring(s.length() - maxNameLength));
        }
        return s;
    }

    public static String formatPair(String leftText, String rightText) {
        return String.format("[%s]:[%s]", leftText, rightText);
    }

    private static InputStream toInputStream(String input) {
        return toInputStreamWithCharset(input, Charset.defaultCharset());
    }
    private static InputStream toInputStreamWithCharset(String input, Charset charset) {
        return new ByteArrayInputStream(input.getBytes(charset));
    }
    /**
     * Returns true if content fully matches any regex, one per line of regexText; reading stops at
     * the first empty line. Content starting with a backtick loses its first and last characters.
     * Compiled lists are cached by regexText; under a race both threads compile but only the first
     * list is stored. Any exception, such as empty content or an invalid regex, gives false and
     * caches nothing.
     */
    public static boolean matchesAnyPattern(String content, String regexText)
    {
        List<Pattern> patterns;
        try
        {
            if (content.charAt(0) == '`') content = content.substring(1, content.length() - 1);
            
            patterns = patternCache.get(regexText);
            if (patterns == null)
            {
                patterns = new ArrayList<Pattern>();
                DataInputStream in = new DataInputStream(TextUtils.toInputStream(regexText));
                String line;
                while(null != (line = in.readLine()) && line.length() > 0)
                {
                    Pattern p = Pattern.compile(line);
                    patterns.add(p);
                }
                
                patternCache.putIfAbsent(regexText, patterns);
            }
            
            for (final Pattern p : patterns)
            {
                if (p.matcher(content).matches()) 
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }
        
        return false;
    }

    /**
     * Formats like "(0x1,0xff)": no zero padding, and masking with 0xFF keeps a negative byte such
     * as -1 from printing as ffffffff.
     */
    public static String formatHexBytes(byte[] data)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        boolean first = true;
        for (byte b : data)
        {
            if (first) first = false;
            else builder.append(",");
            builder.append("0x").append(Integer.toHexString(b & 0xFF));
        }
        builder.append(")");

        return builder.toString();
    }

    /**
     * Uses the default time zone and locale; a negative days value gives a future date.
     */
    public static String dateDaysAgo(int days)
    {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_YEAR, -days);

        // 转换格式
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = simple.format(now.getTime());

        return dateStr;

    }

    /**
     * Splits on every "-D" and maps each piece as key=value with both sides trimmed; a piece
     * without '=' maps to "", and later duplicates overwrite earlier ones. E.g. "-Da=1 -Db" gives
     * {a=1, b=}.
     */
    public static Map<String, String> parseSystemProperties(String jvm)
    {
        String[] tokens = jvm.split("-D");
        Map<String, String> props = new HashMap<String, String>();

        for (String s : tokens)
        {
            if (s.length() == 0) continue;
            int pos = s.indexOf('=');
            if (pos == -1 )
            {
                props.put(s.trim(), "");
                continue;
            }
            props.put(s.substring(0, pos).trim(), s.substring(pos + 1).trim());
        }

        return props;
    }
}
