/*
 * Index kinds, each with a fixed integer code returned by value().
 */
package com.taobao.txc.parser.struct;

public enum IndexType {
    PRIMARY(0), Normal(1), Unique(2), FullText(3);
    private int i;

    private IndexType(int i) {
        this.i = i;
    }

    public int value() {
        return i;
    }
}
