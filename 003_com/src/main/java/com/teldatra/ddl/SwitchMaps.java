/*
 * Builds two lookup tables that turn FunctionName and SqlTokenType constants into small
 * consecutive case numbers, so that code can switch on a plain int read at index ordinal(). Both
 * arrays are filled once, in the static initializer, when the class is first initialized. Each
 * listed constant gets a distinct number: 1 to 19 for functions and 1 to 105 for tokens. Every
 * other slot keeps Java's default of 0, so 0 always means the constant has no case number here.
 * Each write sits in its own try block, so a constant missing from the loaded enum leaves nothing
 * written instead of stopping initialization.
 */
package com.teldatra.ddl;

import com.teldatra.FunctionName;
import com.teldatra.SqlTokenType;

/**
 * Holds only package-private static state. Because ordinal() is read at runtime, the tables follow
 * the enum that is actually loaded, so reordering enum constants changes the indices but not the
 * number each constant maps to.
 */
class SwitchMaps {
	/**
	 * switch 语句使用的枚举序号映射表
	 */
	static final int[] functionNameSwitchMap = new int[FunctionName.values().length];
	/**
	 * Declared final with no initializer, so the static block must assign it exactly once, which
	 * it does before any write into it. Moving a write above that assignment would not compile.
	 */
	static final int[] sqlTokenTypeSwitchMap;
	static {
		// NoSuchFieldError is thrown if the loaded FunctionName has no GET_FORMAT; catching it
		// skips this one entry while the remaining entries are still written. Other throwables are
		// not caught and would fail class initialization.
		try {
			// Example: if GET_FORMAT were declared eighth (ordinal 7), index 7 would receive 1,
			// and functionNameSwitchMap[FunctionName.GET_FORMAT.ordinal()] would then read 1.
			functionNameSwitchMap[FunctionName.GET_FORMAT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			// Case numbers follow the order of these blocks, not the enum's order, so CAST gets 2
			// whatever its ordinal is. Adding a mapping means picking an unused number, not
			// renumbering the others.
			functionNameSwitchMap[FunctionName.CAST.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.POSITION.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.SUBSTRING.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.ROW.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.TRIM.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.AVG.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.MAX.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.MIN.ordinal()] = 9;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.SUM.ordinal()] = 10;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.COUNT.ordinal()] = 11;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.GROUP_CONCAT.ordinal()] = 12;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.CHAR.ordinal()] = 13;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.CONVERT.ordinal()] = 14;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.EXTRACT.ordinal()] = 15;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.TIMESTAMPDIFF.ordinal()] = 16;
		} catch (NoSuchFieldError e) {
		}

		try {
			functionNameSwitchMap[FunctionName.TIMESTAMPADD.ordinal()] = 17;
		} catch (NoSuchFieldError e) {
		}

		try {
			// Constants with a leading underscore are mapped exactly like the others; the lookup
			// uses only the ordinal.
			functionNameSwitchMap[FunctionName._ORDINARY.ordinal()] = 18;
		} catch (NoSuchFieldError e) {
		}

		try {
			// 19 is the highest function case number. Any FunctionName constant not listed above
			// reads 0, which never collides with a real case because numbering starts at 1.
			functionNameSwitchMap[FunctionName._USER_DEF.ordinal()] = 19;
		} catch (NoSuchFieldError e) {
		}

		// Allocated only after the function table is complete, and sized from
		// SqlTokenType.values().length so every token ordinal is in range for the writes that
		// follow.
		sqlTokenTypeSwitchMap = new int[SqlTokenType.values().length];

		try {
			// Token numbering restarts at 1 in this second table, so equal numbers in the two
			// arrays name unrelated constants. OP_LOGICAL_OR gets 1 here, while 1 in the function
			// table is GET_FORMAT.
			sqlTokenTypeSwitchMap[SqlTokenType.OP_LOGICAL_OR.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			// The symbol and keyword spellings get separate numbers, 1 for OP_LOGICAL_OR and 2 for
			// KW_OR, so after the lookup they remain distinct values and each needs its own case.
			sqlTokenTypeSwitchMap[SqlTokenType.KW_OR.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_XOR.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_LOGICAL_AND.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_AND.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_BETWEEN.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_RLIKE.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_REGEXP.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_LIKE.ordinal()] = 9;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_IN.ordinal()] = 10;
		} catch (NoSuchFieldError e) {
		}

		try {
			// NULL, FALSE and TRUE literals take 11, 12 and 13. Each constant has its own distinct
			// number, so a lookup always tells them apart.
			sqlTokenTypeSwitchMap[SqlTokenType.LITERAL_NULL.ordinal()] = 11;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.LITERAL_BOOL_FALSE.ordinal()] = 12;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.LITERAL_BOOL_TRUE.ordinal()] = 13;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_NOT.ordinal()] = 14;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_IS.ordinal()] = 15;
		} catch (NoSuchFieldError e) {
		}

		try {
			// OP_EQUALS (16) and OP_NULL_SAFE_EQUALS (17) are separate entries. An unmapped one
			// would read 0 and match no case that handles the other.
			sqlTokenTypeSwitchMap[SqlTokenType.OP_EQUALS.ordinal()] = 16;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_NULL_SAFE_EQUALS.ordinal()] = 17;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_GREATER_OR_EQUALS.ordinal()] = 18;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_GREATER_THAN.ordinal()] = 19;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_LESS_OR_EQUALS.ordinal()] = 20;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_LESS_THAN.ordinal()] = 21;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_LESS_OR_GREATER.ordinal()] = 22;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_NOT_EQUALS.ordinal()] = 23;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_ALL.ordinal()] = 24;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_VERTICAL_BAR.ordinal()] = 25;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_AMPERSAND.ordinal()] = 26;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_LEFT_SHIFT.ordinal()] = 27;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_RIGHT_SHIFT.ordinal()] = 28;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_PLUS.ordinal()] = 29;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_MINUS.ordinal()] = 30;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_ASTERISK.ordinal()] = 31;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_SLASH.ordinal()] = 32;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_DIV.ordinal()] = 33;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_PERCENT.ordinal()] = 34;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_MOD.ordinal()] = 35;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_CARET.ordinal()] = 36;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_EXCLAMATION.ordinal()] = 37;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.OP_TILDE.ordinal()] = 38;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_BINARY.ordinal()] = 39;
		} catch (NoSuchFieldError e) {
		}

		try {
			// PUNC_RIGHT_PAREN takes 40 while PUNC_LEFT_PAREN comes later with 56. The numbers
			// record only position in this list, not any pairing between tokens.
			sqlTokenTypeSwitchMap[SqlTokenType.PUNC_RIGHT_PAREN.ordinal()] = 40;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.PUNC_COMMA.ordinal()] = 41;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.PLACE_HOLDER.ordinal()] = 42;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.LITERAL_BIT.ordinal()] = 43;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.LITERAL_HEX.ordinal()] = 44;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.LITERAL_NCHARS.ordinal()] = 45;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.LITERAL_CHARS.ordinal()] = 46;
		} catch (NoSuchFieldError e) {
		}

		try {
			// The pure-digit and mixed-digit numeric literal kinds map to 47 and 48, so they stay
			// distinguishable after the lookup.
			sqlTokenTypeSwitchMap[SqlTokenType.LITERAL_NUM_PURE_DIGIT.ordinal()] = 47;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.LITERAL_NUM_MIX_DIGIT.ordinal()] = 48;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.QUESTION_MARK.ordinal()] = 49;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_CASE.ordinal()] = 50;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_INTERVAL.ordinal()] = 51;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_EXISTS.ordinal()] = 52;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.USR_VAR.ordinal()] = 53;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.SYS_VAR.ordinal()] = 54;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_MATCH.ordinal()] = 55;
		} catch (NoSuchFieldError e) {
		}

		try {
			// Distinct enum constants have distinct ordinals, so no block overwrites another's
			// slot. The blocks could therefore be reordered without changing any stored value, as
			// long as each number stays with its constant.
			sqlTokenTypeSwitchMap[SqlTokenType.PUNC_LEFT_PAREN.ordinal()] = 56;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_UTC_DATE.ordinal()] = 57;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_UTC_TIME.ordinal()] = 58;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_UTC_TIMESTAMP.ordinal()] = 59;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_CURRENT_DATE.ordinal()] = 60;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_CURRENT_TIME.ordinal()] = 61;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_CURRENT_TIMESTAMP.ordinal()] = 62;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_LOCALTIME.ordinal()] = 63;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_LOCALTIMESTAMP.ordinal()] = 64;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_CURRENT_USER.ordinal()] = 65;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_DEFAULT.ordinal()] = 66;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_DATABASE.ordinal()] = 67;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_IF.ordinal()] = 68;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_INSERT.ordinal()] = 69;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_LEFT.ordinal()] = 70;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_REPEAT.ordinal()] = 71;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_REPLACE.ordinal()] = 72;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_RIGHT.ordinal()] = 73;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_SCHEMA.ordinal()] = 74;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_VALUES.ordinal()] = 75;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_CHAR.ordinal()] = 76;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_CONVERT.ordinal()] = 77;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_MAXVALUE.ordinal()] = 78;
		} catch (NoSuchFieldError e) {
		}

		try {
			// Each number is a literal, not a running counter. If an earlier constant such as
			// KW_MAXVALUE were missing from the loaded enum, its block would be skipped, yet
			// IDENTIFIER would still get 79.
			sqlTokenTypeSwitchMap[SqlTokenType.IDENTIFIER.ordinal()] = 79;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_USING.ordinal()] = 80;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_FOR.ordinal()] = 81;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_BOTH.ordinal()] = 82;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_LEADING.ordinal()] = 83;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_TRAILING.ordinal()] = 84;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_ORDER.ordinal()] = 85;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_SEPARATOR.ordinal()] = 86;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.PUNC_DOT.ordinal()] = 87;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_DECIMAL.ordinal()] = 88;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_UNSIGNED.ordinal()] = 89;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_NATURAL.ordinal()] = 90;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_WITH.ordinal()] = 91;
		} catch (NoSuchFieldError e) {
		}

		try {
			// The compound interval-unit keywords from SECOND_MICROSECOND to YEAR_MONTH take the
			// consecutive run 92 to 102. Inserting a new token inside that run would mean
			// renumbering every later entry, and any case labels built on those numbers.
			sqlTokenTypeSwitchMap[SqlTokenType.KW_SECOND_MICROSECOND.ordinal()] = 92;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_MINUTE_MICROSECOND.ordinal()] = 93;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_MINUTE_SECOND.ordinal()] = 94;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_HOUR_MICROSECOND.ordinal()] = 95;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_HOUR_SECOND.ordinal()] = 96;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_HOUR_MINUTE.ordinal()] = 97;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_DAY_MICROSECOND.ordinal()] = 98;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_DAY_SECOND.ordinal()] = 99;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_DAY_MINUTE.ordinal()] = 100;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_DAY_HOUR.ordinal()] = 101;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.KW_YEAR_MONTH.ordinal()] = 102;
		} catch (NoSuchFieldError e) {
		}

		try {
			// KW_ELSE gets 103, after the interval units. A constant's number comes from where its
			// block sits in this list, not from any grouping of the enum.
			sqlTokenTypeSwitchMap[SqlTokenType.KW_ELSE.ordinal()] = 103;
		} catch (NoSuchFieldError e) {
		}

		try {
			sqlTokenTypeSwitchMap[SqlTokenType.PUNC_LEFT_BRACE.ordinal()] = 104;
		} catch (NoSuchFieldError e) {
		}

		try {
			// 105 is the highest token case number. Every value stored in this array lies in 0 to
			// 105, and every value in the function table lies in 0 to 19.
			sqlTokenTypeSwitchMap[SqlTokenType.PUNC_RIGHT_BRACE.ordinal()] = 105;
		} catch (NoSuchFieldError e) {
		}

	}
}
