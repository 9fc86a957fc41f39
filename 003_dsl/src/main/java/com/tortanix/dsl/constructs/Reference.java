/*
 * One path step: a key, plus an index when built with two arguments.
 */
package com.tortanix.dsl.constructs;

public class Reference {
    private String key;
    private int index;
    private boolean isArray;

    public Reference(String key, int index) {
        this.key = key;
        this.index = index;
        this.isArray = true;
    }

    /**
     * Leaves isArray false and index 0, so getIndex throws for this form.
     */
    public Reference(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public int getIndex() throws NotAnArrayException {
        if(isArray) return index;
        throw new NotAnArrayException("not an array");
    }

    public boolean isArray() {
        return isArray;
    }

    /**
     * Renders b[2] or b.
     */
    @Override
    public String toString() {
        if(isArray) return key + "[" + index +"]";
        return key;
    }
}
