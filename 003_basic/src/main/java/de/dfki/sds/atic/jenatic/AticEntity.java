/*
 * Implements Jena's Resource by hand around two mutable fields, a URI and an AticModel. Identity
 * calls such as getURI, asNode, equals, hashCode, toString, hasURI, the is tests, asResource and
 * visitWith read the fields directly and work before any model is set. Every other Resource method
 * goes through res(), which rebuilds a Jena resource for the current URI on each call and forwards
 * to it. The URI must therefore be set, by the constructor or setURI, before any forwarded call,
 * while the model can be set or swapped at any time and takes effect on the next call.
 */
package de.dfki.sds.atic.jenatic;

import java.util.Objects;

import org.apache.jena.datatypes.RDFDatatype;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.rdf.model.AnonId;
import org.apache.jena.rdf.model.Literal;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.RDFVisitor;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.jena.rdf.model.StatementTerm;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;

/**
 * A URI resource whose URI and model can be set after construction. It can be used wherever Jena
 * takes a {@link Resource}; reads and writes through it go to its model (or, without a model, to
 * a free-standing resource). Two entities are equal when their URIs are.
 */
public class AticEntity implements Resource {

    private String uri;
    /**
     * May stay null; then getModel returns null and forwarded calls use a resource without a
     * model.
     */
    private AticModel model;

    /**
     * Leaves both fields null; call setURI before any forwarded method, or it throws
     * NullPointerException.
     */
    public AticEntity() {
    }

    public AticEntity(String uri, AticModel model) {
        this.uri = uri;
        this.model = model;
    }

    /**
     * Returns this for chaining; it changes the identity, so an entity already in a HashSet or
     * HashMap must not have its URI changed there.
     */
    public AticEntity setURI(String uri) {
        this.uri = uri;
        return this;
    }

    public void setModel(AticModel model) {
        this.model = model;
    }

    /**
     * Builds a fresh resource on every call instead of caching one, so a later setURI or setModel
     * counts from the next call on; model.createResource(uri) only gives a view of the URI in that
     * model and adds no statement.
     */
    private Resource res() {
        // Fails early with a clear message instead of handing a null URI to Jena.
        Objects.requireNonNull(uri, "entity has no URI");
        return model != null ? model.createResource(uri) : ResourceFactory.createResource(uri);
    }

    @Override
    public String getURI() {
        return uri;
    }

    @Override
    public Node asNode() {
        return NodeFactory.createURI(uri);
    }

    @Override
    public Model getModel() {
        // Returns the AticModel field itself, not the model of a resource built by res().
        return model;
    }

    @Override
    public boolean equals(Object o) {
        // Compares URIs only, so a FileEntity and a Fragment with the same URI are equal, two
        // entities without a URI are equal, and a plain Jena resource never equals one.
        return o instanceof AticEntity e && Objects.equals(uri, e.uri);
    }

    @Override
    public int hashCode() {
        // Hashes the URI alone to match equals, which gives 0 when the URI is unset.
        return Objects.hashCode(uri);
    }

    @Override
    public String toString() {
        // Gives the text null when the URI is unset, so it never throws.
        return String.valueOf(uri);
    }

