/*
 * Holds a reader's module id, config source and load interceptor. The shorter constructors fill in
 * nulls and an identity interceptor.
 */
package de.dfki.sds.config.reader;

import de.dfki.sds.config.source.ConfigSourceStream;

public class ReaderParams
{
  /**
   * A single shared instance with null module id and null source, used by readers that have no
   * params of their own.
   */
  public static final ReaderParams NONE = new ReaderParams();
  
  private ConfigSourceStream configSource;
  private String moduleId;
  private LoadInterceptor<?> loadInterceptor;
  
  public ReaderParams()
  {
    this(null, null);
  }
  
  public ReaderParams(String moduleId, ConfigSourceStream s)
  {
    this(moduleId, s, (x) -> x);
  }
  
  public ReaderParams(String moduleId, ConfigSourceStream s, LoadInterceptor<?> loadInterceptor)
  {
    this.moduleId = moduleId;
    this.configSource = s;
    this.loadInterceptor = loadInterceptor;
  }

  public ConfigSourceStream getConfigSource()
  {
    return configSource;
  }
  
  public String getModuleId()
  {
    return moduleId;
  }
  
  public LoadInterceptor<?> getLoadInterceptor()
  {
    // A null interceptor passed to the constructor is replaced by identity here, so callers always
    // get a usable interceptor.
    if (loadInterceptor == null)
      return (l) -> l;
    return loadInterceptor;
  }
  
  @Override
  public String toString()
  {
    return "ReaderParams [moduleId=" + moduleId + ", configSource=" + configSource + "]";
  }
  

}
