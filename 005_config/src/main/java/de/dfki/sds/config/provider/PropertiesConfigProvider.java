/*
 * Serves config from a Properties object. Values are wrapped as strings, and a module is a
 * deferred copy of the entries under "id." with that prefix removed.
 */
package de.dfki.sds.config.provider;

import de.dfki.sds.config.ConfigApi;
import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.DeferredAccessConfigBeanApi;
import de.dfki.sds.config.value.ConfigValue;
import de.dfki.sds.config.value.StringConfigValue;

import java.util.Properties;

public class PropertiesConfigProvider implements ConfigBeanApi<Properties> {

  private Properties props;

  public PropertiesConfigProvider(Properties props) {
    this.props = props;
  }

  public Properties getProps() {
    return props;
  }

  @Override
  public Class<Properties> getConfigBeanType() {
    return Properties.class;
  }

  @Override
  public ConfigValue getConfigValue(String key) {
    // A missing key passes null from getProperty into the StringConfigValue. Unlike the copies
    // below, getProperty also consults the defaults of the Properties.
    return new StringConfigValue(getProps().getProperty(key));
  }

  @Override
  public Properties getConfigBean() throws Exception {
    // The returned bean is a copy, so callers cannot change the source. putAll copies only the
    // table's own entries, not any defaults.
    Properties p = new Properties();
    p.putAll(getProps());
    return p;
  }

  @Override
  public <T> T getAs(Class<T> type) throws Exception {
    // Unlike getConfigBean, this returns the live Properties object.
    return type.cast(getProps());
  }

  protected ConfigBeanApi<Properties> extractSubConfigAt(String subKey) {
    String prefix = subKey + ".";
    Properties module = new Properties();
    getProps().forEach((key, value) -> {
      String keyAsString = String.valueOf(key);
      // For subKey "db", the key "db.port" becomes "port", and the bare key "db." is skipped. Only
      // the table's own entries are visited.
      if (keyAsString.startsWith(prefix) && !keyAsString.equals(prefix)) {
        keyAsString = keyAsString.substring(prefix.length());
        module.setProperty(keyAsString, String.valueOf(value));
      }
    });
    if (module.isEmpty()) {
      ConfigApi.warnModuleNotPresent(subKey);
    }
    return new PropertiesConfigProvider(module);
  }

  @Override
  public ConfigApi getModule(String moduleId) {
    return new DeferredAccessConfigBeanApi<>(() -> extractSubConfigAt(moduleId));
  }

  @Override
  public String toString() {
    return "PropertiesConfigProvider [props=" + getProps() + "]";
  }

}
