package de.dfki.sds.horst.graph;

import java.util.List;

/**
 * A graph that knows the outgoing and the incoming edges of each vertex, so it can be walked in
 * both edge directions.
 */
public interface BiGraph<V extends Vertex, E extends Edge<V>> extends Graph<V, E> {

	List<E> getEdgesWithSource(V vertex);

	List<E> getEdgesWithTarget(V vertex);
}
