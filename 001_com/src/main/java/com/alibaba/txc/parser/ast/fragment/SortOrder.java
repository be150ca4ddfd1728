package com.alibaba.txc.parser.ast.fragment;

/**
 * Direction of an ORDER BY or GROUP BY item; an item written without one is ASC.
 */
public enum SortOrder {
    /**
     * There are only two values; the converter maps everything but DESC to ASC.
     */
    ASC, DESC
}
