/*
 * A mutable key-value container backed by a HashMap. Typed getters read a value and cast or
 * convert it, put writes a value and returns the same instance for chaining, and copyFrom or
 * setData replace the whole map. The map is shared by reference through getData, asMap and
 * setData, so callers see and change the live contents.
 */
package de.dfki.sds.servicia.impl;

import com.google.gson.Gson;

import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.MutableDataContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kong.unirest.json.JSONObject;

public class MapBasedDataContainer implements MutableDataContainer {

  protected Map<String,Object> data = new HashMap<>();
  
  /**
   * Unchecked cast: a value of the wrong type surfaces as a ClassCastException where the caller
   * assigns the result, not here.
   */
  public <T> T get(String key) {
    return (T) data.get(key);
  }
  
  public Number getNumber(String key) {
    return (Number) data.get(key);
  }

  @Override
  public Integer getInt(String key) {
    // A non-Number value throws ClassCastException in getNumber. A Double of 2.9 yields 2, because
    // intValue truncates.
    Number n = getNumber(key);
    return n == null ? null : n.intValue();
  }

  @Override
  public Integer getInt(Enum<?> key) {
    // Enum keys are looked up by toString(), which is the constant name unless the enum overrides
    // it.
    return getInt(key.toString());
  }

  @Override
  public Double getDouble(String key) {
    Number n = getNumber(key);
    return n == null ? null : n.doubleValue();
  }

  @Override
  public Double getDouble(Enum<?> key) {
    return getDouble(key.toString());
  }

  @Override
  public String getString(String key) {
    return (String) data.get(key);
  }

  @Override
  public String getString(Enum<?> key) {
    return getString(key.toString());
  }

  @Override
  public DataContainer getNested(String string) {
    return (DataContainer) get(string);
  }

  @Override
  public MutableDataContainer put(String key, Object val) {
    data.put(key, val);
    return this;
  }

  protected void copyFrom(MapBasedDataContainer other) {
    // Copies the map entries, so later puts on either container stay separate, while the stored
    // values themselves are shared.
    this.data = new HashMap<>(other.data);
  }
  
  protected void copyFrom(JSONObject json) throws Exception {
    // Starts from a fresh map, so a null json leaves the container empty rather than keeping the
    // old entries.
    data = new HashMap<>();
    if(json == null) return;
    for(String key : JSONObject.getNames(json)) {
      // Values are stored exactly as json.get returns them; nested JSON objects are not turned
      // into containers here.
      put(key, json.get(key));
    }
  }
  
  @Override
  public String toString() {
    return data.toString();
  }

  public Map<String, Object> getData() {
    return data;
  }

  @Override
  public MapBasedDataContainer setData(Map<String, Object> data) {
    // Keeps the caller's map itself, so later changes on either side are seen by both.
    this.data = data;
    return this;
  }

  @Override
  public String asJson() {
    // A new Gson instance serializes the raw map on each call.
    return new Gson().toJson(data);
  }

  @Override
  public Map<String, Object> asMap() {
    return this.data;
  }

  @Override
  public boolean isEmpty() {
    return data.isEmpty();
  }

  @Override
  public List<String> getStrListOrNull(String splitResult) {
    return null;
  }

  @Override
  public List<Integer> getIntListOrNull(String key) {
    return null;
  }

  @Override
  public List<Double> getDoubleListOrNull(String key) {
    return null;
  }

  @Override
  public List<DataContainer> getNestedListOrNull(String key) {
    return null;
  }

}
