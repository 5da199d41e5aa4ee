/*
 * Resolves a prefix and local name to a Method; Parser passes "" as the prefix for calls written
 * without one.
 */
package com.solnero.el;

import java.lang.reflect.Method;

/**
 * 函数映射：按前缀和函数名找到要调用的方法，找不到时返回null。
 */
public interface FunctionMapper {

	public Method resolveFunction(String prefix, String localName);
}
