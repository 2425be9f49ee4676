package de.dfki.sds.tfkw.lucious;

/**
 * Contract for handing a batch of index updates to a receiver.
 */
public interface LuciousPushUpdateBroker {
    
    void performUpdate(LuciousIndexUpdates updates) throws Exception;
    
}
