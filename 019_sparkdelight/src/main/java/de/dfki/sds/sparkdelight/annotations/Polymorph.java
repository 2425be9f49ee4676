package de.dfki.sds.sparkdelight.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method return value or a parameter as polymorphic.
 */
@Target(
{
	// The method target covers the return value. Runtime retention keeps it visible to reflection.
	ElementType.PARAMETER, ElementType.METHOD
})
@Retention(RetentionPolicy.RUNTIME)
public @interface Polymorph
{
}
