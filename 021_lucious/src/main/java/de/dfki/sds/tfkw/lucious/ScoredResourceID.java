/*
 * Mutable pair of an int resource id and its float score, the element type of the scored list in
 * QueryResults. The no-argument constructor leaves both at zero.
 */
package de.dfki.sds.tfkw.lucious;

public class ScoredResourceID {

    private int resourceID;
    private float score;

    public ScoredResourceID() {
    }

    public ScoredResourceID(int resourceID, float score) {
        this.resourceID = resourceID;
        this.score = score;
    }
    
    public int getResourceID() {
        return resourceID;
    }

    public void setResourceID(int resourceID) {
        this.resourceID = resourceID;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
    
}
