/*
 * Serializable query settings: three flags selecting result representations, plus an integer
 * limit. The defaults request only the array form, with limit 0. testQuery in TestScenarioExecutor
 * uses these defaults and reads the array.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.Serializable;

public class QueryOptions implements Serializable {
    
    private static final long serialVersionUID = -4913470727958283760L;
    
    private boolean resultsAsArray = true;
    private boolean resultsAsVector = false;
    private boolean resultsWithScoreAsList = false;
    /**
     * Stored as given; this class makes no range check.
     */
    private int limit = 0;

    public boolean isResultsAsArray() {
        return resultsAsArray;
    }

    public void setResultsAsArray(boolean resultsAsArray) {
        this.resultsAsArray = resultsAsArray;
    }

    public boolean isResultsAsVector() {
        return resultsAsVector;
    }

    public void setResultsAsVector(boolean resultsAsVector) {
        this.resultsAsVector = resultsAsVector;
    }

    public boolean isResultsWithScoreAsList() {
        return resultsWithScoreAsList;
    }

    public void setResultsWithScoreAsList(boolean resultsWithScoreAsList) {
        this.resultsWithScoreAsList = resultsWithScoreAsList;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
    
}
