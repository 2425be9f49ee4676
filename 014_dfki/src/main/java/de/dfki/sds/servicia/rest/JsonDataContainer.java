/*
 * Keeps key/value data in a JSONObject and exposes it as a mutable data container. Typed getters
 * read a value by key, turn it into a string and parse that with a constructor function such as
 * Integer::valueOf. A missing key therefore yields null rather than an exception. put first
 * normalizes the value: containers become JSON objects, enums become their names and collections
 * become JSON arrays, while a null value removes the key instead. merge only adds keys that are
 * not yet present.
 */
package de.dfki.sds.servicia.rest;

import de.dfki.commons.array.Easy;
import de.dfki.commons.stream.Streams;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.MutableDataContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kong.unirest.json.JSONArray;
import kong.unirest.json.JSONObject;

public class JsonDataContainer implements MutableDataContainer{

    /**
     * The constructors replace a null argument with an empty object, so this field starts out
     * non-null.
     */
    private JSONObject keyValueMappings;

    public JSONObject getKeyValueMappings(){
	return keyValueMappings;
    }

    public JsonDataContainer(){
	this.keyValueMappings = new JSONObject();
    }

    /**
     * Null or empty text (per Easy.isEmpty) gives an empty container, while malformed text makes
     * the JSONObject constructor throw.
     */
    public JsonDataContainer(String jsonAsString){
	this(Easy.isEmpty(jsonAsString) ? (JSONObject)null : new JSONObject(jsonAsString));
    }
    
    /**
     * The given object is stored, not copied, so later changes through either reference show up in
     * the other.
     */
    public JsonDataContainer(JSONObject json){
	if(json == null){
	    json = new JSONObject();
	}
	
	this.keyValueMappings = json;
    }

    @Override
    public String asJson(){
	return keyValueMappings.toString();
    }

    @Override
    public DataContainer getNested(String key){
	// optJSONObject yields null when the key is absent or holds no object, and the constructor
	// turns that null into an empty container. A missing key therefore returns an empty container,
	// not null.
	JSONObject jsonObject = keyValueMappings.optJSONObject(key);
	try{
	    return new JsonDataContainer(jsonObject);
	} catch(Exception e){
	    return null;
	}
    }

    
    protected <T> T getVal(String val, Function<String, T> ctor){
	if(val == null){
	    return null;
	}
	
	return ctor.apply(val);
    }

    protected String getAsString(Object elt){
	if(elt == null){
	    return null;
	}
	
	return elt.toString();
    }

    protected <T> T getAs(Object o, Function<String, T> ctor){
	String s = getAsString(o);
	return getVal(s, ctor);
    }

    /**
     * Every typed getter goes through here: the stored value is turned into its string form and
     * then parsed. A stored 42 becomes "42" and then Integer 42. A stored 4.5 passed to
     * Integer::valueOf throws NumberFormatException.
     */
    protected <T> T getOpt(String key, Function<String, T> ctor){
	Object elt = keyValueMappings.opt(key);
	String s = getAsString(elt);

	return getVal(s, ctor);
    }

    @Override
    public Integer getInt(String key){
	return getOpt(key, Integer::valueOf);
	}
    @Override
    public Integer getInt(Enum<?> key){
	return getInt(key.name());
	}

    @Override
    public Boolean getBoolean(String key){
	// Boolean.valueOf yields true only for "true" in any letter case, so a stored "yes" reads as
	// false, not null.
	return getOpt(key, Boolean::valueOf);
    }
    @Override
    public Boolean getBoolean(Enum<?> key){
        return getBoolean(key.name());
    }

    @Override
    public boolean isBooleanTrue(String key, boolean defaultValue){
	Boolean bool = getBoolean(key);
	return bool != null ? bool : defaultValue;
    }

    @Override
    public boolean isBooleanTrue(Enum<?> key, boolean defaultValue){
	Boolean bool = getBoolean(key);
	return bool != null ? bool : defaultValue;
    }

    @Override
    public Double getDouble(String key){
	return getOpt(key, Double::valueOf);
    }
    @Override
    public Double getDouble(Enum<?> key){
        return getDouble(key.name());
    }

    @Override
    public String getString(String key){
	// A nested object or array comes back as its JSON text.
	return getOpt(key, String::valueOf);
    }
    @Override
    public String getString(Enum<?> key){
        return getString(key.name());
    }

