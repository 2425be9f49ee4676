/*
 * Holds one statement that ties a subject resource, through a property, to a plain string value.
 * It can also record an owner user. All fields are mutable and set by a constructor or a setter.
 */
package de.dfki.sds.aakg.kg.data;

public class AALiteral {
    
    private AARes subject;
    private AARes property;
    private String literal;
    private AAUser owner;

    public AALiteral() {
    }

    public AALiteral(AARes subject, AARes property, String literal) {
        // Delegates to the four-argument constructor, so the owner stays null.
        this(subject, property, literal, null);
    }

    public AALiteral(AARes subject, AARes property, String literal, AAUser owner) {
        this.subject = subject;
        this.property = property;
        this.literal = literal;
        this.owner = owner;
    }

    @Override
    public String toString() {
        // Prints only the literal's length and not its text. It throws NullPointerException when
        // the literal is null, as it is after the no-argument constructor.
        return "AALiteral(" + subject + ", " + property + ", ...#" + literal.length() + "...)";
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

    public String getLiteral() {
        return literal;
    }

    public void setLiteral(String literal) {
        this.literal = literal;
    }

    public AAUser getOwner() {
        return owner;
    }

    public void setOwner(AAUser owner) {
        this.owner = owner;
    }

}
