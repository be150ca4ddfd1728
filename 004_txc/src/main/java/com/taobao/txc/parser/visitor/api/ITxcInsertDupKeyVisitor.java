package com.taobao.txc.parser.visitor.api;

/**
 * Adds no methods of its own; it only marks a visitor as one for INSERT ... ON DUPLICATE KEY
 * UPDATE statements.
 */
public interface ITxcInsertDupKeyVisitor extends ITxcInsertVisitor {

}
