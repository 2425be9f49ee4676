package de.dfki.sds.horst.util;

import de.dfki.inquisitor.ui.color.ColorFactory;
import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Graph;
import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.recommendation.VertexRecoResult;
import de.dfki.sds.horst.graph.search.SubGraph;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides some methods to increase the beauty of some graphs and results.
 */
public class Beauty
{

    /**
     * Creates a dot graph representation of the given edge.
     *
     * @param edge the edge to serialize.
     * @param graphDeclaration if true, then the string will be "wrapped" with a
     * digraph element, else not.
     * @return the dot representation
     */
    public static String toDot(Edge<Vertex> edge, boolean graphDeclaration)
    {
        StringBuilder sbDot = new StringBuilder();

        // Node IDs are vertex indices. Quoting them lets them be used as DOT identifiers whatever
        // their sign.
        String strSourceId = "\"" + edge.getSource().getIndex() + "\"";
        String strTargetId = "\"" + edge.getTarget().getIndex() + "\"";

        if (graphDeclaration)
        {
            sbDot.append("digraph{\n");
        }
        // Both endpoints are declared on every call. When several outputs are concatenated, DOT
        // merges the repeated node statements.
        sbDot.append(strSourceId).append("[tooltip=\"").append(edge.getSource().toString()).append("\"]\n");
        sbDot.append(strTargetId).append("[tooltip=\"").append(edge.getTarget().toString()).append("\"]\n");

        sbDot.append(strSourceId).append("->").append(strTargetId);
        sbDot.append("[tooltip=\"").append(edge.toStringNoNodes()).append("\"]");

        sbDot.append('\n');

        if (graphDeclaration)
        {
            sbDot.append("\n}");
        }

        return sbDot.toString();
    }

    /**
     * Creates a dot graph representation of the given SubGraphResult.
     *
     * @param sSubgraphSearchResult the subgraphSearchResult to serialize.
     * @param graphDeclaration if true, then the string will be "wrapped" with a
     * digraph element, else not.
     * @return the dot representation
     */
    public static String toDot(Set<SubGraph> sSubgraphSearchResult, boolean graphDeclaration)
    {
        ColorFactory colorFactory = new ColorFactory();
        StringBuilder sbDot = new StringBuilder();
        if (graphDeclaration)
        {
            sbDot.append("digraph{\n");
        }
        // i is both the cluster suffix and the colour key. Graphviz draws a box only around
        // subgraphs whose name starts with "cluster".
        int i = 0;
        for (SubGraph<Vertex, Edge<Vertex>> subGraph : sSubgraphSearchResult)
        {
            Color currentColor = colorFactory.getColor4(String.valueOf(i));
            // Leaf and root IDs are unquoted here, while the edges use quoted IDs. DOT treats 5
            // and "5" as the same node, so these attributes land on nodes that are already drawn.
            String strLeafNodesDot = subGraph.getLeafs().stream()
                    .map(node -> String.format("%s[style=filled, fillcolor=grey, tooltip=\"Startnode. %s\"]", node.getIndex(), node.toString()))
                    .collect(Collectors.joining("\n    "));
            String strRootDot = String.format("%s[color=green, tooltip=\"Rootnode. %s\"]", subGraph.getRoot().getIndex(), subGraph.getRoot().toString());

            // The leaf and root statements come after the edges, so their fill and colour are
            // added to nodes declared there.
            sbDot.append(String.format("subgraph cluster%s{\n    label=\"ConnectingSubGraphResult %s\"\n    %s\n    %s\n    %s\n}\n",
                    i, i, toDot(subGraph, false, currentColor), strLeafNodesDot, strRootDot));
            i++;
        }
        if (graphDeclaration)
        {
            sbDot.append("\n}");
        }
        return sbDot.toString();
    }

    /**
     * Creates a dot graph representation of the given VertexRecoResult.
     *
     * @param lVertexRecoResult the vertexRecoResult to serialize.
     * @param graphDeclaration if true, then the string will be "wrapped" with a
     * digraph element, else not.
     * @return the dot representation
     */
    public static String toDot(List<VertexRecoResult<? extends Vertex>> lVertexRecoResult, boolean graphDeclaration)
    {
        ColorFactory colorFactory = new ColorFactory();
        StringBuilder sbDot = new StringBuilder();
        if (graphDeclaration)
        {
            sbDot.append("digraph{\n");
        }
        // Cluster names count from 0, while the result label counts from 1. For example, the third
        // result with vertex index 42 is labelled "3:42".
        for (int i = 0; i < lVertexRecoResult.size(); i++)
        {
            VertexRecoResult<? extends Vertex> vertexRecoResult = lVertexRecoResult.get(i);

            Color currentColor = colorFactory.getColor4(String.valueOf(i));
            String strPathsDot = vertexRecoResult.getCheapestPaths2StartNodeSetsFound().stream()
                    .map(path -> toDot(path, false, currentColor))
                    .collect(Collectors.joining("\n    "));

            int iResultNodeIndex = vertexRecoResult.getEntity().getIndex();
            String strToolTip = String.format("Resultnode. Weight:%s. %s", vertexRecoResult.getWeight(), vertexRecoResult.getEntity().toString());
            String strResultDot = String.format("%s[style=filled, color=green, label=\"%s:%s\", tooltip=\"%s\"]", iResultNodeIndex, i + 1, iResultNodeIndex, strToolTip);
            sbDot.append(String.format("subgraph cluster%s{\n    label=\"VertexRecoResult %s, weight:%s\"\n    %s\n    %s\n}\n", i, i, vertexRecoResult.getWeight(), strPathsDot, strResultDot));

        }
        if (graphDeclaration)
        {
            sbDot.append("\n}");
        }
        return sbDot.toString();
    }

