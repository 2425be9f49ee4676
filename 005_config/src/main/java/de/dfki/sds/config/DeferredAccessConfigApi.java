package de.dfki.sds.config;

import de.dfki.sds.config.value.ConfigValue;

import java.util.function.Supplier;

/**
 * The supplier is called on every access and its result is not cached. A null result throws at the
 * point of use.
 */
public class DeferredAccessConfigApi implements ConfigApi
{
    private Supplier<? extends ConfigApi> fetchFn;

    public DeferredAccessConfigApi(Supplier<? extends ConfigApi> fetchFn)
    {
        this.fetchFn = fetchFn;
    }

    protected Supplier<? extends ConfigApi> getFetchFn()
    {
        return fetchFn;
    }

    public ConfigApi getToWrap()
    {
        ConfigApi toWrap = getFetchFn().get();
        if (toWrap == null)
        {
            throw new RuntimeException("No ConfigProviderApi configured yet.");
        }
        return toWrap;
    }

    @Override
    public <BEANTYPE> BEANTYPE getAs(final Class<BEANTYPE> type) throws Exception
    {
        return getToWrap().getAs(type);
    }

    @Override
    public String toString()
    {
        return "DeferredAccessConfigApi [fetchFn=" + fetchFn + "]";
    }

    @Override
    public ConfigApi getModule(String moduleId)
    {
        // The module view prefixes keys with the module id and a dot, then queries this view, so
        // a module of a module keeps both prefixes. For example, getModule("db").get("url") looks
        // up "db.url". getAs reads the module of the wrapped config.
        return new DeferredAccessConfigApi(() -> getToWrap().getModule(moduleId))
        {
            @Override
            public ConfigValue get(final String key)
            {
                return DeferredAccessConfigApi.this.get(moduleId + "." + key);
            }
        };
    }

    @Override
    public ConfigValue get(String key)
    {
        return getToWrap().get(key);
    }

}
