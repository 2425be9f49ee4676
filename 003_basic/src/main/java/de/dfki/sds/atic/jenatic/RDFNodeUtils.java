package de.dfki.sds.atic.jenatic;

import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.riot.out.NodeFmtLib;

public class RDFNodeUtils {

    /**
     * N-Triples form of the node: {@code <uri>}, {@code _:b0} or a quoted literal with its
     * language or datatype.
     */
    public static String toString(RDFNode node) {
        return NodeFmtLib.strNT(node.asNode());
    }
}
