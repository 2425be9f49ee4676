/*
 * Keeps string metadata per edge type, where a type is an edge type id scoped to one graph, in one
 * of two stores: a per-type in-memory list or a MapDB hash map backed by a temporary file.
 * getOrCreateEdgeTypeIndex turns each (type id, graph id) pair into a dense integer index. Each
 * edge stores only that index, so every edge of the same type in the same graph reads and writes
 * one shared metadata set. Add methods keep any attribute name in at most one of the two stores.
 * Readers look in memory first and fall back to the file store.
 */
package de.dfki.sds.horst.btreeentities;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.core.CoreWeightedEdge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Incorporates a collection of metadata for each edge type. This metadata is
 * either kept in memory or synced to the HDD using MapDB.
 */
public class BTreeMetadataEdge<V extends Vertex> extends CoreWeightedEdge<V> implements IdEntity {

    /**
     * One id for every new instance.
     */
    final int m_uniqueObjectReference = EntityIdsBiGraph.uniqueObjectReferenceIndex.incrementAndGet();

    /**
     * MapDB handler as an interface to the HDD storage.
     */
    protected static transient DB mapDB;

    /**
     * Global association between the edge type ids (per graph) and the edge
     * type indices. Every edge is bound to a specific edge type id, which can
     * define its own metadata.
     */
    protected static final transient HashMap<String, Integer> hsGlobalEdgeTypeId2EdgeTypeIndex = new HashMap<>();
    /**
     * Reverse of the map above, keyed by index, but it holds the plain edge type id without the
     * graph suffix, so two graphs using the same type id get different indices that report the
     * same name.
     */
    protected static final transient HashMap<Integer, String> hsGlobalEdgeTypeIndex2EdgeId = new HashMap<>();
    /**
     * Empty default for getOrDefault, so lookups for a type with no persisted entry run against an
     * empty map instead of failing on null.
     */
    protected static final transient MultiValueHashMap<String, String> hsEmptySingelton = new MultiValueHashMap();

    /**
     * Attribute names that are going to be used for Edge.toString().
     */
    public static transient LinkedHashSet<String> globalToStringLabelAttnames = new LinkedHashSet<>();

    // The HDD persisted metadata per edge type index.
    protected static transient Map<Integer, MultiValueHashMap<String, String>> hsEdgeTypeIndex2hsMetadataBTree;

    // The in-memory metadata per edge type index.
    protected static transient ArrayList<MultiValueHashMap<String, String>> lEdgeTypeIndex2hsMetadataRam = new ArrayList<>();

    /**
     * Initialization of the HDD storage and the metadata bind.
     */
    static {
        // Runs once when the class loads; the random file name keeps each loaded class from
        // sharing a file with another store.
        String strMapDBPath = FileUtilz.getAppDirectory() + "/edgeBTreeMetadata_" + FileUtilz.getRandomUniqueFilename();
        // The MapDB options make the store a scratch file: it is deleted after opening and after
        // closing, and it is closed when the JVM shuts down, so persisted metadata lasts only for
        // this run.
        mapDB = DBMaker.fileDB(strMapDBPath)
                .closeOnJvmShutdown()
                .fileDeleteAfterOpen()
                .fileDeleteAfterClose()
                .fileLockDisable()
                .fileMmapEnableIfSupported()
                .make();
        // Raw cast lets the MapDB map, created without serializer types, serve as the typed field.
        hsEdgeTypeIndex2hsMetadataBTree = (Map) mapDB.hashMap("edgesMetadata").create();
    }

    /**
     * Public entry that resolves or registers the type index first, so metadata can be attached to
     * a type before any edge of it exists.
     */
    public static void addEdgeTypeMetadata(String edgeTypeId, String uniqueGraphId, String attName, String attValue, boolean bHddPersistedBTree) {
        int iEdgeTypeIndex = getOrCreateEdgeTypeIndex(edgeTypeId, uniqueGraphId);
        addEdgeTypeMetadata(iEdgeTypeIndex, attName, attValue, bHddPersistedBTree);
    }

