/*
 * Pairs a neighbour candidate with its fitness score for the hill-climbing comparison.
 */
package de.dfki.sds.genie.genetic.operators;

import de.dfki.sds.genie.genetic.CandidateVectorWithMetadata;

record NeighbourWithScore(CandidateVectorWithMetadata neighbour, double score)
{}
