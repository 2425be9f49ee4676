/*
 * Wraps the array of operations that LuciousPullUpdateBroker.getUpdates returns.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.Serializable;

public class LuciousIndexUpdates implements Serializable
{
    private static final long serialVersionUID = 6043607269501224258L;

    /**
     * Stored and returned as the same array rather than a copy, and null until set.
     */
    private LuciousIndexUpdateOperation[] operations;

    public LuciousIndexUpdateOperation[] getOperations()
    {
        return operations;
    }

    public void setOperations(LuciousIndexUpdateOperation[] operations)
    {
        this.operations = operations;
    }

}
