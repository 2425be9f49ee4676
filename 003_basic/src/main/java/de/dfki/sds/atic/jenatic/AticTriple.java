package de.dfki.sds.atic.jenatic;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;

/**
 * A triple that also says whether it belongs to a user. A user-agnostic triple is the same for
 * every user; otherwise it belongs to the user of the invocation context it is added with.
 */
public class AticTriple extends Triple {

    private boolean userAgnostic = true;

    protected AticTriple(Node s, Node p, Node o) {
        super(s, p, o);
    }

    public static AticTriple create(Node s, Node p, Node o) {
        return new AticTriple(s, p, o);
    }

    public boolean isUserAgnostic() {
        return userAgnostic;
    }

    public void setUserAgnostic(boolean userAgnostic) {
        this.userAgnostic = userAgnostic;
    }
}
