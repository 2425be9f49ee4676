package de.dfki.sds.config.provider;

import de.dfki.sds.config.ConfigApi;
import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.ConfigSetup;
import de.dfki.sds.config.value.ConfigValue;

import java.util.List;
import java.util.stream.Collectors;

public class StackingConfigProvider implements ConfigBeanApi<Object> {

  private List<ConfigApi> providerLayers;

  public StackingConfigProvider(List<ConfigApi> providerLayers) {
    this.providerLayers = providerLayers;
  }

  public List<ConfigApi> getProviderLayers() {
    return providerLayers;
  }

  public void initialize() throws Exception {
  }

  @Override
  public Class<?> getConfigBeanType() {
    return Object.class;
  }

  @Override
  public Object getConfigBean() throws Exception {
    return getAs(Object.class);
  }

  @Override
  public ConfigValue getConfigValue(String key) {
    // the first layer with a non-null value wins
    for (ConfigApi cfg : getProviderLayers()) {
      ConfigValue value = cfg.get(key);
      if (!value.isNull()) {
        return value;
      }
    }
    return ConfigValue.NULL;
  }

  @Override
  public ConfigValue get(String key) {
    return getConfigValue(key);
  }

  @Override
  public <T> T getAs(Class<T> type) throws Exception {
    for (ConfigApi cfg : getProviderLayers()) {
      T bean;
      try {
        bean = cfg.getAs(type);
      }
      catch (ClassCastException e) {
        continue; // e.g. a properties layer has no bean of another type
      }
      // A layer's bean counts only if it is an instance of type. The first such bean wins, and
      // null means no layer had one.
      if (bean != null && type.isAssignableFrom(bean.getClass())) {
        return bean;
      }
    }
    return null;
  }

  @Override
  public ConfigApi getModule(String moduleId) {
    ConfigSetup.Diagnostics.loadtime("Requesting module '{}' in {}", moduleId, this);
    // The module view prefixes keys passed to get. For module "db", get("host") looks up "db.host"
    // in every layer; getAs reads the module of each layer.
    return new StackingConfigProvider(getProviderLayers().stream().map(cfg -> cfg.getModule(moduleId)).collect(Collectors.toList())) {
      @Override
      public ConfigValue get(String key) {
        return StackingConfigProvider.this.get(moduleId + "." + key);
      }
    };
  }

  @Override
  public String toString() {
    return "StackingConfigProvider [providerLayers=" + this.providerLayers + "]";
  }

}
