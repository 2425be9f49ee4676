/*
 * Reads a job listing whose jobs array holds one job info object per entry and wraps each in a
 * JsonJobInfo in array order. A null object or a missing array gives an empty list.
 */
package de.dfki.sds.servicia.connectors.rest;

import de.dfki.sds.servicia.api.ServiciaJobInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kong.unirest.json.JSONArray;
import kong.unirest.json.JSONObject;

public class JsonJobInfoList {

	private JSONObject jobs;

	public JsonJobInfoList(JSONObject json) {
		if (json == null) {
			json = new JSONObject();
		}
		this.jobs = json;
	}

	// ---------------------

	public List<ServiciaJobInfo> getJobInfos() {
		JSONArray jobArr = jobs.optJSONArray("jobs");
		if (jobArr == null) {
			return Collections.emptyList();
		}
		List<ServiciaJobInfo> result = new ArrayList<>();
		jobArr.forEach(json -> {
			// The cast requires each entry to be a JSON object; any other entry throws
			// ClassCastException.
			result.add(new JsonJobInfo((JSONObject) json));
		});
		return result;
	}
}
