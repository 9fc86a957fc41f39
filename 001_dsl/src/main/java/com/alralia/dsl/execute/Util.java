/*
 * Static helpers that link Java data and parse trees to the script's values. isArray checks a
 * Value's tag, and toValueArray wraps each element of a boxed Java array in a Value tagged by
 * getType from the array's runtime class. getPath turns an identifier parse context into a Path
 * with one Reference per identifier, indexed when it carries a literal array index.
 */
package com.alralia.dsl.execute;

import com.alralia.dsl.ExceptionErrorUI;
import com.alralia.dsl.MarkupParser;
import com.alralia.dsl.constructs.Path;
import com.alralia.dsl.constructs.Reference;
import com.alralia.dsl.constructs.Type;
import com.alralia.dsl.constructs.Value;

import static com.alralia.dsl.constructs.Type.*;

public class Util {
    public static boolean isArray(Value val) {
        switch (val.getType()) {
            case ARRAY:
                return true;
            default:
                return false;
        }
    }

    public static <T> Value[] toValueArray(T[] arr) throws Exception {
        // A null array gives an empty result rather than an error.
        if (arr == null) return new Value[0];
        Value[] values = new Value[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // The tag comes from the array's runtime class, so an empty array of an unsupported
            // type returns without throwing, while a non-empty Object[] throws.
            Type t = getType(arr.getClass());
            values[i] = new Value(t, arr[i]);
        }
        return values;
    }

    public static Type getType(Class c) throws Exception {
        // Character[] is tagged STRING even though its elements stay Character payloads.
        switch (c.getTypeName()) {
            case "java.lang.Integer[]":
            case "java.lang.Long[]":
            case "java.lang.Short[]":
            case "java.lang.Byte[]":
            case "java.lang.Float[]":
            case "java.lang.Double[]":
                return NUMBER;
            case "java.lang.Character[]":
            case "java.lang.String[]":
                return STRING;
            case "java.lang.Boolean[]":
                return BOOLEAN;
            default:
                throw new Exception("Unknown type : " + c.getTypeName());
        }
    }

    public static Path getPath(MarkupParser.IdContext ctx, ExceptionErrorUI erOb) {
        Path path = new Path(erOb);
        // The context's own identifier comes first, followed by each nested id child in order.
        if (ctx.ID() != null)
            path.add(getRef(ctx));
        ctx.id().forEach(id -> path.add(getRef(id)));
        return path;
    }

    private static Reference getRef(MarkupParser.IdContext ctx) {
        String key = ctx.ID().getText();
        if (ctx.arrayIndex() != null)
            return new Reference(key, Integer.parseInt(ctx.arrayIndex().NUMBER().getText()));
        return new Reference(key);
    }

}
