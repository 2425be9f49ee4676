package de.dfki.delight.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be used to override normal documentation generation of a method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Documentation
{
	/**
	 * Both members have defaults, so the annotation can be applied with no arguments.
	 */
	boolean hide() default false;

	String value() default "";
}
