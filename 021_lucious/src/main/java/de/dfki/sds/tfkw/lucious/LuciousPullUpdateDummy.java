/*
 * Scripted pull broker for tests. Successive getUpdates calls return a fixed sequence of
 * operations numbered from 1400, then empty arrays from the fifth call on. The counter advances
 * only on the first four calls, so the script runs once per instance. confirmUpdates ignores the
 * ids it receives.
 */
package de.dfki.sds.tfkw.lucious;

public class LuciousPullUpdateDummy implements LuciousPullUpdateBroker {

    private int iterationCount = 0;
    /**
     * -1 means not yet set. The first getUpdates call fixes it at 1400, so the first call's
     * operations carry first arguments 1400 to 1404.
     */
    private int now = -1;

    @Override
    public LuciousIndexUpdates getUpdates(LuciousIndexUpdateQueryOptions queryOptions) throws Exception {
        if(now == -1) {
            now = 1400;
        }
        LuciousIndexUpdates result = new LuciousIndexUpdates();
        LuciousIndexUpdateOperation[] ops;
        if(iterationCount == 0) {
            ops = new LuciousIndexUpdateOperation[]{
                new LuciousIndexUpdateOperation((now + 0), 1, (now + 0), (now + 0), 1, "mouse " + now), // add
                new LuciousIndexUpdateOperation((now + 1), 1, (now + 1), (now + 1), 1, "house " + (now + 1)), // add
                new LuciousIndexUpdateOperation((now + 2), 1, (now + 2), (now + 2), 1, "car"), // add
                new LuciousIndexUpdateOperation((now + 3), 0, (now + 2), (now + 2), 1, "car"), // mark deleted
                new LuciousIndexUpdateOperation((now + 4), 1, (now + 4), (now + 2), 1, "car " + (now + 2)) // add
            };
            result.setOperations(ops);
            iterationCount++;
        }else if(iterationCount == 1) {
            ops = new LuciousIndexUpdateOperation[]{
                new LuciousIndexUpdateOperation((now + 5), 1, (now + 5), (now + 3), 1, "cat " + now), // add
            };
            result.setOperations(ops);
            iterationCount++;            
        }else if(iterationCount == 2) {
            // The third call repeats the second call's operation, same first argument 1405 and
            // same fields, but with 0 in place of 1.
            ops = new LuciousIndexUpdateOperation[]{
                new LuciousIndexUpdateOperation((now + 5), 0, (now + 5), (now + 3), 1, "cat " + now), // mark deleted
            };
            result.setOperations(ops);
            iterationCount++;            
        }else if(iterationCount == 3) {
            ops = new LuciousIndexUpdateOperation[]{
                new LuciousIndexUpdateOperation((now + 6), 1, (now + 6), (now + 4), 1, "wall " + now), // add
            };
            result.setOperations(ops);
            iterationCount++;            
        }else {
            ops = new LuciousIndexUpdateOperation[]{};
            result.setOperations(ops);
        }           
        return result;
    }

    @Override
    public void confirmUpdates(long[] ids) throws Exception {
        
    }
    
}
