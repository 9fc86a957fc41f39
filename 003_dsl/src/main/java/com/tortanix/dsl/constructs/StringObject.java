/*
 * Wraps a String under the "value" key and, by reflection, registers each public @CanRun string
 * operation as a METHOD Value named after it; call(name, ...) dispatches to one by name. Each
 * operation reads the wrapped string and returns a new Value.
 */
package com.tortanix.dsl.constructs;

import com.tortanix.dsl.MarkupParserExecutionVisitor;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

public class StringObject extends Object {

    public StringObject(String str) {
        super();
        map.put("value", new Value(Type.STRING, str));

        // expose every @CanRun method as a callable DSL method
        java.lang.reflect.Method[] methods =  StringObject.class.getMethods();
        final StringObject instance = this;
        for(int i=0;i<methods.length;i++){
            Annotation ann = methods[i].getAnnotation(CanRun.class);
            if(ann!=null){
                final int x = i;
                Method m = new Method(new ArrayList<>(), null){
                    @Override
                    public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
                        return (Value) methods[x].invoke(instance, params.toArray());
                    }
                };
                map.put(methods[i].getName(), new Value(Type.METHOD, m));
            }
        }
    }

    /**
     * An unknown name throws NullPointerException, and "value" throws ClassCastException since it
     * holds no Method.
     */
    public Value call(String name, MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
        return ((Method)map.get(name).getValue()).call(visitor,params);
    }

    @CanRun
    public Value<Boolean> startsWith(Value<String> b) {
        return new Value(Type.BOOLEAN, ((String)map.get("value").getValue()).startsWith(b.getValue()));
    }

    @CanRun
    public Value<Boolean> endsWith(Value<String> b) {
        return new Value(Type.BOOLEAN, ((String)map.get("value").getValue()).endsWith(b.getValue()));
    }

    @CanRun
    public Value<Boolean> contains(Value<String> b) {
        return new Value(Type.BOOLEAN, ((String)map.get("value").getValue()).contains(b.getValue()));
    }

    /**
     * Returns -1 when not found; the int result is stored as is.
     */
    @CanRun
    public Value<Integer> indexOf(Value<String> b) {
        return new Value(Type.NUMBER, ((String)map.get("value").getValue()).indexOf(b.getValue()));
    }

    /**
     * The second argument is an end index, not a length: "hello" with 1 and 3 gives "el";
     * fractional numbers are truncated by intValue.
     */
    @CanRun
    public Value<String> subStr(Value<Number> s, Value<Number> l) {
        return new Value(Type.STRING, ((String)map.get("value").getValue())
                .substring(s.getValue().intValue(), l.getValue().intValue()));
    }

    /**
     * Literal replacement of every occurrence: "a.b" with "." and "-" gives "a-b".
     */
    @CanRun
    public Value<String> replace(Value<String> b, Value<String> c) {
        return new Value(Type.STRING, ((String)map.get("value").getValue()).replace(b.getValue(), c.getValue()));
    }

    /**
     * The first argument is a regex and the second a replacement pattern: "a.b" with "." and "-"
     * gives "---".
     */
    @CanRun
    public Value<String> replaceAll(Value<String> b, Value<String> c) {
        return new Value(Type.STRING, ((String)map.get("value").getValue()).replaceAll(b.getValue(), c.getValue()));
    }


}
