/*
 * Base type for DSL values with named members: a HashMap from member name to Value, which
 * subclasses fill with data and callable methods. get and set take a Reference, which is either a
 * plain key or a key plus an index into an array stored under that key. Iteration walks the map's
 * entries. Both toJson variants write the entries as one JSON object and skip values whose JSON
 * reads as null.
 */
package com.alralia.dsl.constructs;

import com.alralia.dsl.ExceptionErrorUI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.Consumer;

public class Object implements Iterable {

    /**
     * The member table, shared with subclasses. The map given to the second constructor is kept as
     * is, not copied.
     */
    protected HashMap<String, Value> map;

    public Object() {
        this.map = new HashMap<>();
    }

    public Object(HashMap<String, Value> map) {
        this.map = map;
    }

    public Value get(Reference ref) throws NotAnArrayException {
        if (ref.isArray()) {
            // An indexed reference needs a Value[] stored under the key. A missing key, another
            // type or an out-of-range index throws.
            return ((Value[]) map.get(ref.getKey()).getValue())[ref.getIndex()];
        } else {
            return map.get(ref.getKey());
        }
    }

    public void set(Reference ref, Value value) throws NotAnArrayException {
        // Indexed writes replace one element in place and never grow the array. Plain writes add
        // or replace the key.
        if (ref.isArray()) {
            ((Value[]) map.get(ref.getKey()).getValue())[ref.getIndex()] = value;
        } else {
            map.put(ref.getKey(), value);
        }
    }

    @Override
    public Iterator iterator() {
        // Yields Map.Entry objects rather than Values, in HashMap order.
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

    public String toJson(ExceptionErrorUI erOb) {
        StringBuilder str = new StringBuilder("{");
        Iterator itr = map.entrySet().iterator();
        String st = "";
        while (itr.hasNext()) {
            Map.Entry<String, Value> entry = (Map.Entry<String, Value>) itr.next();
            // Skips entries whose JSON is null, "null" or an empty string.
            if (!entry.getValue().toJson().equals("null") && !entry.getValue().toJson().equals("\"null\"") &&  !entry.getValue().toJson().equals("\"\"")) {
                str.append("\"" + entry.getKey() + "\":" + entry.getValue().toJson());
                // A comma can be left after the last kept entry when later entries are skipped.
                // For example, a=1 followed by a skipped b gives {"a":1, and the trim below makes
                // it {"a":1}.
                if (itr.hasNext()) str.append(",");
            }
        }

        try {
            st = str.toString();
            int l = st.length();
            // An empty map leaves just "{", so the result is {}.
            if (st.charAt(l - 1) == ',') {
                st = st.substring(0, st.length() - 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            RuntimeException e = new RuntimeException("Exception occured for log--: " + erOb.getPayload());
            e.initCause(ex);
            // Only the first error is recorded in erOb.
            if (erOb.getErFlag() == 0) {
                erOb.setSaveExc(e);
                erOb.setErFlag(1);
            }
        }
        st = st + "}";
        return st;
    }

    public HashMap<String, Value> getObjectMap() {
        return map;
    }

    /**
     * Same as the erOb version, except that empty-string values are kept and errors are only
     * printed.
     */
    public String toJson() {
        StringBuilder str = new StringBuilder("{");
        Iterator itr = map.entrySet().iterator();
        String st = "";
        while (itr.hasNext()) {
            Map.Entry<String, Value> entry = (Map.Entry<String, Value>) itr.next();
            if (!entry.getValue().toJson().equals("null") && !entry.getValue().toJson().equals("\"null\"")) {
                str.append("\"" + entry.getKey() + "\":" + entry.getValue().toJson());
                // A comma follows a kept entry whenever more entries remain; a trailing one is
                // trimmed below.
                if (itr.hasNext()) str.append(",");
            }
        }

        try {
            st = str.toString();
            int l = st.length();
            if (st.charAt(l - 1) == ',') {
                st = st.substring(0, st.length() - 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        st = st + "}";
        return st;
    }

}
