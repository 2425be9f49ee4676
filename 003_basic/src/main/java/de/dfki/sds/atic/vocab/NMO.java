/*
 * Holds NMO terms as model-free constants, with two classes for mails and mail folders and two
 * properties.
 */
package de.dfki.sds.atic.vocab;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;

/**
 * NEPOMUK Message Ontology (the terms ATIC uses).
 */
public class NMO {

    public static final String NS = "http://www.semanticdesktop.org/ontologies/2007/03/22/nmo#";

    /**
     * Email and EmailFolder are classes for rdf:type; messageSubject and messageId are properties.
     */
    public static final Resource Email = ResourceFactory.createResource(NS + "Email");
    public static final Resource EmailFolder = ResourceFactory.createResource(NS + "EmailFolder");
    public static final Property messageSubject = ResourceFactory.createProperty(NS + "messageSubject");
    public static final Property messageId = ResourceFactory.createProperty(NS + "messageId");
}
