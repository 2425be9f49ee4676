package de.dfki.sds.sparkdelight.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets getParameterAnnotationsRecursive find it on parameters, including on
 * interface or superclass methods.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Named
{
	/**
	 * The name to use as parameter name for the visualization, documentation and automatic method mapping.
	 *
	 * @return
	 */
	String value() default "";
}
