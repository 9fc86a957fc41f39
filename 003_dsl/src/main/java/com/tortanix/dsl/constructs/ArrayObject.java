/*
 * Wraps a Value array under the "value" key and, by reflection, stores each public @CanRun method
 * under its Java name as a METHOD Value that invokes it on this instance.
 */
package com.tortanix.dsl.constructs;

import com.tortanix.dsl.MarkupParserExecutionVisitor;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

public class ArrayObject extends Object{

    public ArrayObject(Value[] arr) {
        super();
        map.put("value", new Value(Type.ARRAY, arr));

        // expose every @CanRun method as a callable DSL method
        java.lang.reflect.Method[] methods =  ArrayObject.class.getMethods();
        // Needed because this inside the anonymous Method means the Method; x captures the loop
        // index, which is not effectively final.
        final ArrayObject instance = this;
        for(int i=0;i<methods.length;i++){
            Annotation ann = methods[i].getAnnotation(CanRun.class);
            if(ann!=null){
                final int x = i;
                Method m = new Method(new ArrayList<>(), null){
                    @Override
                    public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
                        // Methods with no Java parameters are invoked with no arguments, so extra
                        // DSL arguments are ignored; others receive all arguments.
                        if(methods[x].getParameterCount()>0){
                            return (Value) methods[x].invoke(instance, params.toArray());
                        }
                        return (Value) methods[x].invoke(instance);
                    }
                };
                map.put(methods[i].getName(), new Value(Type.METHOD, m));
            }
        }

    }

    /**
     * Array size as a double, e.g. three elements give 3.0.
     */
    @CanRun
    public Value<Double> length(){
        return new Value(Type.NUMBER,(double)((java.lang.Object[])map.get("value").getValue()).length);
    }

    @Override
    public String toJson(){
        String result = "";
        return result;
    }
}
