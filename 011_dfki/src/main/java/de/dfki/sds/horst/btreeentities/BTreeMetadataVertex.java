/*
 * Holds string metadata for each vertex, either in a per-instance in-memory map or in a class-wide
 * MapDB hash map backed by a temporary file. The file store is keyed by the instance's object
 * reference number, not by its node id. addMetadata keeps any attribute name in at most one of the
 * two stores. Lookups try memory first and fall back to the file store, and toString prints chosen
 * attributes next to the vertex index, id and weight.
 */
package de.dfki.sds.horst.btreeentities;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.sds.horst.graph.core.CoreWeightedVertex;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Incorporates a collection of metadata for each vertex. This metadata is
 * either kept in memory or synced to the HDD using MapDB.
 */
public class BTreeMetadataVertex extends CoreWeightedVertex implements IdEntity {

    /**
     * One id for every new instance of Vertex.
     */
    final int m_uniqueObjectReference = EntityIdsBiGraph.uniqueObjectReferenceIndex.incrementAndGet();

    /**
     * MapDB handler as an interface to the HDD storage.
     */
    protected static transient DB mapDB;

    /**
     * The secondary data source for the metadata of each vertex (as the primary metadata source is a simple HashMap) if 
     * the metadata of a vertex was saved to the hard disk instead of keeping it in memory.
     */
    protected static transient Map<Integer, MultiValueHashMap<String, String>> hsMetadataBTree4Nodes;
    protected static final transient MultiValueHashMap<String, String> hsEmptySingelton = new MultiValueHashMap();

    /**
     * Attribute names that are going to be used for Vertex.toString().
     */
    public static transient LinkedHashSet<String> globalToStringLabelAttnames = new LinkedHashSet<String>();

    /**
     * Initialization of the HDD storage and the metadata bind.
     */
    static {
        // Executed once at class load; vertices get their own scratch file, separate from the edge
        // store.
        String strMapDBPath = FileUtilz.getAppDirectory() + "/nodeBTreeMetadata_" + FileUtilz.getRandomUniqueFilename();
        mapDB = DBMaker.fileDB(strMapDBPath)
                .closeOnJvmShutdown()
                .fileDeleteAfterOpen()
                .fileDeleteAfterClose()
                .fileLockDisable()
                .fileMmapEnableIfSupported()
                .make();

        // One map for all vertices, keyed by each vertex's object reference.
        hsMetadataBTree4Nodes = (Map) mapDB.hashMap("nodesMetadata").create();
    }

    /**
     * The node id.
     */
    protected String m_strNodeId;

    /**
     * Constructor.
     *
     * @param nodeId
     */
    public BTreeMetadataVertex(String nodeId) {
        super();
        // The caller's id is what getId returns; persisted metadata is still keyed by the object
        // reference.
        m_strNodeId = nodeId;
    }

    public BTreeMetadataVertex() {
        super();
        // Without a given id, the object reference number becomes the id, so getId matches the
        // persisted key.
        m_strNodeId = String.valueOf(m_uniqueObjectReference);
    }

