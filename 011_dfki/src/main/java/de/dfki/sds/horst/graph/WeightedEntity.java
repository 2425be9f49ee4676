package de.dfki.sds.horst.graph;

/**
 * An entity with a weight (cost).
 */
public interface WeightedEntity {

	float getWeight();

	WeightedEntity setWeight(float weight);

	WeightedEntity addWeight(float weight2add);

	WeightedEntity subtractWeight(float weight2subtract);
}