    /**
     * Throws IllegalStateException if the name is already in the other store; a second value for a
     * name already in the same store is added beside the first. The index must already have a slot
     * in the in-memory list, which getOrCreateEdgeTypeIndex guarantees.
     */
    protected static void addEdgeTypeMetadata(int iEdgeTypeIndex, String attName, String attValue, boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) { // add to the in memory metadata
            if (hsEdgeTypeIndex2hsMetadataBTree.getOrDefault(iEdgeTypeIndex, hsEmptySingelton).containsKey(attName)) {
                throw new IllegalStateException(String.format("Attribute %s exists in the BTree persisted metadata yet. An attribute can not exist both in the in-memory metadata and in the BTree persisted metadata.", attName));
            }

            lEdgeTypeIndex2hsMetadataRam.get(iEdgeTypeIndex).add(attName, attValue);
        } else { // add to the BTree persisted metadata
            if (lEdgeTypeIndex2hsMetadataRam.get(iEdgeTypeIndex).containsKey(attName)) {
                throw new IllegalStateException(String.format("Attribute %s exists in the ram metadata yet. An attribute can not exist both in the in-memory metadata and in the BTree persisted metadata.", attName));
            }

            // A type gets its persisted map lazily, on the first persisted attribute added to it.
            MultiValueHashMap<String, String> hsNodeMetadata = hsEdgeTypeIndex2hsMetadataBTree.get(iEdgeTypeIndex);

            if (hsNodeMetadata == null) {
                hsNodeMetadata = new MultiValueHashMap<>();
            }

            hsNodeMetadata.add(attName, attValue);
            // The map is put back after every change, since the MapDB map keeps its own stored
            // copy of each value rather than a live reference to this object.
            hsEdgeTypeIndex2hsMetadataBTree.put(iEdgeTypeIndex, hsNodeMetadata);
        }
    }

    /**
     * Example: type "knows" in graph "g1" gives the key "knows_@graph_g1"; the same type in "g2"
     * gets a separate index. The lock makes lookup and registration one step, so two threads
     * cannot both assign an index to one key.
     */
    protected static int getOrCreateEdgeTypeIndex(String edgeTypeId, String uniqueGraphId) {
        String strFinalId = edgeTypeId + "_@graph_" + uniqueGraphId;
        synchronized (hsGlobalEdgeTypeId2EdgeTypeIndex) {
            Integer iEdgeTypeIndex = hsGlobalEdgeTypeId2EdgeTypeIndex.get(strFinalId);

            if (iEdgeTypeIndex == null) {
                // The new index equals the current map size, so indices run 0, 1, 2… with no gaps
                // and each one equals the position of its in-memory slot in
                // lEdgeTypeIndex2hsMetadataRam.
                int iNewIndex = hsGlobalEdgeTypeId2EdgeTypeIndex.size();
                hsGlobalEdgeTypeId2EdgeTypeIndex.put(strFinalId, iNewIndex);
                hsGlobalEdgeTypeIndex2EdgeId.put(iNewIndex, edgeTypeId);
                iEdgeTypeIndex = iNewIndex;
                // Adding the slot here, under the same lock, keeps the list length equal to the
                // number of registered types, which list.get(index) elsewhere relies on.
                lEdgeTypeIndex2hsMetadataRam.add(new MultiValueHashMap<>(LinkedList.class));
            }

            return iEdgeTypeIndex;
        }
    }

    /**
     * The index of the edge type of this edge.
     */
    protected int m_iEdgeTypeIndex;

    /**
     * Constructor.
     *
     * @param edgeTypeId
     * @param uniqueGraphId
     */
    public BTreeMetadataEdge(String edgeTypeId, String uniqueGraphId) {
        // Leaves source and target null, so toString(String...) must not be called until they are
        // set.
        this(null, null, edgeTypeId, uniqueGraphId);
    }

    /**
     * Constructor.
     *
     * @param source
     * @param target
     * @param edgeTypeId
     * @param uniqueGraphId
     */
    public BTreeMetadataEdge(V source, V target, String edgeTypeId, String uniqueGraphId) {
        super(source, target);
        // Only the index is stored; the type metadata lives in the static stores.
        m_iEdgeTypeIndex = getOrCreateEdgeTypeIndex(edgeTypeId, uniqueGraphId);
    }

    /**
     * Constructor with weight parameter.
     *
     * @param source
     * @param target
     * @param weight
     * @param edgeTypeId
     * @param uniqueGraphId
     */
    public BTreeMetadataEdge(V source, V target, float weight, String edgeTypeId, String uniqueGraphId) {
        super(source, target, weight);
        m_iEdgeTypeIndex = getOrCreateEdgeTypeIndex(edgeTypeId, uniqueGraphId);
    }

    /**
     * Writes to the type shared by all edges of this type and graph, not to this edge alone.
     */
    public BTreeMetadataEdge<V> addEdgeTypeMetadata(String attName, String attValue, boolean bHddPersistedBTree) {
        addEdgeTypeMetadata(m_iEdgeTypeIndex, attName, attValue, bHddPersistedBTree);
        return this;
    }

    public boolean containsKey(String attName, boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) {
            return lEdgeTypeIndex2hsMetadataRam.get(m_iEdgeTypeIndex).containsKey(attName);
        } else {
            return hsEdgeTypeIndex2hsMetadataBTree.getOrDefault(m_iEdgeTypeIndex, hsEmptySingelton).containsKey(attName);
        }
    }

    /**
     * Checks the in-memory store, then the persisted one.
     */
    public boolean containsMerged(String attName, boolean bHddPersistedBTree) {
        boolean bResult = lEdgeTypeIndex2hsMetadataRam.get(m_iEdgeTypeIndex).containsKey(attName);

        if (bResult) {
            return true;
        }

        return hsEdgeTypeIndex2hsMetadataBTree.getOrDefault(m_iEdgeTypeIndex, hsEmptySingelton).containsKey(attName);
    }

    public boolean containsValue(String attName, String attValue, boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) {
            return lEdgeTypeIndex2hsMetadataRam.get(m_iEdgeTypeIndex).containsValue(attName, attValue);
        } else {
            return hsEdgeTypeIndex2hsMetadataBTree.getOrDefault(m_iEdgeTypeIndex, hsEmptySingelton).containsValue(attName, attValue);
        }
    }

    public boolean containsValueMerged(String attName, String attValue) {
        boolean bResult = lEdgeTypeIndex2hsMetadataRam.get(m_iEdgeTypeIndex).containsValue(attName, attValue);

        if (bResult) {
            return true;
        }

        return hsEdgeTypeIndex2hsMetadataBTree.getOrDefault(m_iEdgeTypeIndex, hsEmptySingelton).containsValue(attName, attValue);
    }

    public String getEdgeTypeId() {
        // Returns the bare type id, without the graph part of the key.
        return hsGlobalEdgeTypeIndex2EdgeId.get(m_iEdgeTypeIndex);
    }

    /**
     * Returns the in-memory values of the attribute, or the persisted ones if
     * there are no in-memory values.
     *
     * @return
     */
    public List<String> getEdgeTypeMetadata(String attName) {
        // Falls back to the persisted values when the in-memory values are null or empty. The add
        // checks keep a name in at most one store, so this gives the name's only values.
        Collection<String> lAttVals = lEdgeTypeIndex2hsMetadataRam.get(m_iEdgeTypeIndex).get(attName);

        if (CollectionUtilz.nullOrEmpty(lAttVals)) {
            lAttVals = hsEdgeTypeIndex2hsMetadataBTree.getOrDefault(m_iEdgeTypeIndex, hsEmptySingelton).get(attName);
        }

        return (List<String>) lAttVals;
    }

    public List<String> getEdgeTypeMetadata(String attName, boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) {
            return (List<String>) lEdgeTypeIndex2hsMetadataRam.get(m_iEdgeTypeIndex).get(attName);
        } else {
            return (List<String>) hsEdgeTypeIndex2hsMetadataBTree.getOrDefault(m_iEdgeTypeIndex, hsEmptySingelton).get(attName);
        }
    }

    /**
     * The in-memory branch returns the live shared map. The persisted branch returns null when the
     * type has never had persisted metadata.
     */
    public MultiValueHashMap<String, String> getEdgeTypeMetadata(boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) {
            return lEdgeTypeIndex2hsMetadataRam.get(m_iEdgeTypeIndex);
        } else {
            return hsEdgeTypeIndex2hsMetadataBTree.get(m_iEdgeTypeIndex);
        }
    }

    /**
     * Builds a new map from both stores, so changing the result leaves the stored metadata as it
     * was.
     */
    public MultiValueHashMap<String, String> getEdgeTypeMetadataMerged() {
        MultiValueHashMap<String, String> hsMerged = new MultiValueHashMap<>(LinkedList.class);
        hsMerged.addAll(this.lEdgeTypeIndex2hsMetadataRam.get(m_iEdgeTypeIndex));
        hsMerged.addAll(this.hsEdgeTypeIndex2hsMetadataBTree.getOrDefault(m_iEdgeTypeIndex, hsEmptySingelton));
        return hsMerged;
    }

    /**
     * Returns the unique reference of this instance.
     *
     * @return
     */
    @Override
    public String getId() {
        return String.valueOf(m_uniqueObjectReference);
    }

    /**
     * Replaces the type's whole map in the chosen store, without the cross-store name check done
     * by addEdgeTypeMetadata.
     */
    public BTreeMetadataEdge<V> setEdgeTypeMetadata(MultiValueHashMap<String, String> metadata, boolean bHddPersistedBTree) {
        if (!bHddPersistedBTree) {
            lEdgeTypeIndex2hsMetadataRam.set(m_iEdgeTypeIndex, metadata);
        } else {
            hsEdgeTypeIndex2hsMetadataBTree.put(m_iEdgeTypeIndex, metadata);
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
        return m_source.toString() + "  ->  " + toStringNoNodes(metadataAttNames2show) + "  ->  " + m_target.toString();
    }

    public String toStringNoNodes(String... metadataAttNames2show) {
        LinkedList<String> lAttStrings = new LinkedList<>();

        for (String strLabelAttName : metadataAttNames2show) {
            List<String> lEdgeTypeMetadata = getEdgeTypeMetadata(strLabelAttName);
            if (CollectionUtilz.notNullOrEmpty(lEdgeTypeMetadata)) {
                lAttStrings.add(strLabelAttName + ":" + lEdgeTypeMetadata);
            }
        }

        // Print the edge in concatenated format.
        String strJoin = String.join(",", lAttStrings);
        String strEdge;
        if (lAttStrings.isEmpty()) {
            // Example: reference 7, type "knows", weight 0.5 gives "E 7'knows'w0.500". With a
            // shown attribute it gives "E 7'knows'w0.500,{label:[a]}", and the values print in
            // list form.
            strEdge = String.format("E %s'%s'w%.3f", m_uniqueObjectReference, getEdgeTypeId(), m_weight);
        } else {
            strEdge = String.format("E %s'%s'w%.3f,{%s}", m_uniqueObjectReference, getEdgeTypeId(), m_weight, strJoin);
        }

        return strEdge;
    }

    @Override
    public String toStringNoNodes() {
        // Labels come from the static set, so the attributes shown are the same for all edges.
        return toStringNoNodes(globalToStringLabelAttnames.toArray(String[]::new));
    }

}
