/*
 * Static similarity and distance measures between collections or lists, with elements compared by
 * equals, plus an int[] to LinkedList conversion. levenshteinSimilarity normalises the result of
 * levenshteinDistance. main prints sample distances and times repeated calls.
 */
package de.dfki.sds.horst.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.time.StopWatch;

public final class CollectionTool
{

	/**
	 *
	 * @return Returns 1 if col1 and col2 are equal (Or both are null)
	 */
	public static final double diceCoefficientSimilarity(final Collection col1,
			final Collection col2)
	{
		// A null collection counts as empty: null against null or an empty collection gives 1, and
		// null against a non-empty collection gives 0.
		if (col1 == null)
		{
			if (col2 == null)
			{
				return 1;
			}
			if (col2.size() == 0)
			{
				return 1;
			}
			return 0;
		} else
		{
			if (col2 == null)
			{
				return col1.size() == 0 ? 1 : 0;
			}
		}
		// Counts every element of col1 that col2 contains, duplicates included. For example [a,b]
		// against [b,c] gives 2*1/(2+2) = 0.5.
		int iIntersectionCount = 0;
		for (Object obj1 : col1)
		{
			if (col2.contains(obj1))
			{
				iIntersectionCount++;
			}
		}
		//return values is:
		//2*|X1 intersect X2| / (|X1| + |X2|)
		return 2.0 * iIntersectionCount / (col1.size() + col2.size());

	}

	/*
	 * Returns the distance
	 */
	public static int levenshteinDistance(List list1, final List list2)
	{
		// degenerate cases
		if (list1 == null || list1.size() == 0)
		{
			// An empty or null list1 gives the length of list2, and 0 when list2 is null.
			if (list2 == null)
			{
				return 0;
			} else
			{
				return list2.size();
			}

		} else if (list2 == null || list2.size() == 0)
		{
			return list1.size();
		}

		// Keeps only one row of the edit-distance table: row[i] holds the distance between the
		// first i+1 elements of list1 and the part of list2 processed so far.
		final int len1 = list1.size();
		final int len2 = list2.size();
		int i1 = 0;
		int i2 = 0;
		int iCurrent = 0;

		// a single row of distances, initialized with the cost of deleting the prefixes of list1
		int[] row = new int[len1];
		while (i1 < len1)
		{
			// The index is taken before the increment and the value after it, so the row starts as
			// 1, 2, ..., len1.
			row[i1++] = i1;
		}

		while (i2 < len2)
		{
			final Object objI2 = list2.get(i2);
			// iPrevious holds the diagonal cell, and iCurrent starts as the left border i2+1, the
			// cost of inserting the first i2+1 elements of list2.
			int iPrevious = i2;
			i2++;
			iCurrent = i2;
			for (i1 = 0; i1 < len1; i1++)
			{
				final int iReplace = iPrevious + (list1.get(i1).equals(objI2) ? 0 : 1);
				// Saves the old value above the cell before it is overwritten, since it becomes
				// the diagonal for the next i1.
				iPrevious = row[i1];

				// keep minimum cost
				iCurrent = iCurrent < iPrevious ? iCurrent < iReplace ? iCurrent + 1 : iReplace : iPrevious < iReplace ? iPrevious + 1 : iReplace;
				// Stores the minimum of insert (left+1), delete (above+1) and replace (diagonal
				// plus 0 or 1), so the row is updated in place.
				row[i1] = iCurrent;
			}
		}

		// Holds the last cell, the distance of the whole lists. For example
		// [bla,blubb,blubb1,blubb2] against [bla] gives 3.
		return iCurrent;
	}

	/**
	 * The retur value is divied by the maximum list size. So the return value is
	 * always frome
	 * 0 (not equal) to 1 (equal)
	 *
	 * @param list1
	 * @param list2
	 * @return
	 */
	public static double levenshteinSimilarity(List list1, List list2)
	{
		final double distance = levenshteinDistance(list1, list2);

		// A null list counts as size 0. Both lists empty or null give 1.
		final int iMaxListSize = Math.max(list1 == null ? 0 : list1.size(), list2 == null ? 0 : list2.size());
		if (iMaxListSize == 0)
		{
			return 1d;
		}

		// For example [a,b] against [a] has distance 1 and maximum size 2, giving 0.5.
		return 1 - distance / iMaxListSize;
	}

	/**
	 * Prints each distance followed by a line starting with the value expected for it, then prints
	 * the milliseconds taken by two runs of ten million calls.
	 */
	public static void main(String[] args)
	{
		ArrayList<String> al1 = null;
		ArrayList<String> al2 = null;

		System.out.println(CollectionTool.levenshteinDistance(al1, al2));
		System.out.println("0 ////////////////");

		al1 = new ArrayList<String>();
		System.out.println(CollectionTool.levenshteinDistance(al1, al2));
		System.out.println("0 ////////////////");

		al2 = new ArrayList<String>();
		al1.add("bla");
		System.out.println(CollectionTool.levenshteinDistance(al1, al2));
		System.out.println("1 ////////////////");

		al2.add("bla");
		System.out.println(CollectionTool.levenshteinDistance(al1, al2));
		System.out.println("0////////////////");

		al1.add("blubb");
		al1.add("blubb1");
		al1.add("blubb2");
		System.out.println(CollectionTool.levenshteinDistance(al1, al2));
		System.out.println("3////////////////");

		al2.add("blubb");
		System.out.println(CollectionTool.levenshteinDistance(al1, al2));
		System.out.println("2////////////////");

		al2.add("blubb1");
		System.out.println(CollectionTool.levenshteinDistance(al1, al2));
		System.out.println("1////////////////");

		al2.add("blubb2");
		System.out.println(CollectionTool.levenshteinDistance(al1, al2));
		System.out.println("0////////////////");

		al2.add("blubb23");
		al2.add("blubb23");
		al2.add("blubb23");
		al2.add("blubb23");
		System.out.println(CollectionTool.levenshteinDistance(al1, al2));
		System.out.println("4////////////////");

		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		for (int i = 0; i < 10000000; i++)
		{
			CollectionTool.levenshteinDistance(al1, al2);
		}
		stopWatch.stop();
		System.out.println(stopWatch.getTime());

		stopWatch = new StopWatch();
		stopWatch.start();
		for (int i = 0; i < 10000000; i++)
		{
			CollectionTool.levenshteinDistance(al1, al2);
		}
		stopWatch.stop();
		System.out.println(stopWatch.getTime());

	}

	public static final LinkedList<Integer> toLinkedIntegerList(
			final int[] ints)
	{
		// Boxes each int in array order.
		final LinkedList<Integer> toReturn = new LinkedList<Integer>();
		for (int i : ints)
		{
			toReturn.add(new Integer(i));
		}
		return toReturn;
	}

}
