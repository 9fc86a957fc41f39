/*
 * Runtime-visible marker on methods that the wrapper constructors expose to scripts through
 * reflection.
 */
package com.alralia.dsl.constructs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CanRun {
}
