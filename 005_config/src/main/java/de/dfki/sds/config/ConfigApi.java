/*
 * Defines the read interface for configuration. Implementations supply get for raw values and
 * getModule for sub-views. Every typed accessor is a default method that converts the ConfigValue
 * returned by get. EMPTY_CONFIG is a stand-alone implementation: it answers every key with
 * ConfigValue.NULL after a load-time warning, returns null for beans, and returns itself as the
 * module for any id. The two warning helpers log through ConfigSetup.Diagnostics, so they only
 * print when diagnostics are enabled.
 */
package de.dfki.sds.config;

import de.dfki.sds.config.decoder.Decoder;
import de.dfki.sds.config.value.ConfigValue;

import java.util.Optional;

public interface ConfigApi
{

    public static ConfigBeanApi<Object> EMPTY_CONFIG = new ConfigBeanApi<Object>()
    {

        @Override
        public ConfigValue get(final String key)
        {
            warnValueNotPresent(key);
            return ConfigValue.NULL;
        }

        @Override
        public <BEANTYPE> BEANTYPE getAs(final Class<BEANTYPE> type) throws Exception
        {
            return null;
        }

        @Override
        public ConfigApi getModule(String moduleId)
        {
            // Returning itself means a chain such as getModule("a").getModule("b") on the empty
            // config stays empty instead of yielding null.
            return this;
        }

        @Override
        public String toString()
        {
            return "ConfigApi.EMPTY_CONFIG";
        }

        @Override
        public Class<?> getConfigBeanType()
        {
            return Object.class;
        }

        @Override
        public Object getConfigBean() throws Exception
        {
            return null;
        }

        @Override
        public ConfigValue getConfigValue(final String key)
        {
            warnValueNotPresent(key);
            return ConfigValue.NULL;
        }
    };

    public static void warnValueNotPresent(String key)
    {
        // Uses loadtime, so the log line is prefixed with the calling class only, found by
        // skipping frames of the config API itself.
        ConfigSetup.Diagnostics.loadtime("Warning: Requested key '{}' was not found.", key);
    }

    public static void warnModuleNotPresent(String moduleId)
    {
        ConfigSetup.Diagnostics.loadtime("Warning: Requested module '{}' was not found/has no keys defined.", moduleId);
    }

    // Opts

    public default Optional<String> getOptString(String key)
    {
        // The Opt variants go through asOptional, while the plain getters below go through as. How
        // a missing key or a failed conversion is reported therefore depends on which family is
        // called.
        return get(key).asOptional(String.class);
    }

    public default Optional<Boolean> getOptBool(String key)
    {
        return get(key).asOptional(Boolean.class);
    }

    public default Optional<Integer> getOptInt(String key)
    {
        return get(key).asOptional(Integer.class);
    }

    public default Optional<Long> getOptLong(String key)
    {
        return get(key).asOptional(Long.class);
    }

    public default Optional<Float> getOptFloat(String key)
    {
        return get(key).asOptional(Float.class);
    }

    public default Optional<Double> getOptDouble(String key)
    {
        return get(key).asOptional(Double.class);
    }

    // Primitives

    public default String getString(String key)
    {
        return get(key).as(String.class);
    }

    public default Boolean getBool(String key)
    {
        return get(key).as(Boolean.class);
    }

    public default Integer getInt(String key)
    {
        return get(key).as(Integer.class);
    }

    public default Long getLong(String key)
    {
        return get(key).as(Long.class);
    }

    public default Float getFloat(String key)
    {
        return get(key).as(Float.class);
    }

    public default Double getDouble(String key)
    {
        return get(key).as(Double.class);
    }

    public ConfigValue get(String key);

    public <BEANTYPE> BEANTYPE getAs(Class<BEANTYPE> type) throws Exception;

    public default <T> T getDecoded(String key, Decoder<T> decoder) throws Exception
    {
        // Casts the raw value to the decoder's target type before decoding, so decoder.getType()
        // decides which conversion runs first.
        return get(key).castTo(decoder.getType()).decodeWith(decoder);
    }

    public default ConfigApi subConfigAt(String key)
    {
        // Alias for getModule; the key is taken as the module id.
        return getModule(key);
    }

    public ConfigApi getModule(String moduleId);
}
