/*
 * Settings holder with plain getters and setters: an index path, whether a missed document
 * deletion throws, an index number and a pull interval, all carried by Java serialization.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.Serializable;

public class LuciousConfig implements Serializable{

    /**
     * Java serialization checks this value when reading; changing it makes earlier serialized
     * configs unreadable.
     */
    private static final long serialVersionUID = 6678913333809015599L;

    /**
     * No default, so getIndexPath returns null until setIndexPath is called.
     */
    private String indexPath;
    private boolean exceptionOnMissInDocumentDeletion = false; // default: ignore the error

    /**
     * Starts at 2 unless setIndexNumber overrides it.
     */
    private int indexNumber = 2;

    /**
     * Interval (in milliseconds) in which the state is pulled.
     */
    private long pullFrequencyInMillis = 1*60*1000;// = 1 minute default
    
    public boolean isExceptionOnMissInDocumentDeletion(){
            return exceptionOnMissInDocumentDeletion;
    }

    public void setExceptionOnMissInDocumentDeletion(boolean exceptionOnMissInDocumentDeletion){
            this.exceptionOnMissInDocumentDeletion = exceptionOnMissInDocumentDeletion;
    }

    public int getIndexNumber() {
        return indexNumber;
    }

    public void setIndexNumber(int indexNumber) {
        this.indexNumber = indexNumber;
    }

    public String getIndexPath(){
            return indexPath;
    }

    public void setIndexPath(String indexPath){
            this.indexPath = indexPath;
    }

    public long getPullFrequencyInMillis(){
            return pullFrequencyInMillis;
    }

    public void setPullFrequencyInMillis(long pullFrequencyInMillis){
            this.pullFrequencyInMillis = pullFrequencyInMillis;
    }
}
