/*
 * Thrown by Reference.getIndex when the reference carries no index.
 */
package com.tortanix.dsl.constructs;

public class NotAnArrayException extends Exception {
    public NotAnArrayException(String message) {
        super(message);
    }

}
