/*
 * Holds one statement that links a subject resource, through a property, to an object resource. It
 * can also record an owner user. All four fields are mutable.
 */
package de.dfki.sds.aakg.kg.data;

public class AARelation {
    
    private AARes subject;
    private AARes property;
    private AARes object;
    private AAUser owner;

    public AARelation() {
    }

    public AARelation(AARes subject, AARes property, AARes object) {
        // Chains to the four-argument constructor with a null owner.
        this(subject, property, object, null);
    }

    public AARelation(AARes subject, AARes property, AARes object, AAUser owner) {
        this.subject = subject;
        this.property = property;
        this.object = object;
        this.owner = owner;
    }

    @Override
    public String toString() {
        // The owner is left out of the text, so two relations that differ only in owner print the
        // same.
        return "AARelation(" + subject + ", " + property + ", " + object + ")";
    }

    public AARes getSubject() {
        return subject;
    }

    public void setSubject(AARes subject) {
        this.subject = subject;
    }

    public AARes getProperty() {
        return property;
    }

    public void setProperty(AARes property) {
        this.property = property;
    }

    public AARes getObject() {
        return object;
    }

    public void setObject(AARes object) {
        this.object = object;
    }

    public AAUser getOwner() {
        return owner;
    }

    public void setOwner(AAUser owner) {
        this.owner = owner;
    }

}
