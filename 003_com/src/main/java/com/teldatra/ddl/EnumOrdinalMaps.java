/*
 * Builds three lookup tables, one per enum type, that turn an enum constant's ordinal into a fixed
 * branch number starting at 1, so switch statements in this package can branch on the table value
 * instead of on the ordinal itself. The arrays are sized from values().length in the field
 * initializers, which run before the static blocks, so every ordinal is a valid index and unlisted
 * constants keep the int default 0. The static blocks run once, in source order, when the class is
 * initialized: token types first, then key types, then alter option kinds. Each write sits in its
 * own try, so a constant that cannot be resolved at run time leaves only its own slot at 0 and the
 * rest still fill.
 */
package com.teldatra.ddl;

import com.teldatra.core.mysql.schema.model.index.KeyType;
import com.teldatra.core.mysql.syntax.parser.SqlTokenType;

/**
 * {@code EnumOrdinalMaps} 保存枚举序号到 switch 分支编号的映射表.
 * 每个映射表以枚举常量的 {@code ordinal()} 为下标, 值为从 1 开始的分支编号, 未登记的常量为 0.
 *
 * @see AlterOptionKind
 */
class EnumOrdinalMaps {
    /**
     * {@link SqlTokenType} 的序号映射表.
     */
    static final int[] sqlTokenTypeMap = new int[SqlTokenType.values().length];
    /**
     * {@link AlterOptionKind} 的序号映射表.
     */
    static final int[] alterOptionKindMap = new int[AlterOptionKind.values().length];
    /**
     * {@link KeyType} 的序号映射表.
     */
    static final int[] keyTypeMap = new int[KeyType.values().length];

