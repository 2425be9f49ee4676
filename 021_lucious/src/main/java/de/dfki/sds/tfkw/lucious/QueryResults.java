/*
 * Serializable query result. It carries up to three representations of matching resource ids (an
 * int array, a BitSet and a scored list), plus a result count and the applied limit. Each
 * representation stays null until its setter is called, so a reader must null-check the form it
 * reads.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.Serializable;
import java.util.BitSet;
import java.util.List;

public class QueryResults implements Serializable {

    private static final long serialVersionUID = -5744198214909502056L;
    
    private int[] resultIDsAsArray = null;
    private BitSet resultIDsAsVector = null;
    private List<ScoredResourceID> resultIDsWithScoreAsList = null;
    /**
     * Until the setters are called, a reader sees 0 results and -1 as the applied limit.
     */
    private int numberOfResults = 0;
    private int appliedLimit = -1;

    public int[] getResultIDsAsArray() {
        return resultIDsAsArray;
    }

    public void setResultIDsAsArray(int[] resultIDsAsArray) {
        this.resultIDsAsArray = resultIDsAsArray;
    }

    public BitSet getResultIDsAsVector() {
        return resultIDsAsVector;
    }

    public void setResultIDsAsVector(BitSet resultIDsAsVector) {
        this.resultIDsAsVector = resultIDsAsVector;
    }

    public List<ScoredResourceID> getResultIDsWithScoreAsList() {
        return resultIDsWithScoreAsList;
    }

    public void setResultIDsWithScoreAsList(List<ScoredResourceID> resultIDsWithScoreAsList) {
        this.resultIDsWithScoreAsList = resultIDsWithScoreAsList;
    }

    public int getNumberOfResults() {
        return numberOfResults;
    }

    public void setNumberOfResults(int numberOfResults) {
        this.numberOfResults = numberOfResults;
    }

    public int getAppliedLimit() {
        return appliedLimit;
    }

    public void setAppliedLimit(int appliedLimit) {
        this.appliedLimit = appliedLimit;
    }
    
}
