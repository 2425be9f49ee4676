/*
 * Job status record kept as one JSON object with fixed keys for id, options, state, progress,
 * dates, error, result and links, plus a separate in-memory job log. getLog and getFullLog read
 * that in-memory log, not the log key, and each constructor gives a new empty ServiciaJobLog, so
 * an info parsed from JSON starts with no log lines. setLog and addLog keep the two in step by
 * copying a shortened log text into the JSON.
 */
package de.dfki.sds.servicia.connectors.rest;

import de.dfki.commons.array.Easy;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobState;
import de.dfki.sds.servicia.api.MutableServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaJobLog;
import de.dfki.sds.servicia.api.ServiciaOptions;

import kong.unirest.json.JSONObject;

/**
 * ServiciaJobInfo backed by JSON, keeping the full job log locally.
 */
public class JsonJobInfo implements MutableServiciaJobInfo {

	/**
	 * Limit passed to getLogMessagesAsText when the log is copied under the log key.
	 */
	public static final int MAX_JSON_LOG_LINES = 30;

	private JSONObject jsonJobInfo;
	private ServiciaJobLog fullJobLog;

	public JsonJobInfo() {
		this(new JSONObject());
	}

	public JsonJobInfo(String jsonAsString) {
		this(Easy.isEmpty(jsonAsString) ? (JSONObject) null : new JSONObject(jsonAsString));
	}

	public JsonJobInfo(JSONObject jsonJobInfo) {
		if (jsonJobInfo == null) {
			jsonJobInfo = new JSONObject();
		}
		this.jsonJobInfo = jsonJobInfo;
		fullJobLog = new ServiciaJobLog(); // todo: from remote!?
	}

	protected ServiciaJobLog getFullJobLog() {
		return fullJobLog;
	}

	protected void setFullJobLog(ServiciaJobLog fullJobLog) {
		this.fullJobLog = fullJobLog;
	}

	// ---------------------

	@Override
	public String getJobId() {
		// Uses optString with no default, unlike getState and the date getters, which pass null as
		// their default.
		return jsonJobInfo.optString(Key.ID);
	}

	@Override
	public void setJobId(String id) {
		jsonJobInfo.put(Key.ID, id);
	}

	@Override
	public ServiciaOptions getOptions() {
		// Options live under the key context; setOptions stores a copy made by reparsing their
		// JSON, so later changes to the passed options do not affect this info.
		return new JsonServiciaOptions(jsonJobInfo.optJSONObject(Key.RUN_CONTEXT));
	}

	@Override
	public void setOptions(ServiciaOptions options) {
		String jsonAsString = options.asJson();
		JSONObject json = new JSONObject(jsonAsString);
		jsonJobInfo.put(Key.RUN_CONTEXT, json);
	}

	@Override
	public String getErrorMsg() {
		return jsonJobInfo.optString(Key.ERROR);
	}

	@Override
	public String getLog(int limit) {
		return getFullJobLog().getLogMessagesAsText(limit);
	}

	@Override
	public String getFullLog() {
		return getFullJobLog().getLogMessagesAsText();
	}

	@Override
	public JobState getState() {
		// Null when no state is stored; otherwise the text is wrapped in a new JobState.
		String state = jsonJobInfo.optString(Key.STATE, null);
		return state == null ? null : new JobState(state);
	}

	@Override
	public DataContainer getResult() {
		JSONObject json = jsonJobInfo.optJSONObject(Key.RESULT);
		// Never null: a missing result gives an empty JsonDataContainer.
		return new JsonDataContainer(json);
	}

	@Override
	public void setResult(DataContainer result) {
		// Null removes the result key rather than storing a JSON null.
		if (result == null) {
			jsonJobInfo.remove(Key.RESULT);
			return;
		}
		String jsonAsString = result.asJson();
		JSONObject json = new JSONObject(jsonAsString);
		jsonJobInfo.put(Key.RESULT, json);
	}

	@Override
	public double getProgress() {
		// Progress is 0.0 when the key is missing.
		return jsonJobInfo.optDouble(Key.PROGRESS, 0.0);
	}

	@Override
	public String getStartDate() {
		return jsonJobInfo.optString(Key.START, null);
	}

	@Override
	public String getEndEndDate() {
		return jsonJobInfo.optString(Key.END, null);
	}

	@Override
	public String asJson() {
		return jsonJobInfo.toString();
	}

	@Override
	public void setErrorMsg(String msg) {
		jsonJobInfo.put(Key.ERROR, msg);
	}

	@Override
	public void setLog(ServiciaJobLog log) {
		fullJobLog = log;
		// The JSON holds only this shortened text; the full log is kept in the field.
		String reducedLog = log.getLogMessagesAsText(MAX_JSON_LOG_LINES);
		jsonJobInfo.put(Key.LOG, reducedLog);
	}

	@Override
	public void addLog(String singleLine) {
		getFullJobLog().addLine(singleLine);
		// Each added line rewrites the whole shortened log text in the JSON.
		setLog(fullJobLog);
	}

	@Override
	public void setState(JobState state) {
		jsonJobInfo.put(Key.STATE, state.getValue());
	}

	@Override
	public void setProgress(double progress) {
		jsonJobInfo.put(Key.PROGRESS, progress);
	}

	@Override
	public void setStartDate(String isoDate) {
		jsonJobInfo.put(Key.START, isoDate);
	}

	@Override
	public void setEndEndDate(String isoDate) {
		jsonJobInfo.put(Key.END, isoDate);
	}

	// ---------------------

	public JsonJobInfo setLinks(JsonRestLinks links) {
		String json = links.asJson();
		jsonJobInfo.put(Key.LINKS, new JSONObject(json));
		return this;
	}

	public JsonRestLinks getLinks() {
		// Needs a stored _links object, from setLinks or parsed JSON: getJSONObject throws when it
		// is missing, unlike the opt getters.
		JSONObject json = jsonJobInfo.getJSONObject(Key.LINKS);
		return new JsonRestLinks(json);
	}

	// ---------------------

	@Override
	public String toString() {
		return String.format("JsonJobInfo [%s]", jsonJobInfo);
	}

	/**
	 * JSON field names; log holds the shortened text and _links the object built by JsonRestLinks.
	 */
	public interface Key {
		public static final String ID = "id";
		public static final String RUN_CONTEXT = "context";
		public static final String START = "start";
		public static final String STATE = "state";
		public static final String END = "end";
		public static final String ERROR = "error";
		public static final String LOG = "log";
		public static final String RESULT = "result";
		public static final String PROGRESS = "progress";
		public static final String LINKS = "_links";
	}

}
