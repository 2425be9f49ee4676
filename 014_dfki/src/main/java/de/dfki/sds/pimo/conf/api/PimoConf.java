/*
 * Marks a configuration class with the base name of its YAML file.
 */
package de.dfki.sds.pimo.conf.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface PimoConf
{
  String value();
}
