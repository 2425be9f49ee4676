package de.dfki.inquisitor.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import de.dfki.inquisitor.collections.MultiValueHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

/**
 * Streams a JSON array of objects (or a single object) and hands each top-level object, flattened into a multi-value
 * map, to a callback. The input is never held in memory as a whole.
 * <p>
 * The keys of the map are the attribute names of the primitive values (at any depth), or, with
 * {@link #setAttPathsInsteadOfAttNames(boolean)}, their JSON paths where every array index is written as [0], e.g.
 * <code>$[0].aliases.en[0].value</code>. A value inside an array, or several values under the same key, become several
 * values of that key. Numbers and booleans are given as their JSON text, null values are left out. The value
 * collections are {@link LinkedList}s.
 */
public class JsonObjectParser
{
    protected boolean m_bShowHandledMetadata = false;
    protected int m_iSkipValuesBeyondExtractPathHops = Integer.MAX_VALUE;
    protected boolean m_bAttPathsInsteadOfAttNames = false;


    /**
     * Logs each flattened object before it is handed on.
     */
    public JsonObjectParser setShowHandledMetadata(boolean bShowHandledMetadata)
    {
        m_bShowHandledMetadata = bShowHandledMetadata;
        return this;
    }


    /**
     * Skips the content of objects that lie more than the given number of attribute hops below the top-level object,
     * without flattening it. <code>$[0].labels.en.value</code> lies in an object 2 hops deep (labels, en), so it is kept
     * with 2 or more.
     */
    public JsonObjectParser setSkipValuesBeyondExtractPathHops(int iHops)
    {
        m_iSkipValuesBeyondExtractPathHops = iHops;
        return this;
    }


    public JsonObjectParser setAttPathsInsteadOfAttNames(boolean bAttPathsInsteadOfAttNames)
    {
        m_bAttPathsInsteadOfAttNames = bAttPathsInsteadOfAttNames;
        return this;
    }


    public void parse(InputStream jsonInputStream, Consumer<MultiValueHashMap<String, String>> objectConsumer) throws IOException
    {
        try (JsonReader reader = new JsonReader(new InputStreamReader(jsonInputStream, StandardCharsets.UTF_8)))
        {
            reader.setLenient(true);
            if (reader.peek() == JsonToken.BEGIN_ARRAY)
            {
                reader.beginArray();
                while (reader.hasNext())
                    parseTopLevelValue(reader, "$[0]", objectConsumer);
                reader.endArray();
            }
            else
                parseTopLevelValue(reader, "$", objectConsumer);
        }
    }


    protected void parseTopLevelValue(JsonReader reader, String strPath, Consumer<MultiValueHashMap<String, String>> objectConsumer) throws IOException
    {
        if (reader.peek() != JsonToken.BEGIN_OBJECT)
        {
            reader.skipValue();
            return;
        }

        MultiValueHashMap<String, String> hsAttName2Value = new MultiValueHashMap<>(LinkedList.class);
        flatten(reader, strPath, null, -1, hsAttName2Value);

        if (m_bShowHandledMetadata)
            LoggerFactory.getLogger(JsonObjectParser.class).info("handled object: {}", hsAttName2Value);

        objectConsumer.accept(hsAttName2Value);
    }


    /**
     * @param iHops the attribute hops of the object holding the current value below the top-level object
     */
    protected void flatten(JsonReader reader, String strPath, String strAttName, int iHops, MultiValueHashMap<String, String> hsAttName2Value) throws IOException
    {
        switch (reader.peek())
        {
            case BEGIN_OBJECT:
                if (iHops + 1 > m_iSkipValuesBeyondExtractPathHops)
                {
                    reader.skipValue();
                    return;
                }
                reader.beginObject();
                while (reader.hasNext())
                {
                    String strName = reader.nextName();
                    flatten(reader, strPath + "." + strName, strName, iHops + 1, hsAttName2Value);
                }
                reader.endObject();
                break;
            case BEGIN_ARRAY:
                reader.beginArray();
                while (reader.hasNext())
                    flatten(reader, strPath + "[0]", strAttName, iHops, hsAttName2Value);
                reader.endArray();
                break;
            case NULL:
                reader.nextNull();
                break;
            case BOOLEAN:
                add(strPath, strAttName, String.valueOf(reader.nextBoolean()), hsAttName2Value);
                break;
            default:
                // strings and numbers, numbers as they are written
                add(strPath, strAttName, reader.nextString(), hsAttName2Value);
        }
    }


    protected void add(String strPath, String strAttName, String strValue, MultiValueHashMap<String, String> hsAttName2Value)
    {
        hsAttName2Value.add(m_bAttPathsInsteadOfAttNames ? strPath : strAttName, strValue);
    }
}