    /**
     * Creates a dot graph representation of the given graph.
     *
     * @param graph the graph to serialize.
     * @param graphDeclaration if true, then the string will be "wrapped" with a
     * digraph element, else not.
     * @param edgeColor if not null the edges will be colored in the given color.
     * @return the dot representation
     */
    public static String toDot(Graph<Vertex, Edge<Vertex>> graph, boolean graphDeclaration, Color edgeColor)
    {
        StringBuilder sbDot = new StringBuilder();

        if (graphDeclaration)
        {
            sbDot.append("digraph{\n");
        }

        // needed to manage labels. duplicate printing of same node is unnecessary
        HashSet<Integer> sNodeIdsFinished = new HashSet<>();

        for (Edge<Vertex> edge : graph.getEdges())
        {
            String strSourceId = "\"" + edge.getSource().getIndex() + "\"";
            String strTargetId = "\"" + edge.getTarget().getIndex() + "\"";

            // Set.add returns false for an index already seen, so each node gets one tooltip
            // statement however many edges touch it.
            if (sNodeIdsFinished.add(edge.getSource().getIndex()))
            {
                sbDot.append(strSourceId).append("[tooltip=\"").append(edge.getSource().toString()).append("\"]\n");
            }
            if (sNodeIdsFinished.add(edge.getTarget().getIndex()))
            {
                sbDot.append(strTargetId).append("[tooltip=\"").append(edge.getTarget().toString()).append("\"]\n");
            }

            sbDot.append(strSourceId).append("->").append(strTargetId);
            sbDot.append("[tooltip=\"").append(edge.toStringNoNodes()).append("\"");
            if (edgeColor != null)
            {
                // getRGB puts alpha in the top byte, and substring(2) drops it. Opaque red
                // 0xFFFF0000 gives "ffff0000" and then "#ff0000".
                String strHexColor = "#" + Integer.toHexString(edgeColor.getRGB()).substring(2);
                sbDot.append(", color=\"").append(strHexColor).append('"');
            }
            sbDot.append("]\n");
        }

        if (graphDeclaration)
        {
            sbDot.append("\n}");
        }
        return sbDot.toString();
    }

    /**
     * Creates a dot graph representation of the given Path.
     *
     * @param path the path to serialize.
     * @param graphDeclaration if true, then the string will be "wrapped" with a
     * digraph element, else not.
     * @param edgeColor if not null the edges will be colored in the given color.
     * @return the dot representation
     */
    public static String toDot(CorePath<Vertex, Edge<Vertex>> path, boolean graphDeclaration, Color edgeColor)
    {
        StringBuilder sbDot = new StringBuilder();

        if (graphDeclaration)
        {
            sbDot.append("digraph{\n");
        }

        // The path is walked from its end back to its start through getParent(), writing one edge
        // per step.
        CorePath<Vertex, Edge<Vertex>> currentCursor = path;
        for (int i = 0; i < path.getLength(); i++)
        {
            if (currentCursor.getEndEdge() != null)
            {
                String strEndVertexId = "\"" + currentCursor.getEndVertex().getIndex() + "\"";
                sbDot.append(strEndVertexId).append("[tooltip=\"").append(currentCursor.getEndVertex().toString()).append("\"]\n");

                String strSourceId = "\"" + currentCursor.getEndEdge().getSource().getIndex() + "\"";
                String strTargetId = "\"" + currentCursor.getEndEdge().getTarget().getIndex() + "\"";

                sbDot.append(strSourceId).append("->").append(strTargetId);
                sbDot.append("[tooltip=\"").append(currentCursor.getEndEdge().toStringNoNodes()).append("\"");

                // format the edge color and direction
                if (!currentCursor.isEndEdgeDirectionForward())
                {
                    sbDot.append(", dir=back");
                }

                if (edgeColor != null)
                {
                    String strHexColor = "#" + Integer.toHexString(edgeColor.getRGB()).substring(2);
                    sbDot.append(", color=\"").append(strHexColor).append('"');
                }

                sbDot.append("]\n");

                currentCursor = currentCursor.getParent();

            }
        }

        // After the walk the cursor is the first segment, whose start vertex is drawn filled.
        String strStartVertexId = "\"" + currentCursor.getStartVertex().getIndex() + "\"";
        sbDot.append(strStartVertexId);
        sbDot.append(String.format("[tooltip=\"Startnode. %s\"", currentCursor.getStartVertex().toString()));
        sbDot.append(", style=filled]\n");

        if (graphDeclaration)
        {
            sbDot.append("\n}");
        }
        return sbDot.toString();
    }

}
