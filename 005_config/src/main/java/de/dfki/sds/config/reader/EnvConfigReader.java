/*
 * Exposes the process environment variables as configuration. doReadConfigBean returns
 * System.getenv(), readConfigBean runs it through the load interceptor, and getConfigByType wraps
 * the result in a MapConfigProvider for any requested type.
 */
package de.dfki.sds.config.reader;

import de.dfki.sds.config.ConfigApi;
import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.ConfigException;
import de.dfki.sds.config.provider.MapConfigProvider;

import java.util.Map;

public class EnvConfigReader extends AbstractConfigReader implements ConfigReader, BeanLoader
{

  public EnvConfigReader(ReaderParams p)
  {
    super(p);
  }
  
  @Override
  public void initalize() throws ConfigException
  {
    // noop
  }
  
  @Override
  public ConfigApi getConfig()
  {
    try
    {
      return getConfigByType(Map.class);
    }
    catch(Exception e)
    {
      // Any exception from reading or from the interceptor yields the empty config instead of
      // propagating.
      return ConfigApi.EMPTY_CONFIG;
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> ConfigBeanApi<T> getConfigByType(final Class<T> type) throws Exception
  {
    Map<String, String> envSettings = readConfigBean(Map.class);
    return (ConfigBeanApi<T>) new MapConfigProvider(envSettings);
  }
  
  

  @SuppressWarnings("unchecked")
  @Override
  public <T> T doReadConfigBean(Class<T> ignoredType) throws Exception
  {
    return (T)(Map<?,?>) System.getenv();
  }

}