    /**
     * Each element goes through getAs, so the element parsing rules match the single-value
     * getters. A null array gives null, not an empty list.
     */
    protected <E> List<E> getListAs(JSONArray jsonArray, Function<String, E> eltCtor){
	if(jsonArray == null){
	    return null;
	}
	
	List<E> list = new ArrayList<>();
	jsonArray.forEach(elt -> list.add(getAs(elt, eltCtor)));
	return list;
    }

    /**
     * Only these three kinds are rewritten, and every other value is passed to JSONObject.put
     * unchanged. A DataContainer is copied through a JSON round trip, so later changes to it do
     * not reach this container.
     */
    protected Object adjustPutValue(Object value){
	if(value == null){
	    return null;
	}

	if(value instanceof DataContainer dc){
	    String json = dc.asJson();
	    value = new JSONObject(json);
	}

	if(value instanceof Enum<?> e){
	    value = e.name();
	}

	if(value instanceof Collection<?> c){
	    value = makeJsonArray(c);
	}

	return value;
    }

    protected JSONArray makeJsonArray(Collection<?> source){
	// Each element is mapped through adjustPutValue, so a list of lists becomes nested JSON arrays
	// and a list of enums becomes an array of their names.
	Collection<Object> adjusted = Streams.map(source, this::adjustPutValue);
	return new JSONArray(adjusted);
    }

    @Override
    public List<String> getStrListOrNull(String key){
	return getListAs(keyValueMappings.optJSONArray(key), String::valueOf);
    }

    @Override
    public List<String> getStrList(String key){
	return Easy.nullToEmpty(getStrListOrNull(key));
    }

    @Override
    public List<Double> getDoubleListOrNull(String key){
	return getListAs(keyValueMappings.optJSONArray(key), Double::valueOf);
    }

    @Override
    public List<Double> getDoubleList(String key){
	return Easy.nullToEmpty(getDoubleListOrNull(key));
    }

    @Override
    public List<Integer> getIntListOrNull(String key){
	return getListAs(keyValueMappings.optJSONArray(key), Integer::valueOf);
    }

    @Override
    public List<DataContainer> getNestedListOrNull(String key){
	// The String constructor parses each element's text, so every element must be a JSON object.
	// For example, {"a":1} becomes a container holding a.
	return getListAs(keyValueMappings.optJSONArray(key), JsonDataContainer::new);
    }

    @Override
    public MutableDataContainer put(String key, Object value){
	// A null value removes the key rather than storing a JSON null.
	if(value == null){
	    keyValueMappings.remove(key);
	    return this;
	}

	value = adjustPutValue(value);

	keyValueMappings.put(key, value);
	return this;
    }

    @Override
    public MutableDataContainer putJson(String key, String jsonObjectAsString){
	if(jsonObjectAsString == null){
	    keyValueMappings.remove(key);
	    return this;
	}

	// The text must be a JSON object; an array or malformed text makes the JSONObject constructor
	// throw.
	JSONObject json = new JSONObject(jsonObjectAsString);
	keyValueMappings.put(key, json);
	return this;
    }

    @Override
    public JsonDataContainer setData(Map<String, Object> data){
	// Goes through put, so null map values remove their keys. A null map throws.
	data.forEach((k, v) -> put(k, v));
	return this;
    }

    @Override
    public MutableDataContainer merge(DataContainer fromOther){
	String json = fromOther.asJson();
	JSONObject otherMapping = new JSONObject(json);
	otherMapping.keys().forEachRemaining(key -> {
	    if(keyValueMappings.has(key)){
		//already has a mapping in the self, so ignore
		return;
	    }
	    keyValueMappings.put(key, otherMapping.get(key));
	});

	return this;
    }

    @Override
    public Map<String, Object> asMap(){
	if(keyValueMappings == null){
	    return Collections.emptyMap();
	}
	
	return keyValueMappings.toMap();
    }

    @Override
    public boolean isEmpty(){
	return keyValueMappings.isEmpty();
    }

    @Override
    public int hashCode(){
	// hashCode and equals both delegate to the backing JSONObject.
	return Objects.hash(this.keyValueMappings);
    }

    @Override
    public boolean equals(Object obj){
	if(this == obj){
	    return true;
	}
	if(obj == null){
	    return false;
	}
	if(getClass() != obj.getClass()){
	    return false;
	}
	final JsonDataContainer other = (JsonDataContainer)obj;
	return Objects.equals(this.keyValueMappings, other.keyValueMappings);
    }

    @Override
    public String toString(){
	return String.format("JsonDataContainer [%s]", keyValueMappings);
    }

}
