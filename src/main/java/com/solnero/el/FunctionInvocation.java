/*
 * Call node that looks up a method through the FunctionMapper at each evaluation. It evaluates the
 * arguments left to right, coerces each to the matching parameter type and invokes the method by
 * reflection.
 */
package com.solnero.el;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * 函数调用：name(args) 或 prefix:name(args)。
 * 计算时向FunctionMapper取方法，参数转换为方法的参数类型；
 * 静态方法直接调用，实例方法在FunctionMapper上调用。
 */
public class FunctionInvocation extends Expression {
	private String prefix;
	private String localName;
	private List argumentList;

	public FunctionInvocation(String prefix, String localName, List argumentList) {
		this.prefix = prefix;
		this.localName = localName;
		this.argumentList = argumentList;
	}

	public String getFunctionName() {
		// The prefix is "" for a plain call, giving f; a prefixed call gives p:f.
		return prefix.length() == 0 ? localName : prefix + ":" + localName;
	}

	public List getArgumentList() {
		return argumentList;
	}

	public Object evaluate(VariableResolver resolver, FunctionMapper mapper) throws ELException {
		Method method = mapper == null ? null : mapper.resolveFunction(prefix, localName);
		if (method == null)
			throw new ELException("未定义的函数[" + getFunctionName() + "]");
		Class[] types = method.getParameterTypes();
		// There is no overloading or varargs: the argument count must equal the parameter count
		// exactly, and this is checked before any argument is evaluated.
		if (types.length != argumentList.size())
			throw new ELException("函数[" + getFunctionName() + "]需要" + types.length + "个参数");
		Object[] args = new Object[types.length];
		for (int i = 0; i < args.length; i++) {
			Object value = ((Expression) argumentList.get(i)).evaluate(resolver, mapper);
			args[i] = Coercions.coerce(value, types[i]);
		}
		try {
			// A non-static method is invoked on the mapper object itself, so it is only usable
			// when declared on the mapper's own class or a supertype.
			return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : mapper, args);
		} catch (InvocationTargetException e) {
			// An ELException thrown inside the function passes through unwrapped; any other
			// exception is wrapped with the function name.
			if (e.getTargetException() instanceof ELException)
				throw (ELException) e.getTargetException();
			throw new ELException("调用函数[" + getFunctionName() + "]出错：" + e.getTargetException());
		} catch (IllegalAccessException e) {
			throw new ELException("无法调用函数[" + getFunctionName() + "]");
		}
	}
}
