package de.dfki.sds.horst.graph.search;

import de.dfki.sds.horst.graph.Edge;
import de.dfki.sds.horst.graph.Graph;
import de.dfki.sds.horst.graph.Vertex;
import de.dfki.sds.horst.graph.WeightedEntity;
import de.dfki.sds.horst.graph.core.CorePath;

import java.util.Collection;
import java.util.List;

/**
 * A graph made of paths that meet in one root vertex; the start vertices of the paths are the
 * leafs.
 */
public interface SubGraph<V extends Vertex, E extends Edge<V>> extends Graph<V, E>, WeightedEntity {

	void addGraphPaths(SubGraph<V, E> subGraph);

	void addPath(CorePath<V, E> corePath);

	void addPaths(Collection<CorePath<V, E>> paths);

	List<CorePath<V, E>> getPaths();

	List<V> getLeafs();

	V getRoot();
}
