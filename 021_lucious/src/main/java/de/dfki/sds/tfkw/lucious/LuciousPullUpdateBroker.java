/*
 * Contract for polling a source for index updates and confirming operations by their long ids.
 */
package de.dfki.sds.tfkw.lucious;

public interface LuciousPullUpdateBroker {
    
    LuciousIndexUpdates getUpdates(LuciousIndexUpdateQueryOptions queryOptions) throws Exception;
    
    void confirmUpdates(long[] ids) throws Exception;
    
}
