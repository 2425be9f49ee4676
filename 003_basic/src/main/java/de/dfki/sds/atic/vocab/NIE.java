/*
 * Holds NIE terms as model-free constants built by appending local names to NS.
 */
package de.dfki.sds.atic.vocab;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * NEPOMUK Information Element vocabulary (the terms ATIC uses).
 */
public class NIE {

    public static final String NS = "http://www.semanticdesktop.org/ontologies/2007/01/19/nie#";

    public static final Resource Clipboard = ResourceFactory.createResource(NS + "Clipboard");
    /**
     * In the local filesystem graph, its object is a plain string literal holding the file's file:
     * URI, not a URI node.
     */
    public static final Property url = ResourceFactory.createProperty(NS + "url");
    public static final Property htmlContent = ResourceFactory.createProperty(NS + "htmlContent");
}
