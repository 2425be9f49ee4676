/*
 * Maps source indices 0..sources-1 onto target positions spaced targets/sources apart, which
 * spreads a small index range evenly over a larger one. It also tests whether a target is one of
 * the mapped positions. A non-positive size gives an empty distribution.
 */
package de.dfki.sds.aakg.util;

public class IndexDistribution
{
	private long sources;
	private long targets;
	private boolean empty;
	private double first;
	private double step;
	
	/**
	 * spreads source indices evenly over a range of target indices
	 * @param sources number of source indices
	 * @param targets number of target indices
	 */
	public IndexDistribution(long sources, long targets)
	{
		this.sources = sources;
		this.targets = targets;

		if (sources <= 0 || targets <= 0)
			empty = true;
		else
		{
			first = 0;
			// For example, 130 sources over 1700 targets gives a step of about 13.08, so source 1
			// maps to 13.
			step = (double) targets / (double) sources;

			// More sources than targets would put several sources on one target, so that case is
			// rejected.
			if (step < 1)
				throw new RuntimeException("step < 1");

			if (get(sources - 1) >= targets)
				throw new RuntimeException("too big target for max source - first=" + first + "; step=" + step);
		}
	}

	public long get(long source)
	{
		if (empty)
			return -1;

		return (long) (first + step * source);
	}

	public boolean contains(long target)
	{
		if (empty)
			return false;

		// estimate the source index and check it and its successor
		double t0 = (target - first); 
		// Truncation can land one below the true source, so both s and s+1 are checked, each
		// bounded by sources.
		long s = (long) (t0 / step);
		
		long t_low = get(s);
		if (t_low == target && s < sources)
			return true;
		
		long t_high = get(s+1);
		if (t_high == target && s + 1 < sources)
			return true;

		return false;
	}

	public long getSources()
	{
		return sources;
	}

	public long getTargets()
	{
		return targets;
	}

	public static void main(String[] args)
	{
		int sources=130;
		int targets=1700;
		IndexDistribution dist = new IndexDistribution(sources, targets);
		
		for (int i = 0; i < sources; i++)
		{
			System.out.println(i + "\t" + dist.get(i));
		}
		
		System.out.println();
		
		for (int t = 1500; t < 1580; t++)
		{
			boolean contains = dist.contains(t);
			if (contains)
				System.out.println(t + "\t-> is contained: " + contains);
		}
	}
	

}
