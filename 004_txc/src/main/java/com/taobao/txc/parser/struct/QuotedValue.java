package com.taobao.txc.parser.struct;

/**
 * Marks a value that SQL writers put in quotes through its toString(), like a string or a date,
 * rather than writing it bare like a number.
 */
public interface QuotedValue {

}
