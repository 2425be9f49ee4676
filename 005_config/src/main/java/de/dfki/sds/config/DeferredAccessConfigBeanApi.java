/*
 * Adds ConfigBeanApi's bean accessors to the deferred wrapper. Each call fetches the wrapped
 * config from the supplier at that moment and forwards to it.
 */
package de.dfki.sds.config;

import de.dfki.sds.config.value.ConfigValue;

import java.util.function.Supplier;

public class DeferredAccessConfigBeanApi<T> extends DeferredAccessConfigApi implements ConfigBeanApi<T>
{

    public DeferredAccessConfigBeanApi(Supplier<ConfigBeanApi<T>> fetchFn)
    {
        super(fetchFn);
    }

    @Override
    public ConfigBeanApi<T> getToWrap()
    {
        // The cast holds because the constructor accepts only a supplier of ConfigBeanApi.
        return (ConfigBeanApi<T>) super.getToWrap();
    }

    @Override
    public Class<?> getConfigBeanType()
    {
        return getToWrap().getConfigBeanType();
    }

    @Override
    public T getConfigBean() throws Exception
    {
        return getToWrap().getConfigBean();
    }

    @Override
    public ConfigValue getConfigValue(String key)
    {
        // get comes from the superclass, which outranks ConfigBeanApi's default get, so get
        // forwards to the wrapped get rather than going through this method.
        return getToWrap().getConfigValue(key);
    }
    
    @Override
    public ConfigApi getModule(String moduleId)
    {
        // Module views are plain deferred ConfigApi views, not bean views.
        return super.getModule(moduleId);
    }

    @Override
    public String toString()
    {
        return "DeferredAccessConfigBeanApi [fetchFn=" + getFetchFn() + "]";
    }

}
