/*
 * Loads a config bean once through a BeanLoader and answers dotted keys by walking JavaBean
 * properties. getValueByPath splits off the text before the first dot, caches the introspected
 * BeanInfo for the current object's class, and asks resolvePathElement to read that property
 * through its getter. It then recurses on the property value with the rest of the path. Modules
 * are deferred views over the value found at a module path, and they reuse this provider's path
 * resolution.
 */
package de.dfki.sds.config.provider;

import de.dfki.sds.config.ConfigApi;
import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.ConfigSetup;
import de.dfki.sds.config.DeferredAccessConfigBeanApi;
import de.dfki.sds.config.reader.BeanLoader;
import de.dfki.sds.config.value.ConfigValue;
import de.dfki.sds.config.value.StdConfigValue;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanConfigProvider<CFG> implements ConfigBeanApi<CFG> {

  private static final Logger LOGGER = LoggerFactory.getLogger(BeanConfigProvider.class);

  private Class<CFG> configType;
  private CFG configBean;
  private BeanLoader beanLoader;
  /**
   * Caches introspection results per runtime class; the concurrent map is needed because path
   * lookups run outside the load lock.
   */
  private Map<Class<?>, BeanInfo> typeBeanInfos;

  /**
   * Guards only the lazy load in getConfigBean.
   */
  private Object lock = new Object();

  public BeanConfigProvider(BeanLoader beanLoader, Class<CFG> configType) {
    this.beanLoader = beanLoader;
    this.configType = configType;
    this.typeBeanInfos = new ConcurrentHashMap<>();
  }

  public BeanLoader getBeanLoader() {
    return beanLoader;
  }

  protected CFG getRawConfigBean() {
    return configBean;
  }

  protected void setRawConfigBean(CFG configBean) {
    this.configBean = configBean;
  }

  @Override
  public Class<CFG> getConfigBeanType() {
    return configType;
  }

  public Map<Class<?>, BeanInfo> getTypeBeanInfos() {
    return typeBeanInfos;
  }

  @Override
  public CFG getConfigBean() throws Exception {
    // The lock makes concurrent first callers share a single readConfigBean call and one cached
    // bean.
    synchronized (lock) {
      if (getRawConfigBean() != null) {
        return getRawConfigBean();
      }
      CFG cfg = getBeanLoader().readConfigBean(getConfigBeanType());
      setRawConfigBean(cfg);
      return cfg;
    }
  }

  @Override
  public ConfigValue getConfigValue(String key) {
    try {
      // For key "db.host", this reads property db of the bean, then property host of that value.
      Optional<Object> val = getValueByPath(getConfigBean(), key);
      return new StdConfigValue(val.orElse(null));
    }
    catch (Exception e) {
      // Any failure during loading or resolution is printed, and the caller gets ConfigValue.NULL
      // instead of an exception.
      e.printStackTrace();
    }
    return ConfigValue.NULL;
  }

  @Override
  public <T> T getAs(Class<T> type) throws Exception {
    // A type unrelated to the config type gets a fresh provider that loads a separate bean of that
    // type with the same loader; that bean is not cached here.
    if (!type.isAssignableFrom(getConfigBeanType())) {
      return new BeanConfigProvider<>(getBeanLoader(), type).getConfigBean();
    }
    return type.cast(getConfigBean());
  }

  /**
   * Precondition: the BeanInfo for base's class is already cached, which getValueByPath ensures
   * just before it calls this method.
   */
  protected Object resolvePathElement(Object base, String pathElement) throws Exception {
    if (base == null || pathElement == null || pathElement.isEmpty()) {
      return null;
    }
    Class<?> type = base.getClass();
    BeanInfo beanInfo = getTypeBeanInfos().get(type);

    PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
    for (PropertyDescriptor pd : propertyDescriptors) {
      if (pd.getName().equals(pathElement)) {
        return pd.getReadMethod().invoke(base);
      }
    }
    return null;
  }

  protected Optional<Object> getValueByPath(Object base, String path) throws Exception {
    if (base == null) {
      return Optional.empty();
    }
    // An empty path returns the current object itself, so key "" yields the whole bean.
    if (path.isEmpty()) {
      return Optional.ofNullable(base);
    }
    Class<?> type = base.getClass();
    BeanInfo beanInfo = getTypeBeanInfos().get(type);
    // The cache is filled here, before resolvePathElement runs, because resolvePathElement only
    // reads from it.
    if (beanInfo == null) {
      beanInfo = Introspector.getBeanInfo(type);
      getTypeBeanInfos().put(type, beanInfo);
    }
    String nextElt = path;
    int dot = path.indexOf(".");
    // Only a dot after the first character splits the path: "a.b.c" gives element "a" and rest
    // "b.c". A leading dot, as in ".a", makes the whole path one element, which matches no
    // property.
    if (dot > 0) {
      nextElt = nextElt.substring(0, dot);
      path = path.substring(dot + 1);
    }
    else {
      path = "";
    }
    Object nextBase;
    if (!nextElt.isEmpty()) {
      nextBase = resolvePathElement(base, nextElt);

      // A null property value ends the recursion with an empty Optional, so a null value and a
      // missing property look the same.
      return getValueByPath(nextBase, path);
    }

    return Optional.empty();

  }

  protected ConfigBeanApi<Object> extractModuleAt(String moduleId) {
    ConfigSetup.Diagnostics.loadtime("Requesting module '{}' in {}", moduleId, this);
    try {
      Optional<Object> value = getValueByPath(getConfigBean(), moduleId);
      if (value.isPresent()) {
        Object val = value.get();
        @SuppressWarnings("unchecked")
        Class<Object> type = (Class<Object>) val.getClass();
        // This anonymous provider has no loader and returns the found value directly. Its path
        // walk delegates to the outer provider, so the BeanInfo cache and any overriding
        // resolvePathElement, such as map lookup, also apply inside the module.
        ConfigBeanApi<Object> moduleCnf = new BeanConfigProvider<Object>(null, type) {
          @Override
          public Object getConfigBean() throws Exception {
            return val;
          }

          @Override
          protected Optional<Object> getValueByPath(Object base, String path) throws Exception {
            return BeanConfigProvider.this.getValueByPath(base, path); // keys resolve as in this provider
          }
        };
        ConfigSetup.Diagnostics.loadtime("Returning {} for module '{}'", moduleCnf, moduleId);
        return moduleCnf;
      }
    }
    catch (Exception e) {
      LOGGER.error("Problem getting module '{}'", moduleId, e);
    }
    // Reached when the module path has no value or resolution failed; the caller still gets a
    // usable empty config.
    ConfigApi.warnModuleNotPresent(moduleId);
    return ConfigApi.EMPTY_CONFIG;
  }

  @Override
  public ConfigApi getModule(String moduleId) {
    // The lambda defers extractModuleAt, so the module path is not resolved here.
    return new DeferredAccessConfigBeanApi<>(() -> extractModuleAt(moduleId));
  }

  @Override
  public String toString() {
    return "BeanConfigProvider [configType=" + this.configType + ", configBean=" + this.configBean + ", beanLoader="
        + this.beanLoader + ", typeBeanInfos=" + this.typeBeanInfos.keySet() + "]";
  }

}
