/*
 * Holds variables for one level of a chain of nested scopes, each linked to its parent up to a
 * global scope with none. Reads walk from this level outward and stop at the nearest level that
 * has the name; writes update that nearest level or, if no level has it, define the name here.
 * assign resolves paths with several parts by finding the root the same way and then stepping
 * through object members. Iteration covers only this level's own entries.
 */
package com.tortanix.dsl.execute;

import com.tortanix.dsl.constructs.Path;
import com.tortanix.dsl.constructs.Reference;
import com.tortanix.dsl.constructs.Type;
import com.tortanix.dsl.constructs.Value;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Scope implements Iterable {

    final Logger logger = LogManager.getLogger(Executor.class);

    /**
     * Names to values for this level only; a name here shadows the same name in any parent.
     */
    private HashMap<String, Value> fields;
    private Scope parent;
    /**
     * Appears only in debug log lines.
     */
    private String name;

    public Scope() {
        logger.debug("New global scope");
        fields = new HashMap<>();
        name = "parent";
    }

    public Scope(Scope parent) {
        logger.debug("new child scope");
        this.parent = parent;
        this.fields = new HashMap<>();
        name = "child";
    }

    public Scope parent() {
        return this.parent;
    }

    /**
     * An unknown name gives the shared Value.NULL rather than null.
     */
    public Value getField(String key) {
        logger.debug("get "+key +" from " + name);
        Value value = Value.NULL;
        Scope sc = this;
        while (sc != null) {
            // containsKey, not a null check on get, so a name stored with a null value still ends
            // the search at this level.
            if (sc.fields.containsKey(key)) {
                value = sc.fields.get(key);
                break;
            }
            sc = sc.parent;
        }
        return value;
    }

    /**
     * A new name lands in this level and is not visible from the parent, while setting a name an
     * outer level already has changes it there for every child.
     */
    public void setField(String key, Value value) {
        logger.debug("set " + key+" in " +name);
        Scope sc = this;
        while (sc != null) {
            if (sc.fields.containsKey(key)) {
                sc.fields.put(key,value);
                return;
            }
            sc = sc.parent;
        }
        fields.put(key,value);
    }


    public void setArrayValue(String key, int index, Value value) {
        logger.debug("set " + key+"["+index+ "] in " +name);
        Scope sc = this;
        while (sc != null) {
            if (sc.fields.containsKey(key)) {
                ((Value[])sc.fields.get(key).getValue())[index]=value;
                return;
            }
            sc = sc.parent;
        }
        throw new IllegalArgumentException("No array named " + key);
    }

    /**
     * For a.b.c = v, finds a through the scope chain, steps to member b, and sets member c of that
     * object to v; a single-part path is a plain or indexed variable write.
     */
    public void assign(Path path, Value value) throws Exception {
        if(path.size()==0){
            throw new Exception("Empty Path Exception");
        }else if(path.size()==1){
            Reference ref = path.get(0);
            if(ref.isArray()){
                setArrayValue(ref.getKey(),ref.getIndex(),value);
            }else{
                setField(ref.getKey(),value);
            }
        }else {
            Reference ref = path.get(0);
            Scope sc = this;
            Value val = null;
            while (sc != null) {
                if (sc.fields.containsKey(ref.getKey())) {
                    if(ref.isArray()){
                       // An indexed root such as a[2].b starts from element 2 of array a.
                       val = ((Value[])sc.fields.get(ref.getKey()).getValue())[ref.getIndex()];
                    }else{
                       val = sc.fields.get(ref.getKey());
                    }
                    break;
                }
                sc = sc.parent;
            }

            // Walks only the middle parts, each requiring an OBJECT; the last part is set, not
            // read.
            for(int i = 1; i < path.size()-1; i++){
                if(val!=null && val.getType()==Type.OBJECT){
                    val = ((com.tortanix.dsl.constructs.Object)val.getValue()).get(path.get(i));
                }else{
                    throw new Exception("Not an Object:"+path.get(i-1));
                }
            }
            if(val!=null) {
                if (val.getType() != Type.OBJECT) throw new Exception("Not an Object:" + path.get(path.size() - 2));
                ((com.tortanix.dsl.constructs.Object) val.getValue()).set(path.get(path.size() - 1), value);
            }
        }
    }

    /**
     * Unlike setArrayValue, a bad index or a field with no array payload is logged and yields
     * Value.NULL instead of throwing.
     */
    public Value getArrayValue(String key, int index) {
        logger.debug("get "+key +"["+index+"] from " + name);
        Scope sc = this;
        while (sc != null) {
            if (sc.fields.containsKey(key)) {
                try {
                    return ((Value[]) sc.fields.get(key).getValue())[index];
                } catch (ArrayIndexOutOfBoundsException | NullPointerException ex ) {
                    logger.error(ex);
                    return Value.NULL;
                }
            }
            sc = sc.parent;
        }
        return Value.NULL;
    }

    /**
     * Iterates this level's Map.Entry pairs only; parent levels are not included.
     */
    @Override
    public Iterator iterator() {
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
}
