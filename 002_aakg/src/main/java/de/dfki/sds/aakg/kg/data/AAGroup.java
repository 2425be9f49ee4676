/*
 * A group with an int id and a name. Equality and hash code follow the id when it is positive and
 * the name otherwise.
 */
package de.dfki.sds.aakg.kg.data;

public class AAGroup {

    private int id;
    private String name;

    public AAGroup() {
    }

    @Override
    public String toString() {
        return "AAGROUP(" + id + ", " + name + ")";
    }

    /**
     * Same identity rule as AARes: a positive id decides alone, otherwise the name does.
     */
    @Override
    public int hashCode() {
        // A group with id 7 hashes to 7 whatever its name. With id 0 and name "team" the hash is
        // "team".hashCode().
        return id > 0 ? id : name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AAGroup)) {
            return false;
        }
        AAGroup other = (AAGroup) obj;
        // The rule is picked by this object's id. With id 7, any AAGroup with id 7 is equal,
        // whatever the names.
        if (id > 0) {
            return id == other.id;
        } else {
            return (name.equals(other.name));
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
