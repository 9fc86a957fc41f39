/*
 * Marks methods that wrapper constructors expose to the DSL; runtime retention lets getAnnotation
 * see it.
 */
package com.tortanix.dsl.constructs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CanRun {
}
