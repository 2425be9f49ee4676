package de.dfki.sds.horst.graph;

/**
 * A directed edge from a source to a target vertex.
 *
 * @param <V> the vertex generic
 */
public interface Edge<V extends Vertex> extends Entity {

	V getSource();

	V getTarget();

	/**
	 * @return the vertex on the other side of the given one, null if the given vertex is on neither end
	 */
	V getOtherVertex(V vertex);

	boolean hasSource(V vertex);

	boolean hasTarget(V vertex);

	Edge<V> setSource(V vertex);

	Edge<V> setTarget(V vertex);

	/**
	 * @return a label of the edge itself, without its source and target
	 */
	String toStringNoNodes();
}
