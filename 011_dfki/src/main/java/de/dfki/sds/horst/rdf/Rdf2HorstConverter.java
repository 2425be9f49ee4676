/*
 * Turns one or more RDF files into an EntityIdsBiGraph: each URI becomes a vertex, each triple
 * that links two resources becomes an edge typed by its predicate, and literal values become
 * metadata on the subject. The files are parsed twice, first to collect every predicate URI and
 * then to build the graph. m_config is keyed by URI, and its sections decide per predicate whether
 * a triple becomes metadata or an edge, and per vertex or edge type which extra metadata and
 * static cost to attach. Costs are computed last by calculateStaticCost on the finished graph,
 * through a BeanShell interpreter shared by all instances.
 */
package de.dfki.sds.horst.rdf;

import bsh.Interpreter;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.horst.btreeentities.BTreeMetadataEdge;
import de.dfki.sds.horst.btreeentities.BTreeMetadataVertex;
import de.dfki.sds.horst.btreeentities.EntityIdsBiGraph;
import de.dfki.sds.horst.graph.core.GraphEntitiesContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rdf2HorstConverter
{

    /**
     * Control keys of a configuration section. When a vertex or edge-type section is copied into
     * metadata, these keys are skipped and every other entry is copied.
     */
    public static final HashSet<String> sPossibleEntityConfigKeys = new HashSet<String>(Arrays.asList("subjectMemoryMetadata", "subjectBTreeMetadata",
            "createAdditionalEdge", "staticCostFunctionBeanShell", "dynamicCostFunctionBeanShell"));

    /**
     * Fallback section for ids that have no section of their own, so getFirstAsString returns its
     * default "" and no static cost is found.
     */
    protected static final MultiValueConfiguration emptyConfig = new MultiValueConfiguration();
    protected static final Logger log = LoggerFactory.getLogger(Rdf2HorstConverter.class.getName());
    
    /**
     * Static, so every converter shares it. Before each script only 'cost' is cleared, and 'node'
     * or 'edge' is only bound when non-null, so a script can still see a variable bound by an
     * earlier call.
     */
    protected static Interpreter m_beanShellInterpreter = new Interpreter();

    /**
     * This random id is kept by the configuration constructor. The graphId constructor sets an
     * empty m_config, and both createRdfGraph and calculateStaticCost read it.
     */
    protected String m_strGraphId = UUID.randomUUID().toString();

    protected MultiValueConfiguration m_config;

    /**
     * Reads ./config/rdf2horst.conf and converts an ontology file together with a dataset file
     * into one graph.
     */
    public static void main(String[] args) throws Throwable
    {
        System.out.println("App dir: " + FileUtilz.getAppDirectory());

        MultiValueConfiguration config = new MultiValueConfiguration(new File("./config/rdf2horst.conf"));

        Rdf2HorstConverter converter = new Rdf2HorstConverter(config);
        converter.createRdfGraph("/home/user/projectz/geobox2/journallogs-ontology.json", "/home/user/projectz/geobox2/journallogs-dataset.json");

    }

    /**
     * With an empty configuration no predicate is configured, so literal triples only become
     * subject metadata, all other triples become edges, and no static cost is set.
     */
    public Rdf2HorstConverter(String graphId)
    {
        m_strGraphId= graphId;
        m_config = new MultiValueConfiguration();
    }    
    
    /**
     * Keeps the random graph id from the field initializer.
     */
    public Rdf2HorstConverter(MultiValueConfiguration config)
    {
        m_config = config;
    }

    /**
     * Returns null if the section for id has no staticCostFunctionBeanShell value, so the caller
     * keeps the existing weight. A numeric value is parsed, for example "2.5" gives 2.5f.
     * "Float.MAX_VALUE" in any case gives Float.MAX_VALUE. Any other text runs as a BeanShell
     * script that must leave a Float in 'cost'. Any exception, including a failed cast of 'cost',
     * is rethrown wrapped in a RuntimeException.
     */
    protected Float calculateStaticCost(String id, BTreeMetadataVertex vertex, BTreeMetadataEdge<BTreeMetadataVertex> edge, EntityIdsBiGraph biGraph)
    {
        try
        {
            String strStaticCostFunctionBeanShell = m_config.getFirstAsConfiguration(id, emptyConfig).getFirstAsString("staticCostFunctionBeanShell", "");
            if (!StringUtils.notNullOrWhitespace(strStaticCostFunctionBeanShell))
            {
                // no static cost configured for this entity
                return null;
            }

            float fStaticCost4NodeOrEdge = 0.0f;
            if (StringUtils.isFloat(strStaticCostFunctionBeanShell))
            {
                fStaticCost4NodeOrEdge = Float.parseFloat(strStaticCostFunctionBeanShell);
            }
            else if ("Float.MAX_VALUE".equalsIgnoreCase(strStaticCostFunctionBeanShell))
            {
                fStaticCost4NodeOrEdge = Float.MAX_VALUE;
            }
            else
            {
                // the script is expected to set the variable 'cost'
                if (vertex != null) m_beanShellInterpreter.set("node", vertex);
                if (edge != null) m_beanShellInterpreter.set("edge", edge);
                m_beanShellInterpreter.set("graph", biGraph);
                // Clears any 'cost' left by an earlier script before this one runs.
                m_beanShellInterpreter.unset("cost");
                m_beanShellInterpreter.eval(strStaticCostFunctionBeanShell);
                fStaticCost4NodeOrEdge = (Float) m_beanShellInterpreter.get("cost");
            }
            return fStaticCost4NodeOrEdge;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     *
     * @param rdfFilePaths paths to RDF files. The format is guessed from the file name, JSON-LD by default.
     * @return the graph created from the triples of all existing files
     * @throws IOException
     */
    public EntityIdsBiGraph createRdfGraph(String... rdfFilePaths) throws IOException
    {
        // Collects vertices and edges until every file is read, then becomes the input of the
        // EntityIdsBiGraph.
        GraphEntitiesContainer<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> simpleGraph = new GraphEntitiesContainer<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>>();

        // needed to add metadata to known vertices
        HashMap<String, BTreeMetadataVertex> hsUri2Vertex = new HashMap<String, BTreeMetadataVertex>();

        // Missing files are dropped with a warning, so both passes below read the same list of
        // existing files.
        LinkedList<String> lRdfFilePathsFinal = new LinkedList<String>();
        for (String strRdfFileName : rdfFilePaths)
        {
            if (!new File(strRdfFileName).exists())
            {
                log.warn("{} could not be found. Will ignore it.", strRdfFileName);
                continue;
            }
            lRdfFilePathsFinal.add(strRdfFileName);
        }
        
        // Filled completely in the first pass, because a URI may be used as a predicate in a later
        // triple or file than the one where it appears as a subject.
        HashSet<String> sPredicateUris = new HashSet<String>();
        
        /////////////////////////////////////////////////////////////
        // collect all predicate URIs to decide later which subjects are also used as predicates
        for (String strRdfFileName : lRdfFilePathsFinal)
        {
            URL fileUrl = new File(strRdfFileName).toURI().toURL();

            // JSON-LD is used only when Rio cannot infer a format from the file name; for example
            // a ".ttl" name selects Turtle.
            RDFFormat fileFormat = RDFFormat.JSONLD;
            Optional<RDFFormat> optFormat = Rio.getParserFormatForFileName(strRdfFileName);
            if (optFormat.isPresent())
            {
                fileFormat = optFormat.get();
            }
                        
            // The file URL also serves as base URI for relative IRIs. Try-with-resources closes
            // both the parse result and the stream.
            try (InputStream ontoStream = fileUrl.openStream(); GraphQueryResult res = QueryResults.parseGraphBackground(ontoStream, fileUrl.toString(), fileFormat))
            {
                while (res.hasNext())
                {
                    Statement st = res.next();
                    sPredicateUris.add(st.getPredicate().stringValue());
                }
            }
        }
        
        ////////////////////////////////////////////////////////////
        // now create the graph
        for (String strRdfFileName : lRdfFilePathsFinal)
        {

            log.info("Will load {}", strRdfFileName);

            // parse and add the triples
            
            URL fileUrl = new File(strRdfFileName).toURI().toURL();

            RDFFormat fileFormat = RDFFormat.JSONLD;
            Optional<RDFFormat> optFormat = Rio.getParserFormatForFileName(strRdfFileName);
            if (optFormat.isPresent())
            {
                fileFormat = optFormat.get();
            }
                        
            try (InputStream ontoStream = fileUrl.openStream(); GraphQueryResult res = QueryResults.parseGraphBackground(ontoStream, fileUrl.toString(), fileFormat))
            {
                while (res.hasNext())
                {
                    Statement st = res.next();
                    String strSubject = st.getSubject().stringValue();
                    String strPredicate = st.getPredicate().stringValue();
                    String strObject = st.getObject().stringValue();

                    // if subject uri is also used as predicate elsewhere -> skip
                    BTreeMetadataVertex vSubject = sPredicateUris.contains(strSubject) ? null : CollectionUtilz.getOrInsert(strSubject, hsUri2Vertex, new BTreeMetadataVertex(strSubject));

                    boolean bCreateEdge = true;
                    boolean bAddedAsMetadata = false;
                    
                    // Only a predicate with its own section in the configuration can turn a
                    // non-literal object into metadata.
                    if (m_config.containsKey(strPredicate))
                    {
                        // this triples predicate is configured
                        MultiValueConfiguration conig4Predicate = m_config.getUniqueAsConfiguration(strPredicate);

                        // Flags are overwritten in entry order. If createAdditionalEdge comes
                        // before a metadata key, the metadata key sets bCreateEdge back to false.
                        // Only when it comes after is an edge still created.
                        for (Map.Entry<String, ConfigurationValue> config4PredicateEntry : conig4Predicate.entryList())
                        {
                            String strConfigKey = config4PredicateEntry.getKey();
                            ConfigurationValue configValue = config4PredicateEntry.getValue();

                            // Differs from subjectBTreeMetadata only in the last flag passed,
                            // false here and true there. When vSubject is null, the value is
                            // stored as metadata of the edge type identified by the subject URI
                            // and this graph id.
                            if ("subjectMemoryMetadata".equals(strConfigKey) && configValue.getAsBoolean())
                            {
                                if (vSubject != null)
                                    vSubject.addMetadata(strPredicate, strObject, false);
                                else 
                                    BTreeMetadataEdge.addEdgeTypeMetadata(strSubject, m_strGraphId, strPredicate, strObject, false);
                                
                                bCreateEdge = false;
                                bAddedAsMetadata = true;
                            }
                            else if ("subjectBTreeMetadata".equals(strConfigKey) && configValue.getAsBoolean())
                            {
                                if (vSubject != null)
                                    vSubject.addMetadata(strPredicate, strObject, true);
                                else
                                    BTreeMetadataEdge.addEdgeTypeMetadata(strSubject, m_strGraphId, strPredicate, strObject, true);
                                
                                
                                bCreateEdge = false;
                                bAddedAsMetadata = true;
                            }
                            else if ("createAdditionalEdge".equals(strConfigKey) && configValue.getAsBoolean())
                            {
                                // no need to do something, this will be done below
                                bCreateEdge = true;
                            }
                            else if ("staticCostFunctionBeanShell".equals(strConfigKey))
                            {
                                // will be done below
                            }
                            else if ("dynamicCostFunctionBeanShell".equals(strConfigKey))
                            {
                                // not handled here
                            }

                        }
                    }
                    // Adds literal objects as subject metadata unless a configured key already did
                    // so, and never creates an edge for them.
                    if (!bAddedAsMetadata && st.getObject() instanceof Literal)
                    {
                        // per default, literal objects not already added as metadata are added as metadata to subject
                        
                        if (vSubject != null)
                                vSubject.addMetadata(strPredicate, strObject, false);
                        else
                            BTreeMetadataEdge.addEdgeTypeMetadata(strSubject, m_strGraphId, strPredicate, strObject, false);
                        
                                                
                        bCreateEdge = false;
                    }
                    
                    // if vSubject == null: => subject uri is also used as predicate and will be skipped. Do not create edge to object.
                    if (bCreateEdge && vSubject != null)
                    {
                        BTreeMetadataVertex vObject = CollectionUtilz.getOrInsert(strObject, hsUri2Vertex, new BTreeMetadataVertex(strObject));
                        // The edge type is given by the predicate URI together with m_strGraphId,
                        // so edges with the same predicate share type metadata.
                        BTreeMetadataEdge<BTreeMetadataVertex> edge = new BTreeMetadataEdge<BTreeMetadataVertex>(vSubject, vObject, strPredicate, m_strGraphId);
                        simpleGraph.addEdge(edge);
                    }

                }
            }

        }

        // add the unique vertices to the graph.
        hsUri2Vertex.forEach((key, value) -> {
            // Adds vertices only after all files are read, so each URI is added once, including
            // subjects that had only literal triples.
            simpleGraph.addVertex(value);
        });        
      
        // add configured metadata to the vertices
        simpleGraph.getVertices().forEach(vertex -> {
            // Only vertices whose id has a section of its own get extra metadata.
            if (m_config.containsKey(vertex.getId()))
            {
                m_config.getUniqueAsConfiguration(vertex.getId()).entryList().forEach(entry -> {
                    
                    if (!sPossibleEntityConfigKeys.contains(entry.getKey()))
                    {  // add every metadata except possible RDF2Horst ones
                        // Configured values are always added with the flag set to true.
                        vertex.addMetadata(entry.getKey(), entry.getValue().getAsString(), true);
                    }
                });
            }            
        });
        
        // add configured metadata to the edge types
        simpleGraph.getEdges().forEach(edge -> {
            // Looked up by edge type id, so every edge of a configured type passes through this
            // step.
            if (m_config.containsKey(edge.getEdgeTypeId()))
            {
                m_config.getUniqueAsConfiguration(edge.getEdgeTypeId()).entryList().forEach(entry -> {
                    
                    // edges of one type share its metadata: added with the type's first edge only
                    if (!sPossibleEntityConfigKeys.contains(entry.getKey()) && !edge.containsValue(entry.getKey(), entry.getValue().getAsString(), true))
                    {  // add every metadata except possible RDF2Horst ones
                        edge.addEdgeTypeMetadata(entry.getKey(), entry.getValue().getAsString(), true);
                    }
                });
            }            
        });
        
        /////////////////////////
        // create the graph
        
        EntityIdsBiGraph biGraph= new EntityIdsBiGraph(simpleGraph.getVertices(), simpleGraph.getEdges());

        // set attribute names getting used for graph reference retrieval
        biGraph.setLookupAttributeNames(m_config.getAllAsString("lookupAttributeName"));
        
        ////////////////////
        // calculate static cost.
        // Static costs can be defined for node ids as well as for edge ids
        
        simpleGraph.getVertices().forEach(vertex -> {
            if (m_config.containsKey(vertex.getId()))
            {
                // Passes a null edge, so a vertex script has 'node' bound for this vertex.
                Float fCost = calculateStaticCost(vertex.getId(), vertex, null, biGraph);
                if (fCost != null)
                {
                    // not overwrite default values in case of no explicit weight given.
                    vertex.setWeight(fCost);
                }
            }            
        });
        
        // static costs of the edge types
        simpleGraph.getEdges().forEach(edge -> {
            if (m_config.containsKey(edge.getEdgeTypeId()))
            {
                // Evaluated once per edge, not once per type, so a script can give different
                // weights to edges of the same type via its 'edge' variable.
                Float fCost = calculateStaticCost(edge.getEdgeTypeId(), null, edge, biGraph);
                if (fCost != null)
                {
                    // not overwrite default values in case of no explicit weight given.
                    edge.setWeight(fCost);
                }
            }            
        });

        return biGraph;
    }

}
