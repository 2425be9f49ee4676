/*
 * Keeps cspaces in memory: a map from URI to CSpace, a root built on first use with two children
 * and two registered websites, and a read-only virtual graph that turns one looked-up cspace into
 * triples on demand. Browsing a cspace that carries a native entity drops its file-backed children
 * and relists the directories the file dock reports. Remove and rename notify the registered
 * listeners. The other edits change the CSpace objects directly, and the edit methods return this
 * for chaining.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.Atic;
import de.dfki.sds.atic.api.AticSettings;
import de.dfki.sds.atic.api.CSpace;
import de.dfki.sds.atic.api.CSpaceStore;
import de.dfki.sds.atic.api.CSpaceStoreListener;
import de.dfki.sds.atic.api.CSpaceStoreOptions;
import de.dfki.sds.atic.api.FileDock;
import de.dfki.sds.atic.api.FileEntity;
import de.dfki.sds.atic.api.NativeEntity;
import de.dfki.sds.atic.api.PriorityListeners;
import de.dfki.sds.atic.api.WebsiteEntity;
import de.dfki.sds.atic.jenatic.AticEntity;
import de.dfki.sds.atic.jenatic.AticModel;
import de.dfki.sds.atic.jenatic.AticModelWrapper;
import de.dfki.sds.atic.jenatic.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.graph.impl.GraphBase;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.util.iterator.ExtendedIterator;
import org.apache.jena.util.iterator.NiceIterator;
import org.apache.jena.util.iterator.WrappedIterator;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;

/**
 * This provides a simple implementation using the File Dock.
 *
 */
@Deprecated
public class CSpaceStoreDummy implements CSpaceStore {

    private PriorityListeners<CSpaceStoreListener> priorityListeners;
    private AticSettings settings;
    /**
     * Every cspace that browse can find, keyed by URI; getRoot, addChild and fillWithLocalFiles
     * add entries, remove drops them.
     */
    private Map<String, CSpace> uri2cspace;
    /**
     * Model over the VirtualGraph; it stores no triples and answers each find from uri2cspace.
     */
    private AticModel vkg;
    private FileDock fileDock;
    /**
     * File entity of the folder given to the constructor; fillWithLocalFiles adds no ".." entry
     * for it, so upward navigation stops here.
     */
    private FileEntity localRootFolderEntity;
    private Atic atic;

    public CSpaceStoreDummy(File localRootFolder, Atic atic) {
        this.atic = atic;
        settings = atic.getSettings();
        fileDock = atic.nativeMetadataStore().files();
        localRootFolderEntity = fileDock.getFile(localRootFolder.getAbsolutePath());

        uri2cspace = new HashMap<>();

        vkg = new AticModelWrapper(ModelFactory.createModelForGraph(new VirtualGraph()));

        priorityListeners = new PriorityListeners<>();
    }

    public CSpaceStore remove(CSpace cspace) {
        // The root URI is built the same way getRoot builds its key, so the root itself is never
        // removed.
        if (cspace.getURI().equals(settings.getServerAddress() + "/cspace/root")) {
            return this;
        }

        // Breadth-first walk from the root that removes the cspace from every child list;
        // getRoot(null) builds the root if it does not exist yet. The ".." entries are separate
        // CSpace objects, not the parent, so the walk does not loop back.
        Queue<CSpace> q = new LinkedList<>();
        q.add(getRoot(null));
        while (!q.isEmpty()) {
            CSpace cs = q.poll();
            cs.getChildren().remove(cspace);
            q.addAll(cs.getChildren());
        }

        // Only this URI leaves the map; map entries for the cspace's own descendants stay.
        uri2cspace.remove(cspace.getURI());

        priorityListeners.forEach(l -> l.removed(cspace));

        return this;
    }

    public CSpaceStore rename(CSpace cspace, String label) {
        // The old label is read before setLabel so listeners receive both values.
        String oldLbl = cspace.getLabel();
        cspace.setLabel(label);

        priorityListeners.forEach(l -> l.renamed(cspace, oldLbl, label));

        return this;
    }

    /**
     * Searches only the direct children of the root, case-insensitively by substring: the query
     * "sens" matches "SensAI", and an empty query matches every child.
     */
    public List<CSpace> lookup(String queryText, CSpaceStoreOptions options) {
        List<CSpace> list = new ArrayList<>();

        for (CSpace c : getRoot(options).getChildren()) {
            if (c.getLabel().toLowerCase().contains(queryText.toLowerCase())) {
                list.add(c);
            }
        }

        return list;
    }

