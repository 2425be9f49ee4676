/*
 * Describes one add or remove command for the index: an operation ID, an action code, numeric IDs
 * and a literal. generateLuceneDocument turns it into a Lucene document, and getIdField names its
 * splid field so a delete can match that document by an exact long range. The subjectid field has
 * the same name that LuciousIndex reads when it rebuilds or verifies its cache.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.Serializable;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.TextField;

public class LuciousIndexUpdateOperation implements Serializable {

    private static final long serialVersionUID = 4735711764368354659L;

    // operation types
    public static final int REMOVE = 0;
    public static final int ADD = 1;

    // index fields
    private static String FIELD_SPL_ID = "splid";
    /**
     * Read back by LuciousIndex under the same name to map document positions to resource IDs.
     */
    private static String FIELD_SUBJECT_ID = "subjectid";
    private static String FIELD_PROPERTY_ID = "propertyid";
    private static String FIELD_LITERAL = "literal";
    private static String FIELD_LITERAL_NORMALIZED = "literalnorm";

    // main data of an update operation
    private long operationID;
    /**
     * REMOVE or ADD, as listed above.
     */
    private int actionCode;
    private long splID;
    private int subjectID;
    private int propertyID;
    private String literal;

    // optional normalized field
    private boolean normalize = false;
    /**
     * Added to the document only when normalize is true.
     */
    private String literalNormalized;

    // ================================================================================
    public LuciousIndexUpdateOperation() {

    }

    public LuciousIndexUpdateOperation(long operationID, int actionCode, long splID, int subjectID, int propertyID, String literal) {
        this.operationID = operationID;
        this.actionCode = actionCode;
        this.splID = splID;
        this.subjectID = subjectID;
        this.propertyID = propertyID;
        this.literal = literal;
    }

    // ================================================================================
    public Document generateLuceneDocument() {
        // The int IDs are widened to long fields, so range queries on them, such as the delete
        // query in LuciousIndex, use long bounds.
        Document doc = new Document();
        doc.add(new LongField(FIELD_SPL_ID, splID, Field.Store.YES));
        doc.add(new LongField(FIELD_SUBJECT_ID, subjectID, Field.Store.YES));
        doc.add(new LongField(FIELD_PROPERTY_ID, propertyID, Field.Store.YES));
        // TextField is analyzed for full-text search, while the long fields above stay exact-match
        // numeric values.
        doc.add(new TextField(FIELD_LITERAL, literal, Field.Store.YES));
        if (normalize) {
            doc.add(new TextField(FIELD_LITERAL_NORMALIZED, literalNormalized, Field.Store.YES));
        }
        return doc;
    }

    /**
     * Pass this name as idField and splID as id to LuciousIndex.delDoc or delDocDirectly.
     */
    public String getIdField() {
        return FIELD_SPL_ID;
    }

    // ================================================================================
    public long getOperationID() {
        return operationID;
    }

    public void setOperationID(long operationID) {
        this.operationID = operationID;
    }

    public int getActionCode() {
        return actionCode;
    }

    public void setActionCode(int actionCode) {
        this.actionCode = actionCode;
    }

    public long getSplID() {
        return splID;
    }

    public void setSplID(long splID) {
        this.splID = splID;
    }

    public int getSubjectID() {
        return subjectID;
    }

    public void setSubjectID(int subjectID) {
        this.subjectID = subjectID;
    }

    public int getPropertyID() {
        return propertyID;
    }

    public void setPropertyID(int propertyID) {
        this.propertyID = propertyID;
    }

    public String getLiteral() {
        return literal;
    }

    public void setLiteral(String literal) {
        this.literal = literal;
    }

    public boolean isNormalize() {
        return normalize;
    }

    public void setNormalize(boolean normalize) {
        this.normalize = normalize;
    }

    public String getLiteralNormalized() {
        return literalNormalized;
    }

    public void setLiteralNormalized(String literalNormalized) {
        this.literalNormalized = literalNormalized;
    }

    // ================================================================================
}
