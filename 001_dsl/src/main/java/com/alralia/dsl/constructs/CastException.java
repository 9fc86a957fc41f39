/*
 * Checked exception carrying only a message that describes a failed cast.
 */
package com.alralia.dsl.constructs;

public class CastException extends Exception {

    public CastException(String s) {
        super(s);
    }
}
