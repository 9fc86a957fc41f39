/*
 * Wraps a boolean for the DSL and stores it under "value" in the inherited map. The constructor
 * also scans the class's public methods by reflection. It registers each method annotated with
 * @CanRun as a callable METHOD entry under its Java name.
 */
package com.alralia.dsl.constructs;

import com.alralia.dsl.MarkupParserExecutionVisitor;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

public class BooleanObject extends Object {

    public BooleanObject(boolean bool) {
        super();
        map.put("value", new Value<>(Type.BOOLEAN, bool));
        java.lang.reflect.Method[] methods = BooleanObject.class.getMethods();
        BooleanObject instance = this;
        for (int i = 0 ; i < methods.length ; i++) {
            Annotation ann = methods[i].getAnnotation(CanRun.class);
            if (ann == null) continue;
            int methodIndex = i;
            Method m = new Method(new ArrayList<>(), null) {
                @Override
                public Value call(MarkupParserExecutionVisitor visitor, List<Value> params) throws Exception {
                    // All script arguments go straight to invoke, so their count must match the
                    // reflected method's parameter count.
                    return (Value) methods[methodIndex].invoke(instance, params.toArray());
                }
            };
            map.put(methods[i].getName(), new Value<>(Type.METHOD, m));
        }
    }


}
