/*
 * Declares a two-operand calculation with one overload per matching pair of Integer, Long,
 * BigInteger or BigDecimal operands.
 */
package com.alibaba.txc.parser.util;

import java.math.BigDecimal;
import java.math.BigInteger;

public interface BinaryOperandCalculator {
    Number calculate(Integer left, Integer right);

    Number calculate(Long left, Long right);

    Number calculate(BigInteger left, BigInteger right);

    Number calculate(BigDecimal left, BigDecimal right);
}
