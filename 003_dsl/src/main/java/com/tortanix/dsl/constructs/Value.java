/*
 * Pairs a DSL runtime payload with its Type tag and converts it for output: to a wrapper object
 * via getValueObject, to display text via toStringValue and to JSON via toJson. The tag decides
 * how the untyped payload is cast, so the payload must match it (String for STRING, Number for
 * NUMBER, Value[] for ARRAY, Boolean for BOOLEAN). Value.NULL is one shared instance tagged NULL
 * with no payload.
 */
package com.tortanix.dsl.constructs;

import java.util.Arrays;

public class Value<T> {

    private Type type;
    private T value;

    public static final Value NULL = new Value(); // set in scope when value is not found for variable in scope stack

    public Value(Type type, T value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Used only for NULL; the payload stays null, so getValue on NULL returns null.
     */
    private Value() {
        this.type = Type.NULL;
    }

    public Type getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    /**
     * Wraps the payload in the DSL object that matches its tag; OBJECT and METHOD payloads come
     * back as they are, NULL gives Java null, and any other tag raises CastException.
     */
    public Object getValueObject() throws CastException {
        if (type == Type.STRING) {
            return new StringObject((String) value);
        } else if (type == Type.NUMBER) {
            return new NumberObject(((Number) value).doubleValue());
        } else if (type == Type.OBJECT) {
            return (Object) value;
        } else if (type == Type.ARRAY) {
            return new ArrayObject((Value[]) value);
        } else if (type == Type.METHOD) {
            return (Method) value;
        } else if (type == Type.NULL) {
            return null;
        } else if (type == Type.BOOLEAN) {
            return new BooleanObject((Boolean) value);
        }
        throw new CastException("cannot convert to object: " + value);
    }

    @Override
    public boolean equals(java.lang.Object obj) {
        if (this == obj) {
            return true;
        } else {
            if (obj instanceof Value) {
                Value v = (Value) obj;
                // Equal only when tags match and payloads are equal by their own equals, so Long 2
                // and Double 2.0 differ here even though both are NUMBER.
                return type == v.type && value.equals(v.getValue());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Value{" +
                "type=" + type +
                ", value=" + value +
                '}';
    }

    public String toStringValue() {
        if (type == Type.NUMBER) {
            double d = ((Number) value).doubleValue();
            // A fraction not above NumberObject.threshold is dropped by casting to long, so Double
            // 7.0 prints as 7; Infinity and NaN skip the cast and print as Java writes them.
            return !Double.isFinite(d) || (d - Math.floor(d)) > NumberObject.threshold ? value + "" : (long) d + "";
        } else {
            return value + "";
        }
    }

    /**
     * Serializes recursively: objects use their own toJson, strings are quoted and escaped, and
     * numbers and booleans reuse toStringValue.
     */
    public String toJson() {
        switch (type) {
            case OBJECT:
                return ((Object) value).toJson();
            case STRING:
                // Backslashes, double quotes and line breaks are escaped, so a"b is written as "a\"b".
                return '"' + toStringValue().replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + '"';
            case NUMBER:
                return toStringValue();
            case BOOLEAN:
                return toStringValue();
            case NULL:
                return "null";
            case ARRAY:
                // Elements are serialized one by one and joined with commas; an empty array
                // reduces to nothing and gives [].
                return '[' + Arrays.asList((Value[]) value).stream().map(value -> value.toJson()).reduce((str, str1) -> str + "," + str1).orElse("") + ']';
            // A METHOD tag, or any tag not listed, yields an empty string.
            default:
                return "";
        }
    }

}
