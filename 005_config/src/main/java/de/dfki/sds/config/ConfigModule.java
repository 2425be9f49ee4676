/*
 * Pairs a module id with the ConfigApi holding that module's keys. The single-argument constructor
 * uses the empty-string DEFAULT_ID, and toString leaves out whichever part is null.
 */
package de.dfki.sds.config;

public class ConfigModule
{
    public static final String DEFAULT_ID = "";

    private final String id;
    private final ConfigApi config;

    public ConfigModule(ConfigApi config)
    {
        this(DEFAULT_ID, config);
    }

    public ConfigModule(String id, ConfigApi config)
    {
        this.id = id;
        this.config = config;
    }

    public String getId()
    {
        return id;
    }

    public ConfigApi getConfig()
    {
        return config;
    }

    @Override
    public String toString()
    {
        return "ConfigModule [" + (id != null ? "id=" + id : "")
                + (config != null ? ", config=" + config : "")
                + "]";
    }
}
