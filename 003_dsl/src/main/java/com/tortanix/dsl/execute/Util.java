/*
 * Helpers for the interpreter: testing a Value for the ARRAY tag, wrapping Java arrays of boxed
 * values as Value arrays tagged by the array's class, and turning a MarkupParser identifier tree
 * into a Path of References. getPath and getRef read the tree's ID, arrayIndex and nested id
 * children.
 */
package com.tortanix.dsl.execute;

import com.tortanix.dsl.MarkupParser;
import com.tortanix.dsl.constructs.Path;
import com.tortanix.dsl.constructs.Reference;
import com.tortanix.dsl.constructs.Type;
import com.tortanix.dsl.constructs.Value;

public class Util {

    public static boolean isArray(Value val) {
        switch (val.getType()) {
            case ARRAY:
                return true;
            default:
                return false;
        }
    }

    /**
     * A null array gives an empty array rather than null; every element gets the tag of the
     * array's class, so Integer[]{1,2} gives two NUMBER values holding Integers, which Executor
     * widens to Double.
     */
    public static <T> Value[] toValueArray(T[] arr) throws Exception {
        if (arr == null) {
            return new Value[0];
        }
        Value[] values = new Value[arr.length];
        for (int i = 0; i < arr.length; i++) {
            Type t = getType(arr.getClass());
            values[i] = new Value<T>(t, arr[i]);
        }
        return values;
    }

    /**
     * Matches on the array class name, so only the boxed arrays listed are accepted; primitive
     * arrays such as int[] throw, and Character arrays map to STRING while their elements stay
     * Character.
     */
    public static Type getType(Class c) throws Exception {
        switch (c.getTypeName()) {
            case "java.lang.String[]":
                return Type.STRING;
            case "java.lang.Boolean[]":
                return Type.BOOLEAN;
            case "java.lang.Character[]":
                return Type.STRING;
            case "java.lang.Integer[]":
            case "java.lang.Long[]":
            case "java.lang.Short[]":
            case "java.lang.Byte[]":
            case "java.lang.Float[]":
            case "java.lang.Double[]":
                return Type.NUMBER;
            default:
                throw new Exception("Unknown type : " + c.getTypeName());
        }
    }

    /**
     * The first Reference comes from ctx's own ID when present, then one more per nested id child,
     * in parse order.
     */
    public static Path getPath(MarkupParser.IdContext ctx) {
        Path path = new Path();
        if(ctx.ID() != null) {
            path.add(getRef(ctx));
        }
        ctx.id().forEach(id -> path.add(getRef(id)));
        return path;
    }

    private static Reference getRef(MarkupParser.IdContext ctx) {
        String key = ctx.ID().getText();
        if (ctx.arrayIndex() != null) {
            // The index must be a NUMBER token that parses as an int; a fraction or too many
            // digits makes parseInt throw NumberFormatException.
            return new Reference(key, Integer.parseInt(ctx.arrayIndex().NUMBER().getText()));
        } else {
            return new Reference(key);
        }
    }

}
