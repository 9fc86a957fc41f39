/*
 * Dotted access path made of References. resolve looks up the first reference in the Scope, as a
 * field or an array element, then applies each later reference to the previous value's object;
 * exists reports whether resolve completes without any exception.
 */
package com.tortanix.dsl.constructs;

import com.tortanix.dsl.execute.Scope;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Path {
    private ArrayList<Reference> nodeList;

    final Logger logger = LogManager.getLogger(Path.class);

    public Path() {
        nodeList = new ArrayList<>();
    }

    public boolean exists(Scope scope) {
        try {
            resolve(scope);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Value resolve(Scope scope) throws Exception {

        logger.debug(nodeList);
        // An empty path throws here, so exists returns false for it.
        Reference ref = nodeList.get(0);
        Value val = null;
        if(ref.isArray()){
            val = scope.getArrayValue(ref.getKey(), ref.getIndex());
        }else {
            val = scope.getField(ref.getKey());
        }
        // E.g. a.b[2]: field a from the scope, then element 2 of array b inside a's object.
        for(int i=1;i<nodeList.size();i++){
            val = val.getValueObject().get(nodeList.get(i));
        }
        return val;

    }

    public Path add(Reference ref) {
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

    /**
     * E.g. "->a->b[2]".
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        nodeList.forEach(ref->str.append("->" + ref));
        return str.toString();
    }


}
