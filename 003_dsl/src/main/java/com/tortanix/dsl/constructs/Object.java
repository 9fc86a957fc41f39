/*
 * Base DSL object: a map from names to Values, read and written through References that may index
 * into an array stored under a key. Iteration yields Map.Entry items, and toJson renders kept
 * entries as a JSON-like string. Wrapper subclasses fill the map in their constructors.
 */
package com.tortanix.dsl.constructs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.Consumer;

public class Object implements Iterable{

    protected HashMap<String, Value> map;

    public Object() {
        map = new HashMap<>();
    }

    /**
     * Keeps the given map itself, so later changes through either side are shared.
     */
    public Object(HashMap<String, Value> map) {
        this.map = map;
    }

    /**
     * An array reference indexes the Value[] stored under its key; a missing key throws
     * NullPointerException and a bad index ArrayIndexOutOfBoundsException.
     */
    public Value get(Reference ref) throws NotAnArrayException {
        if(ref.isArray()){
            return ((Value[]) map.get(ref.getKey()).getValue())[ref.getIndex()];
        }else{
            return map.get(ref.getKey());
        }
    }

    /**
     * An array reference replaces one element inside the existing array; a plain reference adds or
     * overwrites the key.
     */
    public void set(Reference ref, Value value) throws NotAnArrayException {
        if(ref.isArray()){
            ((Value[]) map.get(ref.getKey()).getValue())[ref.getIndex()] = value;
        }else{
            map.put(ref.getKey(), value);
        }
    }

    @Override
    public Iterator iterator() {
        return map.entrySet().iterator();
    }

    @Override
    public void forEach(Consumer action) {
        map.entrySet().forEach(action);
    }

    @Override
    public Spliterator spliterator() {
        return map.entrySet().spliterator();
    }

    @Override
    public String toString() {
        return "Object{" +
                "map=" + map +
                '}';
    }
    /**
     * Skips entries whose JSON is null or "null". A separator follows each kept entry that has
     * entries after it, and a trailing one is trimmed.
     */
    public String toJson(){
        StringBuilder str = new StringBuilder("{");
        Iterator itr = map.entrySet().iterator();
        String st="";
        while(itr.hasNext()){
            Map.Entry<String,Value> entry = (Map.Entry<String,Value>)itr.next();
            if(!entry.getValue().toJson().equals("null")&&!entry.getValue().toJson().equals("\"null\"")) {
                str.append("\"" + entry.getKey() + "\":" + entry.getValue().toJson());
                if (itr.hasNext()) {
                    str.append(",");
                }
            }
        }
        // If the last entry visited is dropped, the comma after the previous kept entry remains
        // and is trimmed here; the builder always holds at least the opening brace.
        try{
            st = str.toString();
            int l = st.length();
            if(st.charAt(l-1)==',') st = st.substring(0,st.length()-1);
        }catch (Exception ex){ex.printStackTrace();}
        st += "}";
        return st;
    }
}
