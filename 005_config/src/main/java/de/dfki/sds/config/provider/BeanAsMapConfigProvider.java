/*
 * Adapts the bean provider to a config bean that is a map, so each dotted path element is a map
 * lookup instead of a bean property read.
 */
package de.dfki.sds.config.provider;

import de.dfki.sds.config.reader.BeanLoader;

import java.util.Collections;
import java.util.Map;

public class BeanAsMapConfigProvider<CFG> extends BeanConfigProvider<CFG> {

  public BeanAsMapConfigProvider(BeanLoader beanLoader, Class<CFG> configType) {
    super(beanLoader, configType);
  }

  @SuppressWarnings("unchecked")
  protected Map<String, Object> getAsMap() {
    // The cast to Map is checked at runtime, so a bean that is not a map, or a failed load, yields
    // an empty map.
    try {
      return (Map<String, Object>) getConfigBean();
    }
    catch (Exception e) {
      return Collections.emptyMap();
    }
  }

  @Override
  protected Object resolvePathElement(Object base, String pathElement) throws Exception {
    if (base == null || pathElement == null || pathElement.isEmpty()) {
      return null;
    }
    // A non-map base, such as a string reached mid-path, resolves to null, and the path walk then
    // ends with an empty result.
    if (base instanceof Map) {
      return ((Map<?, ?>) base).get(pathElement);
    }
    return null;
  }

}
