/*
 * Builds, once when the class is initialized, two lookup tables that turn enum constants into
 * small positive case numbers: tokenTypeMap for SqlTokenType and showTargetMap for ShowTarget.
 * Each table is an int array sized to its enum's constant count and indexed by ordinal(), so a
 * switch can read table[value.ordinal()] and branch on a fixed number rather than on the ordinal
 * itself. Every assignment sits in its own try block that swallows NoSuchFieldError, so a constant
 * absent from the enum at run time leaves its slot at 0 while the rest still fill. The static
 * block fills tokenTypeMap first, then allocates and fills showTargetMap.
 */
package com.teldatra.ddl;

import com.teldatra.engine.parser.mysql.lexer.SqlTokenType;

/** switch 语句使用的枚举序号映射表 */
class SqlSwitchMaps {
	   /**
	    * Blank final: its single assignment comes near the end of the static block, after
	    * tokenTypeMap is filled, and Java's definite-assignment rules forbid reading it in the
	    * block before that point. Slots are indexed by ShowTarget ordinals; the numbers written
	    * run from 1 to 72, and any slot that is never written reads 0.
	    */
	   static final int[] showTargetMap;
	   /**
	    * Allocated in its own declaration, which runs before the static block because it comes
	    * earlier in the text, so the block always writes into an existing array. The length equals
	    * SqlTokenType.values().length, so every ordinal from 0 to length-1 is a valid index and no
	    * assignment below can go out of bounds. Java zero-fills a new int array, so 0 marks a
	    * token type with no case number; the numbers written run from 1 to 280, and none is used
	    * twice.
	    */
	   static final int[] tokenTypeMap = new int[SqlTokenType.values().length];

