/*
 * Holds script variables in a chain of maps, with each child scope linked to its parent and the
 * root having none. Lookups and updates walk from this scope up to the first scope holding the
 * key, and setField creates new names in the current scope. assign resolves a Path: one reference
 * writes a variable or array slot, while longer paths walk through nested objects to set the last
 * field. getArrayValue reports bad reads on the shared ExceptionErrorUI instead of throwing,
 * building its message with replaceTemplate's JSON-style escaping.
 */
package com.alralia.dsl.execute;

import com.alralia.dsl.ExceptionErrorUI;
import com.alralia.dsl.constructs.LanguageObject;
import com.alralia.dsl.constructs.Path;
import com.alralia.dsl.constructs.Reference;
import com.alralia.dsl.constructs.Type;
import com.alralia.dsl.constructs.Value;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Scope implements Iterable {
    private final Logger logger = LogManager.getLogger(Scope.class);
    /**
     * Bindings of this level only; name serves just as a log label.
     */
    private HashMap<String, Value> fields;
    private Scope parent;

    private String name;

    public Scope() {
        logger.debug("New global scope");
        fields = new HashMap<>();
        name = "parent";
    }

    public Scope(Scope parent) {
        logger.debug("new child scope");
        this.parent = parent;
        fields = new HashMap<>();
        name="child";
    }

    public Scope parent() {
        return parent;
    }

    public Value getField(String key) {
        logger.debug("get " + key + " from " + name);
        // An unbound key yields Value.NULL, but a key bound to null yields null, since containsKey
        // decides.
        Value value = Value.NULL;
        for (Scope sc = this; sc != null; sc = sc.parent) {
            if (sc.fields.containsKey(key)) {
                value = sc.fields.get(key);
                break;
            }
        }
        return value;
    }

    public void setField(String key, Value value) {
        logger.debug("set " + key + " in " + name);
        for (Scope sc = this; sc != null; sc = sc.parent) {
            if (sc.fields.containsKey(key)) {
                sc.fields.put(key, value);
                return;
            }
        }
        // A new name is visible only to this scope and its children.
        fields.put(key, value);
    }

    /**
     * The index is used as given: an out-of-range index throws ArrayIndexOutOfBoundsException, and
     * an unbound key throws IllegalArgumentException.
     */
    public void setArrayValue(String key, int index, Value value) {
        logger.debug("set " + key + "[" + index + "] in " + name);
        for (Scope sc = this; sc != null; sc = sc.parent) {
            if (sc.fields.containsKey(key)) {
                ((Value[]) sc.fields.get(key).getValue())[index] = value;
                return;
            }
        }
        throw new IllegalArgumentException("No array named " + key);
    }

    public void assign(Path path, Value value) throws Exception {
        if (path.size() == 0) {
            throw new Exception("Empty Path Exception");
        }
        if (path.size() == 1) {
            Reference ref = path.get(0);
            if (ref.isArray()) {
                setArrayValue(ref.getKey(), ref.getIndex(), value);
            } else {
                setField(ref.getKey(), value);
            }
            return;
        }

        // If the first reference is unbound anywhere, val stays null and the whole assignment does
        // nothing.
        Reference ref = path.get(0);
        Scope sc = this;
        Value val = null;
        while (sc != null) {
            if (sc.fields.containsKey(ref.getKey())) {
                if (ref.isArray()) {
                    val = ((Value[]) sc.fields.get(ref.getKey()).getValue())[ref.getIndex()];
                } else {
                    val = sc.fields.get(ref.getKey());
                }
                break;
            }
            sc = sc.parent;
        }

        // Middle segments must each be OBJECTs, e.g. a.b.c = v reads a, then b from a, and finally
        // sets c on b.
        for (int i = 1; i < path.size() - 1; i++) {
            if (val != null && val.getType() == Type.OBJECT) {
                val = ((com.alralia.dsl.constructs.Object) val.getValue()).get(path.get(i));
            } else {
                throw new Exception("Not an Object:" + path.get(i-1));
            }
        }

        if (val != null) {
            // The container of the last segment must itself be an OBJECT.
            if (val.getType() != Type.OBJECT) throw new Exception("Not an Object:" + path.get(path.size() - 2));
            ((com.alralia.dsl.constructs.Object) val.getValue()).set(path.get(path.size() - 1), value);
        }
    }

    /**
     * Returns Value.NULL for an unbound key, an out-of-range index or a null array, recording the
     * error on erOb only if no earlier error is flagged.
     */
    public Value getArrayValue(String key, int index,ExceptionErrorUI erOb) {
        logger.debug("get " + key + "[" + index + "] from " + name);
        String reason="Grok_Parse_Failure!!";

        // A static field read at call time; String.valueOf below turns a null into "null".
        String m = LanguageObject.parsedMessage;
        for (Scope sc = this; sc != null; sc = sc.parent) {
            // The escaped payload is rebuilt on each step up the chain, before the key check.
            StringBuilder str= replaceTemplate(new StringBuilder(erOb.getPayload()),0);
            if (sc.fields.containsKey(key)) {
                try {
                    return ((Value[]) sc.fields.get(key).getValue())[index];
                }
                catch (ArrayIndexOutOfBoundsException | NullPointerException ex) {
                        logger.error(ex);
                        // A JSON-like text with reason, matched message and log, whose parts are
                        // escaped so inner quotes become \".
                        String res="{\"reason\":\""+reason+"\"  ,  \"Matched_message\":\""+replaceTemplate(new StringBuilder(String.valueOf(m)),0)+"\"  ,  \"log\":\""+str+"\"}";
                    RuntimeException e = new RuntimeException(res);
                    e.initCause(ex);
                        if(erOb.getErFlag()==0) {
                            erOb.setSaveExc(e);
                            erOb.setErFlag(1);
                        }


                    return Value.NULL;
                }

            }
        }
        return Value.NULL;
    }

    @Override
    public Iterator iterator() {
        // Iterates only this scope's own Map.Entry pairs, not the parents'.
        return fields.entrySet().iterator();
    }

    @Override
    public void forEach(Consumer action) {
        fields.entrySet().forEach(action);
    }

    @Override
    public Spliterator spliterator() {
        return fields.entrySet().spliterator();
    }


    // Escapes backslashes, newlines, tabs, carriage returns and (unless k == 1) quotes for embedding in a JSON string
    public static StringBuilder replaceTemplate(StringBuilder s, int k) {
        // Backslashes are doubled first, so the escapes added below stay single.
        StringBuilder slashReplace = new StringBuilder(Pattern.compile("\\\\").matcher(s).replaceAll("\\\\\\\\"));
        // Each newline becomes the two characters \n.
        StringBuilder nReplace = new StringBuilder(Pattern.compile("\n").matcher(slashReplace).replaceAll("\\\\n"));
        // Tabs become a single space and carriage returns are removed, rather than escaped.
        StringBuilder tReplace = new StringBuilder(Pattern.compile("\t").matcher(nReplace).replaceAll(" "));
        StringBuilder rReplace = new StringBuilder(Pattern.compile("\r").matcher(tReplace).replaceAll(""));
        // Each quote gets a backslash, e.g. a"b becomes a\"b.
        StringBuilder quoteReplace = new StringBuilder(Pattern.compile("\"").matcher(rReplace).replaceAll("\\\\\""));
        // The regex \" matches a plain quote and writes it back unchanged, so k == 1 leaves quotes
        // as they were.
        StringBuilder quoteReplace1 = new StringBuilder(Pattern.compile("\\\"").matcher(rReplace).replaceAll("\""));
        if (k==1) return quoteReplace1;
        return quoteReplace;
    }
}
