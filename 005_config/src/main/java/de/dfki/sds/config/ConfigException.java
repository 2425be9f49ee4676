package de.dfki.sds.config;

/**
 * Thrown when a config reader cannot be initialized.
 */
public class ConfigException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigException(String message)
    {
        super(message);
    }

    public ConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