    @Override public AnonId getId() { return res().getId(); }
    /**
     * Returns a plain Jena resource in m, not an AticEntity, so subclass fields such as a file or
     * a title do not carry over.
     */
    @Override public Resource inModel(Model m) { return res().inModel(m); }
    /**
     * Reads the field directly, so it needs no URI; hasURI(null) is true while the URI is unset.
     */
    @Override public boolean hasURI(String u) { return Objects.equals(uri, u); }
    @Override public String getNameSpace() { return res().getNameSpace(); }
    @Override public String getLocalName() { return res().getLocalName(); }
    @Override public Statement getRequiredProperty(Property p) { return res().getRequiredProperty(p); }
    @Override public Statement getRequiredProperty(Property p, String lang) { return res().getRequiredProperty(p, lang); }
    @Override public Statement getProperty(Property p) { return res().getProperty(p); }
    @Override public Statement getProperty(Property p, String lang) { return res().getProperty(p, lang); }
    @Override public StmtIterator listProperties(Property p) { return res().listProperties(p); }
    @Override public StmtIterator listProperties(Property p, String lang) { return res().listProperties(p, lang); }
    @Override public StmtIterator listProperties() { return res().listProperties(); }
    @Override public Resource addLiteral(Property p, boolean o) { return res().addLiteral(p, o); }
    @Override public Resource addLiteral(Property p, long o) { return res().addLiteral(p, o); }
    @Override public Resource addLiteral(Property p, char o) { return res().addLiteral(p, o); }
    @Override public Resource addLiteral(Property p, double o) { return res().addLiteral(p, o); }
    @Override public Resource addLiteral(Property p, float o) { return res().addLiteral(p, o); }
    @Override public Resource addLiteral(Property p, Object o) { return res().addLiteral(p, o); }
    @Override public Resource addLiteral(Property p, Literal o) { return res().addLiteral(p, o); }
    @Override public Resource addProperty(Property p, String o) { return res().addProperty(p, o); }
    @Override public Resource addProperty(Property p, String o, String lang) { return res().addProperty(p, o, lang); }
    @Override public Resource addProperty(Property p, String o, RDFDatatype dt) { return res().addProperty(p, o, dt); }
    @Override public Resource addProperty(Property p, RDFNode o) { return res().addProperty(p, o); }
    @Override public boolean hasProperty(Property p) { return res().hasProperty(p); }
    @Override public boolean hasLiteral(Property p, boolean o) { return res().hasLiteral(p, o); }
    @Override public boolean hasLiteral(Property p, long o) { return res().hasLiteral(p, o); }
    @Override public boolean hasLiteral(Property p, char o) { return res().hasLiteral(p, o); }
    @Override public boolean hasLiteral(Property p, double o) { return res().hasLiteral(p, o); }
    @Override public boolean hasLiteral(Property p, float o) { return res().hasLiteral(p, o); }
    @Override public boolean hasLiteral(Property p, Object o) { return res().hasLiteral(p, o); }
    @Override public boolean hasProperty(Property p, String o) { return res().hasProperty(p, o); }
    @Override public boolean hasProperty(Property p, String o, String lang) { return res().hasProperty(p, o, lang); }
    @Override public boolean hasProperty(Property p, RDFNode o) { return res().hasProperty(p, o); }
    @Override public Resource removeProperties() { return res().removeProperties(); }
    @Override public Resource removeAll(Property p) { return res().removeAll(p); }
    /**
     * begin, abort and commit go to the model's transaction methods through res(), so they need a
     * URI even though the transaction covers the whole model.
     */
    @Override public Resource begin() { return res().begin(); }
    @Override public Resource abort() { return res().abort(); }
    @Override public Resource commit() { return res().commit(); }
    @Override public Resource getPropertyResourceValue(Property p) { return res().getPropertyResourceValue(p); }
    /**
     * These five answers are fixed for a URI resource and need neither a URI nor a model.
     */
    @Override public boolean isAnon() { return false; }
    @Override public boolean isLiteral() { return false; }
    @Override public boolean isURIResource() { return true; }
    @Override public boolean isResource() { return true; }
    @Override public boolean isStatementTerm() { return false; }
    /**
     * Views come from a fresh Jena resource, so as() returns a Jena object and not this entity or
     * its subclass.
     */
    @Override public <T extends RDFNode> T as(Class<T> view) { return res().as(view); }
    @Override public <T extends RDFNode> boolean canAs(Class<T> view) { return res().canAs(view); }
    /**
     * Hands this entity itself to the visitor, so the visitor sees the subclass instead of a
     * rebuilt resource.
     */
    @Override public Object visitWith(RDFVisitor rv) { return rv.visitURI(this, uri); }
    /**
     * Returns this instead of res(), so the subclass and its fields are kept.
     */
    @Override public Resource asResource() { return this; }
    @Override public Literal asLiteral() { return res().asLiteral(); }
    @Override public StatementTerm asStatementTerm() { return res().asStatementTerm(); }
}
