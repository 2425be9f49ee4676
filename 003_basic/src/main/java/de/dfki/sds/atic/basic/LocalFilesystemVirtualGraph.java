package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.UriMapper;
import de.dfki.sds.atic.vocab.NFO;
import de.dfki.sds.atic.vocab.NIE;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.graph.impl.GraphBase;
import org.apache.jena.util.iterator.ExtendedIterator;
import org.apache.jena.util.iterator.NiceIterator;
import org.apache.jena.util.iterator.WrappedIterator;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;

/**
 * A read-only graph computed from the local filesystem: for the URI of an existing file it gives
 * the file's type (folder or file), label (name), nie:url (file: URI) and the folder it belongs
 * to. Only patterns with a bound subject are answered; listing the whole graph gives nothing.
 */
public class LocalFilesystemVirtualGraph extends GraphBase {

    private final UriMapper<File> mapper;

    public LocalFilesystemVirtualGraph(UriMapper<File> mapper) {
        this.mapper = mapper;
    }

    @Override
    protected ExtendedIterator<Triple> graphBaseFind(Triple pattern) {
        Node s = pattern.getSubject();
        if (!s.isURI()) {
            return NiceIterator.emptyIterator();
        }
        File file;
        try {
            file = mapper.toObject(s.getURI());
        } catch (RuntimeException e) {
            return NiceIterator.emptyIterator();
        }
        if (file == null || !file.exists()) {
            return NiceIterator.emptyIterator();
        }

        List<Triple> triples = new ArrayList<>();
        triples.add(Triple.create(s, RDF.type.asNode(), (file.isDirectory() ? NFO.Folder : NFO.FileDataObject).asNode()));
        triples.add(Triple.create(s, RDFS.label.asNode(), NodeFactory.createLiteralString(file.getName())));
        triples.add(Triple.create(s, NIE.url.asNode(), NodeFactory.createLiteralString(file.toURI().toString())));
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            triples.add(Triple.create(s, NFO.belongsToContainer.asNode(), NodeFactory.createURI(mapper.toURI(parent))));
        }
        return WrappedIterator.create(triples.iterator()).filterKeep(pattern::matches);
    }
}
