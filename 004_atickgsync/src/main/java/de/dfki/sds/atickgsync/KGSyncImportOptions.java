/*
 * Holds import settings; only the main graph, fixed to the URI urn:graph:sds, is exposed.
 */
package de.dfki.sds.atickgsync;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;

public class KGSyncImportOptions
{
  private Node mainGraph = NodeFactory.createURI("urn:graph:sds");

  public Node getMainGraph()
  {
    return mainGraph;
  }
}
