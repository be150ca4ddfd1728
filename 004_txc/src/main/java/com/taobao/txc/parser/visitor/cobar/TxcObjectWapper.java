package com.taobao.txc.parser.visitor.cobar;

import com.taobao.txc.parser.insert.ValueConditionWriter;

import java.sql.SQLException;

/**
 * Writes a row value as an SQL literal into the key conditions the visitors build for their
 * images, e.g. ID=7 or NAME='it''s'. The writing is ValueConditionWriter's: numbers bare, strings
 * and dates quoted, the NullValue marker as null; other types throw SQLException.
 */
public class TxcObjectWapper {

	/**
	 * Appends the value alone.
	 */
	public static void appendParamMarkerObject(Object value, StringBuilder appender) throws SQLException {
		// Both overloads only delegate, so the literal format is entirely ValueConditionWriter's.
		ValueConditionWriter.appendValue(value, appender);
	}

	/**
	 * Appends "name = value"; a Java null appends nothing.
	 */
	public static void appendParamMarkerObject(String name, Object value, StringBuilder appender)
			throws SQLException {
		ValueConditionWriter.appendAssignment(name, value, appender);
	}

}
