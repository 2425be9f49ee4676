/*
 * Reads and writes a map of link names to {"href": path} objects. Each setter stores one path and
 * returns this, so calls can be chained.
 */
package de.dfki.sds.servicia.rest;

import de.dfki.sds.servicia.api.DataContainer;

import kong.unirest.json.JSONObject;

public class JsonRestLinks{

    private JSONObject links;

    public JsonRestLinks(){
	this.links = new JSONObject();
    }
    
    public JsonRestLinks(JSONObject json){
	// The given object is stored as is and shared, not copied.
	this.links = json;
    }
    
    /**
     * For example, setSelf("jobs/7") stores {"self":{"href":"jobs/7"}}.
     */
    protected void putHref(String key, String v){
	JSONObject href = new JSONObject();
	href.put(Key.HREF, v);
	links.put(key, href);
    }
    
    /**
     * Returns null when the link is absent or is not an object, and otherwise the href text.
     */
    protected String fromHref(String key){
	JSONObject elt = links.optJSONObject(key);
	if(elt == null){
	    return null;
	}
	
	return elt.optString(Key.HREF);
    }
    
    public JsonRestLinks setSelf(String relPath){
	putHref(Key.SELF, relPath);
	return this;
    }
    
    public String getSelf(){
	return fromHref(Key.SELF);
    }
    
    public JsonRestLinks setError(String relPath){
	putHref(Key.ERROR, relPath);
	return this;
    }
    
    public String getError(){
	return fromHref(Key.ERROR);
    }
    
    public JsonRestLinks setLog(String relPath){
	putHref(Key.LOG, relPath);
	return this;
    }
    
    public String getLog(){
	return fromHref(Key.LOG);
    }
    

    public JsonRestLinks setResult(String relPath){
	putHref(Key.RESULT, relPath);
	return this;
    }
    
    public String getResult(){
	return fromHref(Key.RESULT);
    }

    public JsonRestLinks setState(String relPath){
	putHref(Key.STATE, relPath);
	return this;
    }
    
    public String getState(){
	return fromHref(Key.STATE);
    }
    
    public JsonRestLinks setCancel(String relPath){
	putHref(Key.CANCEL, relPath);
	return this;
    }
    
    public String getCancel(){
	return fromHref(Key.CANCEL);
    }
    
    
    public String asJson(){
	return links.toString();
    }
    
    public DataContainer asDataContainer(){
	// The container wraps the same JSONObject, so puts made through it change these links too.
	return new JsonDataContainer(links);
    }


    /**
     * Link names in the map, plus the property name used inside each link object.
     */
    public static interface Key{
	public static final String SELF = "self";
	public static final String ERROR = "error";
	public static final String LOG = "log";
	public static final String RESULT = "result";
	public static final String STATE = "state";
	public static final String CANCEL = "cancel";
	public static final String HREF = "href";
	
    }
}
