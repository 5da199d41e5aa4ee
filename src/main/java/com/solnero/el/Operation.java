/*
 * Interior node keyed by the normalized operator string Parser builds. The first operand is always
 * evaluated; the others are evaluated only as the operator needs them.
 */
package com.solnero.el;

/**
 * 运算：一元运算(neg ! empty)、二元运算、条件运算(?)和属性访问(. [)。
 */
public class Operation extends Expression {
	private String operator;
	private Expression[] operands;

	public Operation(String operator, Expression[] operands) {
		this.operator = operator;
		this.operands = operands;
	}

	public Object evaluate(VariableResolver resolver, FunctionMapper mapper) throws ELException {
		Object left = operands[0].evaluate(resolver, mapper);
		switch (operator) {
			case "neg" :
				return Coercions.negate(left);
			case "!" :
				return Boolean.valueOf(!Coercions.toBoolean(left));
			case "empty" :
				return Boolean.valueOf(Coercions.isEmpty(left));
			case "?" :
				// Only the chosen branch is evaluated: operands[1] is the true branch and
				// operands[2] the false one.
				return operands[Coercions.toBoolean(left) ? 1 : 2].evaluate(resolver, mapper);
			case "&&" :
				// Java's && and || short-circuit, so the right operand is never evaluated when the
				// left one decides.
				return Boolean.valueOf(Coercions.toBoolean(left)
						&& Coercions.toBoolean(operands[1].evaluate(resolver, mapper)));
			case "||" :
				return Boolean.valueOf(Coercions.toBoolean(left)
						|| Coercions.toBoolean(operands[1].evaluate(resolver, mapper)));
			case "." :
			case "[" :
				return Coercions.property(left, operands[1].evaluate(resolver, mapper));
			// The remaining operators are comparisons and arithmetic such as + or <=, all after
			// synonym normalization.
			default :
				return Coercions.binary(operator, left, operands[1].evaluate(resolver, mapper));
		}
	}
}
