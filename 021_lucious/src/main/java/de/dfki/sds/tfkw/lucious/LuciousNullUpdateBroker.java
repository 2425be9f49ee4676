/*
 * Pull broker that never yields work: each getUpdates call returns a new result holding an empty
 * operations array, and confirmUpdates ignores its ids.
 */
package de.dfki.sds.tfkw.lucious;

class LuciousNullUpdateBroker implements LuciousPullUpdateBroker {

    @Override
    public LuciousIndexUpdates getUpdates(LuciousIndexUpdateQueryOptions queryOptions) throws Exception {
        LuciousIndexUpdateOperation[] ops = new LuciousIndexUpdateOperation[0];
        LuciousIndexUpdates result = new LuciousIndexUpdates();
        result.setOperations(ops);
        return result;
    }

    @Override
    public void confirmUpdates(long[] ids) throws Exception {
        
    }
    
}
