/*
 * Declares what a knowledge-graph backend offers callers: resolving or creating users and groups,
 * looking up classes and properties by URI, handing out free integer ids, and writing an AAStuff
 * batch. The single-URI lookups are default methods built on the batch lookups.
 */
package de.dfki.sds.aakg.kg;

import de.dfki.sds.aakg.kg.data.AAGroup;
import de.dfki.sds.aakg.kg.data.AARes;
import de.dfki.sds.aakg.kg.data.AAStuff;
import de.dfki.sds.aakg.kg.data.AAUser;

import java.util.Map;

public interface AbstractKgApi {
    
    public AAUser[] getOrCreateUsers(AAUser... localUser) throws Exception;
    public int getFirstFreeUserId() throws Exception;
    
    public AAGroup[] getOrCreateGroups(AAGroup... group) throws Exception;
    public int getFirstFreeGroupId() throws Exception;
    
    public Map<String, AARes> getClasses(String[] uris) throws Exception;
    public Map<String, AARes> getProperties(String[] uris) throws Exception;
    
    /**
     * Wraps the URI in a one-element array and returns that URI's map entry. It is null when
     * getClasses gives back no entry for it.
     */
    public default AARes getClass(String uri) throws Exception {
        return getClasses(new String[]{uri}).get(uri);
    }
    
    public default AARes getProperty(String uri) throws Exception {
        return getProperties(new String[]{uri}).get(uri);
    }
    
    public String getInverseProperty(String uri) throws Exception;
    
    public int getFirstFreeId() throws Exception;
    
    public void beforeWholeCreation() throws Exception;
    public void create(AAStuff stuff) throws Exception;
    public void afterWholeCreation() throws Exception;
}
