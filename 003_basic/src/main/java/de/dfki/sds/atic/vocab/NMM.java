/*
 * Holds NMM terms as model-free constants built by appending local names to NS.
 */
package de.dfki.sds.atic.vocab;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * NEPOMUK Multimedia Metadata Ontology (the terms ATIC uses).
 */
public class NMM {

    public static final String NS = "http://www.semanticdesktop.org/ontologies/2009/02/19/nmm#";

    public static final Resource MusicAlbum = ResourceFactory.createResource(NS + "MusicAlbum");
    /**
     * Differs from the MusicAlbum class only in the case of its first letter, so mixing the two up
     * still compiles.
     */
    public static final Property musicAlbum = ResourceFactory.createProperty(NS + "musicAlbum");
    public static final Property performer = ResourceFactory.createProperty(NS + "performer");
}
