/*
 * Tags stored in each Value saying which kind it holds.
 */
package com.tortanix.dsl.constructs;

public enum Type {
    STRING, NUMBER, BOOLEAN, ARRAY, OBJECT, METHOD, NULL
}
