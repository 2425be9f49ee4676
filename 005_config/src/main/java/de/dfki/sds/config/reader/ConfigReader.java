package de.dfki.sds.config.reader;

import de.dfki.sds.config.ConfigApi;
import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.ConfigSetup;
import de.dfki.sds.config.source.ConfigSourceStream;

public interface ConfigReader
{
  
  public ReaderParams getReaderParams();
  
  /**
   * @return the moduleId to which this reader-config belongs.
   */
  public default String getModuleId()
  {
    // Never null: missing params or a missing id yield "", the default module id.
    return (getReaderParams() != null && getReaderParams().getModuleId() != null) ? getReaderParams().getModuleId() : "";
  }
  
  public default boolean hasDefaultId()
  {
    return "".equals(getModuleId());
  }
  
  public void initalize() throws Exception;

  /**
   * Get the ConfigBeanApi registered for the given Type.
   * 
   * @param <T>
   * @param type The type of config bean.
   * @return The ConfigBeanApi.
   * @throws Exception If the ConfigBean cannot be determined.
   */
  public <T> ConfigBeanApi<T> getConfigByType(Class<T> type) throws Exception;

  /**
   * Returns this Reader's settings as a ConfigApi.
   * 
   * @return The configuration.
   * @throws Exception If reading the config is not possible.
   */
  public default ConfigApi getConfig() throws Exception
  {
    // Object.class requests the untyped view. Several implementations ignore the type argument
    // entirely.
    return getConfigByType(Object.class);
  }
  
  /**
   * Returns the config as the given type of ConfigBean.
   * 
   * Throws a ClassCastException if the config cannot
   * be interpreted as a config type.
   * 
   * @param <T> The type of config bean.
   * @param type The class of config bean.
   * @return A ConfigBean of type T.
   * @throws Exception Expected to throw a ClassCastException when 
   * the config can not be cast into the type T. And on further 
   * problems with config reading.
   */
  public default <T> T getConfigAs(Class<T> type) throws Exception
  {
    // Relies on the provider to throw ClassCastException when the bean cannot be produced as T.
    return getConfigByType(type).getConfigBean();
  }
  
  public default void setAsDefault()
  {
    // Registers this reader globally in ConfigSetup.
    ConfigSetup.setDefaultReader(this);
  }

  public static String getReaderDescription(ConfigReader reader)
  {
    String descr = reader.getClass().getName();
    // Readers using ReaderParams.NONE have no source, so this prints "source:null".
    ConfigSourceStream configSource = reader.getReaderParams().getConfigSource();
    descr += "\n  source:" + configSource;
    
    return descr;
  }
  
}
