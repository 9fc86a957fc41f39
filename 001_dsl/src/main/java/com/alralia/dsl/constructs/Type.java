/*
 * Lists the runtime kinds a script Value can carry, including NULL.
 */
package com.alralia.dsl.constructs;

public enum Type {
    STRING, NUMBER, BOOLEAN, ARRAY, OBJECT, METHOD,NULL
}
