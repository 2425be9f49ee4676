/*
 * Method annotation, kept at runtime, that names one input with an optional description; when it
 * is repeated on a method, the values are collected into InputDescription.
 */
package de.dfki.sds.servicia.addon;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(InputDescription.class)
public @interface Input {

  String name();

  String descr() default "";

}
