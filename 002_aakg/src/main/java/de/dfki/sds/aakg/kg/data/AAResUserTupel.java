/*
 * Pairs one resource with one user. AAStuff.getShare2UserTuples builds one of these for each user
 * a resource is shared with.
 */
package de.dfki.sds.aakg.kg.data;

public class AAResUserTupel {
    
    private AARes res;
    private AAUser user;

    public AAResUserTupel() {
    }

    public AAResUserTupel(AARes res, AAUser user) {
        this.res = res;
        this.user = user;
    }

    @Override
    public String toString() {
        // Prints both parts through their own toString.
        return "AAResUserTupel(" + res + ", " + user + ")";
    }

    public AARes getRes() {
        return res;
    }

    public void setRes(AARes res) {
        this.res = res;
    }

    public AAUser getUser() {
        return user;
    }

    public void setUser(AAUser user) {
        this.user = user;
    }

}
