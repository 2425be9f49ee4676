/*
 * Answers graph queries over a loaded entity graph: cheapest connecting subgraphs between start
 * nodes, vertex recommendations, entity metadata, neighbour edges and parsing of free-form entity
 * pointers. The annotated public methods take string IDs and return plain ID-based results, while
 * the hidden overloads take vertex arrays or integer indices and do the actual work. A search call
 * resolves IDs to vertices through m_graph, builds an interrupt configuration from m_config and
 * picks a weight calculator. It then runs MultiSteinerTree or VertexRecommender and maps each hit
 * to IdSubGraph or IdVertexRecoResult. The graph must be set through setGraph or loadRdfGraphFiles
 * before any query, because every query reads m_graph and setGraph also wires it into the two
 * shared weight calculators.
 */
package de.dfki.sds.horst.btreeentities;

import de.dfki.delight.annotation.Documentation;
import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.MultiValueHashMap;
import de.dfki.inquisitor.collections.ValueBox;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.core.CoreSubGraph;
import de.dfki.sds.horst.graph.multisteinertree.MultiSteinerTree;
import de.dfki.sds.horst.graph.recommendation.VertexRecoResult;
import de.dfki.sds.horst.graph.recommendation.VertexRecommender;
import de.dfki.sds.horst.graph.search.SubGraph;
import de.dfki.sds.horst.graph.search.WalkedPathsInterruptConfig;
import de.dfki.sds.horst.rdf.Rdf2HorstConverter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphPathRecoTool {

    protected final static Logger log = LoggerFactory.getLogger(GraphPathRecoTool.class.getName());
    
    /**
     * Stays null until setGraph or loadRdfGraphFiles runs; every lookup and search method
     * dereferences it.
     */
    protected EntityIdsBiGraph m_graph;
    
    /**
     * Read from a path relative to the process working directory when the instance is created; it
     * supplies the interrupt limits, scorer choice, lookup attribute names and the result-equality
     * flag for every call, and the converter in loadRdfGraphFiles.
     */
    MultiValueConfiguration m_config = new MultiValueConfiguration(new File("./config/rdf2horst.conf"));
    /**
     * Shared calculator for recommend calls without criteria or overlay; calls that bring either
     * get a fresh instance instead, so per-call settings never reach this one.
     */
    BTreeEntityWeightCalculator4VertexSearch m_weightCalculator4VertexSearch = new BTreeEntityWeightCalculator4VertexSearch();
    /**
     * Shared calculator for subgraph searches without a cost overlay; a call with an overlay
     * builds its own copy.
     */
    BTreeEntityWeightCalculator4SubgraphSearch m_weightCalculator4SubgraphSearch = new BTreeEntityWeightCalculator4SubgraphSearch();

    /**
     * Both calculators receive the configuration once here; a later setConfig replaces m_config
     * only and does not reach them.
     */
    public GraphPathRecoTool() {
        m_weightCalculator4VertexSearch.setConfig(m_config);
        m_weightCalculator4SubgraphSearch.setConfig(m_config);
    }
    
    @Documentation(
            """
            **getCheapestPathsBetween**: Calculates connecting subgraphs between a set of start nodes.

            CAUTION: It might be necessary that you URL-encode your IDs in the case they have special characters.<br>
            CAUTION: The edge Ids returned are generated - thus, they can change between application runs. Don't use them for general referencing.

            **nodeIds:** the IDs of the start nodes<br>
            **resultCount4Interrupt:** the number of results that should be returned

            **return:** the connecting subgraphs

            **Examples:**

                http://localhost:2300/horst/recommender/getCheapestPathsBetween?nodeIds=["node1","node2"]&resultCount4Interrupt=7
                http://localhost:2300/horst/recommender/getCheapestPathsBetween?nodeIds=["http://www.estate-one.example/buchungsjournal/ww_feld","http://www.soil-schema.example/content/SoilTexture/LufaTl"]&resultCount4Interrupt=7
            """)
    public List<IdSubGraph> getCheapestPathsBetween(
            Set<String> nodeIds,
            int resultCount4Interrupt
            )
    {
        // Resolves each ID to its vertex in the set's iteration order and hands off to the array
        // overload with a null overlay, so the shared subgraph calculator is used.
        BTreeMetadataVertex[] startNodes =
                nodeIds.stream()
                .map(nodeId-> m_graph.getVertex(nodeId))
                .toArray(BTreeMetadataVertex[]::new);

        SortedSet<SubGraph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>>> cheapestPathsBetween
                = getCheapestPathsBetween(startNodes, null, resultCount4Interrupt);

        // Keeps the order of the sorted result set; each hit is cast to CoreSubGraph because
        // IdSubGraph.from needs its root and path accessors.
        return cheapestPathsBetween
                .stream()
                .map(subGraph-> IdSubGraph.from((CoreSubGraph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>>)subGraph))
                .collect(Collectors.toList());
    }
    
    @Documentation(
            """
            **getCheapestPathsBetween**: Calculates connecting subgraphs between a set of start nodes. You can overwrite the static costs temporariliy for this call for dedicated nodes or edges.

            CAUTION: It might be necessary that you URL-encode your IDs in the case they have special characters.<br>
            CAUTION: The edge Ids returned are generated - thus, they can change between application runs. Don't use them for general referencing.

            **nodeIds:** the IDs of the start nodes<br>
            **staticCostOverlay\\_id2Weight:** the ids with the according static cost overlays<br>
            **resultCount4Interrupt:** the number of results that should be returned

            **return:** the connecting subgraphs

            **Examples:**

                http://localhost:2300/horst/recommender/getCheapestPathsBetween?nodeIds=["node1","node2"]&staticCostOverlay_id2Weight={"edge1"=50,node3"=50}&resultCount4Interrupt=7
                http://localhost:2300/horst/recommender/getCheapestPathsBetween?nodeIds=["http://www.estate-one.example/buchungsjournal/ww_feld","http://www.soil-schema.example/content/SoilTexture/LufaTl"]&staticCostOverlay_id2Weight={"http://www.soil-schema.example/content/schema/LufaSoilTexture"=50}&resultCount4Interrupt=7
            """
    )
    public List<IdSubGraph> getCheapestPathsBetween(
            Set<String> nodeIds,
            HashMap<String, Float> staticCostOverlay_id2Weight,
            int resultCount4Interrupt
    )
    {
        // Same resolution as the overload without an overlay; the only difference is that a
        // non-null overlay map makes the array overload build a dedicated calculator.
        BTreeMetadataVertex[] startNodes =
                nodeIds.stream()
                        .map(nodeId-> m_graph.getVertex(nodeId))
                        .toArray(BTreeMetadataVertex[]::new);

        SortedSet<SubGraph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>>> cheapestPathsBetween
                = getCheapestPathsBetween(startNodes, staticCostOverlay_id2Weight, resultCount4Interrupt);

        return cheapestPathsBetween
                .stream()
                .map(subGraph-> IdSubGraph.from((CoreSubGraph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>>)subGraph))
                .collect(Collectors.toList());
    }

    @de.dfki.delight.annotation.Documentation(hide=true)
    public SortedSet<SubGraph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>>> getCheapestPathsBetween(
            BTreeMetadataVertex[] startNodes,
            HashMap<String, Float> staticCostOverlay_id2Weight,
            int resultCount4Interrupt
    )
    {
        // Both limits come from configuration, and resultCount4Interrupt is used as given, unlike
        // recommend, which raises its result limit to at least 123.
        Integer iWalkedPathsCount4Interrupt = m_config.getUniqueAsInteger("walkedPathsCount4Interrupt");
        Integer iMaxSearchTime4Interrupt = m_config.getUniqueAsInteger("maxSearchTimeMS4Interrupt");

        WalkedPathsInterruptConfig interruptConfig = new WalkedPathsInterruptConfig(
                resultCount4Interrupt, iWalkedPathsCount4Interrupt, iMaxSearchTime4Interrupt);

        // Defaults to the shared calculator; the branch below swaps in a new one so the overlay
        // applies to this search only.
        BTreeEntityWeightCalculator4SubgraphSearch weightCalculator4SubgraphSearch = m_weightCalculator4SubgraphSearch;
        if(staticCostOverlay_id2Weight!=null)
        {
            weightCalculator4SubgraphSearch = new BTreeEntityWeightCalculator4SubgraphSearch();
            // Copies the configuration the shared calculator holds, which is the one set in the
            // constructor, not necessarily the current m_config.
            weightCalculator4SubgraphSearch.setConfig(m_weightCalculator4SubgraphSearch.m_bTreeEntityTool.m_config);
            // A new calculator's tool has no graph, because setGraph wires only the two shared
            // calculators, so it is assigned here before the overlay is set.
            weightCalculator4SubgraphSearch.m_bTreeEntityTool.m_graph = m_graph;
            weightCalculator4SubgraphSearch.setStaticCostOverlay(staticCostOverlay_id2Weight);
        }

        MultiSteinerTree<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> multiSteinerTree
                = new MultiSteinerTree<>(m_graph, weightCalculator4SubgraphSearch, interruptConfig);

        // The flag is only switched on here, never off, so a false or missing setting leaves the
        // search's own default in place.
        if(m_config.getUniqueAsBoolean("resultEqualityWithoutRoots"))
            multiSteinerTree.setResultEqualityWithoutRoots(true);

        // Returns the sorted result set straight to the caller; the string-ID overloads convert
        // it.
        return multiSteinerTree.search(startNodes);
    }

    @de.dfki.delight.annotation.Documentation(hide=true)
    public SortedSet<SubGraph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>>> getCheapestPathsBetweenWithIndices(
            Set<Integer> startNodeIndices,
            int resultCount4Interrupt
    ) {

        // Same as the string-ID path but resolves vertices by their internal graph index.
        BTreeMetadataVertex[] aStartNodes = startNodeIndices
                .stream()
                .map(iNodeIndex-> m_graph.getVertex(iNodeIndex.intValue()))
                .toArray(BTreeMetadataVertex[]::new);

        return getCheapestPathsBetween(aStartNodes, null, resultCount4Interrupt);
    }


    @Documentation(
            """
            **getEntitiesMetadata:** Gets the metadata of graph entities. The entities can be nodes or edges, they will be referenced by their ID. You can specify the attributes that should be returned.
            
            CAUTION: It might be necessary that you URL-encode your IDs in the case they have special characters.
            
            **vertexOrEdgeIds:** an ID list for the entities you want to have metadata for<br>
            **attributes:** the attribute names that should be returned, if available. There are two special entries you can give:
            
             1. nothing or an empty list: only these entity informations will be returned: horstId, horstWeight (nodes) horstId, horstEdgeTypeId, horstWeight, horstEdgeSource, horstEdgeTarget (edges)
             2. 'horstGetAllAttributes' as an attribute name: all available attributes will be returned. Be carefull because of possible performance issues
             
            **return:** the metadata of the entities as list
            
            **Examples:**
            
                http://localhost:2300/horst/recommender/getEntitiesMetadata?vertexOrEdgeIds=["node1","node2"]&attributes=[horstGetAllAttributes]
                http://localhost:2300/horst/recommender/getEntitiesMetadata?vertexOrEdgeIds=["http://www.estate-one.example/buchungsjournal/ww_feld","http://www.soil-schema.example/content/SoilTexture/LufaTl"]&attributes=[horstGetAllAttributes]
            """
    )
    public List<Map<String,Collection<String>>> getEntitiesMetadata(List<String> vertexOrEdgeIds, Set<String> attributes)
    {
        // One map per requested ID in request order; IDs without an entity add a null element, so
        // positions still line up with the input list.
        LinkedList<Map<String,Collection<String>>> lEntities = new LinkedList<>();
        
        for(String strId: vertexOrEdgeIds)
            lEntities.add(getEntityMetadata(strId, attributes));
        
        return lEntities;
    }
    
    @Documentation(
            """
            **getEntityMetadata:** Gets the metadata of an graph entity. An entity can be a node or an edge. You can specify the attributes that should be returned.

            CAUTION: It might be necessary that you URL-encode your IDs in the case they have special characters.

            **vertexOrEdgeId:** an ID for the entity you want to have metadata for<br>
            **attributes:** the attribute names that should be returned, if available. There are two special entries you can give:

             1. nothing or an empty list: only these entity informations will be returned: horstId, horstWeight (nodes) horstId, horstEdgeTypeId, horstWeight, horstEdgeSource, horstEdgeTarget (edges)
             2. 'horstGetAllAttributes' as an attribute name: all available attributes will be returned. Be carefull because of possible performance issues

            **return:** the metadata of the entities as list

            **Examples:**

                http://localhost:2300/horst/recommender/getEntityMetadata?vertexOrEdgeId=node1&attributes=[horstGetAllAttributes]
                http://localhost:2300/horst/recommender/getEntityMetadata?vertexOrEdgeId=http%3A%2F%2Fwww.estate-one.example%2Fbuchungsjournal%2Fww_feld&attributes=[horstGetAllAttributes]
            """
    )
    public Map<String,Collection<String>> getEntityMetadata(String vertexOrEdgeId, Set<String> attributes)
    {
        // Looks up nodes and edges by ID through one index; an unknown ID yields null rather than
        // an empty map.
        IdEntity idEntity = m_graph.getIdEntity(vertexOrEdgeId);
        
        if(idEntity ==null)
            return null;
        else
            return getEntityMetadata(idEntity, attributes);
        
    }

    @de.dfki.delight.annotation.Documentation(hide=true)
    public Map<String,Collection<String>> getEntityMetadata(IdEntity idEntity, Set<String> attributes)
    {
        // A null set is treated as empty, so only the fixed keys added after the loop end up in
        // the result.
        if(attributes==null)
            attributes=Collections.EMPTY_SET;
        
        // Collects several values per key; the plain internal map is returned at the end.
        MultiValueHashMap<String,String> hsMetadata = new MultiValueHashMap<>();
        
        if(idEntity instanceof BTreeMetadataVertex)
        {
            BTreeMetadataVertex vertex = (BTreeMetadataVertex)idEntity;
            
                for(String strAttName: attributes)
                {
                    // The special name matches case-insensitively, so "HorstGetAllAttributes" also
                    // pulls in every merged vertex attribute; other requested names in the same
                    // set are still processed.
                    if("horstGetAllAttributes".equalsIgnoreCase(strAttName))
                    {
                        hsMetadata.addAll(vertex.getMetadataMerged());
                        continue;
                    }
                    else
                    {
                        // Names with no values are omitted instead of mapping to an empty
                        // collection.
                        List<String> lMetadata = vertex.getMetadata(strAttName);

                        if (CollectionUtilz.notNullOrEmpty(lMetadata))
                            hsMetadata.addAll(strAttName, lMetadata);
                    }
                }

                // Identity and weight are added after the requested attributes on every call, even
                // when none were requested.
                hsMetadata.add("horstId", vertex.getId());
                hsMetadata.add("horstWeight", String.valueOf(vertex.getWeight()));
        }
        else
        if(idEntity instanceof BTreeMetadataEdge)
        {
            // Edge attributes are read from the edge type's metadata, not from data stored on the
            // single edge.
            BTreeMetadataEdge edge = (BTreeMetadataEdge)idEntity;
            for(String strAttName: attributes)
            {
                if("horstGetAllAttributes".equalsIgnoreCase(strAttName))
                {
                    hsMetadata.addAll(edge.getEdgeTypeMetadataMerged());
                    continue;
                }
                else
                {
                    List<String> lMetadata = edge.getEdgeTypeMetadata(strAttName);
                    if (CollectionUtilz.notNullOrEmpty(lMetadata))
                        hsMetadata.addAll(strAttName, lMetadata);
                }
            }
            
            hsMetadata.add("horstId", edge.getId());
            hsMetadata.add("horstEdgeTypeId", edge.getEdgeTypeId());
            hsMetadata.add("horstWeight", String.valueOf(edge.getWeight()));
            // Source and target are cast to IdEntity to obtain their IDs; the edge is raw-typed
            // here, so the vertex type is not known statically.
            hsMetadata.add("horstEdgeSource", ((IdEntity)edge.getSource()).getId());
            hsMetadata.add("horstEdgeTarget", ((IdEntity)edge.getTarget()).getId());
        }
        
        // An entity that is neither a vertex nor an edge falls through both branches and yields an
        // empty map.
        return hsMetadata.internalHashMap();
    }
    
    @Documentation(
            """
            **getNeighbours:** Gets the neighbours of a node.

            CAUTION: It might be necessary that you URL-encode your IDs in the case they have special characters.

            **vertexId:** the ID of a node

            **return:** edges from and to the given node together with their source and target node ids

            **Examples:**

                http://localhost:2300/horst/recommender/getNeighbours?vertexId=node1
                http://localhost:2300/horst/recommender/getNeighbours?vertexId=http%3A%2F%2Fwww.estate-one.example%2Fbuchungsjournal%2Fww_feld
            """
    )
    public List<Map<String,Collection<String>>> getNeighbours(String vertexId)
    {
        // Looks up outgoing edges first and incoming edges further down; each edge is converted
        // with null attributes, so it carries only its ID, edge type ID, weight, source and
        // target.
        BTreeMetadataVertex queryNode = m_graph.getVertex(vertexId);
        List<BTreeMetadataEdge<BTreeMetadataVertex>> lEdges
                = m_graph.getEdgesWithSource(queryNode);

        List<Map<String,Collection<String>>> lSourceEdgesAsMaps
                = lEdges.stream()
                        .map(edge-> getEntityMetadata(edge, null))
                        .collect(Collectors.toList());

        lEdges = m_graph.getEdgesWithTarget(queryNode);
        List<Map<String,Collection<String>>> lTargetEdgesAsMaps
                = lEdges.stream()
                .map(edge-> getEntityMetadata(edge, null))
                .collect(Collectors.toList());
        
        // Outgoing edges come first in the result, followed by incoming ones.
        LinkedList<Map<String,Collection<String>>> lEdgesAsMaps = new LinkedList<>();
        lEdgesAsMaps.addAll(lSourceEdgesAsMaps);
        lEdgesAsMaps.addAll(lTargetEdgesAsMaps);
        
        return lEdgesAsMaps;
    }

    @Documentation(
                """
                **isAlive:** Sends back the given number for checking if the service is responsible or not.

                **ping:** the given number that should be send back

                **return:** the given number

                **Example:**

                    http://localhost:2300/horst/recommender/isAlive?ping=23
                """)
    public int isAlive(int ping) {
        // Returns the argument unchanged, so a caller can match the answer to its request, e.g.
        // ping 23 gives 23.
        return ping;
    }
    
    @de.dfki.delight.annotation.Documentation(hide=true)
    public GraphPathRecoTool loadRdfGraphFiles(String... rdfFilePaths) {

        try {
            // The converter uses the m_config current at this moment, so setConfig must come
            // before this call for its settings to affect loading; setGraph then wires the new
            // graph into both shared calculators.
            setGraph(new Rdf2HorstConverter(m_config)
                    .createRdfGraph(rdfFilePaths));
        } catch (IOException e) {
            // Wraps the checked IOException so the method keeps a plain signature and can be
            // chained through its return value.
            throw new RuntimeException(e);
        }

        return this;
    }

    
    @Documentation(
            """
            **lookupEntitiesMetadata:** Gets the metadata of a list of graph entities. An entity can be a node or an edge. You can specify the attributes that should be returned.
            
            CAUTION: This method will only work if you don't use numbers as entity Ids. This is because the entity index lookup will be done before the id lookup<br>
            CAUTION: It might be necessary that you URL-encode your IDs in the case they have special characters.
            
            **entityPointers:** a 'pointer' list for the entities you want to have metadata for. A pointer can be (first match wins in this order):

             * an internal graph index which is a number (e.g. 23)
             * a node ID or an edge ID which is typically a String (e.g 'node23')
             * an edge type ID
             * lookup attribute-value pairs (e.g. myLookupAtt:myValue). Lookup attributes are specified in the server config
            
            **attributes:** the attribute names that should be returned, if available. There are two special entries you can specify:
            
             1. nothing or an empty list: only these entity informations will be returned: horstId, horstWeight (nodes) horstEdgeTypeId, horstWeight, horstEdgeSource, horstEdgeTarget (edges)
             2. 'horstGetAllAttributes' as an attribute name: all available attributes will be returned. Be carefull because of possible performance issues
             
            **return:** the metadata of the entities as list
            
            **Examples:**
            
                http://localhost:2300/horst/recommender/lookupEntitiesMetadata?entityPointers=["node1","node2"]&attributes=[horstGetAllAttributes]
                http://localhost:2300/horst/recommender/lookupEntitiesMetadata?entityPointers=["http://www.estate-one.example/buchungsjournal/ww_feld","http://www.soil-schema.example/content/SoilTexture/LufaTl"]&attributes=[horstGetAllAttributes]
            """
    )
    public List<Map<String,Collection<String>>> lookupEntitiesMetadata(List<String> entityPointers, Set<String> attributes)
    {
        // One result per pointer in input order; a pointer that resolves to nothing adds a null
        // element.
        LinkedList<Map<String,Collection<String>>> lEntities = new LinkedList<>();
        
        for(String strId: entityPointers)
            lEntities.add(lookupEntityMetadata(strId, attributes));
        
        return lEntities;
    }

    
    @Documentation(
            """
            **lookupEntityMetadata:** Gets the metadata of an graph entity. An entity can be a node or an edge. You can specify the attributes that should be returned.
            
            CAUTION: This method will only work if you don't use numbers as entity Ids. This is because the entity index lookup will be done before the id lookup<br>
            CAUTION: It might be necessary that you URL-encode your IDs in the case they have special characters.
            
            **entityPointer:** a 'pointer' list for the entities you want to have metadata for. A pointer can be (first match wins in this order):

             * an internal graph index which is a number (e.g. 23)
             * a node ID or an edge ID which is typically a String (e.g 'node23')
             * an edge type ID
             * lookup attribute-value pairs (e.g. myLookupAtt:myValue). Lookup attributes are specified in the server config
            
            **attributes:** the attribute names that should be returned, if available. There are two special entries you can specify:
            
             1. nothing or an empty list: only these entity informations will be returned: horstId, horstWeight (nodes) horstEdgeTypeId, horstWeight, horstEdgeSource, horstEdgeTarget (edges)
             2. 'horstGetAllAttributes' as an attribute name: all available attributes will be returned. Be carefull because of possible performance issues
             
            **return:** the metadata of the entities as list
            
            **Examples:**
            
                http://localhost:2300/horst/recommender/lookupEntityMetadata?entityPointer=node1&attributes=[horstGetAllAttributes]
                http://localhost:2300/horst/recommender/lookupEntityMetadata?entityPointer=http://www.estate-one.example/buchungsjournal/ww_feld&attributes=[horstGetAllAttributes]
            """
    )
    public Map<String,Collection<String>> lookupEntityMetadata(String entityPointer, Set<String> attributes)
    {
        // A pointer string may resolve to several entities (e.g. "12 node7"), but only the first
        // is described.
        List<IdEntity> lIdEntities = parseEntityList(entityPointer);

        if(CollectionUtilz.nullOrEmpty(lIdEntities))
            return null;
        else
            return getEntityMetadata(lIdEntities.get(0), attributes);
    }


    @de.dfki.delight.annotation.Documentation(hide=true)
    public List<String> parseEntities(String entityList)
    {
        // Resolved entities reduced to their IDs; identifiers that do not resolve, or resolve
        // ambiguously, are dropped.
        return parseEntityList(entityList)
                .stream()
                .map(IdEntity::getId)
                .collect(Collectors.toList());
    }

    @de.dfki.delight.annotation.Documentation(hide=true)
    public List<IdEntity> parseEntityList(String strEntityList)
    {
        // Surrounding whitespace is removed first so the "-d" and path-notation checks see the
        // real start of the text.
        strEntityList = strEntityList.strip();
        // The delimiter is passed to String.split, which treats it as a regular expression.
        String strDelimiter = " ";

        // an optional leading "-d '<delimiter>'" overrides the default delimiter
        if(strEntityList.startsWith("-d"))
        {
            // For "-d ',' a,b" the group captures "," and the remaining list becomes "a,b".
            String strRegExp = "-d '(.+)'";
            // requireNonNull raises an exception instead of continuing with a null delimiter if
            // findGroup yields null.
            strDelimiter = Objects.requireNonNull(StringUtils.findGroup(strRegExp, strEntityList, 1));
            strEntityList = strEntityList.replaceFirst(strRegExp, "").strip();
        }

        // Accepts path notation such as "V 3->E 8->V 9": the markers are removed, leaving "3 8 9",
        // which the split below turns into three identifiers.
        if(strEntityList.matches("V \\d+<-.*|V \\d+->.*"))
            strEntityList = strEntityList.replaceAll("V|E|<-|->", "").strip();

        LinkedList<IdEntity> lEntities = new LinkedList<>();

        // Each token is resolved on its own, trying index, ID, edge type and lookup attribute in
        // that order.
        String[] aIdentifiers = strEntityList.split(strDelimiter);

        for(String strIdentifier: aIdentifiers)
        {
            strIdentifier = strIdentifier.strip();

            IdEntity entity = null;
            ValueBox<Integer> iIndexBox = new ValueBox<>();

            // A numeric token is first taken as a vertex index; if no vertex has that index, the
            // same text is tried as an edge identifier.
            if(StringUtils.isInteger(strIdentifier, iIndexBox)) {
                entity = m_graph.getVertex(iIndexBox.getValue().intValue());
                if (entity == null) {
                    entity = m_graph.getEdge(strIdentifier);
                }
            }

            // Reached for non-numeric tokens and for numbers that matched neither a vertex index
            // nor an edge.
            if(entity == null)
                entity = m_graph.getIdEntity(strIdentifier);

            if(entity == null)
            {
                // The cast lets edge-type edges be handled as plain IdEntity; exactly one edge
                // resolves the token, none lets the lookup-attribute step run.
                Collection<IdEntity> cEdgeTypeEntities =
                        (Collection<IdEntity>) (Collection)m_graph.getEdgeTypeEdges(strIdentifier);
                if(cEdgeTypeEntities.size()>1)
                {
                    // Ambiguous matches are logged and printed, and continue skips both the
                    // remaining steps and the not-found warning.
                    log.warn(String.format("ambigous identifier '%s', will IGNORE: ", strIdentifier));
                    cEdgeTypeEntities.forEach(edge-> System.out.println(edge.toString()));
                    continue;
                }
                else
                if(cEdgeTypeEntities.size()==1)
                    entity = cEdgeTypeEntities.iterator().next();
            }

            if(entity == null)
            {
                // Lookup attribute names come from configuration; a token like
                // "myLookupAtt:myValue" is split on the first configured name it starts with.
                Collection<String> cLookupAttributeNames = m_config.getAllAsString("lookupAttributeName");
                Collection<IdEntity> cLookupEntities = null;
                for(String strLookupAttributeName: cLookupAttributeNames)
                    if (strIdentifier.startsWith(strLookupAttributeName + ":")) {
                    String strLookupValue = strIdentifier.replace(strLookupAttributeName + ":", "");
                    cLookupEntities = m_graph.getLookupValueEntities(strLookupAttributeName, strLookupValue);
                    break;
                }
                // As with edge types, more than one hit drops the token and exactly one hit
                // resolves it.
                if( cLookupEntities!=null && cLookupEntities.size()>1)
                {
                    log.warn(String.format("ambigous identifier '%s', will IGNORE: ", strIdentifier));
                    cLookupEntities.forEach(lookupEntity-> System.out.println(lookupEntity.toString()));
                    continue;
                }
                else
                if(cLookupEntities!= null && cLookupEntities.size()==1)
                    entity = cLookupEntities.iterator().next();
            }

            // Unresolved tokens are logged and left out, so the result can be shorter than the
            // token count.
            if(entity!= null)
                lEntities.add(entity);
            else
                log.warn("Can not find an entity for "+strIdentifier+". Will IGNORE");
        }

        return lEntities;
    }
    
    @Documentation(
            """
            **recommend:** Recommends nodes that are reachable from a given set of start nodes. The resullt nodes are these with the cheapest connection to the start nodes.
            The result node criterias can be specified, static costs can be overwritten temporary for this query.

            CAUTION: It might be necessary that you URL-encode your IDs in the case they have special characters.<br>
            CAUTION: The edge Ids returned are generated - thus, they can change between application runs. Don't use them for general referencing.

            **nodeIds:** the IDs of the start nodes<br>
            **recoResultCriteria:** attribute value pairs that must match for a result node. This can be e.g. a node type metadata<br>
            **staticCostOverlay\\_id2Weight:** the ids with the according static cost overlays<br>
            **maxResultCount:** the maximum number of results that should be returned<br>
            **minReachableStartNodesCount:** the minimum count of start nodes a result node must reach by a path. Nodes that can reach multiple start nodes get a better score

            **return:** the recommended nodes together with their scores and their paths to the given start nodes for explanation

            **Examples:**

                localhost:2300/horst/recommender/recommend?nodeIds=["node1","node2"]&recoResultCriteria=[{attName="myAttName",attValue="val",checkBTreeMetadata=false}]&staticCostOverlay_id2Weight={"edge1"=50,node3"=50}&maxResultCount=7&minReachableStartNodesCount=2
                localhost:2300/horst/recommender/recommend?nodeIds=["http://www.estate-one.example/buchungsjournal/ww_feld","http://www.soil-schema.example/content/SoilTexture/LufaTl"]&recoResultCriteria=[{attName="http://www.w3.org/1999/02/22-rdf-syntax-ns%23type",attValue="http://www.crop-records.example/bj/PesticideAgent",checkBTreeMetadata=false}]&staticCostOverlay_id2Weight={"http://www.crop-records.example/bj/Raps"=50}&maxResultCount=7&minReachableStartNodesCount=2
            """
    )
    public List<IdVertexRecoResult> recommend(
            Set<String> nodeIds,
            HashSet<BTreeEntityWeightCalculator4VertexSearch.RecoResultMetadata> recoResultCriteria,
            HashMap<String, Float> staticCostOverlay_id2Weight,
            int maxResultCount,
            int minReachableStartNodesCount)
    {
        // Unlike getCheapestPathsBetween, an unknown ID aborts the whole call with an exception
        // naming that ID.
        BTreeMetadataVertex[] startNodes = nodeIds.stream().map(
                nodeId-> {
                    final BTreeMetadataVertex vertex = m_graph.getVertex(nodeId);
                    if(vertex==null)
                        throw new RuntimeException(String.format("Could not found vertex with id '%s'", nodeId));
                    return vertex;
                }
                ).toArray(BTreeMetadataVertex[]::new);

        // Delegates to the array overload, which decides whether the shared or a dedicated
        // calculator is used.
        List<VertexRecoResult<BTreeMetadataVertex>> recoResults =
                recommend(startNodes, recoResultCriteria, staticCostOverlay_id2Weight,
                        maxResultCount, minReachableStartNodesCount);

        // Keeps the ranking order of the array overload's list while reducing each hit to IDs.
        return recoResults
                .stream()
                .map(IdVertexRecoResult::from)
                .collect(Collectors.toList());
    }

    @Documentation(
            """
            **recommend:** Recommends nodes that are reachable from a given set of start nodes. The resullt nodes are these with the cheapest connection to the start nodes.

            CAUTION: It might be necessary that you URL-encode your IDs in the case they have special characters.<br>
            CAUTION: The edge Ids returned are generated - thus, they can change between application runs. Don't use them for general referencing.

            **nodeIds:** the IDs of the start nodes<br>
            **maxResultCount:** the maximum number of results that should be returned<br>
            **minReachableStartNodesCount:** the minimum count of start nodes a result node must reach by a path. Nodes that can reach multiple start nodes get a better score

            **return:** the recommended nodes together with their scores and their paths to the given start nodes for explanation

            **Examples:**

                localhost:2300/horst/recommender/recommend?nodeIds=["node1","node2"]&maxResultCount=7&minReachableStartNodesCount=2
                localhost:2300/horst/recommender/recommend?nodeIds=["http://www.estate-one.example/buchungsjournal/ww_feld","http://www.soil-schema.example/content/SoilTexture/LufaTl"]&maxResultCount=7&minReachableStartNodesCount=2
            """
    )
    public List<IdVertexRecoResult> recommend(Set<String> nodeIds, int maxResultCount, int minReachableStartNodesCount)
    {
        // Passes null criteria and overlay, so the shared vertex calculator is used.
        return recommend(nodeIds, null, null, maxResultCount, minReachableStartNodesCount);
    }

    @de.dfki.delight.annotation.Documentation(hide=true)
    public List<VertexRecoResult<BTreeMetadataVertex>> recommend(BTreeMetadataVertex[] startNodes, int maxResultCount,
                                                                 int minReachableStartNodesCount)
    {
        // Same as the full overload with no criteria and no overlay.
        return recommend(startNodes,null, null, maxResultCount, minReachableStartNodesCount);
    }


    @de.dfki.delight.annotation.Documentation(hide=true)
    public List<VertexRecoResult<BTreeMetadataVertex>> recommend(
                    BTreeMetadataVertex[] startNodes,
                    HashSet<BTreeEntityWeightCalculator4VertexSearch.RecoResultMetadata> recoResultCriteria,
                    HashMap<String, Float> staticCostOverlay_id2Weight,
                    int maxResultCount,
                    int minReachableStartNodesCount)
    {
        // The IDs are collected only for the log line below.
        String[] startNodesIds = Arrays.stream(startNodes).map(BTreeMetadataVertex::getId).toArray(String[]::new);

        LoggerFactory.getLogger(GraphPathRecoTool.class.getName())
                .info("Will recomment nodes for nodeIds "+Arrays.toString(startNodesIds)+".");

        // These limits are combined with a result limit of Math.max(123, maxResultCount):
        // maxResultCount 7 gives 123 and 500 gives 500, and the list is cut back to maxResultCount
        // at the end.
        Integer iWalkedPathsCount4Interrupt = m_config.getUniqueAsInteger("walkedPathsCount4Interrupt");
        Integer iMaxSearchTime4Interrupt = m_config.getUniqueAsInteger("maxSearchTimeMS4Interrupt");

        // the search collects at least 123 results before it may be interrupted
        WalkedPathsInterruptConfig interruptConfig = new WalkedPathsInterruptConfig(
                Math.max(123, maxResultCount), iWalkedPathsCount4Interrupt, iMaxSearchTime4Interrupt);


        // Reused as is unless the call brings criteria or an overlay, which would otherwise change
        // the shared calculator for later calls.
        BTreeEntityWeightCalculator4VertexSearch weightCalculator4VertexSearch = m_weightCalculator4VertexSearch;

        if(recoResultCriteria!=null || staticCostOverlay_id2Weight!=null)
        {
            weightCalculator4VertexSearch = new BTreeEntityWeightCalculator4VertexSearch();
            weightCalculator4VertexSearch
                    .setConfig(m_weightCalculator4VertexSearch.m_bTreeEntityTool.m_config);
            // Required because the fresh calculator's tool is not wired by setGraph; either
            // setting below can be applied on its own.
            weightCalculator4VertexSearch.m_bTreeEntityTool.m_graph = m_graph;

            if(recoResultCriteria!=null)
                weightCalculator4VertexSearch.setRecoResultCriteria(recoResultCriteria);

            if(staticCostOverlay_id2Weight!=null)
                weightCalculator4VertexSearch.setStaticCostOverlay(staticCostOverlay_id2Weight);
        }


        // The recommender reads edge and vertex costs through the chosen calculator and stops
        // according to interruptConfig.
        VertexRecommender<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> recommender
                = new VertexRecommender<>(m_graph, weightCalculator4VertexSearch, interruptConfig);


        // Only the value "CheapestNeighbour" (any case) switches the scorer; any other value
        // leaves the recommender's own scorer.
        if("CheapestNeighbour".equalsIgnoreCase(m_config.getUniqueAsString("vertexRecommenderScorer")))
            recommender.setScorer(VertexRecommender.Scorer.CheapestNeighbour);
        // The bonus for reaching more start nodes is enabled unless the configuration turns it
        // off, with true passed as the default.
        recommender.setScoreBonus4ReachableStartSetCount(m_config.getFirstAsBoolean("vertexRecommenderScoreBonus4ReachableStartSetCount", true));

        // The sorted set arrives in ranking order, which the truncation below keeps.
        SortedSet<VertexRecoResult<BTreeMetadataVertex>> recoNodes
                = recommender.search(minReachableStartNodesCount, startNodes);
        LinkedList<VertexRecoResult<BTreeMetadataVertex>> llRecommendationFinal = new LinkedList<>();
        // Copies results until the count reaches maxResultCount, e.g. 7 of 123 hits; since the
        // counter starts at one after the first add, a limit of zero or below never matches and
        // every result is kept.
        int i=0;
        for(VertexRecoResult<BTreeMetadataVertex> recoResult: recoNodes){
            llRecommendationFinal.add(recoResult);
            if(++i == maxResultCount)
                break;
        }
        return llRecommendationFinal;
    }

    @de.dfki.delight.annotation.Documentation(hide=true)
    public List<VertexRecoResult<BTreeMetadataVertex>> recommendWithIndices(
            Set<Integer> nodeIndices,
            HashSet<BTreeEntityWeightCalculator4VertexSearch.RecoResultMetadata> recoResultCriteria,
            HashMap<String, Float> staticCostOverlay_id2Weight,
            int maxResultCount,
            int minReachableStartNodesCount
    ) {

        // Index-based variant that builds the vertex array and reuses the full overload unchanged.
        BTreeMetadataVertex[] startNodes = nodeIndices
                .stream()
                .map(nodeIndex-> m_graph.getVertex(nodeIndex.intValue()))
                .toArray(BTreeMetadataVertex[]::new);

        return recommend(startNodes, recoResultCriteria, staticCostOverlay_id2Weight,
                maxResultCount, minReachableStartNodesCount);
    }
    
    @de.dfki.delight.annotation.Documentation(hide=true)
    public List<VertexRecoResult<BTreeMetadataVertex>> recommendWithIndices(Set<Integer> nodeIndices, int maxResultCount, int minReachableStartNodesCount)
    {
        // Convenience form with no criteria and no overlay.
        return recommendWithIndices(nodeIndices, null, null, maxResultCount, minReachableStartNodesCount);
    }
    
    
    
    @de.dfki.delight.annotation.Documentation(hide=true)
    public GraphPathRecoTool setConfig(MultiValueConfiguration config) {
        // Only m_config changes; the shared calculators keep the configuration from the
        // constructor, and later dedicated calculators copy theirs from those shared ones.
        this.m_config = config;
        return this;
    }

    @de.dfki.delight.annotation.Documentation(hide=true)
    public GraphPathRecoTool setGraph(EntityIdsBiGraph graph) {
        // The graph is also pushed into both shared calculators' tools, which need it for cost
        // lookups; loadRdfGraphFiles reaches this method too.
        this.m_graph = graph;
        m_weightCalculator4VertexSearch.m_bTreeEntityTool.m_graph = graph;
        m_weightCalculator4SubgraphSearch.m_bTreeEntityTool.m_graph = graph;
        return this;
    }
    
    
    
    /**
     * Serialisable form of one connecting subgraph: its total weight, its root's ID and each path
     * as an ordered ID list.
     */
    public static class IdSubGraph
    {
        public float weight;
        public List<List<String>> paths;
        public String rootVertexId;

        /**
         * Builds the ID-only copy by reading weight, root and paths from the subgraph.
         */
        public static IdSubGraph from(CoreSubGraph<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> subGraph)
        {
            IdSubGraph idSubGraph = new IdSubGraph();

            idSubGraph.weight = subGraph.getWeight();
            idSubGraph.rootVertexId = subGraph.getRoot().getId();

            LinkedList<List<String>> lIdPaths = new LinkedList<>();
            // Each path lists the IDs of its vertices and edges in the order getEntities returns
            // them, so a path reads as alternating node and edge IDs.
            for(CorePath<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> corePath: subGraph.getPaths())
            {
                List<String> lEntityIds = corePath.getEntities()
                    .stream()
                    .map(entity-> ((IdEntity)entity).getId())
                    .collect(Collectors.toList());
                lIdPaths.add(lEntityIds);
            }
            idSubGraph.paths = lIdPaths;

            return idSubGraph;
        }
    }
    
    
    /**
     * Serialisable form of one recommended vertex: its ID, weight, the number of start node sets
     * it reaches and its cheapest paths to them.
     */
    public static class IdVertexRecoResult
    {
        public String vertexId;
        public float weight;

        public static IdVertexRecoResult from(VertexRecoResult<BTreeMetadataVertex> vertexRecoResult)
        {
            IdVertexRecoResult idVertexRecoResult = new IdVertexRecoResult();

            idVertexRecoResult.vertexId = vertexRecoResult.getEntity().getId();
            idVertexRecoResult.weight = vertexRecoResult.getWeight();
            // Copied as reported by the recommender, which can award a score bonus for reaching
            // more start node sets.
            idVertexRecoResult.reachableStartNodeSetsCount = vertexRecoResult.getReachableStartNodeSetsCount();

            LinkedList<List<String>> lIdPaths = new LinkedList<>();
            // CorePath is raw here, so the collected list is cast back to List<String>; each path
            // is converted like those in IdSubGraph.
            for(CorePath corePath: vertexRecoResult.getCheapestPaths2StartNodeSetsFound())
            {
                List<String> lEntityIds =  (List<String>) corePath.getEntities()
                        .stream()
                        .map(entity-> ((IdEntity)entity).getId())
                        .collect(Collectors.toList());
                lIdPaths.add(lEntityIds);
            }
            idVertexRecoResult.cheapestPaths2StartNodeSetsFound = lIdPaths;
            return idVertexRecoResult;
        }
        
        /**
         * Starts at zero and is overwritten by from; public fields let these results be serialised
         * directly.
         */
        public int reachableStartNodeSetsCount = 0;
        public List<List<String>> cheapestPaths2StartNodeSetsFound;
    }

}
