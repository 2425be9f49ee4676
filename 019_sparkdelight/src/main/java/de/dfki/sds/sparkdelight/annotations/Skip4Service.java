/*
 * Declares a memberless marker annotation for methods only, kept at runtime so reflection can
 * detect it.
 */
package de.dfki.sds.sparkdelight.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(
{
	ElementType.METHOD
})
@Retention(RetentionPolicy.RUNTIME)
public @interface Skip4Service
{
}
