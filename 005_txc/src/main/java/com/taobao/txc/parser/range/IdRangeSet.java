/*
 * Collects long ids and renders them as an SQL condition on one column, merging runs of
 * consecutive ids into inclusive ranges. The ids sit in a TreeSet, so they are deduplicated and
 * visited in ascending order. toString rebuilds the Range list from them on every call and joins
 * the parts with OR; with no ids it returns an empty string.
 */
package com.taobao.txc.parser.range;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class IdRangeSet {
    
    private TreeSet<Long> ids = new TreeSet<Long>();
    private List<Range> ranges = new ArrayList<Range>();
    public String columnName;
    
    public IdRangeSet(String columnName) {
        this.columnName = columnName;
    }
    
    public void addId(long idStr) {
        ids.add(idStr);
    }
    
    private void rebuildRanges() {
        ranges.clear();
        for (Long e : ids) {
            long idLong = e;
            Range range = getOrCreateRange(idLong);
            
            // Trace for ids {3,4,5,9}: 3 creates [3,3] and matches its max, 4 and 5 extend it to
            // [3,5], and 9 opens [9,9]. toString then gives (id >= 3 AND id <= 5) OR id = 9.
            if (range.max == idLong) {
                // already covered by the last range
            } else if (range.max+1 == idLong) {
                range.max += 1;
            } else {
                Range r = new Range(this, idLong, idLong);
                ranges.add(r);
            }
        }
    }
    
    /**
     * Returns the last range, creating the first one from id only when the list is empty.
     */
    public Range getOrCreateRange(long id) {
        if (ranges.size() == 0) {
            Range r = new Range(this, id, id);
            ranges.add(r);
            return r;
        }
        
        int index = ranges.size() - 1;
        return ranges.get(index);
    }
    
    @Override
    public String toString() {
        this.rebuildRanges();
        StringBuilder builder = new StringBuilder();

        boolean hasOuput = false;
        for (int i = 0; i < ranges.size(); ++i) {
            Range range = ranges.get(i);

            if (hasOuput) {
                builder.append(" OR ");
            } else {
                hasOuput = true;
            }

            if (range.min == range.max) {
                builder.append(columnName).append(" = ").append(range.min);
            } else {
                builder.append('(')
                        .append(columnName).append(" >= ").append(range.min).append(" AND ")
                        .append(columnName).append(" <= ").append(range.max).append(')');
            }
        }
        return builder.toString();
    }
}
