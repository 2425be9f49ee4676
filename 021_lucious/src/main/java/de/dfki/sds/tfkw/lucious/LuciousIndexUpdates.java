/*
 * Holds a serializable batch of LuciousIndexUpdateOperation entries with a commit flag that starts
 * as true. The no-argument constructor leaves the operations null until setOperations is called.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.Serializable;

public class LuciousIndexUpdates implements Serializable {

    private static final long serialVersionUID = 6043607269501224258L;

    // data
    private boolean commit = true;
    /**
     * Null until set; both the constructor and the setter store the caller's array as given, so
     * later changes to that array are seen here.
     */
    private LuciousIndexUpdateOperation[] operations;

    // ================================================================================
    // constructor
    // ================================================================================
    public LuciousIndexUpdates() {

    }

    /**
     * The commit flag keeps its default of true.
     */
    public LuciousIndexUpdates(LuciousIndexUpdateOperation[] operations) {
        this.operations = operations;
    }

    // ================================================================================
    // getters and setters
    // ================================================================================
    public boolean isCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public LuciousIndexUpdateOperation[] getOperations() {
        return operations;
    }

    public void setOperations(LuciousIndexUpdateOperation[] operations) {
        this.operations = operations;
    }
    // ================================================================================
}
