package de.dfki.inquisitor.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One value of a {@link MultiValueConfiguration}: either a plain string or a nested section.
 */
public class ConfigurationValue
{
    protected final String m_strValue;
    protected final MultiValueConfiguration m_configuration;


    public ConfigurationValue(String value)
    {
        m_strValue = value;
        m_configuration = null;
    }


    public ConfigurationValue(MultiValueConfiguration configuration)
    {
        m_strValue = null;
        m_configuration = configuration;
    }


    public boolean isConfigurationValue()
    {
        return m_configuration != null;
    }


    /**
     * @throws IllegalStateException if this is a plain value, not a section
     */
    public MultiValueConfiguration getAsConfiguration()
    {
        if (m_configuration == null)
            throw new IllegalStateException("'" + m_strValue + "' is a plain value, not a section");
        return m_configuration;
    }


    /**
     * A section is given in the file format, see {@link MultiValueConfiguration#toString()}.
     */
    public String getAsString()
    {
        return m_configuration != null ? m_configuration.toString() : m_strValue;
    }


    /**
     * true only for "true" (any case)
     */
    public boolean getAsBoolean()
    {
        return Boolean.parseBoolean(getAsString().trim());
    }


    /**
     * Splits the value at each delimiter; the parts are trimmed, empty parts are left out. "a, b,,c" with "," gives
     * [a, b, c], an empty value gives an empty list.
     */
    public List<String> getAsParsedEnumString(String delimiter)
    {
        List<String> lParts = new ArrayList<>();
        for (String strPart : getAsString().split(Pattern.quote(delimiter)))
        {
            if (!strPart.isBlank())
                lParts.add(strPart.trim());
        }
        return lParts;
    }


    @Override
    public String toString()
    {
        return getAsString();
    }
}
