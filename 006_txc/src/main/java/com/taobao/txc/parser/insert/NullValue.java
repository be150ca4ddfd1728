package com.taobao.txc.parser.insert;

// Marker for a NULL literal in an inserted row.
public class NullValue {
    /**
     * A single shared instance lets callers test for NULL with ==.
     */
    private static NullValue instance = new NullValue();
    private String nullText = "NULL";

    public static NullValue getInstance() {
        return instance;
    }

    private NullValue() {
    }

    @Override
    public String toString() {
        return this.nullText;
    }
}
