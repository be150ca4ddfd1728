package com.taobao.txc.parser.struct;

/**
 * Kinds of SQL statement, each with a fixed integer code; value() gives the code and valueOf(int)
 * maps a code back. Codes are stable values kept in undo logs, so do not renumber.
 */
public enum SqlType {
    SELECT(0),
    INSERT(1),
    UPDATE(2),
    DELETE(3),
    SELECT_FOR_UPDATE(4),
    REPLACE(5),
    TRUNCATE(6),
    CREATE(7),
    DROP(8),
    LOAD(9),
    MERGE(10),
    SHOW(11),
    ALTER(12),
    RENAME(13),
    DUMP(14),
    DEBUG(15),
    EXPLAIN(16),
    PROCEDURE(17),
    DESC(18),
    SELECT_LAST_INSERT_ID(19),
    SELECT_WITHOUT_TABLE(20),
    CREATE_SEQUENCE(21),
    SHOW_SEQUENCES(22),
    GET_SEQUENCE(23),
    ALTER_SEQUENCE(24),
    DROP_SEQUENCE(25),
    TDDL_SHOW(26),
    SET(27),
    RELOAD(28),
    SELECT_UNION(29),
    CREATE_TABLE(30),
    DROP_TABLE(31),
    ALTER_TABLE(32),
    SAVE_POINT(33),
    SELECT_FROM_UPDATE(34),
    INSERT_ON_DUPLICATE_UPDATE(35);

    private final int i;

    /**
     * The code is separate from the ordinal. Reordering constants keeps the codes, but changing a
     * number breaks stored logs.
     */
    private SqlType(int i) {
        this.i = i;
    }

    public int value() {
        return this.i;
    }

    /**
     * The constant name, e.g. "SELECT_FOR_UPDATE"; used in log lines.
     */
    public String getTypeName() {
        return name();
    }

    /**
     * Same as getTypeName.
     */
    public String getName() {
        return name();
    }

    /**
     * Linear scan over all constants. An unknown code throws IllegalArgumentException and never
     * returns null.
     */
    public static SqlType valueOf(int i) {
        for (SqlType t : values()) {
            if (t.value() == i) {
                return t;
            }
        }
        throw new IllegalArgumentException("Invalid SqlType:" + i);
    }
}