    static {
        // 运行时枚举缺少某个常量时, 跳过该项
        try { sqlTokenTypeMap[SqlTokenType.LITERAL_NUM_PURE_DIGIT.ordinal()] = 1; } catch (NoSuchFieldError err) {}

        // Each entry is independent of its neighbours: if IDENTIFIER could not be resolved, only
        // its slot would stay 0, while LITERAL_NUM_PURE_DIGIT keeps 1 and EOF below still gets 3.
        try { sqlTokenTypeMap[SqlTokenType.IDENTIFIER.ordinal()] = 2; } catch (NoSuchFieldError err) {}

        // Worked example: if EOF had ordinal 5, this line sets sqlTokenTypeMap[5] = 3, so a switch
        // reading sqlTokenTypeMap[token.ordinal()] lands on case 3. Reordering the enum would
        // change the 5 but not the 3, because the table is rebuilt from ordinal() whenever this
        // class is initialized.
        try { sqlTokenTypeMap[SqlTokenType.EOF.ordinal()] = 3; } catch (NoSuchFieldError err) {}
        // Within this table the numbers rise by one per line, with no gaps or repeats, from 1 to
        // 81. Code that switches on these values depends on each exact number, so inserting a line
        // in the middle would shift every later number and every case that reads it.
        try { sqlTokenTypeMap[SqlTokenType.KW_TABLE.ordinal()] = 4;} catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_LOCK.ordinal()] = 5; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_UNIQUE.ordinal()] = 6; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_FULLTEXT.ordinal()] = 7; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_SPATIAL.ordinal()] = 8; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_INDEX.ordinal()] = 9; } catch (NoSuchFieldError err) {}
        // Statement keywords take 10 to 13. If two constants were given the same number, a switch
        // on this table would send both to one branch, so any new entry needs a number not already
        // used in this block.
        try { sqlTokenTypeMap[SqlTokenType.KW_ALTER.ordinal()] = 10; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_CREATE.ordinal()] = 11; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_DROP.ordinal()] = 12; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_RENAME.ordinal()] = 13; } catch (NoSuchFieldError err) {}

        // If a constant were listed twice, only the number from its last line would survive,
        // because a later write overwrites the same slot.
        try { sqlTokenTypeMap[SqlTokenType.KW_RESTRICT.ordinal()] = 14; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_CASCADE.ordinal()] = 15; } catch (NoSuchFieldError err) {}

        // Punctuation is not grouped. The semicolon is 16 and the left parenthesis is 24, so a
        // number reflects where a line sits in this list, not what kind of token it is.
        try { sqlTokenTypeMap[SqlTokenType.PUNC_SEMICOLON.ordinal()] = 16; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_TO.ordinal()] = 17; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_AS.ordinal()] = 18; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_KEY.ordinal()] = 19; } catch (NoSuchFieldError err) {}

        // The catch bodies are empty, so a missing constant is neither logged nor reported. The
        // only trace it leaves is a slot that reads 0, and 0 matches none of the numbers assigned
        // here.
        try { sqlTokenTypeMap[SqlTokenType.KW_PRIMARY.ordinal()] = 20;} catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_FOREIGN.ordinal()] = 21; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_COLUMN.ordinal()] = 22; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_SET.ordinal()] = 23; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.PUNC_LEFT_PAREN.ordinal()] = 24; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_CONSTRAINT.ordinal()] = 25; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_CONVERT.ordinal()] = 26; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_DEFAULT.ordinal()] = 27; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_CHARACTER.ordinal()] = 28; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_ORDER.ordinal()] = 29; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_CHANGE.ordinal()] = 30; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_FORCE.ordinal()] = 31; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_CHECK.ordinal()] = 32; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_OPTIMIZE.ordinal()] = 33; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_ADD.ordinal()] = 34; }catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_IGNORE.ordinal()] = 35; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_REPLACE.ordinal()] = 36; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_LIKE.ordinal()] = 37; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_SELECT.ordinal()] = 38; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_USING.ordinal()] = 39; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_WITH.ordinal()] = 40; } catch (NoSuchFieldError err) {}

        try { sqlTokenTypeMap[SqlTokenType.KW_ASC.ordinal()] = 41; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_DESC.ordinal()] = 42; } catch (NoSuchFieldError err) {}

        // The numeric type keywords form an unbroken run from 43 to 54, so a switch can list them
        // as adjacent cases. KW_INTEGER and KW_INT still get separate numbers, 46 and 47, and
        // share behaviour only if the switch puts both labels on one branch.
        try { sqlTokenTypeMap[SqlTokenType.KW_TINYINT.ordinal()] = 43; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_SMALLINT.ordinal()] = 44; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_MEDIUMINT.ordinal()] = 45; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_INTEGER.ordinal()] = 46; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_INT.ordinal()] = 47; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_BIGINT.ordinal()] = 48; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_REAL.ordinal()] = 49; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_DOUBLE.ordinal()] = 50; }catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_FLOAT.ordinal()] = 51; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_NUMERIC.ordinal()] = 52; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_DECIMAL.ordinal()] = 53; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_DEC.ordinal()] = 54; } catch (NoSuchFieldError err) {}

        // The character and binary type keywords continue the run at 55 to 60. The blob keywords
        // take 61 to 64 and the text-size keywords take 65 to 67.
        try { sqlTokenTypeMap[SqlTokenType.KW_CHAR.ordinal()] = 55; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_NCHAR.ordinal()] = 56; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_VARCHAR.ordinal()] = 57; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_NVARCHAR.ordinal()] = 58; } catch (NoSuchFieldError err) {}

        try { sqlTokenTypeMap[SqlTokenType.KW_BINARY.ordinal()] = 59; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_VARBINARY.ordinal()] = 60; } catch (NoSuchFieldError err) {}

        try { sqlTokenTypeMap[SqlTokenType.KW_TINYBLOB.ordinal()] = 61; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_BLOB.ordinal()] = 62; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_MEDIUMBLOB.ordinal()] = 63; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_LONGBLOB.ordinal()] = 64; } catch (NoSuchFieldError err) {}

        try { sqlTokenTypeMap[SqlTokenType.KW_TINYTEXT.ordinal()] = 65; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_MEDIUMTEXT.ordinal()] = 66; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_LONGTEXT.ordinal()] = 67; } catch (NoSuchFieldError err) {}

        try { sqlTokenTypeMap[SqlTokenType.KW_CURRENT_TIMESTAMP.ordinal()] = 68; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_CURRENT_DATE.ordinal()] = 69; } catch (NoSuchFieldError err) {}

        // LITERAL_NULL falls between two keywords, at 71. As with punctuation, literal tokens are
        // numbered by their place in this list.
        try { sqlTokenTypeMap[SqlTokenType.KW_NOT.ordinal()] = 70; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.LITERAL_NULL.ordinal()] = 71; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_ON.ordinal()] = 72; } catch (NoSuchFieldError err) {}

        try { sqlTokenTypeMap[SqlTokenType.KW_REFERENCES.ordinal()] = 73; } catch (NoSuchFieldError err) {}

        try { sqlTokenTypeMap[SqlTokenType.PUNC_COMMA.ordinal()] = 74; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_VALUES.ordinal()] = 75; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_COLLATE.ordinal()] = 76; } catch (NoSuchFieldError err) {}

        try { sqlTokenTypeMap[SqlTokenType.LITERAL_BOOL_FALSE.ordinal()] = 77; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.LITERAL_BOOL_TRUE.ordinal()] = 78; } catch (NoSuchFieldError err) {}

        try { sqlTokenTypeMap[SqlTokenType.KW_UNION.ordinal()] = 79; } catch (NoSuchFieldError err) {}
        try { sqlTokenTypeMap[SqlTokenType.KW_LINEAR.ordinal()] = 80; } catch (NoSuchFieldError err) {}
        // KW_RANGE at 81 is the highest number in this table. The array length comes from
        // values().length and has no tie to 81, so adding constants to SqlTokenType grows the
        // array but gives them no branch number.
        try { sqlTokenTypeMap[SqlTokenType.KW_RANGE.ordinal()] = 81; } catch (NoSuchFieldError err) {}
    }


    static {
        // This block runs after the token block and before the alter block. Because each block
        // writes to its own array, that order has no effect on the results. Class initialization
        // completes before any other thread can read these arrays, so no reader can see a
        // half-filled table. Only PRIMARY and UNIQUE are listed, so every other KeyType constant
        // reads 0 and matches none of the cases numbered from this table.
        try { keyTypeMap[KeyType.PRIMARY.ordinal()] = 1; } catch (NoSuchFieldError err) {}
        try { keyTypeMap[KeyType.UNIQUE.ordinal()] = 2; } catch (NoSuchFieldError err) {}
    }

    static {
        // AlterOptionKind entries run from 1 to 87 with no gaps. As in the token table, a
        // NoSuchFieldError here skips only this one write, and the block carries on to the next
        // line.
        try { alterOptionKindMap[AlterOptionKind.SEQUENCE.ordinal()] = 1; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.INPLACE.ordinal()] = 2; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.COPY.ordinal()] = 3; } catch (NoSuchFieldError err) {}

        // Worked example: if ALGORITHM had ordinal 0, alterOptionKindMap[0] becomes 4, and a
        // switch on alterOptionKindMap[kind.ordinal()] takes case 4 whatever position ALGORITHM
        // holds in the enum.
        try { alterOptionKindMap[AlterOptionKind.ALGORITHM.ordinal()] = 4; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.NONE.ordinal()] = 5; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.SHARED.ordinal()] = 6; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.EXCLUSIVE.ordinal()] = 7; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.TEMPORARY.ordinal()] = 8; } catch (NoSuchFieldError err) {}

        try { alterOptionKindMap[AlterOptionKind.POLICY.ordinal()] = 9; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.TRUNCATE.ordinal()] = 10; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.IMPORT.ordinal()] = 11; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.DISCARD.ordinal()] = 12; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.ENABLE.ordinal()] = 13; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.DISABLE.ordinal()] = 14; } catch (NoSuchFieldError err) {}
        // MODIFY takes 15 in an unbroken run from TRUNCATE at 10 to REMOVE at 22. Blank lines in
        // this block are only layout and do not skip any numbers.
        try { alterOptionKindMap[AlterOptionKind.MODIFY.ordinal()] = 15; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.COALESCE.ordinal()] = 16; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.REORGANIZE.ordinal()] = 17; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.EXCHANGE.ordinal()] = 18; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.ANALYZE.ordinal()] = 19; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.REBUILD.ordinal()] = 20; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.REPAIR.ordinal()] = 21; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.REMOVE.ordinal()] = 22; } catch (NoSuchFieldError err) {}

        try { alterOptionKindMap[AlterOptionKind.FULL.ordinal()] = 23; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.PARTIAL.ordinal()] = 24; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.SIMPLE.ordinal()] = 25; } catch (NoSuchFieldError err) {}

        try { alterOptionKindMap[AlterOptionKind.KEY_BLOCK_SIZE.ordinal()] = 26; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.COMMENT.ordinal()] = 27; } catch (NoSuchFieldError err) {}

        // The date and time kinds take 28 to 33 and sit next to TEXT at 34 and ENUM at 35. The
        // numbering carries straight on across the blank lines between these groups.
        try { alterOptionKindMap[AlterOptionKind.BIT.ordinal()] = 28; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.DATE.ordinal()] = 29; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.TIME.ordinal()] = 30; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.TIMESTAMP.ordinal()] = 31; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.DATETIME.ordinal()] = 32; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.YEAR.ordinal()] = 33; } catch (NoSuchFieldError err) {}

        try { alterOptionKindMap[AlterOptionKind.TEXT.ordinal()] = 34; } catch (NoSuchFieldError err) {}

        try { alterOptionKindMap[AlterOptionKind.ENUM.ordinal()] = 35; } catch (NoSuchFieldError err) {}

        // BOOL and BOOLEAN get separate numbers, 36 and 37, so a switch on this table treats them
        // as different cases unless it lists both labels on the same branch.
        try { alterOptionKindMap[AlterOptionKind.BOOL.ordinal()] = 36; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.BOOLEAN.ordinal()] = 37; } catch (NoSuchFieldError err) {}

        // The geometry kinds fill 38 to 45 in one unbroken run, from GEOMETRY to
        // GEOMETRYCOLLECTION.
        try { alterOptionKindMap[AlterOptionKind.GEOMETRY.ordinal()] = 38; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.POINT.ordinal()] = 39; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.LINESTRING.ordinal()] = 40; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.POLYGON.ordinal()] = 41; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.MULTIPOINT.ordinal()] = 42; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.MULTILINESTRING.ordinal()] = 43; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.MULTIPOLYGON.ordinal()] = 44; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.GEOMETRYCOLLECTION.ordinal()] = 45; } catch (NoSuchFieldError err) {}

        try { alterOptionKindMap[AlterOptionKind.FIXED.ordinal()] = 46; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.DYNAMIC.ordinal()] = 47; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.DISK.ordinal()] = 48; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.MEMORY.ordinal()] = 49; } catch (NoSuchFieldError err) {}
        // The plural and singular forms come in opposite orders in these two pairs: DBPARTITIONS
        // 50 before DBPARTITION 51, but TBPARTITION 52 before TBPARTITIONS 53. Code matching on
        // these values must use these exact numbers.
        try { alterOptionKindMap[AlterOptionKind.DBPARTITIONS.ordinal()] = 50; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.DBPARTITION.ordinal()] = 51; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.TBPARTITION.ordinal()] = 52; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.TBPARTITIONS.ordinal()] = 53; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.HASH.ordinal()] = 54; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.MM.ordinal()] = 55; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.DD.ordinal()] = 56; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.WEEK.ordinal()] = 57; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.MMDD.ordinal()] = 58; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.YYYYMM.ordinal()] = 59; } catch (NoSuchFieldError err) {}

        // From CHARSET at 60 through CHECKSUM at 67, each kind has its own number. Similar kinds
        // such as COMPRESSED, REDUNDANT and COMPACT never share a slot, because every constant has
        // a distinct ordinal.
        try { alterOptionKindMap[AlterOptionKind.CHARSET.ordinal()] = 60; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.COMPRESSED.ordinal()] = 61; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.REDUNDANT.ordinal()] = 62; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.COMPACT.ordinal()] = 63; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.ENGINE.ordinal()] = 64; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.AUTO_INCREMENT.ordinal()] = 65; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.AVG_ROW_LENGTH.ordinal()] = 66; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.CHECKSUM.ordinal()] = 67; } catch (NoSuchFieldError err) {}

        // The kinds from DELAY_KEY_WRITE at 68 to STATS_SAMPLE_PAGES at 78 carry on the same
        // unbroken run.
        try { alterOptionKindMap[AlterOptionKind.DELAY_KEY_WRITE.ordinal()] = 68; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.CONNECTION.ordinal()] = 69; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.DATA.ordinal()] = 70; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.INSERT_METHOD.ordinal()] = 71; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.MAX_ROWS.ordinal()] = 72; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.MIN_ROWS.ordinal()] = 73; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.PACK_KEYS.ordinal()] = 74; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.PASSWORD.ordinal()] = 75; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.STATS_AUTO_RECALC.ordinal()] = 76; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.STATS_PERSISTENT.ordinal()] = 77; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.STATS_SAMPLE_PAGES.ordinal()] = 78; } catch (NoSuchFieldError err) {}

        try { alterOptionKindMap[AlterOptionKind.TABLESPACE.ordinal()] = 79; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.ROW_FORMAT.ordinal()] = 80; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.BROADCAST.ordinal()] = 81; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.LIST.ordinal()] = 82; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.STORAGE.ordinal()] = 83; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.NODEGROUP.ordinal()] = 84; } catch (NoSuchFieldError err) {}
        // PARTITION and PARTITIONS take 85 and 86, separate from the partition-related kinds at 50
        // to 53. Names that look alike still get separate numbers.
        try { alterOptionKindMap[AlterOptionKind.PARTITION.ordinal()] = 85; } catch (NoSuchFieldError err) {}
        try { alterOptionKindMap[AlterOptionKind.PARTITIONS.ordinal()] = 86; } catch (NoSuchFieldError err) {}
        // SUBPARTITION closes the table at 87. Any AlterOptionKind constant not written in this
        // block reads 0, the same value an unresolvable constant leaves, so the two cases look
        // identical to a switch.
        try { alterOptionKindMap[AlterOptionKind.SUBPARTITION.ordinal()] = 87; } catch (NoSuchFieldError err) {}
    }
}
