/*
 * Holds standalone checks. main fills a pre-sized list with 100,000,000 objects that have one null
 * String field, prints the list's size in MiB as measured by ObjectSizeCalculator, then repeats
 * with a field-less class so the two footprints can be compared. WeightCalcCheck is a minimal
 * weight calculator subclass.
 */
package de.dfki.sds.horst.btreeentities;

import de.dfki.inquisitor.memory.ObjectSizeCalculator;
import de.dfki.sds.horst.graph.core.CorePath;
import de.dfki.sds.horst.graph.core.WeightedEntityContainer;
import de.dfki.sds.horst.graph.search.WeightCalculator;

import java.util.ArrayList;
import java.util.Set;

/**
 * A standalone class to test all kind of java code issues.
 *
 */
public class FeldWaldWiese
{

	public static class WeightCalcCheck
		extends WeightCalculator<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>, WeightedEntityContainer<BTreeMetadataVertex>>
	{

		@Override
		public float calculateWeight(BTreeMetadataVertex newEndVertex, BTreeMetadataEdge<BTreeMetadataVertex> newEndEdge, CorePath<BTreeMetadataVertex, BTreeMetadataEdge<BTreeMetadataVertex>> parentPath)
		{
			// Every extension step costs nothing.
			return 0f;
		}

		@Override
		public boolean filterResult(WeightedEntityContainer<BTreeMetadataVertex> potentialResult, Set<WeightedEntityContainer<BTreeMetadataVertex>> currentResults)
		{
			// Returns false for every candidate result.
			return false;
		}
	}

	public static class CheckNoNullMemberMemoryFoodprint
	{

	}

	public static class CheckNullMemberMemoryFoodprint
	{
		String strNullMember = null;
	}

	public static void main(String[] args)
		throws Exception
	{
		int iSize = 100000000;
		ArrayList alList = new ArrayList(iSize);
		for (int i = 0; i < iSize; i++) {
			alList.add(new CheckNullMemberMemoryFoodprint());
		}
		// Integer division truncates to whole MiB; 1,600,000,000 bytes prints 1525.
		System.out.println(ObjectSizeCalculator.getObjectSize(alList) / 1024 / 1024);

		alList = new ArrayList(iSize);
		for (int i = 0; i < iSize; i++) {
			alList.add(new CheckNoNullMemberMemoryFoodprint());
		}
		System.out.println(ObjectSizeCalculator.getObjectSize(alList) / 1024 / 1024);


	}

}
