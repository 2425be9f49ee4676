package de.dfki.sds.atic.ac;

/**
 * A group of users. What is shared with the group's share URI is shared with its members.
 */
public class Group {

    private final long id;
    private final String name;

    public Group(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public static String toShareUri(String name) {
        return "urn:atic:group:" + name;
    }

    public String getShareUri() {
        return toShareUri(name);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