    public CSpaceStore setFlavor(CSpace cspace, CSpace.Flavor flavor) {
        cspace.setFlavor(flavor);

        return this;
    }

    public CSpaceStore merge(CSpace cspace, NativeEntity nativeEntity) {
        throw new UnsupportedOperationException("merge is not implemented");
    }

    @Override
    public NativeEntity toObject(String uri) {
        throw new UnsupportedOperationException("toObject is not implemented");
    }

    public CSpaceStore unmerge(CSpace cspace, NativeEntity nativeEntity) {
        throw new UnsupportedOperationException("unmerge is not implemented");
    }

    public CSpaceStore select(CSpace cspace) {
        throw new UnsupportedOperationException("select is not implemented");
    }

    private class VirtualGraph extends GraphBase {

        /**
         * Only patterns with a bound subject are answered; a pattern with any subject returns
         * nothing, so a full scan of this graph is empty. browse is used for the lookup, so a
         * file-backed cspace has its children relisted as a side effect.
         */
        protected ExtendedIterator<Triple> graphBaseFind(Triple triple) {
            if (triple.getSubject() == Node.ANY) {
                return NiceIterator.emptyIterator();
            }

            CSpace cspace = browse(triple.getSubject().getURI(), null);
            if (cspace == null) {
                return NiceIterator.emptyIterator();
            }

            Set<Triple> triples = triplify(cspace);

            Triple pattern = triple;

            // The remaining pattern positions filter the generated triples, e.g. (s, rdfs:label,
            // ANY) yields just the label triple.
            return WrappedIterator.create(triples.iterator())
                    .filterKeep(t -> pattern.matches(t));
        }

        Node CSpaceClass = NodeFactory.createURI("https://www.dfki.uni-kl.de/kwt/pka/ontology/CSpace");

        /**
         * Emits the type, the label and one dcterms:relation per isAbout entity; children and
         * contained entities produce no triples.
         */
        private Set<Triple> triplify(CSpace cspace) {
            Set<Triple> triples = new HashSet<>();

            Node s = NodeFactory.createURI(cspace.getURI());
            triples.add(Triple.create(s, RDF.type.asNode(), CSpaceClass));
            triples.add(Triple.create(s, RDFS.label.asNode(), NodeFactory.createLiteralString(cspace.getLabel())));

            // is about
            for (AticEntity entity : cspace.getIsAbout()) {
                triples.add(Triple.create(s, DCTerms.relation.asNode(), entity.asNode()));
            }

            return triples;
        }
    }

    /**
     * The first call builds the root and two children with random URIs, and registers the two
     * websites. Later calls return the stored root.
     */
    public final CSpace getRoot(CSpaceStoreOptions options) {
        // Later calls end here, so the two websites are registered only once.
        CSpace existing = uri2cspace.get(settings.getServerAddress() + "/cspace/root");
        if (existing != null) {
            return existing;
        }
        CSpace root = new CSpace("Root").setURI(settings.getServerAddress() + "/cspace/root").setPath("/");
        this.uri2cspace.put(root.getURI(), root);

        CSpace c1 = new CSpace("SensAI");
        CSpace c2 = new CSpace("Cybermapping TL");
        // Each child gets a random URI under /cspace/ and a path such as "/SensAI", and the root's
        // children are re-sorted by label ignoring case, which puts "Cybermapping TL" before
        // "SensAI".
        addChild(root, c1);
        addChild(root, c2);

        WebsiteEntity w1 = new WebsiteEntity("https://de.wikipedia.org/wiki/Jaguar", "Jaguar \u2013 Wikipedia");
        WebsiteEntity w2 = new WebsiteEntity("https://www.wwf.de/themen-projekte/artenlexikon/jaguar", "Jaguare im WWF-Artenlexikon: Zahlen & Fakten | WWF");

        atic.nativeMetadataStore().websites().registerWebsite(w1);
        atic.nativeMetadataStore().websites().registerWebsite(w2);

        root.getContains().add(w1);
        root.getContains().add(w2);

        // The fragment is created on the union model inside calculateRead and added to the root's
        // isAbout list, so the virtual graph lists it as a dcterms:relation of the root.
        Fragment jaguar = atic.asDataset().calculateRead(() -> {
            return atic.asDataset().getAticUnionModel().createFragment("http://atic-host.example:8074/resource/8ee7f1fd-665f-4f58-80cb-f948472bee55");
        });
        root.getIsAbout().add(jaguar);

        return root;
    }

