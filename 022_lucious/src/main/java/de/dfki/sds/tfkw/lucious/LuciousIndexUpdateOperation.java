/*
 * Describes one pending index change and turns it into a Lucene document. The three integer ids
 * and the literal become stored fields, while operationID and actionCode stay out of the document;
 * operation ids are what confirmUpdates takes back.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.Serializable;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.TextField;

public class LuciousIndexUpdateOperation implements Serializable
{
    private static final long serialVersionUID = 4735711764368354659L;
    
    // lucene fields
    private static String FIELD_SPL_ID = "splid";
    /**
     * Field names that generateLuceneDocument writes into each document; anything searching the
     * index must use the same strings.
     */
    private static String FIELD_SUBJECT_ID = "subjectid";
    private static String FIELD_PROPERTY_ID = "propertyid";
    private static String FIELD_LITERAL = "literal";
    
    /**
     * A long, matching the long[] that LuciousPullUpdateBroker.confirmUpdates accepts.
     */
    private long operationID;
    private int actionCode;
    private int splID;
    private int subjectID;
    private int propertyID;
    private String literal;
    
    
    public Document generateLuceneDocument()
    {
        Document doc = new Document();
        
        // Each int id widens to a long, so splID 42 is indexed as 42L and can be matched by
        // numeric range queries; Store.YES keeps the value readable from search hits.
        doc.add(new LongField(FIELD_SPL_ID, splID, Field.Store.YES));
        doc.add(new LongField(FIELD_SUBJECT_ID, subjectID, Field.Store.YES));
        doc.add(new LongField(FIELD_PROPERTY_ID, propertyID, Field.Store.YES));
        // TextField runs the literal through the analyzer so it is searchable by its words, and it
        // also stores the whole string.
        doc.add(new TextField(FIELD_LITERAL, literal, Field.Store.YES));

        return doc;
    }
    
    public long getOperationID()
    {
        return operationID;
    }

    public void setOperationID(long operationID)
    {
        this.operationID = operationID;
    }

    public int getActionCode()
    {
        return actionCode;
    }

    public void setActionCode(int actionCode)
    {
        this.actionCode = actionCode;
    }

    public int getSplID()
    {
        return splID;
    }

    public void setSplID(int splID)
    {
        this.splID = splID;
    }

    public int getSubjectID()
    {
        return subjectID;
    }

    public void setSubjectID(int subjectID)
    {
        this.subjectID = subjectID;
    }

    public int getPropertyID()
    {
        return propertyID;
    }

    public void setPropertyID(int propertyID)
    {
        this.propertyID = propertyID;
    }

    public String getLiteral()
    {
        return literal;
    }

    public void setLiteral(String literal)
    {
        this.literal = literal;
    }

}
