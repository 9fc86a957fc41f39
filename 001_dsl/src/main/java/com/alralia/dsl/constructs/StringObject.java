/*
 * Wraps a Java string as a script object, storing it under "value" in the inherited map and,
 * through reflection, registering each public method marked with CanRun as a METHOD value keyed by
 * its Java name. The call method looks a name up in that map and runs the stored Method, which
 * invokes the matching reflected method on this instance with the params list spread as its
 * arguments. Each registered method reads the string from "value" and returns a new typed Value.
 */
package com.alralia.dsl.constructs;

import com.alralia.dsl.MarkupParserExecutionVisitor;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

public class StringObject extends Object {

    public StringObject(String s){
        map.put("value",new Value<>(Type.STRING,s));
        // getMethods returns every public method, inherited ones included, but only the annotated
        // ones are registered; equals(Object) is skipped and only the CanRun overload of equals is
        // exposed.
        java.lang.reflect.Method[] methods = StringObject.class.getMethods();

        // Inside the anonymous Method below, this would mean that Method, so the wrapper object is
        // captured through this local.
        StringObject instance = this;

        // expose every @CanRun method as a callable Method value under its own name
        for(int i=0;i<methods.length;i++){
            Annotation ann = methods[i].getAnnotation(CanRun.class);
            if(ann!=null){
                // The loop counter changes, so a fixed copy is what the anonymous class can
                // capture.
                int index=i;
                Method m = new Method(new ArrayList<>(), null) {
                    @Override
                    public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
                        // The params count and types must fit the reflected signature, e.g. subStr
                        // needs exactly two, or invoke throws; exceptions from the method itself
                        // arrive wrapped in InvocationTargetException.
                        return (Value) methods[index].invoke(instance,params.toArray());
                    }
                };
                map.put(methods[i].getName(),new Value<>(Type.METHOD,m));
            }
        }
    }

    public Value call(String method, MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
        // A name bound to no METHOD, such as "value" whose payload is a String, fails with a
        // ClassCastException.
        return ((Method)map.get(method).getValue()).call(visitor, params);
    }

    @CanRun
    public Value<Boolean> startsWith(Value<String> arg){
        return new Value<>(Type.BOOLEAN,((String)map.get("value").getValue()).startsWith(arg.getValue()));
    }

    @CanRun
    public Value<Boolean> endsWith(Value<String> arg){
        return new Value<>(Type.BOOLEAN,((String)map.get("value").getValue()).endsWith(arg.getValue()));
    }

    @CanRun
    public Value<Boolean> contains(Value<String> arg){
        return new Value<>(Type.BOOLEAN,((String)map.get("value").getValue()).contains(arg.getValue()));
    }

    @CanRun
    public Value<Boolean> equals(Value<String> arg){
        return new Value<>(Type.BOOLEAN,((String)map.get("value").getValue()).equals(arg.getValue()));
    }

    @CanRun
    public Value<Integer> indexOf(Value<String> arg){
        // Gives -1 when absent; the payload is an Integer tagged NUMBER, which Executor turns into
        // a Double before arithmetic.
        return new Value<>(Type.NUMBER,((String)map.get("value").getValue()).indexOf(arg.getValue()));
    }

    /**
     * Script numbers arrive as Double, Long or Integer, and intValue truncates them, e.g. 1.9
     * becomes 1. They must satisfy 0 <= start <= end <= length, or substring throws.
     */
    @CanRun
    public Value<String> subStr(Value<Number> start, Value<Number> end){
        return new Value<>(Type.STRING,((String)map.get("value").getValue())
                .substring(start.getValue().intValue(), end.getValue().intValue()));
    }

    @CanRun
    public Value<String> replace(Value<String> target,Value<String> replacement){
        // Replaces every literal occurrence of target; replaceAll below treats its first argument
        // as a regex and $ in the replacement as a group reference.
        return new Value<>(Type.STRING,((String)map.get("value").getValue())
                .replace(target.getValue(),replacement.getValue()));
    }

    @CanRun
    public Value<String> replaceAll(Value<String> regex,Value<String> replacement){
        return new Value<>(Type.STRING,((String)map.get("value").getValue())
                .replaceAll(regex.getValue(),replacement.getValue()));
    }
}
