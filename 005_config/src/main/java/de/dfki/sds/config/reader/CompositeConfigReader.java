/*
 * Merges several child readers into one map of modules keyed by module id. initalize initializes
 * each child in list order and registers its config as a ConfigModule. A nested composite with the
 * empty default id is flattened: its modules are copied in rather than wrapped as one module. Both
 * query methods read only the collected modules, so initalize must run first or they see an empty
 * map.
 */
package de.dfki.sds.config.reader;

import de.dfki.sds.config.ConfigApi;
import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.ConfigModule;
import de.dfki.sds.config.ConfigSetup;
import de.dfki.sds.config.provider.CompositeConfigProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositeConfigReader extends AbstractConfigReader
{
  private final List<ConfigReader> readers;
  
  private final Map<String, ConfigModule> modules;
  
  public CompositeConfigReader(ReaderParams params, List<ConfigReader> readers)
  {
    super(params);
    // The list is copied, so later changes to the caller's list do not change which readers are
    // used.
    this.readers = new ArrayList<>(readers);
    // A HashMap keeps one module per id, and its iteration order is unspecified.
    this.modules = new HashMap<>();
  }

  public List<ConfigReader> getReaders()
  {
    return readers;
  }
  
  protected Map<String, ConfigModule> getModules()
  {
    return modules;
  }

  public void addModule(ConfigModule m)
  {
    // put returns the previous mapping, so two readers with the same id, such as two with the
    // default "", leave only the later one and log a warning.
    ConfigModule old = getModules().put(m.getId(), m);
    if (old != null)
    {
      ConfigSetup.Diagnostics.setup("WARNING: replacing module {} with {}", old, m);
    }
  }
  
  @Override
  public void initalize() throws Exception
  {
    for (ConfigReader reader : getReaders())
    {
      reader.initalize();
      
      // The nested composite was initialized on the line above, so its module map is already
      // filled when it is copied here.
      if (reader.getModuleId().equals("") && reader instanceof CompositeConfigReader)
      {
        // add modules from the composite without adding to the composite module by itself
        ((CompositeConfigReader) reader).getModules().forEach((id, module) -> addModule(module));
      }
      else
      {
        ConfigApi config = reader.getConfig();
        ConfigModule cm = new ConfigModule(reader.getModuleId(), config);
        addModule(cm);
      }
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> ConfigBeanApi<T> getConfigByType(final Class<T> type) throws Exception
  {
    // Each call builds a new provider over all current modules and reports the requested type as
    // the composite bean type.
    return (ConfigBeanApi<T>) new CompositeConfigProvider(getModules().values())
    {
      @Override
      public Class<?> getConfigBeanType()
      {
        return type; // remember for composite bean type
      }
    };
  }

  @Override
  public <T> T getConfigAs(Class<T> type) throws Exception
  {
    // The first module whose getAs succeeds wins; with several matches, which one is returned
    // follows HashMap order.
    for (ConfigModule m : getModules().values())
    {
      try
      {
        return m.getConfig().getAs(type); // found one
      }
      catch (Exception e)
      {
        // continue search
      }
    }
    // Reached when no modules exist or every module's getAs threw.
    throw new ClassCastException("Cannot cast config to type " + type.getName());
  }

  @Override
  public String toString()
  {
    return "CompositeConfigReader [modules=" + modules + "]";
  }

}
