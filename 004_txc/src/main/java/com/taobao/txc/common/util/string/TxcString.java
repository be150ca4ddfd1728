/*
 * Static text helpers: cutting or extracting the span between two markers, splitting text into
 * lines, building data id strings from host:port addresses, shortening names to a fixed length,
 * matching table names against regex lists, and formatting bytes, dates and -D style JVM options.
 * The only state is the pattern cache used by isMatchTable.
 */
package com.taobao.txc.common.util.string;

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
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class TxcString {
	/**
	 * Length caps for makeTxcAnnoMethodStr and limitAppName; longer text keeps only its last
	 * this-many characters behind "...".
	 */
	public static int	MAX_TXCINST_LEN	= 150;
	public static int	MAX_APPNAME_LEN	= 50;
	
	public static String removeBetweenWithSplitor(String sql, String start, String end) {
		if (sql == null) {
			return null;
		}

		int index0 = sql.indexOf(start);
		if (index0 == -1) {
			return sql;
		}

		int index1 = sql.indexOf(end, index0);
		if (index1 == -1) {
			return sql;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(sql.substring(0, index0));
		sb.append(" ");
		sb.append(sql.substring(index1 + end.length()));
		return sb.toString();
	}

	public static String getBetween(String sql, String start, String end) {
		if (sql == null) {
			return null;
		}

		int index0 = sql.indexOf(start);
		if (index0 == -1) {
			return null;
		}

		int index1 = sql.indexOf(end, index0);
		if (index1 == -1) {
			return null;
		}

		return sql.substring(index0 + start.length(), index1).trim();
	}
	
	/**
	 * Splits on \n, \r or \r\n without a trailing empty entry, so "a\nb\n" gives [a, b].
	 */
	public static List<String> readLineToList(String data) {
		if (data == null) {
			return null;
		}
		try {
			List<String> list = new LinkedList<String>();
			BufferedReader br = new BufferedReader(new StringReader(data));
			String line = null;
			while ((line = br.readLine()) != null) {
				list.add(line);
			}
			return list;
		} catch (IOException e) {

		}

		return null;
	}
	
	public static String toServerAddressVipDataId(String serverAddress) {
		int pos = serverAddress.indexOf(":");
		if (pos == -1) {
			return null;
		}
		String ip = serverAddress.substring(0,pos);
		String port = serverAddress.substring(pos+1);
		return String.format("%s.%s.%s", "com.taobao.txc.vip",ip,port);
	}

	/**
	 * Data id of the VIP a server has inside a VPC; when set it is used instead of the one of
	 * toServerAddressVipDataId.
	 */
	public static String toServerAddressVipVPCDataId(String serverAddress) {
		int pos = serverAddress.indexOf(":");
		if (pos == -1) {
			return null;
		}
		String ip = serverAddress.substring(0,pos);
		String port = serverAddress.substring(pos+1);
		return String.format("%s.%s.%s", "com.taobao.txc.vpc.vip",ip,port);
	}
	
	public static String txcInstsToStr(Set<String> txcInsts) {
		if (txcInsts == null) {
			return null;
		}
		StringBuilder stringBuilder = new StringBuilder();
		int i = 0;
		for (String txcInst : txcInsts) {
			if (i == 0) {
				i++;
				stringBuilder.append(txcInst);
			} else {
				stringBuilder.append(',');
				stringBuilder.append(txcInst);
			}
		}
		return stringBuilder.toString();
	}
	
	public static String makeTxcAnnoMethodStr(Method method) {
		return makeTxcAnnoMethodStr(method.getDeclaringClass().getName(),method.getName());
	}
	
	/**
	 * A 60-character name becomes "..." plus its last 50 characters, 53 in all.
	 */
	public static String limitAppName(String appname) {
		if (appname == null || appname.length() <= MAX_APPNAME_LEN) {
			return appname;
		}
		return String.format("...%s", appname.substring(appname.length() - MAX_APPNAME_LEN));
	}
	
	public static String makeTxcAnnoMethodStr(String className, String methodName) {
		String output = String.format("%s.%s", className, methodName);
		if (output.length() <= MAX_TXCINST_LEN) {
			return output;
		}
		return String.format("...%s", output.substring(output.length() - MAX_TXCINST_LEN));
	}
	
	public static String genUniqDiamondId(String dataId,String group) {
		return String.format("[%s]:[%s]", dataId,group);
	}
	
	 private static InputStream toInputStream(String input) {
		return toInputStream(input, Charset.defaultCharset());
    }
	 
    private static InputStream toInputStream(String input, Charset encoding) {
        return new ByteArrayInputStream(input.getBytes(encoding));
    }
    
    /**
     * Compiled patterns keyed by the whole pattern text; with putIfAbsent, two threads seeing the
     * same new text may both compile it, but the first list stored stays.
     */
    private static ConcurrentHashMap<String, List<Pattern>> patternsMap = new ConcurrentHashMap<String, List<Pattern>>();
    public static boolean isMatchTable(String tableName,String patterns) {
    	try {
			String ptn;
			// Strips the first and last character when the name starts with a backtick; an empty
			// name or bad regex throws, which is caught below and gives false.
			if (tableName.charAt(0) == '`') {
				tableName = tableName.substring(1, tableName.length() - 1);
			}
			// gen ptn
			List<Pattern> patternList = patternsMap.get(patterns);
			if (patternList == null) {
				patternList = new ArrayList<Pattern>();
				DataInputStream dataInputStream = new DataInputStream(toInputStream(patterns));
				// One regex per line, stopping at end or at the first empty line.
				while (null != (ptn = dataInputStream.readLine()) && ptn.length() > 0) {
					patternList.add(Pattern.compile(ptn));
				}
				patternsMap.putIfAbsent(patterns, patternList);
			}
			for (Pattern pattern : patternList) {
				// matches() needs the whole name, so "order_\\d+" matches "order_12" but not
				// "order_12_bak".
				if (pattern.matcher(tableName).matches()) {
					return true;
				}
			}
		} catch (Exception e) {

		}
		return false;
    }
    
    /**
     * E.g. {1, -1} gives "(0x1,0xff)": no zero padding, and & 0xff maps negative bytes to 0-255.
     */
    public static String printBytes(byte[] bs) {
    	
    	StringBuilder sb = new StringBuilder();
    	boolean first = true;
    	sb.append("(");
    	for (byte b : bs) {
    		if (first) {
    			first = false;
    		} else {
    			sb.append(",");
    		}
    		sb.append("0x").append(Integer.toHexString(b&0xff));
    	}
    	sb.append(")");
    	return sb.toString();
    }
    
    /**
     * Uses the default time zone; a negative pastDays gives a future date.
     */
    public static String getDateBeforeNow(int pastDays) {
	    Calendar timeMark = Calendar.getInstance();
	    timeMark.add(Calendar.DAY_OF_YEAR, -pastDays);
	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    return simpleDateFormat.format(timeMark.getTime());
    }
    
    /**
     * Key is the trimmed text before the first '=', a token without '=' maps to "", and a repeated
     * key keeps its last value; "-Da=1 -Db" gives {a=1, b=}.
     */
    public static Map<String,String> parseTxcJvmOpts(String jvmOpts) {
    	Map<String,String> ret = new HashMap<String, String>();
    	// options are separated by the whole "-D" prefix
    	for (String token : jvmOpts.split("-D")) {
    		if (token.length() == 0) {
    			continue;
    		}
    		int pos = token.indexOf('=');
    		if (pos == -1) {
    			ret.put(token.trim(), "");
    		} else {
    			String key,value;
    			key = token.substring(0,pos).trim();
    			value = token.substring(pos+1).trim();
    			ret.put(key, value);
    		}
		}
    	return ret;
    }
}
