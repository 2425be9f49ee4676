package de.dfki.sds.tfkw.lucious;

/**
 * Callers pull updates, then confirm them by operation ID.
 */
interface LuciousPullUpdateBroker
{

    /**
     * Returns the pending index updates selected by the given options.
     */
    public LuciousIndexUpdates getUpdates(LuciousIndexUpdateQueryOptions options) throws Exception;

    /**
     * Confirms the updates with the given operation ids.
     */
    public void confirmUpdates(long[] updateIds) throws Exception;

}
