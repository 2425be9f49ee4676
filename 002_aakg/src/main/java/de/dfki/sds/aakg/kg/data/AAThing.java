/*
 * A resource that also carries a label, a type resource, a creation time, a last-modified time, an
 * owner user and a public flag. Because it extends AARes, equality, hashing and ordering use only
 * the id or the URI, never these extra fields.
 */
package de.dfki.sds.aakg.kg.data;

public class AAThing extends AARes {
    
    private String label;
    private AARes type;
    private long createdMillis;
    private long lastModified;
    private AAUser owner;
    /**
     * Defaults to false. No constructor sets it, so only setPub changes it.
     */
    private boolean pub;
    
    public AAThing() {
    }
    
    public AAThing(String uri, String label, AARes type, long createdMillis, long lastModified) {
        // Uses id 0, so the thing is compared by URI until setId gives it a positive id.
        this(0, uri, label, type, createdMillis, lastModified);
    }
    
    /**
     * The owner is not a constructor argument and stays null until setOwner is called.
     */
    public AAThing(int id, String uri, String label, AARes type, long createdMillis, long lastModified) {
        super(id, uri);
        this.label = label;
        this.type = type;
        this.createdMillis = createdMillis;
        this.lastModified = lastModified;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public AARes getType() {
        return type;
    }

    public void setType(AARes type) {
        this.type = type;
    }

    public long getCreatedMillis() {
        return createdMillis;
    }

    public void setCreatedMillis(long createdMillis) {
        this.createdMillis = createdMillis;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public AAUser getOwner() {
        return owner;
    }

    public void setOwner(AAUser owner) {
        this.owner = owner;
    }

    public boolean isPub() {
        return pub;
    }

    public void setPub(boolean pub) {
        this.pub = pub;
    }

}
