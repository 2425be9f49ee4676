/*
 * Holds one switch for the finite-state recognizer: whether characters are lower-cased before they
 * are matched.
 */
package de.dfki.sds.texana.api.ner.fst;

public class FiniteStateTransducerConfig {

    private boolean applyLowerCasing;

    public boolean isApplyLowerCasing() {
        return applyLowerCasing;
    }

    public void setApplyLowerCasing(boolean applyLowerCasing) {
        this.applyLowerCasing = applyLowerCasing;
    }
}
