/*
 * Serves config from a string map. Keys are looked up verbatim, and a module is an eager copy of
 * the entries under "id." with that prefix removed.
 */
package de.dfki.sds.config.provider;

import de.dfki.sds.config.ConfigApi;
import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.value.ConfigValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MapConfigProvider implements ConfigBeanApi<Map<String, String>> {

  private Map<String, String> map;

  public MapConfigProvider(Map<String, String> map) {
    this.map = map;
  }

  public Map<String, String> getMap() {
    return map;
  }

  /**
   * Reports Properties even though the bean is the map itself; getAs converts the map when
   * Properties is requested.
   */
  @Override
  public Class<Properties> getConfigBeanType() {
    return Properties.class;
  }

  @Override
  public ConfigValue getConfigValue(String key) {
    return ConfigValue.getValueFor(getMap().get(key));
  }

  @Override
  public Map<String, String> getConfigBean() throws Exception {
    // Callers get a read-only view, but changes to the backing map still show through it.
    return Collections.unmodifiableMap(getMap());
  }

  @Override
  public <T> T getAs(Class<T> type) throws Exception {
    // Returns the live backing map, not the read-only view, unless the reported bean type is asked for.
    if (type == Properties.class) {
      Properties props = new Properties();
      props.putAll(getMap());
      return type.cast(props);
    }
    // Any other type succeeds only if the map is an instance of it; otherwise the cast throws
    // ClassCastException.
    return type.cast(getMap());
  }

  @Override
  public ConfigApi subConfigAt(String subKey) {
    // For subKey "db", the key "db.host" becomes "host", "dbx" is skipped, and the bare key "db."
    // is skipped because it would become empty.
    String prefix = subKey + ".";
    Map<String, String> module = new HashMap<>();
    getMap().forEach((key, value) -> {
      String keyAsString = String.valueOf(key);
      if (keyAsString.startsWith(prefix) && !keyAsString.equals(prefix)) {
        keyAsString = keyAsString.substring(prefix.length());
        module.put(keyAsString, String.valueOf(value));
      }
    });
    // The warning is only a signal, and an empty provider is still returned.
    if (module.isEmpty()) {
      ConfigApi.warnModuleNotPresent(subKey);
    }
    return new MapConfigProvider(module);
  }

  @Override
  public ConfigApi getModule(String moduleId) {
    // The module map is built now, unlike the deferred modules of the other providers.
    return subConfigAt(moduleId);
  }

  @Override
  public String toString() {
    return "PropertiesConfigProvider [props=" + getMap() + "]";
  }

}
