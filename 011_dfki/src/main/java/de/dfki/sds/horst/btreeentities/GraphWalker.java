/*
 * Runs an interactive console over a graph loaded from RDF files. The constructor reads two
 * configuration files under ./config, registers label attributes used when vertices and edges are
 * printed, and loads the configured RDF files into a GraphPathRecoTool. walk then reads commands
 * from standard input line by line and hands them to that tool for loading, entity lookup,
 * cheapest connecting paths and recommendations, optionally writing the results as dot files into
 * the working directory. The tool's graph is the state every command reads, and load changes it
 * through the tool.
 */
package de.dfki.sds.horst.btreeentities;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.horst.util.Beauty;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphWalker
{

	protected final static Logger log = LoggerFactory.getLogger(GraphWalker.class.getName());

	public static void main(String[] args)
	{
		GraphWalker walker = new GraphWalker();
		// Read after the constructor has loaded the configured files, so the logged counts reflect
		// that first load.
		EntityIdsBiGraph graph = walker.m_recoTool.m_graph;
		GraphWalker.log.info("Loaded {} nodes with {} relationships", graph.getVertices().size(), graph.getEdges().size());

		walker.walk();
	}

	/**
	 * Relative paths resolve against the working directory. Field initializers run in textual
	 * order before the constructor body, and m_recoTool depends on m_rdf2HorstConfig being set
	 * above it.
	 */
	MultiValueConfiguration m_rdf2HorstConfig = new MultiValueConfiguration(new File("./config/rdf2horst.conf"));
	MultiValueConfiguration m_graphWalkerConfig = new MultiValueConfiguration(new File("./config/graphwalker.conf"));
	GraphPathRecoTool m_recoTool = new GraphPathRecoTool().setConfig(m_rdf2HorstConfig);

	/** Sets the configured label attributes and loads the configured rdf files. */
	public GraphWalker()
	{
		// The label names go into static sets on the vertex and edge classes, so they shape
		// toString output for every vertex and edge in the process, not only this walker's graph.
		Collection<String> cLabelAttributes = m_graphWalkerConfig.getAllAsString("labelAttribute");
		BTreeMetadataVertex.globalToStringLabelAttnames.addAll(cLabelAttributes);
		BTreeMetadataEdge.globalToStringLabelAttnames.addAll(cLabelAttributes);

		// Every value of the repeatable loadRdfFile key is passed in one array.
		m_recoTool.loadRdfGraphFiles(m_graphWalkerConfig.getAllAsString("loadRdfFile").toArray(String[]::new));
	}

	public GraphWalker setGraph(EntityIdsBiGraph graph)
	{
		// Returns this so setGraph can be chained after construction.
		m_recoTool.setGraph(graph);
		return this;
	}

	public void walk()
	{
		// Printed at start and on help; it documents the syntax the loop below parses.
		String strHelpText = 
			"Show this help text:\n" +
			"   help\n" +
			"Quit application:\n" +
			"   q\n" +
			"Load some rdf files. Format is determined against file extension, supported are\n" +
			"     rdf,rdfs,owl,xml,nt,ttl,ttls,n3,trix,trig,trigs,brf,nq,jsonld(defaultifnomatch),rj,xhtml,html,hdt:\n" +
			"   load <rdfFilePath>, <rdfFilePath>, ....\n" +
			"One or more entities can be selected by specifying following identifiers (<entityList>):\n" +
			"     <ID>, e.g. http://www.research-lab.example/sds/jdoe\n" +
			"     <index>, e.g. 11350298\n" +
			"     <lookupAttName:value>, e.g. label:emilie autumn\n" +
			"   Examples:\n" +
			"     11350298 http://www.research-lab.example/sds/jdoe label:emilie_autumn\n" +
			"   The delimiter can be specified with -d:\n" +
			"     -d ', ' 11350298, http://www.research-lab.example/sds/jdoe, label:emilie autumn\n" +
			"   Set the delimiter also with one entity with a space inside:\n" +
			"     -d ',' http://www.w3.org/2000/01/rdf-schema#label:Feld für Winterweizen\n" +
			"   The path form from reco results is also valid:\n" +
			"     V 33<-E 756<-V 94->E 753->V 108<-E 465<-V 38->E 469->V 77\n" +
			"\n" +
			"   A list with one or more identifiers including the delimiter specification is called <entityList> now\n" +
			"\n" +
			"Get entity data (edge or node) with all metadata and neighbours:\n" +
			"   look <entityList>\n" +
			"     e.g. look 11350298 http://www.research-lab.example/sds/jdoe label:emilie_autumn\n" +
			"          look -d ', ' 11350298, http://www.research-lab.example/sds/jdoe, label:emilie autumn\n" +
			"Get short entity labels:\n" +
			"   <entityList>\n" +
			"     e.g. 11350298 http://www.research-lab.example/sds/jdoe label:emilie_autumn\n" +
			"          -d ', ' 11350298, http://www.research-lab.example/sds/jdoe, label:emilie autumn\n" +
			"Get cheapest connecting subgraph (a path is also a subgraph):\n" +
			"     p <entityList>, e.g. p -d ', ' 11350298, 6584081\n" +
			"   All cheapest subgraphs according to the configured interrupt conditions:\n" +
			"     ap <entityList>, e.g. ap -d ', ' 11350298, 6584081\n" +
			"Get recommendation:\n" +
			"     reco <entityList>, e.g. reco 11350298 6584081 1234567\n" +
			"   With specifying the minimum count of reachable start nodes for a result node\n" +
			"  reco -m <entityList>, e.g. reco -m 3 -d ', ' 11350298, http://www.research-lab.example/sds/jdoe, label:emilie autumn\n" +
			"\n" +
			"It is possible to create *.dot representations of recommendation + connecting subgraph results and the loaded graph.\n" +
			"If the file log is enabled(default) these will be written in file logs, each reco/subgraph search invocation will\n" +
			"overwrite the former dot file. File names: lastReco.dot, lastConSubgraphs.dot, lastGraph.dot.\n" +
			"  dotlog on/off     enables/disables dot file logging\n" +
			"  dot graph         writes the whole loaded graph into lastGraph.dot\n";
		System.out.println(strHelpText);

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		// Dot file logging is on until a dotlog line turns it off.
		boolean bDotLog = true;
		// Only "q" or the end of the input leaves the loop. An exception on one line is logged and
		// the loop reads the next line.
		while (true) {
			try {
				String strLine = reader.readLine();
				// A null line means standard input has ended, which ends the loop just like q.
				if (strLine == null) {
					break;
				}
				strLine = strLine.strip();
				if (StringUtils.nullOrWhitespace(strLine)) {
					continue;
				}
				if (strLine.equalsIgnoreCase("help")) {
					System.out.println(strHelpText);
					continue;
				}
				if (strLine.startsWith("dotlog")) {
					// Any dotlog line containing "on" enables logging: "dotlog on" enables,
					// "dotlog off" disables.
					if (strLine.contains("on")) {
						System.out.println("dot logs on");
						bDotLog = true;
					} else {
						System.out.println("dot logs off");
						bDotLog = false;
					}
					continue;
				}
				if (strLine.equalsIgnoreCase("dot graph")) {
					String strFileName = "lastGraph.dot";
					System.out.println("Will write graph as dot file:" + strFileName);
					FileUtilz.string2File(Beauty.toDot((de.dfki.sds.horst.graph.Graph) m_recoTool.m_graph, true, null), strFileName);
					System.out.println("...finished");
					continue;
				}
				if (strLine.startsWith("load")) {
					strLine = strLine.replaceFirst("load", "").strip();
					// Paths are split at a comma plus optional whitespace: "load a.ttl, b.nt"
					// gives [a.ttl, b.nt].
					String[] aSplit = strLine.split(",\\s*");
					System.out.println("Will load rdf files; " + Arrays.asList(aSplit));
					m_recoTool.loadRdfGraphFiles(aSplit);
					// The graph is read again from the tool after loading so the printed counts
					// show the new state.
					final EntityIdsBiGraph graph = m_recoTool.m_graph;
					System.out.println(String.format("loaded %s nodes with %s relationships", graph.getVertices().size(), graph.getEdges().size()));
					continue;
				}
				// The keyword checks run in sequence on a line that is stripped as it goes; each
				// matched keyword is removed so only the entity list is left for parseEntityList.
				boolean bLook = false;
				if (strLine.startsWith("look")) {
					bLook = true;
					strLine = strLine.replaceFirst("look", "").strip();
				}
				boolean bShortestPath = false;
				if (strLine.startsWith("p")) {
					bShortestPath = true;
					strLine = strLine.replaceFirst("p", "").strip();
				}
				boolean bAllPaths = false;
				// "ap" does not start with "p", so the check above leaves it intact and this one
				// catches it.
				if (strLine.startsWith("ap")) {
					bAllPaths = true;
					strLine = strLine.replaceFirst("ap", "").strip();
				}
				boolean bReco = false;
				int iRecoMinReachableStartNodesCount = 1;
				if (strLine.startsWith("reco")) {
					bReco = true;
					strLine = strLine.replaceFirst("reco", "").strip();
					if (strLine.startsWith("-m")) {
						// For "-m 3 -d ', ' a, b" the first digit run gives 3, and removing "-m 3"
						// leaves "-d ', ' a, b". Without any digits requireNonNull throws, and the
						// error is logged by the catch below.
						iRecoMinReachableStartNodesCount = Integer.parseInt(Objects.requireNonNull(StringUtils.findFirst("\\d+", strLine)));
						strLine = strLine.replaceFirst("-m \\d+", "").strip();
					}
				}
				// Checked after keyword stripping, so a bare "q" quits.
				if (strLine.equalsIgnoreCase("q")) {
					System.out.println("quit");
					break;
				}
				List<IdEntity> lEntities = m_recoTool.parseEntityList(strLine);
				// Only vertices contribute indices; edges map to null and are filtered out. The
				// LinkedHashSet keeps input order and drops repeated vertices.
				LinkedHashSet<Integer> hsNodeIndices = lEntities.stream()
					.map(entity -> entity instanceof BTreeMetadataVertex ? ((BTreeMetadataVertex) entity).getIndex() : null)
					.filter(Objects::nonNull)
					.collect(Collectors.toCollection(LinkedHashSet::new));

				if (bReco) {
					// An empty entity list prints a hint and waits for the next line.
					if (lEntities.isEmpty()) {
						System.out.println("you must specify at least one node identifier");
						continue;
					}
					List recommendation = m_recoTool.recommendWithIndices(hsNodeIndices, 7, iRecoMinReachableStartNodesCount);
					// A null result skips both printing and the dot file.
					if (recommendation == null) continue;
					int i = 0;
					for (Object result : recommendation) {
						// Results are numbered from 0 in the order the tool returned them.
						System.out.println(i++ + ": " + result.toString());
					}
					if (bDotLog) {
						String strFileName = "lastReco.dot";
						System.out.println("Result logged into " + strFileName);
						FileUtilz.string2File(Beauty.toDot(recommendation, true), strFileName);
					}
					continue;
				} else if (bShortestPath || bAllPaths) {
					long lStart = System.currentTimeMillis();
					// p passes 1 and ap passes 7 as the second argument; the time since lStart is
					// logged after the search.
					Set sPathsBetween = m_recoTool.getCheapestPathsBetweenWithIndices(hsNodeIndices, bAllPaths ? 7 : 1);
					StopWatch.stopAndLogDistance(lStart, GraphWalker.class);
					int i = 0;
					for (Object path : sPathsBetween) {
						System.out.println(i++ + ": " + path.toString());
					}
					if (bDotLog) {
						String strFileName = "lastConSubgraphs.dot";
						System.out.println("Result logged into " + strFileName);
						// lastConSubgraphs.dot is overwritten by every p or ap command while
						// logging is on.
						FileUtilz.string2File(Beauty.toDot(sPathsBetween, true), strFileName);
					}
				} else {
					// Without reco or path keywords each entity's label is printed; look adds its
					// metadata and, for vertices, its neighbours.
					for (IdEntity entityFound : lEntities) {
						if (entityFound instanceof BTreeMetadataVertex) {
							BTreeMetadataVertex queryNode = (BTreeMetadataVertex) entityFound;
							System.out.println("Found node: " + queryNode.toString());
							if (bLook) {
								// The flag picks which metadata store is printed, as the two
								// headings show: false for memory, true for the bTree.
								System.out.println("   Memory metadata:\n" + CollectionUtilz.toStringMultiLine(queryNode.getMetadata(false), "     "));
								System.out.println("   bTree metadata:\n" + CollectionUtilz.toStringMultiLine(queryNode.getMetadata(true), "     "));
								// One counter spans outgoing and incoming edges, so neighbours are
								// numbered continuously: two outgoing and one incoming give 0, 1,
								// 2.
								int i = 0;
								List<BTreeMetadataEdge<BTreeMetadataVertex>> lEdgesWithSource = m_recoTool.m_graph.getEdgesWithSource(queryNode);
								for (BTreeMetadataEdge<BTreeMetadataVertex> edgeWithSource : lEdgesWithSource) {
									String strArrow = "  =>  ";
									System.out.println("|_ " + i++ + ": " + strArrow + edgeWithSource.toStringNoNodes() + strArrow + edgeWithSource.getTarget().toString());
								}
								List<BTreeMetadataEdge<BTreeMetadataVertex>> lEdgesWithTarget = m_recoTool.m_graph.getEdgesWithTarget(queryNode);
								for (BTreeMetadataEdge<BTreeMetadataVertex> edgeWithTarget : lEdgesWithTarget) {
									String strArrow = "  <=  ";
									System.out.println("|_ " + i++ + ": " + strArrow + edgeWithTarget.toStringNoNodes() + strArrow + edgeWithTarget.getSource().toString());
								}
							}
						} else {
							// Any entity that is not a vertex is treated as an edge here.
							System.out.println(String.format("Found edge: %s", ((BTreeMetadataEdge) entityFound).toStringNoNodes()));
							if (bLook) {
								System.out.println("   Edge Type memory metadata:\n"
									+ CollectionUtilz.toStringMultiLine(((BTreeMetadataEdge) entityFound).getEdgeTypeMetadata(false), "     "));
								System.out.println("   Edge Type bTree metadata:\n"
									+ CollectionUtilz.toStringMultiLine(((BTreeMetadataEdge) entityFound).getEdgeTypeMetadata(true), "     "));
							}
						}
					}
					System.out.println("-------------------------------------------------------------------------------------------------------------");
				}
			} catch (Exception e) {
				LoggerFactory.getLogger(GraphWalker.class.getName()).error("Error", e);
			}
		}
	}
}
