/*
 * Loads a Properties bean once and caches it. doReadConfigBean returns the cached object if
 * present; otherwise it asks the config source for a stream among the resource candidates derived
 * from the module id, loads it and stores the result. getConfigByType goes through readConfigBean,
 * so the load interceptor runs on the cached object at every call, and wraps the result in a
 * PropertiesConfigProvider. reading(props) builds a reader whose getProperties returns the given
 * object, so no resource is searched.
 */
package de.dfki.sds.config.reader;

import de.dfki.sds.config.ConfigBeanApi;
import de.dfki.sds.config.ConfigException;
import de.dfki.sds.config.ConfigSetup;
import de.dfki.sds.config.provider.PropertiesConfigProvider;
import de.dfki.sds.config.source.ConfigSourceStream;
import de.dfki.sds.config.source.StringHelper;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * <p>A reader to read a Properties bean from a properties resource.
 * 
 * <p>Supports 
 * <ul>
 *  <li><code>moduleId</code>.cfg as properties resource for 
 *  module-specific configuration</li>
 * </ul>
 *
 */
public class PropertiesConfigReader extends AbstractConfigReader implements BeanLoader
{
  /**
   * Built in the constructor from p's module id, so a null p throws a NullPointerException there.
   */
  private final Context<Properties> loadContext;
  
  private Properties properties;

  public static final PropertiesConfigReader reading(Properties props)
  {
    // NONE has no source, but the source is consulted only when getProperties returns null, which
    // does not happen while props is non-null.
    return new PropertiesConfigReader(ReaderParams.NONE) 
    {
      @Override
      protected Properties getProperties()
      {
        return props;
      }
    };
  }
  
  
  public PropertiesConfigReader(ReaderParams p)
  {
    super(p);
    this.properties = null;
    this.loadContext = Context.of(p.getModuleId(), Properties.class);
  }

  @Override
  public void initalize() throws ConfigException
  {
    // noop
  }
  
  protected Properties getProperties()
  {
    return properties;
  }
  
  public void setProperties(Properties properties)
  {
    this.properties = properties;
  }
  
  @Override
  public List<String> resourceCandidatesBasedOn(Context<?> context)
  {
    // A module id "db" gives the single candidate "db.cfg"; without a module id the inherited
    // default gives an empty list.
    if (context.hasModuleId())
      return Arrays.asList(context.getModuleId() + ".cfg");
    else
      return BeanLoader.super.resourceCandidatesBasedOn(context);
  }
  
  @Override
  public Context<Properties> getLoadContext()
  {
    return this.loadContext;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T doReadConfigBean(Class<T> ignoredType) throws Exception
  {
    Properties props = getProperties();
    if (props != null)
    {
      return (T)props;
    }
    
    // else: read
    
    final Context<Properties> loadContext = getLoadContext();

    props = new Properties();
    List<String> resCandidates = resourceCandidatesBasedOn(loadContext);
    ConfigSetup.Diagnostics.loadtime("Trying to find properties for {}", StringHelper.resourceCandidateDescr(resCandidates));
    // A null handle means none of the candidates was found.
    Supplier<InputStream> streamHandle = getReaderParams().getConfigSource().getStreamHandle(resCandidates);
    if (streamHandle != null)
    {
      // try-with-resources closes the stream even if load throws.
      try(InputStream is = streamHandle.get())
      {
        props.load(is);
      }
      
      ConfigSetup.Diagnostics.loadtime("Loading properties was successful: {}", props);
    }
    else
    {
      ConfigSetup.Diagnostics.loadtime("Could not find a properties config resource for {}", StringHelper.resourceCandidateDescr(resCandidates));
    }
    

    // Even an empty Properties is cached when no resource was found, so later calls skip the
    // search.
    setProperties(props);
    
    return (T)props;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> ConfigBeanApi<T> getConfigByType(Class<T> type) throws Exception
  {
    // The cached object is passed to the interceptor on every call, which is why interceptors must
    // return a modified copy rather than alter their argument.
    Properties props = readConfigBean(Properties.class);
    return (ConfigBeanApi<T>) new PropertiesConfigProvider(props);
  }
  
  @Override
  public String toString()
  {
    ConfigSourceStream source = getReaderParams().getConfigSource();
    return "PropertiesConfigReader [loadContext=" + loadContext + (source != null ? ", source=" + getReaderParams().getConfigSource() : "") + "]";
  }

}
