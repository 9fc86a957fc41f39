/*
 * Checked exception raised when a plain, non-indexed Reference is asked for an index.
 */
package com.alralia.dsl.constructs;

public class NotAnArrayException extends Exception {

	public NotAnArrayException(String message) {
		super(message);
	}

}
