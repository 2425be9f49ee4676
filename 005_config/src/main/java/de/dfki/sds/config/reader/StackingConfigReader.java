/*
 * Layers several readers into one configuration. initalize asks each reader, in list order, for
 * its config and appends the non-null results as provider layers. A reader that throws is skipped
 * after its stack trace is printed, so the other layers still load. getConfigByType wraps the
 * collected layers in a StackingConfigProvider, so it sees layers only after initalize.
 */
package de.dfki.sds.config.reader;

import de.dfki.sds.config.ConfigApi;
import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.ConfigException;
import de.dfki.sds.config.provider.StackingConfigProvider;

import java.util.LinkedList;
import java.util.List;

public class StackingConfigReader implements ConfigReader
{
  private List<ConfigReader> readerLayers;
  /**
   * Filled only by initalize, in the same order as readerLayers.
   */
  private List<ConfigApi> providerLayers;
  
  public StackingConfigReader(List<ConfigReader> readerLayers)
  {
    // The caller's list is kept by reference, not copied.
    this.readerLayers = readerLayers;
    this.providerLayers = new LinkedList<ConfigApi>();
  }
  

  @Override
  public ReaderParams getReaderParams()
  {
    // With NONE the inherited getModuleId returns "", so this reader carries the default id.
    return ReaderParams.NONE;
  }
  
  protected List<ConfigReader> getReaderLayers()
  {
    return this.readerLayers;
  }
  
  protected List<ConfigApi> getProviderLayers()
  {
    return this.providerLayers;
  }

  @Override
  public void initalize() throws ConfigException
  {
    for (ConfigReader r : getReaderLayers())
    {
      try 
      { 
        ConfigApi config = r.getConfig(); 
        if (config != null) 
          getProviderLayers().add(config); 
      }
      catch (Exception e)
      { 
        e.printStackTrace(); 
      }
    }
    
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> ConfigBeanApi<T> getConfigByType(Class<T> type) throws Exception
  {
    // The type is not used; each call builds a new provider over the same shared layer list.
    return (ConfigBeanApi<T>) new StackingConfigProvider(getProviderLayers());
  }

  @Override
  public <T> T getConfigAs(Class<T> type) throws Exception
  {
    // The provider's own bean is that of type Object, so the layers are asked for type itself.
    T bean = getConfigByType(type).getAs(type);
    // A null from the layers becomes a ClassCastException, as the ConfigReader contract for
    // getConfigAs expects.
    if (bean == null)
      throw new ClassCastException("Cannot cast config to type " + type.getName());
    return bean;
  }

  @Override
  public String toString()
  {
    return "StackingConfigReader [readerLayers=" + readerLayers + "]";
  }

}
