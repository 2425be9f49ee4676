/*
 * Holds one job's record (id, run options, state, progress, start and end, error, result, log and
 * links) as a JSONObject under the names in Key. It also keeps the complete log in a separate
 * ServiciaJobLog. Each log change rewrites the JSON "log" array with only the last
 * MAX_JSON_LOG_LINES lines, so the serialized form stays bounded while getFullLog sees every line.
 * Object-valued setters store a parsed copy of the argument's JSON, not the argument itself.
 */
package de.dfki.sds.servicia.rest;

import de.dfki.commons.array.Easy;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobState;
import de.dfki.sds.servicia.api.MutableServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaJobLog;
import de.dfki.sds.servicia.api.ServiciaOptions;

import java.util.List;

import kong.unirest.json.JSONArray;
import kong.unirest.json.JSONObject;

/**
 * Carries detailed job information like state, log, and progress. Its methods are synchronized,
 * as the job writes it while requests read it.
 */
public class JsonJobInfo implements MutableServiciaJobInfo{

    /**
     * The cap applies to the JSON copy only. For example, a 45-line log serializes as its last 30
     * lines while the full log keeps all 45.
     */
    public static final int MAX_JSON_LOG_LINES = 30;
    
    private JSONObject jsonJobInfo;
    private ServiciaJobLog fullJobLog;

    public JsonJobInfo(){
	this(new JSONObject());
    }
    
    public JsonJobInfo(String jsonAsString){
	this(Easy.isEmpty(jsonAsString) ? (JSONObject)null : new JSONObject(jsonAsString));
    }
    
    /**
     * A null argument becomes an empty object. A "log" array in the JSON (the last lines the JSON
     * carries) is read back into the full log.
     */
    public JsonJobInfo(JSONObject jsonJobInfo){
	if(jsonJobInfo == null){
	    jsonJobInfo = new JSONObject();
	}
	
	this.jsonJobInfo = jsonJobInfo;
	
	// When the info is rebuilt from JSON, the full log can only be as long as the serialized
	// array, at most MAX_JSON_LOG_LINES lines.
	this.fullJobLog = new ServiciaJobLog();
	JSONArray log = jsonJobInfo.optJSONArray(Key.LOG);
	if(log != null){
	    log.forEach(line -> fullJobLog.addLine(String.valueOf(line)));
	}
    }

    protected synchronized ServiciaJobLog getFullJobLog(){
	return fullJobLog;
    }

    protected synchronized void setFullJobLog(ServiciaJobLog fullJobLog){
	this.fullJobLog = fullJobLog;
    }

    @Override
    public synchronized String getJobId(){
	return jsonJobInfo.optString(Key.ID);
    }

    @Override
    public synchronized void setJobId(String id){
	jsonJobInfo.put(Key.ID, id);
    }
    

    @Override
    public synchronized ServiciaOptions getOptions(){
	// Options are rebuilt from the object under "context", combined with NO_CUSTOM_OPTIONS.
	return new JsonServiciaOptions(jsonJobInfo.optJSONObject(Key.RUN_CONTEXT), ServiciaOptions.NO_CUSTOM_OPTIONS);
    }

    @Override
    public synchronized void setOptions(ServiciaOptions options){
	// The options are stored as a parsed copy of their JSON, so later changes to the options
	// object are not reflected here.
	String jsonAsString = options.asJson();
	JSONObject json = new JSONObject(jsonAsString);
	jsonJobInfo.put(Key.RUN_CONTEXT, json);
    }

    @Override
    public synchronized String getErrorMsg(){
	// This uses the one-argument optString, unlike getState and the date getters, which pass null
	// as the default for a missing key.
	return jsonJobInfo.optString(Key.ERROR);
    }

    @Override
    public synchronized List<String> getLog(int lastN){
	return getFullJobLog().getLogMessagesAsList(lastN);
    }

    @Override
    public synchronized String getFullLog(){
	return getFullJobLog().getLogMessagesAsText();
    }