	   static {
	      // NoSuchFieldError is raised when a referenced enum constant cannot be resolved in the
	      // class loaded at run time. Catching it around a single assignment limits the loss to
	      // that one slot: the slot stays 0, which matches none of the case numbers from 1 up, and
	      // every later assignment still runs. One shared try around all the writes would stop at
	      // the first missing constant and leave every later slot at 0.
	      try {
	          tokenTypeMap[SqlTokenType.IDENTIFIER.ordinal()] = 1;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // Case numbers are plain literals set by position in this list, not derived from the
	      // enum. A reader that compares against 2 relies on KW_AS mapping to 2, so renumbering
	      // any line here changes which branch that constant reaches in every reader of the table.
	      // Appending a new constant with 281 leaves all existing numbers intact; inserting one
	      // mid-list and shifting the rest does not.
	      try {
	          tokenTypeMap[SqlTokenType.KW_AS.ordinal()] = 2;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_READ.ordinal()] = 3;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // The first 24 numbers cover a short group outside name order: IDENTIFIER, a set of
	      // keywords, LITERAL_CHARS and EOF. From 25 on, the constants follow name order within
	      // each prefix.
	      try {
	          tokenTypeMap[SqlTokenType.KW_WRITE.ordinal()] = 4;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LOW_PRIORITY.ordinal()] = 5;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LIKE.ordinal()] = 6;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // Worked lookup: for a token t equal to KW_WHERE, tokenTypeMap[t.ordinal()] yields 7
	      // wherever KW_WHERE sits in the enum's declaration. Reordering the SqlTokenType
	      // constants therefore leaves the number read unchanged, because this table is rebuilt
	      // from the enum class actually loaded.
	      try {
	          tokenTypeMap[SqlTokenType.KW_WHERE.ordinal()] = 7;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DATABASE.ordinal()] = 8;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_PROCEDURE.ordinal()] = 9;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // How an ordinal lands: if KW_TABLE were declared tenth in SqlTokenType, its ordinal()
	      // would be 9 and slot 9 would receive 10. The slot index comes from the enum and the
	      // stored value from this line, and the two need not match.
	      try {
	          tokenTypeMap[SqlTokenType.KW_TABLE.ordinal()] = 10;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_TRIGGER.ordinal()] = 11;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_FROM.ordinal()] = 12;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // KW_IN is a separate constant from longer names such as KW_INDEX, KW_INFILE or KW_INTO
	      // further down, each with its own ordinal, so their slots never overlap and each keeps
	      // its own number: 13 here, then 21, 103 and 116.
	      try {
	          tokenTypeMap[SqlTokenType.KW_IN.ordinal()] = 13;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SLOW.ordinal()] = 14;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_BINARY.ordinal()] = 15;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CHARACTER.ordinal()] = 16;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // Singular and plural forms are separate constants with separate numbers: KW_DATABASE
	      // has 8 and KW_DATABASES 19, and KW_SCHEMAS has 18 while KW_SCHEMA gets 184 in the
	      // name-ordered run. A reader can tell them apart by number alone.
	      try {
	          tokenTypeMap[SqlTokenType.KW_CREATE.ordinal()] = 17;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SCHEMAS.ordinal()] = 18;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DATABASES.ordinal()] = 19;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_KEYS.ordinal()] = 20;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INDEX.ordinal()] = 21;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ALL.ordinal()] = 22;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // LITERAL_CHARS is placed in the leading group instead of with the other LITERAL_
	      // constants that start at 235, so its number, 23, falls below the name-ordered run.
	      try {
	          tokenTypeMap[SqlTokenType.LITERAL_CHARS.ordinal()] = 23;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // EOF closes the leading group at 24. A SqlTokenType constant that appears nowhere in
	      // this file is never written and reads 0, just like one whose lookup failed. The table
	      // alone cannot tell those two cases apart.
	      try {
	          tokenTypeMap[SqlTokenType.EOF.ordinal()] = 24;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // The name-ordered keyword run starts here at 25 and ends with KW_ZEROFILL at 234.
	      // Keywords already numbered in the leading group, such as KW_ALL, KW_AS, KW_BINARY or
	      // KW_CREATE, are skipped rather than listed again, so no slot is written twice and no
	      // leading number is overwritten.
	      try {
	          tokenTypeMap[SqlTokenType.KW_ACCESSIBLE.ordinal()] = 25;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ADD.ordinal()] = 26;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // Each write goes to a slot chosen by ordinal, so the order of these blocks does not
	      // affect the finished table; running them in any order gives the same array, as long as
	      // no constant is listed twice. The order only makes the numbering easier to read.
	      try {
	          tokenTypeMap[SqlTokenType.KW_ALTER.ordinal()] = 27;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ANALYZE.ordinal()] = 28;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_AND.ordinal()] = 29;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ASC.ordinal()] = 30;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ASENSITIVE.ordinal()] = 31;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_BEFORE.ordinal()] = 32;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_BETWEEN.ordinal()] = 33;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_BIGINT.ordinal()] = 34;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // Data-type keywords such as KW_BIGINT (34) and KW_BLOB (35), and later KW_CHAR,
	      // KW_DECIMAL and KW_INT, get no group of their own. Each is numbered only by where its
	      // name sorts among all the keywords.
	      try {
	          tokenTypeMap[SqlTokenType.KW_BLOB.ordinal()] = 35;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_BOTH.ordinal()] = 36;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_BY.ordinal()] = 37;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CALL.ordinal()] = 38;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CASCADE.ordinal()] = 39;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CASE.ordinal()] = 40;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CHANGE.ordinal()] = 41;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CHAR.ordinal()] = 42;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CHECK.ordinal()] = 43;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_COLLATE.ordinal()] = 44;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_COLUMN.ordinal()] = 45;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CONDITION.ordinal()] = 46;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CONSTRAINT.ordinal()] = 47;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CONTINUE.ordinal()] = 48;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CONVERT.ordinal()] = 49;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CROSS.ordinal()] = 50;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // KW_CURRENT_DATE, KW_CURRENT_TIME and KW_CURRENT_TIMESTAMP get consecutive numbers, 51
	      // to 53, only because their names sort next to each other. A switch that treats them
	      // alike still needs one case label per number.
	      try {
	          tokenTypeMap[SqlTokenType.KW_CURRENT_DATE.ordinal()] = 51;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CURRENT_TIME.ordinal()] = 52;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CURRENT_TIMESTAMP.ordinal()] = 53;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CURRENT_USER.ordinal()] = 54;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_CURSOR.ordinal()] = 55;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // The underscore is part of each constant name, so KW_DAY_HOUR through KW_DAY_SECOND (56
	      // to 59) sort after KW_CURSOR and before KW_DEC, like any other names.
	      try {
	          tokenTypeMap[SqlTokenType.KW_DAY_HOUR.ordinal()] = 56;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DAY_MICROSECOND.ordinal()] = 57;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DAY_MINUTE.ordinal()] = 58;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DAY_SECOND.ordinal()] = 59;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DEC.ordinal()] = 60;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DECIMAL.ordinal()] = 61;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DECLARE.ordinal()] = 62;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DEFAULT.ordinal()] = 63;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DELAYED.ordinal()] = 64;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DELETE.ordinal()] = 65;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DESC.ordinal()] = 66;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DESCRIBE.ordinal()] = 67;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DETERMINISTIC.ordinal()] = 68;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DISTINCT.ordinal()] = 69;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DISTINCTROW.ordinal()] = 70;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DIV.ordinal()] = 71;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DOUBLE.ordinal()] = 72;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DROP.ordinal()] = 73;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_DUAL.ordinal()] = 74;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_EACH.ordinal()] = 75;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ELSE.ordinal()] = 76;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ELSEIF.ordinal()] = 77;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ENCLOSED.ordinal()] = 78;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ESCAPED.ordinal()] = 79;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_EXISTS.ordinal()] = 80;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_EXIT.ordinal()] = 81;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_EXPLAIN.ordinal()] = 82;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_FETCH.ordinal()] = 83;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_FLOAT.ordinal()] = 84;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // A name ending in a digit follows its base name: KW_FLOAT, KW_FLOAT4 and KW_FLOAT8 take
	      // 84, 85 and 86. In the same way, KW_INT through KW_INT8 take 108 to 113, and KW_INTEGER
	      // comes after them at 114.
	      try {
	          tokenTypeMap[SqlTokenType.KW_FLOAT4.ordinal()] = 85;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_FLOAT8.ordinal()] = 86;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_FOR.ordinal()] = 87;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_FORCE.ordinal()] = 88;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_FOREIGN.ordinal()] = 89;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_FULLTEXT.ordinal()] = 90;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_GENERAL.ordinal()] = 91;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_GET.ordinal()] = 92;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_GRANT.ordinal()] = 93;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_GROUP.ordinal()] = 94;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_HAVING.ordinal()] = 95;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_HIGH_PRIORITY.ordinal()] = 96;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_HOUR_MICROSECOND.ordinal()] = 97;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_HOUR_MINUTE.ordinal()] = 98;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_HOUR_SECOND.ordinal()] = 99;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_IF.ordinal()] = 100;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_IGNORE.ordinal()] = 101;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_IGNORE_SERVER_IDS.ordinal()] = 102;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INFILE.ordinal()] = 103;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INNER.ordinal()] = 104;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INOUT.ordinal()] = 105;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INSENSITIVE.ordinal()] = 106;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INSERT.ordinal()] = 107;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // Worked count: the name-ordered run from KW_ACCESSIBLE (25) to KW_ZEROFILL (234) holds
	      // 234 - 25 + 1 = 210 entries, none of which repeats a constant from the leading group.
	      try {
	          tokenTypeMap[SqlTokenType.KW_INT.ordinal()] = 108;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INT1.ordinal()] = 109;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INT2.ordinal()] = 110;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INT3.ordinal()] = 111;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INT4.ordinal()] = 112;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INT8.ordinal()] = 113;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INTEGER.ordinal()] = 114;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INTERVAL.ordinal()] = 115;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_INTO.ordinal()] = 116;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_IS.ordinal()] = 117;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ITERATE.ordinal()] = 118;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_JOIN.ordinal()] = 119;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_KEY.ordinal()] = 120;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_KILL.ordinal()] = 121;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LEADING.ordinal()] = 122;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LEAVE.ordinal()] = 123;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LEFT.ordinal()] = 124;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LIMIT.ordinal()] = 125;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LINEAR.ordinal()] = 126;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LINES.ordinal()] = 127;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LOAD.ordinal()] = 128;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LOCALTIME.ordinal()] = 129;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LOCALTIMESTAMP.ordinal()] = 130;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LOCK.ordinal()] = 131;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LONG.ordinal()] = 132;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LONGBLOB.ordinal()] = 133;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LONGTEXT.ordinal()] = 134;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_LOOP.ordinal()] = 135;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // Long names such as KW_MASTER_HEARTBEAT_PERIOD (136) and
	      // KW_MASTER_SSL_VERIFY_SERVER_CERT (137) are handled like any other constant. The catch
	      // matters for each of them: an unresolved name would otherwise escape the static block,
	      // mark the class as failed to initialize, and make every later use of it throw
	      // NoClassDefFoundError.
	      try {
	          tokenTypeMap[SqlTokenType.KW_MASTER_HEARTBEAT_PERIOD.ordinal()] = 136;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_MASTER_SSL_VERIFY_SERVER_CERT.ordinal()] = 137;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_MATCH.ordinal()] = 138;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_MAXVALUE.ordinal()] = 139;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_MEDIUMBLOB.ordinal()] = 140;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_MEDIUMINT.ordinal()] = 141;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_MEDIUMTEXT.ordinal()] = 142;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_MIDDLEINT.ordinal()] = 143;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_MINUTE_MICROSECOND.ordinal()] = 144;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_MINUTE_SECOND.ordinal()] = 145;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_MOD.ordinal()] = 146;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_MODIFIES.ordinal()] = 147;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_NATURAL.ordinal()] = 148;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_NCHAR.ordinal()] = 149;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // KW_NOT (150) and KW_NULL (152) are keywords, while the separate LITERAL_NULL constant
	      // further down has its own number, 240. A reader therefore sees a different case number
	      // depending on which of the two token types it is given.
	      try {
	          tokenTypeMap[SqlTokenType.KW_NOT.ordinal()] = 150;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_NO_WRITE_TO_BINLOG.ordinal()] = 151;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_NULL.ordinal()] = 152;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_NUMERIC.ordinal()] = 153;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_NVARCHAR.ordinal()] = 154;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ON.ordinal()] = 155;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_OPTIMIZE.ordinal()] = 156;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_OPTION.ordinal()] = 157;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_OPTIONALLY.ordinal()] = 158;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_OR.ordinal()] = 159;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_ORDER.ordinal()] = 160;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_OUT.ordinal()] = 161;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_OUTER.ordinal()] = 162;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_OUTFILE.ordinal()] = 163;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_PRECISION.ordinal()] = 164;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_PRIMARY.ordinal()] = 165;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_PURGE.ordinal()] = 166;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_RANGE.ordinal()] = 167;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_READS.ordinal()] = 168;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_READ_WRITE.ordinal()] = 169;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_REAL.ordinal()] = 170;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_REFERENCES.ordinal()] = 171;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_REGEXP.ordinal()] = 172;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_RELEASE.ordinal()] = 173;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_RENAME.ordinal()] = 174;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_REPEAT.ordinal()] = 175;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_REPLACE.ordinal()] = 176;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_REQUIRE.ordinal()] = 177;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_RESIGNAL.ordinal()] = 178;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_RESTRICT.ordinal()] = 179;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_RETURN.ordinal()] = 180;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_REVOKE.ordinal()] = 181;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_RIGHT.ordinal()] = 182;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_RLIKE.ordinal()] = 183;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SCHEMA.ordinal()] = 184;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SECOND_MICROSECOND.ordinal()] = 185;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // KW_SELECT (186), KW_SET (189) and KW_SHOW (190) get no special place: they share the
	      // name-ordered run with every other keyword, and their numbers depend only on where
	      // their names sort.
	      try {
	          tokenTypeMap[SqlTokenType.KW_SELECT.ordinal()] = 186;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SENSITIVE.ordinal()] = 187;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SEPARATOR.ordinal()] = 188;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SET.ordinal()] = 189;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SHOW.ordinal()] = 190;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SIGNAL.ordinal()] = 191;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SMALLINT.ordinal()] = 192;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SPATIAL.ordinal()] = 193;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SPECIFIC.ordinal()] = 194;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SQL.ordinal()] = 195;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SQLEXCEPTION.ordinal()] = 196;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SQLSTATE.ordinal()] = 197;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SQLWARNING.ordinal()] = 198;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // The order follows character codes, in which an underscore sorts after capital letters.
	      // So KW_SQL_BIG_RESULT, KW_SQL_CALC_FOUND_ROWS and KW_SQL_SMALL_RESULT (199 to 201) come
	      // after KW_SQLWARNING (198), and for the same reason KW_NO_WRITE_TO_BINLOG follows
	      // KW_NOT and KW_READ_WRITE follows KW_READS.
	      try {
	          tokenTypeMap[SqlTokenType.KW_SQL_BIG_RESULT.ordinal()] = 199;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SQL_CALC_FOUND_ROWS.ordinal()] = 200;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SQL_SMALL_RESULT.ordinal()] = 201;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_SSL.ordinal()] = 202;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_STARTING.ordinal()] = 203;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_STRAIGHT_JOIN.ordinal()] = 204;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_TERMINATED.ordinal()] = 205;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_THEN.ordinal()] = 206;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_TINYBLOB.ordinal()] = 207;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_TINYINT.ordinal()] = 208;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_TINYTEXT.ordinal()] = 209;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_TO.ordinal()] = 210;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_TRAILING.ordinal()] = 211;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_UNDO.ordinal()] = 212;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_UNION.ordinal()] = 213;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_UNIQUE.ordinal()] = 214;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_UNLOCK.ordinal()] = 215;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_UNSIGNED.ordinal()] = 216;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_UPDATE.ordinal()] = 217;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_USAGE.ordinal()] = 218;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_USE.ordinal()] = 219;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_USING.ordinal()] = 220;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_UTC_DATE.ordinal()] = 221;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_UTC_TIME.ordinal()] = 222;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_UTC_TIMESTAMP.ordinal()] = 223;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_VALUES.ordinal()] = 224;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_VARBINARY.ordinal()] = 225;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_VARCHAR.ordinal()] = 226;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_VARCHARACTER.ordinal()] = 227;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_VARYING.ordinal()] = 228;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_WHEN.ordinal()] = 229;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_WHILE.ordinal()] = 230;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_WITH.ordinal()] = 231;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_XOR.ordinal()] = 232;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.KW_YEAR_MONTH.ordinal()] = 233;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // KW_ZEROFILL at 234 ends the keyword run. The next group starts at 235 with no gap, so
	      // the numbers stay dense from 1 to 280.
	      try {
	          tokenTypeMap[SqlTokenType.KW_ZEROFILL.ordinal()] = 234;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // Literal token types LITERAL_BIT through LITERAL_NUM_PURE_DIGIT take 235 to 242 in name
	      // order. LITERAL_CHARS is not here because it already holds 23.
	      try {
	          tokenTypeMap[SqlTokenType.LITERAL_BIT.ordinal()] = 235;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.LITERAL_BOOL_FALSE.ordinal()] = 236;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.LITERAL_BOOL_TRUE.ordinal()] = 237;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.LITERAL_HEX.ordinal()] = 238;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.LITERAL_NCHARS.ordinal()] = 239;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.LITERAL_NULL.ordinal()] = 240;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // The two numeric literal types, LITERAL_NUM_MIX_DIGIT (241) and LITERAL_NUM_PURE_DIGIT
	      // (242), map to separate numbers, so a switch can branch between them from the number
	      // alone.
	      try {
	          tokenTypeMap[SqlTokenType.LITERAL_NUM_MIX_DIGIT.ordinal()] = 241;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.LITERAL_NUM_PURE_DIGIT.ordinal()] = 242;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // Operator tokens OP_AMPERSAND through OP_VERTICAL_BAR take 243 to 265, 23 entries in
	      // name order. A compound operator such as OP_GREATER_OR_EQUALS (249) is a single
	      // constant with its own number, separate from OP_GREATER_THAN (250).
	      try {
	          tokenTypeMap[SqlTokenType.OP_AMPERSAND.ordinal()] = 243;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_ASSIGN.ordinal()] = 244;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_ASTERISK.ordinal()] = 245;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_CARET.ordinal()] = 246;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_EQUALS.ordinal()] = 247;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_EXCLAMATION.ordinal()] = 248;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_GREATER_OR_EQUALS.ordinal()] = 249;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_GREATER_THAN.ordinal()] = 250;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_LEFT_SHIFT.ordinal()] = 251;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_LESS_OR_EQUALS.ordinal()] = 252;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_LESS_OR_GREATER.ordinal()] = 253;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_LESS_THAN.ordinal()] = 254;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_LOGICAL_AND.ordinal()] = 255;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_LOGICAL_OR.ordinal()] = 256;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_MINUS.ordinal()] = 257;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // OP_LESS_OR_GREATER (253), OP_NOT_EQUALS (258) and OP_NULL_SAFE_EQUALS (259) are three
	      // separate constants, and this table tells them apart only by number.
	      try {
	          tokenTypeMap[SqlTokenType.OP_NOT_EQUALS.ordinal()] = 258;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_NULL_SAFE_EQUALS.ordinal()] = 259;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_PERCENT.ordinal()] = 260;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_PLUS.ordinal()] = 261;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_RIGHT_SHIFT.ordinal()] = 262;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_SLASH.ordinal()] = 263;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_TILDE.ordinal()] = 264;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.OP_VERTICAL_BAR.ordinal()] = 265;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // PLACE_HOLDER (266) and QUESTION_MARK (278) are separate constants placed by name order
	      // rather than side by side, so their numbers are not adjacent.
	      try {
	          tokenTypeMap[SqlTokenType.PLACE_HOLDER.ordinal()] = 266;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // Punctuation tokens PUNC_COLON through PUNC_SEMICOLON take 267 to 277. The opening and
	      // closing form of each bracket pair are separate constants: PUNC_LEFT_PAREN (273) pairs
	      // with PUNC_RIGHT_PAREN (276), and the three LEFT constants come before the three RIGHT
	      // ones because of name order.
	      try {
	          tokenTypeMap[SqlTokenType.PUNC_COLON.ordinal()] = 267;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.PUNC_COMMA.ordinal()] = 268;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // PUNC_C_STYLE_COMMENT_END (269) sorts after PUNC_COMMA (268) because an underscore has
	      // a higher character code than the letter O.
	      try {
	          tokenTypeMap[SqlTokenType.PUNC_C_STYLE_COMMENT_END.ordinal()] = 269;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.PUNC_DOT.ordinal()] = 270;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.PUNC_LEFT_BRACE.ordinal()] = 271;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.PUNC_LEFT_BRACKET.ordinal()] = 272;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.PUNC_LEFT_PAREN.ordinal()] = 273;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.PUNC_RIGHT_BRACE.ordinal()] = 274;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.PUNC_RIGHT_BRACKET.ordinal()] = 275;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.PUNC_RIGHT_PAREN.ordinal()] = 276;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.PUNC_SEMICOLON.ordinal()] = 277;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.QUESTION_MARK.ordinal()] = 278;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // SYS_VAR (279) and USR_VAR (280) close the token table. 280 is the highest number
	      // written, so case numbers for SqlTokenType fall between 1 and 280, with 0 for any
	      // constant left unlisted.
	      try {
	          tokenTypeMap[SqlTokenType.SYS_VAR.ordinal()] = 279;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          tokenTypeMap[SqlTokenType.USR_VAR.ordinal()] = 280;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // showTargetMap is created only after all 280 tokenTypeMap writes have run. It is sized
	      // by ShowTarget.values().length, so every ShowTarget ordinal is in range; ShowTarget has
	      // no import and so resolves in com.teldatra.ddl. Numbering restarts at 1 because the two
	      // arrays are separate: 1 here stands for a different constant than 1 in tokenTypeMap.
	      showTargetMap = new int[ShowTarget.values().length];

	      // Each write uses the same per-slot try pattern as the token table, so a ShowTarget
	      // constant missing at run time leaves only its own slot at 0. The first 18 entries,
	      // TABLES through VARIABLES, form a leading group outside name order.
	      try {
	          showTargetMap[ShowTarget.TABLES.ordinal()] = 1;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.LOCAL.ordinal()] = 2;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.EVENT.ordinal()] = 3;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.FUNCTION.ordinal()] = 4;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.VIEW.ordinal()] = 5;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.CODE.ordinal()] = 6;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.STATUS.ordinal()] = 7;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.MUTEX.ordinal()] = 8;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.INNODB.ordinal()] = 9;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // Worked lookup: for ShowTarget.INNODB, showTargetMap[INNODB.ordinal()] returns 9
	      // wherever INNODB is declared. A read of 0 means the constant was never numbered in this
	      // block.
	      try {
	          showTargetMap[ShowTarget.PERFORMANCE_SCHEMA.ordinal()] = 10;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.COLUMNS.ordinal()] = 11;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.FIELDS.ordinal()] = 12;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.STATS.ordinal()] = 13;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.RULE.ordinal()] = 14;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.PROCESSLIST.ordinal()] = 15;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.PHYSICAL_SLOW.ordinal()] = 16;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // TRIGGERS (17) and VARIABLES (18) end the leading group. From AUTHORS at 19 the rest
	      // run in name order to WARNINGS at 72, which is 72 - 19 + 1 = 54 entries.
	      try {
	          showTargetMap[ShowTarget.TRIGGERS.ordinal()] = 17;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.VARIABLES.ordinal()] = 18;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.AUTHORS.ordinal()] = 19;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.BINLOG.ordinal()] = 20;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.BLOCK.ordinal()] = 21;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.BROADCASTS.ordinal()] = 22;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.CHARSET.ordinal()] = 23;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.COLLATION.ordinal()] = 24;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.COMMITTED.ordinal()] = 25;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.CONTEXT.ordinal()] = 26;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.CONTRIBUTORS.ordinal()] = 27;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.COUNT.ordinal()] = 28;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.CPU.ordinal()] = 29;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.DATASOURCES.ordinal()] = 30;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.DBLOCK.ordinal()] = 31;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.DEALLOCATE.ordinal()] = 32;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // ENGINE and ENGINES (33, 34), EVENT and EVENTS (3, 36), and PROFILE and PROFILES (58,
	      // 59) are separate constants. Each gets its own slot and number, so the two forms never
	      // share a case.
	      try {
	          showTargetMap[ShowTarget.ENGINE.ordinal()] = 33;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.ENGINES.ordinal()] = 34;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.ERRORS.ordinal()] = 35;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.EVENTS.ordinal()] = 36;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.EXECUTE.ordinal()] = 37;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // FULL (38), GLOBAL (39), REPEATABLE (60), SESSION (63) and the others are plain
	      // ShowTarget constants in this table, each numbered only by where its name sorts after
	      // the leading group.
	      try {
	          showTargetMap[ShowTarget.FULL.ordinal()] = 38;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.GLOBAL.ordinal()] = 39;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.GRANTS.ordinal()] = 40;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.HOSTS.ordinal()] = 41;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.INDEXES.ordinal()] = 42;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.IPC.ordinal()] = 43;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.ISOLATION.ordinal()] = 44;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.MASTER.ordinal()] = 45;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.MEMORY.ordinal()] = 46;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.NAMES.ordinal()] = 47;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.OFF.ordinal()] = 48;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.ONLY.ordinal()] = 49;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.OPEN.ordinal()] = 50;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.PAGE.ordinal()] = 51;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // PARITIONS (52) and PARTITIONS (53) are two separate constants with their own numbers.
	      // A switch that wants them handled the same way must list both numbers, and if either is
	      // missing at run time only its own slot stays 0.
	      try {
	          showTargetMap[ShowTarget.PARITIONS.ordinal()] = 52;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.PARTITIONS.ordinal()] = 53;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.PLUGINS.ordinal()] = 54;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.POLICY.ordinal()] = 55;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.PREPARE.ordinal()] = 56;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.PRIVILEGES.ordinal()] = 57;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.PROFILE.ordinal()] = 58;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.PROFILES.ordinal()] = 59;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.REPEATABLE.ordinal()] = 60;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.SEQUENCES.ordinal()] = 61;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.SERIALIZABLE.ordinal()] = 62;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.SESSION.ordinal()] = 63;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.SLAVE.ordinal()] = 64;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.SOURCE.ordinal()] = 65;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.STORAGE.ordinal()] = 66;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.SWAPS.ordinal()] = 67;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.TOPOLOGY.ordinal()] = 68;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.TRACE.ordinal()] = 69;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.TRANSACTION.ordinal()] = 70;
	      } catch (NoSuchFieldError ignored) {
	      }

	      try {
	          showTargetMap[ShowTarget.UNCOMMITTED.ordinal()] = 71;
	      } catch (NoSuchFieldError ignored) {
	      }

	      // WARNINGS at 72 is the last write. Once the static block ends, class initialization
	      // completes, and the JVM's class-initialization rules make both filled arrays visible to
	      // any thread that later uses this class.
	      try {
	          showTargetMap[ShowTarget.WARNINGS.ordinal()] = 72;
	      } catch (NoSuchFieldError ignored) {
	      }

	   }
	}
