/*
 * Wraps a Double under the "value" key and, by reflection, stores each public @CanRun method under
 * its Java name as a METHOD Value invoking it on this instance; the class declares none itself.
 */
package com.tortanix.dsl.constructs;

import com.tortanix.dsl.MarkupParserExecutionVisitor;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

public class NumberObject extends Object{

    public static final double threshold = 1e-6;

    public NumberObject(Double number) {
        super();
        map.put("value", new Value(Type.NUMBER, number));

        java.lang.reflect.Method[] methods =  NumberObject.class.getMethods();
        final NumberObject instance = this;
        for(int i=0;i<methods.length;i++){
            Annotation ann = methods[i].getAnnotation(CanRun.class);
            if(ann!=null){
                final int x = i;
                Method m = new Method(new ArrayList<>(), null){
                    @Override
                    public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
                        // Every DSL argument is passed to invoke, so the count must match the Java
                        // parameter count.
                        return (Value) methods[x].invoke(instance, params.toArray());
                    }
                };
                map.put(methods[i].getName(), new Value(Type.METHOD, m));
            }
        }


    }
}
