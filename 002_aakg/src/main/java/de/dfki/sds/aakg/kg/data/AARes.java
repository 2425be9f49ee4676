/*
 * A resource identified by a positive integer id once one is set, otherwise by its URI. Equality,
 * hashing and ordering all follow that choice.
 */
package de.dfki.sds.aakg.kg.data;

public class AARes implements Comparable<AARes> {

    private int id;
    private String uri;

    public AARes() {
    }

    public AARes(int id, String uri) {
        this.id = id;
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "AARES(" + id + ", " + uri + ")";
    }

    @Override
    public int hashCode() {
        // An id of 0 or below falls back to the URI's hash, which needs a non-null uri.
        return id > 0 ? id : uri.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AARes)) {
            return false;
        }
        AARes other = (AARes) obj;
        // Only this object's id picks the mode. For example, two objects that both have id 5 are
        // equal whatever their URIs.
        if (id > 0) {
            return id == other.id;
        } else {
            return (uri.equals(other.uri));
        }
    }

    @Override
    public int compareTo(AARes o) {
        if (id > 0) {
            // Subtracts the ids, so comparing 3 with 7 gives -4.
            return id - o.id;
        }
        return uri.compareTo(o.uri);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

}
