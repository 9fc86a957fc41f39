/*
 * One step of a Path: a key, optionally with an array index. Only the two-argument constructor
 * marks it as an array reference. getIndex throws NotAnArrayException for a plain key, and
 * toString prints key[index] or just key.
 */
package com.alralia.dsl.constructs;

public class Reference {

    private String key;
    private int index;
    private boolean isArray;

    public Reference(String key, int index) {
        this.key = key;
        this.index = index;
        isArray = true;
    }

    public Reference(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public int getIndex() throws NotAnArrayException {
        if (isArray)
            return index;
        else
            throw new NotAnArrayException("not an array");
    }

    public boolean isArray() {
        return isArray;
    }

    @Override
    public String toString() {
        if (isArray)
            return key + "[" + index + "]";
        else
            return key;
    }

}
