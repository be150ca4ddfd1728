package com.taobao.txc.parser.visitor.api;

/**
 * Adds no methods of its own; it only marks a visitor as one for update statements.
 */
public interface ITxcUpdateVisitor extends ITxcVisitor{

}
