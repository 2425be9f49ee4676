package de.dfki.sds.config.reader;

/**
 * Subclasses that also implement BeanLoader get getLoadInterceptor from this class, because a
 * class method takes precedence over an interface default.
 */
public abstract class AbstractConfigReader implements ConfigReader
{
  private ReaderParams readerParams;
  
  public AbstractConfigReader(ReaderParams params)
  {
    this.readerParams = params;
  }
  
  @Override
  public ReaderParams getReaderParams()
  {
    return readerParams;
  }
  
  /**
   * The default context has neither a module id nor a type.
   */
  public BeanLoader.Context<?> getLoadContext()
  {
    return BeanLoader.Context.none();
  }
  
  /**
   * The LoadInterceptor to be applied in the process of reading the config.
   * LoadInterceptors can enrich or modify the loaded configuration bean.
   * 
   * When modifying the config it is not enough to just alter the config
   * (since it might have been cached before), but a copy of the result have 
   * to be returned instead!
   * 
   * @return The interceptor to use.
   */
  public LoadInterceptor<?> getLoadInterceptor()
  {
    // Never null, because ReaderParams substitutes an identity interceptor when none was given.
    return getReaderParams().getLoadInterceptor();
  }

}
