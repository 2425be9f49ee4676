/*
 * A user with an int id, a username and contact fields, all settable. Equality, hash code and
 * ordering all key on the id when it is positive and on the username otherwise.
 */
package de.dfki.sds.aakg.kg.data;

public class AAUser implements Comparable<AAUser> {

    private int id;
    private String username;
    private String firstName;
    private String lastName;
    private String email;

    /**
     * For creation through setters. Fields stay 0 or null until they are set.
     */
    public AAUser() {
    }

    public AAUser(int id, String username, String firstName, String lastName, String email) {
        this.id = id;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    @Override
    public String toString() {
        return "AAUSER(" + id + ", " + username + ")";
    }

    /**
     * Same identity rule as AARes: a positive id decides alone, otherwise the username does.
     */
    @Override
    public int hashCode() {
        // A user with id 12 hashes to 12. With id 0 and username "u1" the hash is "u1".hashCode().
        return id > 0 ? id : username.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AAUser)) {
            return false;
        }
        AAUser other = (AAUser) obj;
        // With a positive id, users with the same id are equal even when their usernames differ.
        if (id > 0) {
            return id == other.id;
        } else {
            return (username.equals(other.username));
        }
    }

    @Override
    public int compareTo(AAUser o) {
        if (id > 0) {
            // For example, ids 3 and 8 give -5, so user 3 sorts first. Only the sign matters to
            // callers of compareTo.
            return id - o.id;
        }
        // Used when this id is 0 or negative: "ann" before "bob" by String order.
        return username.compareTo(o.username);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
