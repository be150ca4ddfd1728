package com.taobao.txc.parser.visitor.api;

/**
 * Adds no methods of its own; it only marks a visitor as one for DELETE statements.
 */
public interface ITxcDeleteVisitor extends ITxcVisitor {

}
