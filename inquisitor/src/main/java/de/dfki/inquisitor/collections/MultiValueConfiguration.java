package de.dfki.inquisitor.collections;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A configuration where a key may hold several values, in file order, and a value may be a nested section. The file
 * format, UTF-8, one entry per line:
 *
 * <pre>
 * # a line whose first non-blank character is '#' is a comment; blank lines are skipped
 * key = value                  (split at the first '='; key and value are trimmed; the value runs to the line end)
 * key = second value           (a repeated key adds a value: getAll* return both, getUnique* refuse)
 * emptyValue =
 * sectionKey {                 (a line ending with '{' and without '=' opens a nested section)
 *     key = value
 *     innerSection {
 *     }
 * }                            (a line holding only '}' closes it)
 * http://example.org/ontology#label {     (keys may be IRIs with ':' '/' '#')
 *     subjectMemoryMetadata = true
 * }
 * </pre>
 *
 * Keys hold no '='; a section key holds no '=' either.
 */
public class MultiValueConfiguration
{
    protected final List<Map.Entry<String, ConfigurationValue>> m_lEntries = new ArrayList<>();


    public MultiValueConfiguration()
    {
    }


    /**
     * Reads the file; a file that cannot be read or parsed gives an {@link UncheckedIOException}.
     */
    public MultiValueConfiguration(File configFile)
    {
        try
        {
            fromFile(configFile.getPath());
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }


    /**
     * Adds the entries of the file to this configuration.
     *
     * @return this
     */
    public MultiValueConfiguration fromFile(String path) throws IOException
    {
        List<String> lLines = Files.readAllLines(Path.of(path), StandardCharsets.UTF_8);
        LinkedList<MultiValueConfiguration> llOpenSections = new LinkedList<>();
        llOpenSections.push(this);

        for (int i = 0; i < lLines.size(); i++)
        {
            String strLine = lLines.get(i).strip();
            if (strLine.isEmpty() || strLine.startsWith("#"))
                continue;

            int iEquals = strLine.indexOf('=');
            if (iEquals >= 0)
            {
                llOpenSections.peek().add(strLine.substring(0, iEquals).strip(), new ConfigurationValue(strLine.substring(iEquals + 1).strip()));
            }
            else if (strLine.endsWith("{"))
            {
                MultiValueConfiguration section = new MultiValueConfiguration();
                llOpenSections.peek().add(strLine.substring(0, strLine.length() - 1).strip(), new ConfigurationValue(section));
                llOpenSections.push(section);
            }
            else if (strLine.equals("}") && llOpenSections.size() > 1)
            {
                llOpenSections.pop();
            }
            else
                throw new IOException(String.format("%s:%d: expected 'key = value', 'key {' or '}', found '%s'", path, i + 1, strLine));
        }
        if (llOpenSections.size() > 1)
            throw new IOException(String.format("%s: %d section(s) not closed with '}'", path, llOpenSections.size() - 1));

        return this;
    }


    protected MultiValueConfiguration add(String key, ConfigurationValue value)
    {
        m_lEntries.add(new AbstractMap.SimpleImmutableEntry<>(key, value));
        return this;
    }


    protected List<ConfigurationValue> getAll(String key)
    {
        List<ConfigurationValue> lValues = new ArrayList<>();
        for (Map.Entry<String, ConfigurationValue> entry : m_lEntries)
            if (entry.getKey().equals(key))
                lValues.add(entry.getValue());
        return lValues;
    }


    /**
     * @return the only value of the key, null if the key is missing
     * @throws IllegalStateException if the key has several values
     */
    protected ConfigurationValue getUnique(String key)
    {
        List<ConfigurationValue> lValues = getAll(key);
        if (lValues.size() > 1)
            throw new IllegalStateException("The configuration key '" + key + "' has " + lValues.size() + " values, but one was expected");
        return lValues.isEmpty() ? null : lValues.get(0);
    }


    protected ConfigurationValue getFirst(String key)
    {
        for (Map.Entry<String, ConfigurationValue> entry : m_lEntries)
            if (entry.getKey().equals(key))
                return entry.getValue();
        return null;
    }


    protected static String string(ConfigurationValue value)
    {
        return value == null ? null : value.getAsString().strip();
    }


    public boolean containsKey(String key)
    {
        return getFirst(key) != null;
    }


    /**
     * @return all entries in file order, one per value (a repeated key gives several entries)
     */
    public List<Map.Entry<String, ConfigurationValue>> entryList()
    {
        return Collections.unmodifiableList(m_lEntries);
    }


    public String getUniqueAsString(String key)
    {
        return string(getUnique(key));
    }


    /**
     * @return false if the key is missing
     */
    public boolean getUniqueAsBoolean(String key)
    {
        return Boolean.parseBoolean(getUniqueAsString(key));
    }


    public Integer getUniqueAsInteger(String key)
    {
        String strValue = getUniqueAsString(key);
        return strValue == null ? null : Integer.valueOf(strValue);
    }


    public Long getUniqueAsLong(String key)
    {
        String strValue = getUniqueAsString(key);
        return strValue == null ? null : Long.valueOf(strValue);
    }


    public Float getUniqueAsFloat(String key)
    {
        String strValue = getUniqueAsString(key);
        return strValue == null ? null : Float.valueOf(strValue);
    }


    public Double getUniqueAsDouble(String key)
    {
        String strValue = getUniqueAsString(key);
        return strValue == null ? null : Double.valueOf(strValue);
    }


    public MultiValueConfiguration getUniqueAsConfiguration(String key)
    {
        ConfigurationValue value = getUnique(key);
        return value == null ? null : value.getAsConfiguration();
    }


    /**
     * @return the value split at the delimiter (see {@link ConfigurationValue#getAsParsedEnumString(String)}), null if
     *         the key is missing
     */
    public List<String> getUniqueAsParsedEnumString(String key, String delimiter)
    {
        ConfigurationValue value = getUnique(key);
        return value == null ? null : value.getAsParsedEnumString(delimiter);
    }


    /**
     * Splits the first value at commas.
     */
    public List<String> getFirstAsParsedEnumString(String key, List<String> defaultValue)
    {
        ConfigurationValue value = getFirst(key);
        return value == null ? defaultValue : value.getAsParsedEnumString(",");
    }


    public MultiValueConfiguration getFirstAsConfiguration(String key, MultiValueConfiguration defaultValue)
    {
        ConfigurationValue value = getFirst(key);
        return value == null ? defaultValue : value.getAsConfiguration();
    }


    public String getFirstAsString(String key, String defaultValue)
    {
        ConfigurationValue value = getFirst(key);
        return value == null ? defaultValue : string(value);
    }


    public boolean getFirstAsBoolean(String key, boolean defaultValue)
    {
        ConfigurationValue value = getFirst(key);
        return value == null ? defaultValue : value.getAsBoolean();
    }


    public int getFirstAsInteger(String key, int defaultValue)
    {
        ConfigurationValue value = getFirst(key);
        return value == null ? defaultValue : Integer.parseInt(string(value));
    }


    public float getFirstAsFloat(String key, float defaultValue)
    {
        ConfigurationValue value = getFirst(key);
        return value == null ? defaultValue : Float.parseFloat(string(value));
    }


    public List<String> getAllAsString(String key)
    {
        return getAll(key).stream().map(MultiValueConfiguration::string).toList();
    }


    public List<MultiValueConfiguration> getAllAsConfiguration(String key)
    {
        return getAll(key).stream().map(ConfigurationValue::getAsConfiguration).toList();
    }


    /**
     * @return the entries in the file format
     */
    @Override
    public String toString()
    {
        StringBuilder strb = new StringBuilder();
        append(strb, "");
        return strb.toString();
    }


    protected void append(StringBuilder strb, String indent)
    {
        for (Map.Entry<String, ConfigurationValue> entry : m_lEntries)
        {
            if (entry.getValue().isConfigurationValue())
            {
                strb.append(indent).append(entry.getKey()).append(" {\n");
                entry.getValue().getAsConfiguration().append(strb, indent + "    ");
                strb.append(indent).append("}\n");
            }
            else
                strb.append(indent).append(entry.getKey()).append(" = ").append(entry.getValue().getAsString()).append('\n');
        }
    }
}
