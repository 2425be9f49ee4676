/*
 * Routes keys to one of several named config modules by id prefix. The constructor turns each
 * module id into the prefix "id.", leaving an empty id empty, and orders entries by prefix length.
 * A key goes to the first entry whose prefix it starts with, and the module receives the key with
 * that prefix removed. Bean requests try the modules in the same order, and modules looked up by
 * id are wrapped for deferred access.
 */
package de.dfki.sds.config.provider;

import de.dfki.sds.config.ConfigApi;
import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.ConfigModule;
import de.dfki.sds.config.ConfigSetup;
import de.dfki.sds.config.DeferredAccessConfigApi;
import de.dfki.sds.config.value.ConfigValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class CompositeConfigProvider implements ConfigBeanApi<Object> {

  /**
   * Keeps the precomputed prefix next to the module's id and config.
   */
  private static class Entry extends ConfigModule {
    private final String prefix;

    public Entry(String id, String prefix, ConfigApi config) {
      super(id, config);
      this.prefix = prefix;
    }

    public String getPrefix() {
      return prefix;
    }
  }

  private final List<Entry> modules;

  public CompositeConfigProvider(ConfigModule... modules) {
    this(Arrays.asList(modules));
  }

  public CompositeConfigProvider(Collection<ConfigModule> modules) {
    this.modules = new ArrayList<>(modules.size());
    for (ConfigModule cm : modules) {
      String prefix = cm.getId();
      // An empty id stays an empty prefix, so that module matches every key and acts as the
      // default.
      if (!prefix.isEmpty()) {
        prefix = prefix + ".";
      }
      Entry e = new Entry(cm.getId(), prefix, cm.getConfig());
      this.modules.add(e);
    }
    // The longest prefix is tried first, so the empty prefix of the default module comes last.
    this.modules.sort(Comparator.comparingInt((Entry e) -> e.getPrefix().length()).reversed());
  }

  protected List<Entry> getEntries() {
    return modules;
  }

  @Override
  public ConfigValue getConfigValue(String key) {
    for (Entry entry : getEntries()) {
      // With modules "db" and "", key "db.host" sends "host" to db, and key "port" falls through
      // to the default module. With no default module, an unmatched key gives NULL.
      if (key.startsWith(entry.getPrefix())) {
        key = key.substring(entry.getPrefix().length());
        return entry.getConfig().get(key);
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
    T bean = null;
    // The first module that returns a non-null bean wins. Exceptions from a module are ignored and
    // the next module is tried, so null means no module produced one.
    for (Entry e : getEntries()) {
      try {
        bean = e.getConfig().getAs(type);
        if (bean == null) {
          continue;
        }
        else {
          break;
        }
      }
      catch (Exception e1) {
      }
    }
    return bean;
  }

  @Override
  public Class<?> getConfigBeanType() {
    return Object.class;
  }

  @Override
  public Object getConfigBean() throws Exception {
    // Asking for Object accepts any bean, so this returns the first non-null bean in prefix order.
    return getAs(getConfigBeanType());
  }

  protected ConfigApi extractModule(String moduleId) {
    for (Entry e : getEntries()) {
      // Modules are matched by exact id, not by prefix; for duplicate ids, the entry that comes
      // first after sorting wins.
      if (e.getId().equals(moduleId)) {
        return e.getConfig();
      }
    }
    ConfigSetup.Diagnostics.loadtime("No module with id '{}' found. Returning empty config.", moduleId);
    return ConfigApi.EMPTY_CONFIG;
  }

  @Override
  public ConfigApi getModule(String moduleId) {
    return new DeferredAccessConfigApi(() -> extractModule(moduleId));
  }

  @Override
  public String toString() {
    return "CompositeConfigProvider [modules=" + this.modules + "]";
  }

}
