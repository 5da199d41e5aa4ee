/*
 * Static conversion and operator rules that Operation, FunctionInvocation and Script call while
 * evaluating a parsed tree. toNumber and toBoolean feed binary and arithmetic, kind picks the
 * numeric representation for a pair of operands, and property resolves . and [ access on maps,
 * lists, arrays and bean getters. No state is kept between calls.
 */
package com.solnero.el;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 按JSP 2.0 EL的规则进行类型转换、算术运算、比较和属性访问。
 */
public class Coercions {
	// 算术运算的类型，数值大者优先
	static final int LONG = 0;
	static final int BIGINTEGER = 1;
	static final int DOUBLE = 2;
	static final int BIGDECIMAL = 3;

	public static boolean toBoolean(Object value) throws ELException {
		// Only Boolean and String convert. Boolean.valueOf is true only for "true" in any case, so
		// "yes" is false, while a number such as 1 throws.
		if (value == null || "".equals(value))
			return false;
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof String)
			return Boolean.valueOf((String) value).booleanValue();
		throw new ELException("无法将[" + value + "]转换为布尔值");
	}

	public static Number toNumber(Object value) throws ELException {
		// null and "" count as 0. A String is trimmed and read as Double when it holds '.', 'e' or
		// 'E', otherwise as Long, so " 12 " gives Long 12 and "1.5" gives Double 1.5. Any other
		// string or type throws.
		if (value == null || "".equals(value))
			return Long.valueOf(0);
		if (value instanceof Number)
			return (Number) value;
		// A Character becomes its char code, e.g. 'A' gives 65.
		if (value instanceof Character)
			return Long.valueOf(((Character) value).charValue());
		if (value instanceof String) {
			String s = ((String) value).trim();
			try {
				return isFloating(s) ? (Number) Double.valueOf(s) : (Number) Long.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		throw new ELException("无法将[" + value + "]转换为数字");
	}

	/**
	 * 转换为期望的类型：Object不转换，String、Boolean和各种数字按EL规则转换。
	 */
	public static Object coerce(Object value, Class type) throws ELException {
		// isInstance is false for null, so null moves on: it becomes "" for String, false for
		// Boolean, 0 for the number types below and null for other types.
		if (type == null || type == Object.class || type.isInstance(value))
			return value;
		if (type == String.class)
			return value == null ? "" : value.toString();
		if (type == Boolean.class || type == boolean.class)
			return Boolean.valueOf(toBoolean(value));
		// Only Integer, Long and Double and their primitives are produced here. Other numeric or
		// primitive targets fall through, where a non-null value throws. Narrowing truncates, e.g.
		// "3.7" to Integer gives 3.
		if (Number.class.isAssignableFrom(type) || type.isPrimitive()) {
			Number n = toNumber(value);
			if (type == Integer.class || type == int.class)
				return Integer.valueOf(n.intValue());
			if (type == Long.class || type == long.class)
				return Long.valueOf(n.longValue());
			if (type == Double.class || type == double.class)
				return Double.valueOf(n.doubleValue());
		}
		if (value == null)
			return null;
		throw new ELException("无法将[" + value + "]转换为" + type.getName());
	}

	static boolean isFloating(Object value) {
		if (value instanceof Double || value instanceof Float)
			return true;
		if (!(value instanceof String))
			return false;
		String s = (String) value;
		// A string counts as floating if a dot or exponent letter appears anywhere in it; this
		// only chooses between Double.valueOf and Long.valueOf.
		return s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0;
	}

	/**
	 * Any BigDecimal, or a BigInteger together with a Double or Float, gives BIGDECIMAL. Otherwise
	 * any Double or Float gives DOUBLE and any BigInteger gives BIGINTEGER. Everything else, e.g.
	 * Integer with Long, gives LONG.
	 */
	static int kind(Object left, Object right) {
		boolean decimal = left instanceof BigDecimal || right instanceof BigDecimal;
		boolean big = left instanceof BigInteger || right instanceof BigInteger;
		boolean floating = isFloating(left) || isFloating(right);
		if (decimal || (floating && big))
			return BIGDECIMAL;
		return floating ? DOUBLE : big ? BIGINTEGER : LONG;
	}

	static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal)
			return (BigDecimal) n;
		if (n instanceof BigInteger)
			return new BigDecimal((BigInteger) n);
		// Going through toString keeps the digits a Double prints, so 0.1 becomes BigDecimal 0.1
		// rather than its exact binary value.
		return new BigDecimal(n.toString());
	}

	static BigInteger toBigInteger(Number n) {
		if (n instanceof BigInteger)
			return (BigInteger) n;
		if (n instanceof BigDecimal)
			return ((BigDecimal) n).toBigInteger();
		return BigInteger.valueOf(n.longValue());
	}

	public static Object negate(Object value) throws ELException {
		Number n = toNumber(value);
		if (n instanceof BigDecimal)
			return ((BigDecimal) n).negate();
		if (n instanceof BigInteger)
			return ((BigInteger) n).negate();
		// The result keeps the operand's width: Integer stays Integer, Float and Double become
		// Double, and other integral types such as Short become Long.
		if (isFloating(n))
			return Double.valueOf(-n.doubleValue());
		if (n instanceof Integer)
			return Integer.valueOf(-n.intValue());
		return Long.valueOf(-n.longValue());
	}

	public static boolean isEmpty(Object value) {
		// null, "", zero-length arrays, empty maps and empty collections are empty; any other
		// value, including 0 and false, is not.
		if (value == null || "".equals(value))
			return true;
		if (value.getClass().isArray())
			return Array.getLength(value) == 0;
		if (value instanceof Map)
			return ((Map) value).isEmpty();
		if (value instanceof Collection)
			return ((Collection) value).isEmpty();
		return false;
	}

	/**
	 * 二元运算：比较运算和算术运算(+ - * / %)。
	 */
	public static Object binary(String operator, Object left, Object right) throws ELException {
		// The parser has already normalized operators, so eq and == both arrive here as ==.
		if ("==".equals(operator))
			return Boolean.valueOf(equal(left, right));
		if ("!=".equals(operator))
			return Boolean.valueOf(!equal(left, right));
		if (operator.charAt(0) == '<' || operator.charAt(0) == '>') {
			// The same reference, including both null, makes <= and >= true and < and > false. A
			// single null makes every ordering test false.
			if (left == right)
				return Boolean.valueOf(operator.length() == 2);
			if (left == null || right == null)
				return Boolean.FALSE;
			int c = compare(left, right);
			if (operator.charAt(0) == '<')
				return Boolean.valueOf(operator.length() == 2 ? c <= 0 : c < 0);
			return Boolean.valueOf(operator.length() == 2 ? c >= 0 : c > 0);
		}
		// Everything else is + - * / % and is dispatched on its first character.
		return arithmetic(operator.charAt(0), left, right);
	}

	static boolean isNumber(Object value) {
		return value instanceof Number || value instanceof Character;
	}

	static boolean equal(Object left, Object right) throws ELException {
		if (left == right)
			return true;
		if (left == null || right == null)
			return false;
		// A number on either side means both sides are compared numerically after toNumber, so 1
		// == "1" and 1 == 1.0 are true. A non-numeric string on the other side throws instead of
		// giving false.
		if (isNumber(left) || isNumber(right))
			return compare(left, right) == 0;
		// With a Boolean on one side both sides go through toBoolean, so "TRUE" == true holds.
		if (left instanceof Boolean || right instanceof Boolean)
			return toBoolean(left) == toBoolean(right);
		if (left instanceof String || right instanceof String)
			return left.toString().equals(right.toString());
		return left.equals(right);
	}

	static int compare(Object left, Object right) throws ELException {
		// Numbers are compared in the representation kind picks, e.g. Long 2 against Double 2.5 as
		// doubles.
		if (isNumber(left) || isNumber(right)) {
			Number x = toNumber(left);
			Number y = toNumber(right);
			switch (kind(x, y)) {
				case BIGDECIMAL :
					return toBigDecimal(x).compareTo(toBigDecimal(y));
				case DOUBLE :
					return Double.compare(x.doubleValue(), y.doubleValue());
				case BIGINTEGER :
					return toBigInteger(x).compareTo(toBigInteger(y));
				default :
					return Long.compare(x.longValue(), y.longValue());
			}
		}
		// Strings are ordered by String.compareTo, so "10" < "9" when neither side is a number.
		if (left instanceof String || right instanceof String)
			return left.toString().compareTo(right.toString());
		if (left instanceof Comparable)
			return ((Comparable) left).compareTo(right);
		throw new ELException("无法比较[" + left + "]和[" + right + "]");
	}

	static Object arithmetic(char operator, Object left, Object right) throws ELException {
		// Two nulls give Long 0. A single null counts as 0 through toNumber, so null + 5 is 5.
		if (left == null && right == null)
			return Long.valueOf(0);
		Number x = toNumber(left);
		Number y = toNumber(right);
		int kind = kind(x, y);
		// 除法的结果总是实数，求余按实数或整数计算
		if (operator == '/')
			kind = (kind == LONG || kind == DOUBLE) ? DOUBLE : BIGDECIMAL;
		else if (operator == '%' && kind == BIGDECIMAL)
			kind = DOUBLE;
		// After the adjustment above, / never reaches BIGINTEGER or LONG, so their default
		// branches only serve %. For example, Long 7 / 2 runs as DOUBLE and gives 3.5, and
		// BigDecimal % runs in double.
		try {
			switch (kind) {
				case BIGDECIMAL : {
					BigDecimal a = toBigDecimal(x), b = toBigDecimal(y);
					switch (operator) {
						case '+' : return a.add(b);
						case '-' : return a.subtract(b);
						case '*' : return a.multiply(b);
						// Division keeps the dividend's scale and rounds half up, so BigInteger 7
						// / 2 gives 4 and BigDecimal 1.0 / 3 gives 0.3. A zero divisor raises
						// ArithmeticException, which is rethrown below as ELException.
						default : return a.divide(b, BigDecimal.ROUND_HALF_UP);
					}
				}
				case DOUBLE : {
					double a = x.doubleValue(), b = y.doubleValue();
					switch (operator) {
						case '+' : return Double.valueOf(a + b);
						case '-' : return Double.valueOf(a - b);
						case '*' : return Double.valueOf(a * b);
						// Division on longs also lands here, so 1 / 0 gives Infinity instead of
						// throwing, whereas Long % 0 throws.
						case '/' : return Double.valueOf(a / b);
						default : return Double.valueOf(a % b);
					}
				}
				case BIGINTEGER : {
					BigInteger a = toBigInteger(x), b = toBigInteger(y);
					switch (operator) {
						case '+' : return a.add(b);
						case '-' : return a.subtract(b);
						case '*' : return a.multiply(b);
						default : return a.remainder(b);
					}
				}
				default : {
					long a = x.longValue(), b = y.longValue();
					switch (operator) {
						case '+' : return Long.valueOf(a + b);
						case '-' : return Long.valueOf(a - b);
						case '*' : return Long.valueOf(a * b);
						default : return Long.valueOf(a % b);
					}
				}
			}
		} catch (ArithmeticException e) {
			throw new ELException("计算[" + left + " " + operator + " " + right + "]出错：" + e.getMessage());
		}
	}

	/**
	 * 属性访问 base.key 和 base[key]：Map取键值，List和数组按下标取值(越界为null)，其他对象取Bean属性。
	 */
	public static Object property(Object base, Object key) throws ELException {
		// A null base or key reads as null, so a.b.c with a missing a yields null.
		if (base == null || key == null)
			return null;
		// Map keys are used as given, so a.b on a Map looks up the String key "b".
		if (base instanceof Map)
			return ((Map) base).get(key);
		if (base instanceof List || base.getClass().isArray()) {
			// List and array indexes go through toNumber, so "1" and 1.9 both read element 1 and a
			// non-numeric key throws. An index out of range gives null.
			int i = toNumber(key).intValue();
			int size = base instanceof List ? ((List) base).size() : Array.getLength(base);
			if (i < 0 || i >= size)
				return null;
			return base instanceof List ? ((List) base).get(i) : Array.get(base, i);
		}
		String name = key.toString();
		try {
			// Any other base is searched for a JavaBean property with a read method of that name,
			// e.g. key "name" calls getName(). Reflection failures and a missing property both
			// throw.
			PropertyDescriptor[] pds = Introspector.getBeanInfo(base.getClass()).getPropertyDescriptors();
			for (int i = 0; i < pds.length; i++) {
				if (pds[i].getName().equals(name) && pds[i].getReadMethod() != null)
					return pds[i].getReadMethod().invoke(base, new Object[0]);
			}
		} catch (Exception e) {
			throw new ELException("读取属性[" + name + "]出错：" + e);
		}
		throw new ELException("对象[" + base.getClass().getName() + "]没有属性[" + name + "]");
	}
}
