package de.dfki.sds.config.reader;

/**
 * As a functional interface, the lambda "x -> x" serves as the no-op interceptor that readers use
 * by default.
 */
@FunctionalInterface
public interface LoadInterceptor<T>
{
  
  /**
   * Makes changes to the loaded config. The LoadInterceptor
   * can throw an exception to abort and signal the incompatibility
   * of the config and the LoadInterceptor.
   * 
   * When modifying the config it is not enough to just alter the config
   * given in the parameter (since it might have been cached before), but 
   * a new modified copy of the result have to be returned instead!
   * 
   * @param configBean The config bean to modify.
   * @return A modified copy of the config bean.
   * @throws Exception Thrown if the LoadInterceptor cannot be applied.
   */
  public T modifyLoad(T configBean) throws Exception;

}
