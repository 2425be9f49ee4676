/*
 * Holds the settings a caller passes to LuciousPullUpdateBroker.getUpdates to pick which pending
 * updates come back: a pair of id bounds, a chunk size cap and a state flag. It is serializable so
 * the options can travel with the request.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.Serializable;

public class LuciousIndexUpdateQueryOptions implements Serializable
{
    private static final long serialVersionUID = -7426194475324904714L;

    /**
     * Unset fields stay 0 or false, and every setter accepts any value without checking it.
     */
    private int idsFrom;
    private int idsUntil;
    private int maxChunkSize;
    private boolean ignoreState;
    
    public int getIdsFrom()
    {
        return idsFrom;
    }

    public void setIdsFrom(int idsFrom)
    {
        this.idsFrom = idsFrom;
    }

    public int getIdsUntil()
    {
        return idsUntil;
    }

    public void setIdsUntil(int idsUntil)
    {
        this.idsUntil = idsUntil;
    }

    public int getMaxChunkSize()
    {
        return maxChunkSize;
    }

    public void setMaxChunkSize(int maxChunkSize)
    {
        this.maxChunkSize = maxChunkSize;
    }

    public boolean isIgnoreState()
    {
        return ignoreState;
    }

    public void setIgnoreState(boolean ignoreState)
    {
        this.ignoreState = ignoreState;
    }
    
}