    /**
     * Throws IllegalStateException if the name already exists in the other store; repeated values
     * for the same name in one store pile up.
     */
    public BTreeMetadataVertex addMetadata(String attName, String attValue, boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) { // add to the in memory metadata
            if (hsMetadataBTree4Nodes.getOrDefault(m_uniqueObjectReference, hsEmptySingelton).containsKey(attName)) {
                throw new IllegalStateException(String.format("Attribute %s exists in the BTree persisted metadata yet. An attribute can not exist both in the in-memory metadata and in the BTree persisted metadata.", attName));
            }

            m_hsMetadataRam.add(attName, attValue);
        } else { // add to the BTree persisted metadata
            // m_hsMetadataRam is already set here, because field initializers run before any
            // method can be called on the instance.
            if (m_hsMetadataRam.containsKey(attName)) {
                throw new IllegalStateException(String.format("Attribute %s exists in the ram metadata yet. An attribute can not exist both in the in-memory metadata and in the BTree persisted metadata.", attName));
            }

            MultiValueHashMap<String, String> hsNodeMetadata = hsMetadataBTree4Nodes.get(m_uniqueObjectReference);

            if (hsNodeMetadata == null) {
                hsNodeMetadata = new MultiValueHashMap<>();
            }

            hsNodeMetadata.add(attName, attValue);
            // Put back after changing, because the MapDB map keeps its own stored value instead of
            // a live reference.
            hsMetadataBTree4Nodes.put(m_uniqueObjectReference, hsNodeMetadata);
        }
        return this;
    }

    /**
     * The in-memory metadata source for each node.
     */
    protected MultiValueHashMap<String, String> m_hsMetadataRam = new MultiValueHashMap<>(LinkedList.class);

    public boolean containsKey(String attName, boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) {
            return m_hsMetadataRam.containsKey(attName);
        } else {
            return hsMetadataBTree4Nodes.getOrDefault(m_uniqueObjectReference, hsEmptySingelton).containsKey(attName);
        }
    }

    /**
     * True if either store has the name.
     */
    public boolean containsMerged(String attName) {
        boolean bResult = m_hsMetadataRam.containsKey(attName);

        if (bResult) {
            return true;
        }

        return hsMetadataBTree4Nodes.getOrDefault(m_uniqueObjectReference, hsEmptySingelton).containsKey(attName);
    }

    public boolean containsValue(String attName, String attValue, boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) {
            return m_hsMetadataRam.containsValue(attName, attValue);
        } else {
            return hsMetadataBTree4Nodes.getOrDefault(m_uniqueObjectReference, hsEmptySingelton).containsValue(attName, attValue);
        }
    }

    public boolean containsValueMerged(String attName, String attValue) {
        boolean bResult = m_hsMetadataRam.containsValue(attName, attValue);

        if (bResult) {
            return true;
        }

        return hsMetadataBTree4Nodes.getOrDefault(m_uniqueObjectReference, hsEmptySingelton).containsValue(attName, attValue);
    }

    /**
     * Returns the unique node label.
     *
     * @return
     */
    @Override
    public String getId() {
        // This is the node id, not the object reference that keys the persisted store.
        return m_strNodeId;
    }

    /**
     * In-memory values win; the persisted values are used only when the in-memory result is null
     * or empty.
     */
    public List<String> getMetadata(String attName) {
        Collection<String> lAttVals = m_hsMetadataRam.get(attName);

        if (CollectionUtilz.nullOrEmpty(lAttVals)) {
            lAttVals = hsMetadataBTree4Nodes.getOrDefault(m_uniqueObjectReference, hsEmptySingelton).get(attName);
        }

        return (List<String>) lAttVals;
    }

    public List<String> getMetadata(String attName, boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) {
            return (List<String>) m_hsMetadataRam.get(attName);
        } else {
            return (List<String>) hsMetadataBTree4Nodes.getOrDefault(m_uniqueObjectReference, hsEmptySingelton).get(attName);
        }
    }

    public MultiValueHashMap<String, String> getMetadata(boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) {
            return m_hsMetadataRam;
        } else {
            // Null when this vertex never stored persisted metadata.
            return hsMetadataBTree4Nodes.get(m_uniqueObjectReference);
        }
    }

    public MultiValueHashMap<String, String> getMetadataMerged() {
        MultiValueHashMap<String, String> hsMerged = new MultiValueHashMap<>(LinkedList.class);
        hsMerged.addAll(this.m_hsMetadataRam);
        // Copies both stores into a fresh map, so edits to the result stay out of the stores.
        hsMerged.addAll(this.hsMetadataBTree4Nodes.get(m_uniqueObjectReference));
        return hsMerged;
    }

    public BTreeMetadataVertex setMetadata(MultiValueHashMap<String, String> metadata, boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) {
            // Swaps in the caller's map itself, so later changes through either reference show up
            // in both.
            m_hsMetadataRam = metadata;
        } else {
            hsMetadataBTree4Nodes.put(m_uniqueObjectReference, metadata);
        }
        return this;
    }

    // =========================================================================
    // The following methods are from the particular graph library implementation
    // =========================================================================
    @Override
    public String toString() {
        return toString(globalToStringLabelAttnames.toArray(String[]::new));
    }

    public String toString(String... metadataAttNames2show) {
        LinkedList<String> lAttStrings = new LinkedList<>();

        for (String strLabelAttName : metadataAttNames2show) {
            List<String> lMetadata = getMetadata(strLabelAttName);
            if (CollectionUtilz.notNullOrEmpty(lMetadata)) {
                lAttStrings.add(strLabelAttName + ":" + lMetadata);
            }
        }

        // Print the node in concatenated format.
        String strJoin = String.join(",", lAttStrings);
        String strNode;
        if (lAttStrings.isEmpty()) {
            // Example: index 3, id "n1", weight 1 gives "V 3'n1'w1.000", and shown attributes are
            // appended as ",{name:[x]}".
            strNode = String.format("V %s'%s'w%.3f", m_index, m_strNodeId, m_weight);
        } else {
            strNode = String.format("V %s'%s'w%.3f,{%s}", m_index, m_strNodeId, m_weight, strJoin);
        }

        return strNode;
    }

}
