/*
 * Pairs one resource with one group. AAStuff.getShare2GroupTuples builds one of these for each
 * group a resource is shared with.
 */
package de.dfki.sds.aakg.kg.data;

public class AAResGroupTupel {
    
    private AARes res;
    private AAGroup group;

    public AAResGroupTupel() {
    }

    public AAResGroupTupel(AARes res, AAGroup group) {
        this.res = res;
        this.group = group;
    }

    @Override
    public String toString() {
        // Prints both parts through their own toString.
        return "AAResGroupTupel(" + res + ", " + group + ")";
    }

    public AARes getRes() {
        return res;
    }

    public void setRes(AARes res) {
        this.res = res;
    }

    public AAGroup getGroup() {
        return group;
    }

    public void setGroup(AAGroup group) {
        this.group = group;
    }

}
