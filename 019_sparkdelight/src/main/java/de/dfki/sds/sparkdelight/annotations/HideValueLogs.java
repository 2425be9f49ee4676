/*
 * Declares a memberless marker annotation for methods and parameters, kept at runtime so
 * reflective lookups such as AnnotationUtils can find it.
 */
package de.dfki.sds.sparkdelight.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(
{
	ElementType.PARAMETER, ElementType.METHOD
})
@Retention(RetentionPolicy.RUNTIME)
public @interface HideValueLogs
{
}
