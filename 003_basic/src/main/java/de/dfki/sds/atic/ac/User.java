/*
 * An immutable user of an access-controlled store. The static toShareUri lets code that knows only
 * a username build the same share URI that getShareUri() gives for a User object.
 */
package de.dfki.sds.atic.ac;

/**
 * A user of an access-controlled ATIC store. Graphs and resources are shared with the user
 * through its share URI.
 */
public class User {

    private final long id;
    private final String username;
    private final String firstName;
    private final String lastName;
    private final String email;

    public User(long id, String username, String firstName, String lastName, String email) {
        this.id = id;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    public static String toShareUri(String username) {
        // Username "ann" gives "urn:atic:user:ann". Two users with the same username share one
        // URI.
        return "urn:atic:user:" + username;
    }

    public String getShareUri() {
        return toShareUri(username);
    }

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // Only the username is shown, not the id or the names.
        return username;
    }
}
