/*
 * Extends ConfigApi with a typed config bean. Its get delegates to getConfigValue and logs a
 * missing-key warning when the value is null.
 */
package de.dfki.sds.config;

import de.dfki.sds.config.value.ConfigValue;

public interface ConfigBeanApi<CFGTYPE> extends ConfigApi
{
    public Class<?> getConfigBeanType();

    public CFGTYPE getConfigBean() throws Exception;

    @Override
    public default ConfigValue get(String key)
    {
        ConfigValue v = getConfigValue(key);
        if (v.isNull())
            ConfigApi.warnValueNotPresent(key);
        return v;
    }

    public ConfigValue getConfigValue(String key);
}
