/*
 * Checked exception that only passes its message to Exception.
 */
package com.tortanix.dsl.constructs;

public class CastException extends Exception {
    public CastException(String s) {
        super(s);
    }
}
