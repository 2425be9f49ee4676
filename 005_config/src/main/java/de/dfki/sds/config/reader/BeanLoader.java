/*
 * Loads a reader's raw config bean in two steps: readConfigBean calls the implementer's
 * doReadConfigBean and then passes the result through getLoadInterceptor. Context carries an
 * optional module id and target type, which implementers turn into resource names in
 * resourceCandidatesBasedOn. The defaults give no resource candidates and an interceptor that
 * returns its input unchanged.
 */
package de.dfki.sds.config.reader;

import java.util.Collections;
import java.util.List;

public interface BeanLoader
{
  
  // ... Context
  
  public static class Context<T>
  {
    /**
     * Either field may be null: none() leaves both null, ofType leaves moduleId null and ofModule
     * leaves type null.
     */
    private Class<T> type;
    private String moduleId;
    
    public static <X> Context<X> none() { return new Context<>(); }
    public static <X> Context<X> ofType(Class<X> type) { return new Context<>(null, type); }
    public static <X> Context<X> ofModule(String moduleId) { return new Context<>(moduleId, null); }
    public static <X> Context<X> of(String moduleId, Class<X> type) { return new Context<>(moduleId, type); }
    
    public Context()
    {
      this.type = null;
      this.moduleId = null;
    }
    
    public Context(String moduleId, Class<T> type)
    {
      this.type = type;
      this.moduleId = moduleId;
    }
    
    public Class<T> getType()
    {
      return type;
    }

    public String getModuleId()
    {
      return moduleId;
    }

    /**
     * An empty id counts as absent, so of("", X.class).hasModuleId() is false, just like a null
     * id.
     */
    public boolean hasModuleId()
    {
      return getModuleId() != null && !getModuleId().isEmpty();
    }
    
    @Override
    public String toString()
    {
      // Each part is added only when its field is non-null, so a context with only moduleId "m"
      // prints as "Context [, moduleId=m]".
      return "Context [" + (type != null ? "type=" + type : "")
        + (moduleId != null ? ", moduleId=" + moduleId : "") + "]";
    }
  }
  
  public default List<String> resourceCandidatesBasedOn(Context<?> context)
  {
    return Collections.emptyList();
  }
  
  public default LoadInterceptor<?> getLoadInterceptor()
  {
    return x -> x;
  }
  
  // ... Bean
  
  @SuppressWarnings("unchecked")
  public default <T> T readConfigBean(Class<T> type) throws Exception
  {
    LoadInterceptor<T> loadInterceptor = (LoadInterceptor<T>) getLoadInterceptor();
    T configBean = doReadConfigBean(type);
    // The interceptor's return value replaces the loaded bean, so callers receive whatever
    // modifyLoad returns.
    configBean = loadInterceptor.modifyLoad(configBean);
    return configBean;
  }
  

  /**
   * Returns the bean before interception; callers go through readConfigBean so the interceptor is
   * applied.
   */
  public <T> T doReadConfigBean(Class<T> type) throws Exception;
  
}