    /**
     * Adds a ".." entry and one cspace per subdirectory of fe; plain files are skipped. Each
     * folder cspace takes the file URI as its URI and is registered in uri2cspace.
     */
    private void fillWithLocalFiles(FileEntity fe, CSpace trg) {
        List<FileEntity> children = fileDock.listChildren(fe);

        if (!fe.equals(localRootFolderEntity)) {
            FileEntity parent = fileDock.getParent(fe);
            // This ".." entry carries a native entity, so the next browse removes it with the
            // listing and adds it again.
            trg.getChildren().add(new CSpace("..").setURI(parent.getURI()).setNativeEntity(parent));
        }

        for (FileEntity child : children) {
            if (!child.isDirectory()) {
                continue;
            }

            CSpace folderSpace = new CSpace(child.getName()).setURI(child.getURI());
            folderSpace.setNativeEntity(child);
            // The path is "/" plus the folder name only, not the parent's path.
            folderSpace.setPath("/" + folderSpace.getLabel());
            uri2cspace.put(folderSpace.getURI(), folderSpace);

            trg.getChildren().add(folderSpace);
        }
    }

    /**
     * Sets the path from the parent's: parent "/" gives "/SensAI", and parent "/SensAI" with child
     * "Notes" gives "/SensAI/Notes". A fresh random URI replaces any URI the child already had.
     */
    public CSpaceStore addChild(CSpace parent, CSpace child) {
        parent.getChildren().add(child);
        child.setPath(parent.getPath() + (parent.getPath().endsWith("/") ? "" : "/") + child.getLabel());
        child.setURI(settings.getServerAddress() + "/cspace/" + UUID.randomUUID());
        child.setParent(parent);

        parent.getChildren().sort((a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()));

        // The ".." entry goes first in the child's list and has no native entity, so browse's
        // refresh keeps it.
        child.getChildren().add(0, new CSpace("..").setURI(parent.getURI()));

        this.uri2cspace.put(child.getURI(), child);

        return this;
    }

    public CSpaceStore removeChild(CSpace parent, CSpace child) {
        throw new UnsupportedOperationException("removeChild is not implemented");
    }

    public CSpaceStore addContains(CSpace parent, NativeEntity nativeEntity) {
        // Duplicates are skipped by the list's contains check; addIsAbout works the same way.
        if (!parent.getContains().contains(nativeEntity)) {
            parent.getContains().add(nativeEntity);
        }

        return this;
    }

    public CSpaceStore removeContains(CSpace parent, NativeEntity nativeEntity) {
        parent.getContains().remove(nativeEntity);

        return this;
    }

    public CSpaceStore addIsAbout(CSpace parent, AticEntity resource) {
        if (!parent.getIsAbout().contains(resource)) {
            parent.getIsAbout().add(resource);
        }

        return this;
    }

    public CSpaceStore removeIsAbout(CSpace parent, AticEntity resource) {
        parent.getIsAbout().remove(resource);

        return this;
    }

    @Override
    public CSpace browse(String uri, CSpaceStoreOptions options) {
        CSpace cspace = uri2cspace.get(uri);
        if (cspace == null) {
            return cspace;
        }

        // Cspaces with a native entity are treated as folders: the cast assumes a FileEntity.
        // Every child that carries a native entity is dropped and then relisted from the file
        // dock, while children without one, such as those from addChild, are kept.
        if (cspace.hasNativeEntity()) {
            FileEntity fe = (FileEntity) cspace.getNativeEntity();
            cspace.getChildren().removeIf(c -> c.hasNativeEntity());
            fillWithLocalFiles(fe, cspace);
        }

        return cspace;
    }

    /**
     * Returns the same instance on every call.
     */
    public AticModel asVirtualKnowledgeGraph() {
        return vkg;
    }

    @Override
    public void addListener(CSpaceStoreListener listener, int priority) {
        priorityListeners.add(listener, priority);
    }

    @Override
    public void removeListener(CSpaceStoreListener listener) {
        priorityListeners.remove(listener);
    }

}