    @Override
    public synchronized JobState getState(){
	// An absent state gives null, so callers such as getJobResult need a state to be set first.
	String state = jsonJobInfo.optString(Key.STATE, null);
	return state == null ? null : new JobState(state);
    }

    @Override
    public synchronized DataContainer getResult(){
	// An absent result becomes an empty container via the JsonDataContainer null handling, so this
	// never returns null.
	JSONObject json = jsonJobInfo.optJSONObject(Key.RESULT);
	
	return new JsonDataContainer(json);
    }

    @Override
    public synchronized void setResult(DataContainer result){
	// A null result removes the key, so it is not stored as a JSON null.
	if(result == null){
	    jsonJobInfo.remove(Key.RESULT);
	    return;
	}
	
	String jsonAsString = result.asJson();
	JSONObject json = new JSONObject(jsonAsString);
	jsonJobInfo.put(Key.RESULT, json);
    }

    @Override
    public synchronized double getProgress(){
	// Reads 0.0 when no progress has been set.
	return jsonJobInfo.optDouble(Key.PROGRESS, 0.0);
    }

    @Override
    public synchronized String getStartDate(){
	return jsonJobInfo.optString(Key.START, null);
    }

    @Override
    public synchronized String getEndEndDate(){
	return jsonJobInfo.optString(Key.END, null);
    }

    @Override
    public synchronized String asJson(){
	return jsonJobInfo.toString();
    }

    @Override
    public synchronized void setErrorMsg(String msg){
	jsonJobInfo.put(Key.ERROR, msg);
    }

    @Override
    public synchronized void setLog(ServiciaJobLog log){
	this.fullJobLog = log;
	// The given log becomes the full log, and the JSON array is rebuilt from its last
	// MAX_JSON_LOG_LINES lines.
	List<String> reducedLog = log.getLogMessagesAsList(MAX_JSON_LOG_LINES);
	jsonJobInfo.put(Key.LOG, new JSONArray(reducedLog));
    }

    @Override
    public synchronized void addLog(String singleLine){
	// Appends to the full log, then goes through setLog so the truncated JSON array is rebuilt on
	// every line.
	getFullJobLog().addLine(singleLine);
	setLog(fullJobLog);
    }

    @Override
    public synchronized void setState(JobState state){
	jsonJobInfo.put(Key.STATE, state.getValue());
    }

    @Override
    public synchronized void setProgress(double progress){
	jsonJobInfo.put(Key.PROGRESS, progress);
    }

    @Override
    public synchronized void setStartDate(String isoDate){
	jsonJobInfo.put(Key.START, isoDate);
    }

    @Override
    public synchronized void setEndEndDate(String isoDate){
	jsonJobInfo.put(Key.END, isoDate);
    }
    
    public synchronized JsonJobInfo setLinks(JsonRestLinks links){
	String json = links.asJson();
	// The links are stored as a parsed copy under "_links".
	jsonJobInfo.put(Key.LINKS, new JSONObject(json));
	return this;
    }
    
    public synchronized JsonRestLinks getLinks(){
	JSONObject json = jsonJobInfo.optJSONObject(Key.LINKS);
	// Missing links give an empty JsonRestLinks, not null.
	return json == null ? new JsonRestLinks() : new JsonRestLinks(json);
    }

    @Override
    public synchronized String asPrettyJson(){
	// Re-parses the compact JSON to print it with an indent of 4.
	JSONObject json = new JSONObject(asJson());
	return json.toString(4);
    }

    @Override
    public synchronized String toString(){
	return String.format("JsonJobInfo [%s]", jsonJobInfo);
    }



    /**
     * The property names used in the job JSON; the links sit under "_links".
     */
    public static interface Key{
	public static final String ID = "id";
	public static final String RUN_CONTEXT = "context";
	public static final String START = "start";
	public static final String STATE = "state";
	public static final String END = "end";
	public static final String ERROR = "error";
	public static final String LOG = "log";
	public static final String RESULT = "result";
	public static final String PROGRESS = "progress";
	public static final String CANCEL_LINK = "cancel";
	
	public static final String LINKS = "_links";
    }
    
    
}
