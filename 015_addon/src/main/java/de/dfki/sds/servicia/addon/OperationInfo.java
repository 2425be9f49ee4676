/*
 * Runtime marker on service methods; LROManager.register turns each marked method into a registry
 * entry from these strings.
 */
package de.dfki.sds.servicia.addon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OperationInfo {

  String name() default "";

  String description() default "";

  /**
   * The version must match the method's suffix, e.g. the default 0.1.0 only resolves for a name
   * ending in Version0_1_0.
   */
  String version() default "0.1.0";

  String input() default "";

  String output() default "";

  String config() default "";

}
