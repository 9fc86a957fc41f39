/*
 * Pairs a Type tag with a raw Java payload, the unit passed between scopes, the executor and
 * built-in objects; both fields are set only at construction. getValueObject wraps a payload in
 * its script object so that methods can be called on it, while toStringValue and toJson render it
 * as text. Value.NULL is the shared instance for absent values.
 */
package com.alralia.dsl.constructs;

import com.alralia.dsl.ExceptionErrorUI;

import java.util.Arrays;

import static com.alralia.dsl.constructs.Type.*;

public class Value<T> {

    private Type type;
    private T value;
    /**
     * Shared instance with type NULL and a null payload; Scope lookups return it for unbound
     * names.
     */
    public static final Value NULL = new Value();

    public Value(Type type,T value){
        this.type=type;
        this.value=value;
    }

    /**
     * Private, so only NULL is built this way and its payload stays null.
     */
    private Value(){
        this.type=Type.NULL;
    }

    public Type getType() {
        return type;
    }

    public T getValue(){
        return value;
    }

    /**
     * The final branch is reached only when the type is none of the seven enum constants, that is
     * null; it then records the error on erOb only if no earlier error is flagged, and returns
     * null rather than throwing.
     */
    public Object getValueObject(ExceptionErrorUI erOb) throws CastException {
        if(type==STRING){
            return new StringObject((String) value);
        }

        else if(type == NUMBER){
            return new NumberObject(((Number) value).doubleValue());
        }

        else if(type == OBJECT){
            return (com.alralia.dsl.constructs.Object)value;

        }

        else if(type == ARRAY){
            return new ArrayObject((Value[]) value);
        }
        else if(type == METHOD){
            return (Method) value;
                }
        else if(type == Type.NULL){
            return null;
        }
        else if(type == BOOLEAN){
            return new BooleanObject((Boolean) value);
        }
        else {
            Exception e= new CastException("cannot convert to object: "+value+" for log--: "+erOb.getPayload());
            if(erOb.getErFlag()==0) {
                erOb.setSaveExc(e);
                erOb.setErFlag(1);
            }
            return null;
        }
    }

    @Override
    public boolean equals(java.lang.Object obj) {
        if (this == obj) return true;

        if (obj instanceof Value) {
            Value other = (Value) obj;

            // An array whose first element has a null payload equals any Value with a null
            // payload, e.g. an array holding one null STRING equals Value.NULL.
            if (type == ARRAY && ((Value[]) this.getValue()).length > 0){
                Value[] vArray = (Value[]) this.getValue();
                Value vv = vArray[0];
                java.lang.Object vvVal = vv.getValue();
                java.lang.Object obVal = other.getValue();

                if ((vvVal==null) && (obVal==null))
                    return true;
            }

            // Type and payload must both match, so Long 3 and Double 3.0 differ, which is why
            // Executor converts numbers first.
            return type == other.type &&
            (value.equals(other.getValue()));
        }else {
            return false;
        }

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
    /**
     * A finite number whose fraction is at most NumberObject.threshold prints as its floor cast to
     * long, so 3.0 prints as 3 for any threshold of zero or more.
     */
    public String toStringValue(){
        if(type==NUMBER){
            double d = ((Number) value).doubleValue();
            return !Double.isFinite(d)||d-Math.floor(d)>NumberObject.threshold? value+"":(long) d+"";
        }
            // Other types use string concatenation, so a null payload prints as "null".
            return value+"";

    }

    public String toJson() {
        switch (type) {
            case OBJECT: return ((com.alralia.dsl.constructs.Object)value).toJson();
            // Backslashes, double quotes and line breaks are escaped, e.g. a"b is written as "a\"b".
            case STRING: return "\"" + toStringValue().replace("\\","\\\\").replace("\"","\\\"")
                    .replace("\n","\\n").replace("\r","\\r").replace("\t","\\t") + "\"";
            // Numbers and booleans are written unquoted, with whole numbers lacking a decimal
            // part.
            case NUMBER: return toStringValue();
            case BOOLEAN: return toStringValue();
            case NULL: return "null";
            // Elements are joined with commas, and an empty array gives "[]".
            case ARRAY: return "[" +
                    Arrays.asList((Value[]) value).stream()
                    .map(value -> value.toJson())
                    .reduce((str, str1) -> str + "," + str1)
                    .orElse("") + "]";
            // Only METHOD reaches this branch and renders as an empty string.
            default: return "";
        }
    }
}
