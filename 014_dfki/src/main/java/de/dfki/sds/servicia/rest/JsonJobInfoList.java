/*
 * Turns a JSON object whose "jobs" array holds job records into a list of JsonJobInfo objects.
 */
package de.dfki.sds.servicia.rest;

import de.dfki.sds.servicia.api.ServiciaJobInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kong.unirest.json.JSONArray;
import kong.unirest.json.JSONObject;

public class JsonJobInfoList{

    private JSONObject jobs;

    public JsonJobInfoList(JSONObject json){
	if (json == null) {
	    json = new JSONObject();
	}

	this.jobs = json;
    }
    
    public List<ServiciaJobInfo> getJobInfos(){
	// A missing "jobs" array, or a null argument to the constructor, gives an empty list.
	JSONArray jobArr = jobs.optJSONArray("jobs");
	if(jobArr == null){
	    return Collections.emptyList();
	}
	
	List<ServiciaJobInfo> result = new ArrayList<>();
	// Each element must be a JSON object, or the cast throws ClassCastException.
	jobArr.forEach(json -> result.add(new JsonJobInfo((JSONObject)json)));
	return result;
    }
}
