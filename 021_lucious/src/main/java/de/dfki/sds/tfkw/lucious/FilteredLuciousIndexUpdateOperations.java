/*
 * Carries the result of splitting update operations into an accepted array and a rejected array,
 * exposed through plain getters and setters with no checks of their own.
 */
package de.dfki.sds.tfkw.lucious;

public class FilteredLuciousIndexUpdateOperations {
    
    /**
     * Both arrays stay null until their setters are called.
     */
    private LuciousIndexUpdateOperation[] acceptedOperations;
    private LuciousIndexUpdateOperation[] rejectedOperations;

    public LuciousIndexUpdateOperation[] getAcceptedOperations() {
        return acceptedOperations;
    }

    public void setAcceptedOperations(LuciousIndexUpdateOperation[] acceptedOperations) {
        this.acceptedOperations = acceptedOperations;
    }

    public LuciousIndexUpdateOperation[] getRejectedOperations() {
        return rejectedOperations;
    }

    public void setRejectedOperations(LuciousIndexUpdateOperation[] rejectedOperations) {
        this.rejectedOperations = rejectedOperations;
    }

}
