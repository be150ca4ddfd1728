/*
 * Holds an inclusive min-to-max span of ids together with the IdRangeSet that created it.
 */
package com.taobao.txc.parser.range;

public class Range {


    public Range(IdRangeSet host, long min, long max) {
        this.owner = host;
        this.min = min;
        this.max = max;
    }

    final IdRangeSet owner;
    public long min;
    public long max;
    
    @Override
    public String toString() {
        return String.format("[min:%d, max:%d]", min, max);
    }
}
