/*
 * Wraps a DSL array so scripts can treat it as an object. The array is stored under "value". Each
 * public method marked @CanRun is exposed under its Java name as a Method whose call forwards to
 * that method by reflection. length reports the element count as a NUMBER.
 */
package com.alralia.dsl.constructs;

import com.alralia.dsl.MarkupParserExecutionVisitor;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

public class ArrayObject extends Object {

	public ArrayObject(Value[] arr) {
		super();
		map.put("value", new Value<>(Type.ARRAY, arr));
		java.lang.reflect.Method[] methods = ArrayObject.class.getMethods();
		ArrayObject instance = this;
		for (int i = 0 ; i < methods.length ; i++) {
			Annotation ann = methods[i].getAnnotation(CanRun.class);
			if (ann == null) continue;
			int methodIndex = i;
			Method m = new Method(new ArrayList<>(), null) {
				@Override
				public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws java.lang.Exception {
					// A method without parameters is invoked with no arguments, so any arguments
					// the script passes are ignored.
					if (methods[methodIndex].getParameterCount() > 0)
						return (Value) methods[methodIndex].invoke(instance, params.toArray());
					else
						return (Value) methods[methodIndex].invoke(instance);
				}
			};
			map.put(methods[i].getName(), new Value<>(Type.METHOD, m));
		}
	}
	
	@CanRun
	public Value<Double> length() {
		return new Value<>(Type.NUMBER, (double) ((java.lang.Object[])map.get("value").getValue()).length);
	}

	@Override
	public String toJson() {
		return "";
	}
}
