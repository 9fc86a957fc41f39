/*
 * A chain of References that names a value reachable from a scope, such as a->b[2]->c. resolve
 * reads the first reference from the Scope, as a field or an array element. It then looks up each
 * later reference in the object held by the previous value. exists runs resolve and turns any
 * failure into false after recording it in erOb.
 */
package com.alralia.dsl.constructs;

import com.alralia.dsl.ExceptionErrorUI;
import com.alralia.dsl.execute.Scope;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Path {

    /**
     * Error holder used by resolve and exists. The no-argument constructor leaves it null.
     */
    ExceptionErrorUI erOb;
    private ArrayList<Reference> nodeList;
    private final Logger logger = LogManager.getLogger(Path.class);

    public Path() {
        this.nodeList = new ArrayList<>();
    }

    public Path(ExceptionErrorUI erOb) {
        this.erOb = erOb;
        this.nodeList = new ArrayList<>();
    }

    public boolean exists(Scope scope) {
        try {
            resolve(scope);
        } catch (Exception e) {
            e.printStackTrace();
            RuntimeException ex = new RuntimeException("Exception occured for log--: " + erOb.getPayload());
            ex.initCause(e);
            if (erOb.getErFlag() == 0) {
                erOb.setSaveExc(ex);
                erOb.setErFlag(1);
            }
            return false;
        }
        return true;
    }

    public Value resolve(Scope scope) throws Exception {
        Value val;
        logger.debug(nodeList);
        // An empty path throws here because there is no first reference.
        Reference ref = nodeList.get(0);
        if (ref.isArray()) {
            val = scope.getArrayValue(ref.getKey(), ref.getIndex(), erOb);
        } else {
            val = scope.getField(ref.getKey());
        }

        // Only arrays reached after the first step are turned into strings. An array in the first
        // reference's field is returned unchanged.
        for (int i = 1 ; i < nodeList.size() ; i++) {
            // Each step looks the next reference up in the map of the object that the previous
            // value holds.
            val = ((Object) val.getValueObject(erOb)).get(nodeList.get(i));
            //conversion of array to string
            if (val.getType() == Type.ARRAY) {
                // Removes two characters from each end of the array's JSON text, so a later step
                // sees a STRING, not an ARRAY. An empty array gives an empty string.
                String json = val.toJson();
                // For JSON text ["x","y"], this gives x","y.
                val = new Value<String>(Type.STRING, ((Value[]) val.getValue()).length == 0 ? "" : json.substring(2, json.length() - 2));

            }
        }
        return val;
    }

    public Path add(Reference ref) {
        // Returns this so that calls can be chained.
        nodeList.add(ref);
        return this;
    }

    public Path add(String key) {
        nodeList.add(new Reference(key));
        return this;
    }

    public Reference get(int i) {
        return nodeList.get(i);
    }

    public int size() {
        return nodeList.size();
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Prefixes each reference with "->", for example ->a->b[2].
        nodeList.forEach(ref -> str.append("->" + ref));
        return str.toString();
    }

}
