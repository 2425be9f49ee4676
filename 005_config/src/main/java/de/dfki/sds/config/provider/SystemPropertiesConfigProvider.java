/*
 * Reads the current JVM system properties on every access in place of a stored Properties object.
 */
package de.dfki.sds.config.provider;

import java.util.Properties;

public class SystemPropertiesConfigProvider extends PropertiesConfigProvider {

  public SystemPropertiesConfigProvider() {
    super(null);
  }

  @Override
  public Properties getProps() {
    return System.getProperties();
  }
}
