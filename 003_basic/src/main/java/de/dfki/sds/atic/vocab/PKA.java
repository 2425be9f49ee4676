/*
 * Defines cspace terms as model-free constants under NS, with four classes (CSpace, Collection,
 * Event, Task) and five properties.
 */
package de.dfki.sds.atic.vocab;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * Personal knowledge assistant vocabulary: cspaces and their flavors.
 */
public class PKA {

    /**
     * NS ends in a slash, so each term is NS plus the bare local name.
     */
    public static final String NS = "https://www.dfki.uni-kl.de/kwt/pka/ontology/";

    /**
     * Has the same simple name as the CSpace API type but is a separate RDF resource; write
     * PKA.CSpace where both are in scope.
     */
    public static final Resource CSpace = ResourceFactory.createResource(NS + "CSpace");
    public static final Resource Collection = ResourceFactory.createResource(NS + "Collection");
    public static final Resource Event = ResourceFactory.createResource(NS + "Event");
    public static final Resource Task = ResourceFactory.createResource(NS + "Task");
    /**
     * Like the other properties here, this is a term only; nothing in this class states triples
     * with it.
     */
    public static final Property flavor = ResourceFactory.createProperty(NS + "flavor");
    public static final Property lastSelected = ResourceFactory.createProperty(NS + "lastSelected");
    public static final Property mergedWith = ResourceFactory.createProperty(NS + "mergedWith");
    public static final Property isAbout = ResourceFactory.createProperty(NS + "isAbout");
    public static final Property contains = ResourceFactory.createProperty(NS + "contains");
}
