/*
 * Exposes JVM system properties as configuration through a new SystemPropertiesConfigProvider on
 * each call. Its params are NONE, so its module id is the default empty string.
 */
package de.dfki.sds.config.reader;

import de.dfki.sds.config.ConfigApi;
import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.ConfigException;
import de.dfki.sds.config.provider.SystemPropertiesConfigProvider;

public class SystemPropertiesConfigReader implements ConfigReader
{

  @Override
  public void initalize() throws ConfigException
  {
    // noop
    
  }
  
  @Override
  public ReaderParams getReaderParams()
  {
    return ReaderParams.NONE;
  }
  
  @Override
  public ConfigApi getConfig()
  {
    try
    {
      return new SystemPropertiesConfigProvider();
    }
    catch(Exception e)
    {
      // If the provider cannot be built, the empty config is returned instead.
      return ConfigApi.EMPTY_CONFIG;
    }
  }
  
  @Override
  public <T> ConfigBeanApi<T> getConfigByType(final Class<T> type) throws Exception
  {
    // The requested type is ignored.
    return (ConfigBeanApi<T>) new SystemPropertiesConfigProvider();
  }
  
}
