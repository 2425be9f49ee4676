package de.dfki.sds.atic.jenatic;

/**
 * A resource that is shown as a part of something else, e.g. what a cspace is about.
 * A virtual fragment is inherited (from a parent cspace) rather than stated directly.
 */
public class Fragment extends AticEntity {

    private boolean virtual;

    public Fragment(String uri, AticModel model) {
        super(uri, model);
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }
}
