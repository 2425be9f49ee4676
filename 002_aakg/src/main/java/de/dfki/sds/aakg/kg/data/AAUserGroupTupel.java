/*
 * Pairs one user with one group. AAStuff.getUser2GroupTuples builds one of these for each
 * membership in its user-to-groups map.
 */
package de.dfki.sds.aakg.kg.data;

public class AAUserGroupTupel {
    
    private AAUser user;
    private AAGroup group;

    public AAUserGroupTupel() {
    }

    public AAUserGroupTupel(AAUser user, AAGroup group) {
        this.user = user;
        this.group = group;
    }

    @Override
    public String toString() {
        // Prints both parts through their own toString.
        return "AAUserGroupTupel(" + user + ", " + group + ")";
    }

    public AAUser getUser() {
        return user;
    }

    public void setUser(AAUser user) {
        this.user = user;
    }

    public AAGroup getGroup() {
        return group;
    }

    public void setGroup(AAGroup group) {
        this.group = group;
    }

}
