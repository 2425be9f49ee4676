/*
 * Adds a fixed 0.6 to the superclass weight when the path's new end vertex has index 2, so a base
 * cost of 1.0 becomes 1.6; other vertices keep the base cost.
 */
package de.dfki.sds.horst.btreeentities;

import de.dfki.sds.horst.graph.core.CorePath;

class IndexTwoCostWeightCalculator
	extends BTreeEntityWeightCalculator4VertexSearch
{

	@Override
	public float calculateWeight(BTreeMetadataVertex newEndVertex, BTreeMetadataEdge<BTreeMetadataVertex> newEndEdge, CorePath<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> parentPath)
	{
		float fStaticCost = super.calculateWeight(newEndVertex, newEndEdge, parentPath);
		float fFinalCost = fStaticCost;
		if (newEndVertex.getIndex() == 2) {
			fFinalCost = fStaticCost + 0.6f;
		}
		return fFinalCost;
	}

}
