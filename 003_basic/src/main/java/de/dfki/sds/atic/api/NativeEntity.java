package de.dfki.sds.atic.api;

import de.dfki.sds.atic.jenatic.AticEntity;
import de.dfki.sds.atic.jenatic.AticModel;

import org.json.JSONObject;

/**
 * Something outside the graph that a dock maps to a URI.
 */
public class NativeEntity extends AticEntity {

    public NativeEntity() {
    }

    public NativeEntity(String uri, AticModel model) {
        super(uri, model);
    }

    /** The label is what the entity is shown and named as (e.g. a file name). */
    protected String getLabel() {
        return getURI();
    }

    /** Holds at least "uri" and "label". */
    public JSONObject asJSONObject() {
        JSONObject json = new JSONObject();
        json.put("uri", getURI());
        json.put("label", getLabel());
        json.put("type", getClass().getSimpleName());
        return json;
    }
}
