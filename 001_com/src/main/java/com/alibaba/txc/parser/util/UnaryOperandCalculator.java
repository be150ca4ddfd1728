/*
 * Declares a single-operand calculation with one overload each for Integer, Long, BigInteger and
 * BigDecimal.
 */
package com.alibaba.txc.parser.util;

import java.math.BigDecimal;
import java.math.BigInteger;

public interface UnaryOperandCalculator {
    Number calculate(Integer operand);

    Number calculate(Long operand);

    Number calculate(BigInteger operand);

    Number calculate(BigDecimal operand);
}
