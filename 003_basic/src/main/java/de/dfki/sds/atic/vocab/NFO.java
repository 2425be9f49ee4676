/*
 * Holds NFO terms as static constants, each built once by appending its local name to NS;
 * ResourceFactory gives nodes without a model, usable in any model or triple.
 */
package de.dfki.sds.atic.vocab;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * NEPOMUK File Ontology (the terms ATIC uses).
 */
public class NFO {

    /**
     * NS ends in a hash, so each term is NS plus the bare local name.
     */
    public static final String NS = "http://www.semanticdesktop.org/ontologies/2007/03/22/nfo#";

    public static final Resource Attachment = ResourceFactory.createResource(NS + "Attachment");
    public static final Resource Audio = ResourceFactory.createResource(NS + "Audio");
    public static final Resource Website = ResourceFactory.createResource(NS + "Website");
    public static final Resource FileDataObject = ResourceFactory.createResource(NS + "FileDataObject");
    public static final Resource Folder = ResourceFactory.createResource(NS + "Folder");
    /**
     * Links an item to the folder that holds it; the local filesystem graph states it from each
     * file to its parent folder.
     */
    public static final Property belongsToContainer = ResourceFactory.createProperty(NS + "belongsToContainer");
}
