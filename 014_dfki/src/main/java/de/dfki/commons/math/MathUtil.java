/*
 * Finds the minimum or maximum of int varargs. For int and long it also finds the smallest or
 * largest value strictly above a threshold, and falls back to the threshold when none qualifies.
 * Each method is a single pass seeded with a sentinel extreme. main prints all four results for
 * sample inputs through test_min_max.
 */
package de.dfki.commons.math;

import de.dfki.commons.array.PrimitiveArrays;
import de.dfki.commons.string.StringUtil;

public class MathUtil {

	/**
	 * With no arguments the loop never runs, so Integer.MAX_VALUE is returned.
	 */
	public static int min(int... numbers) {
		int min = Integer.MAX_VALUE;
		for (int num : numbers)
			min = Math.min(min, num);
		return min;
	}

	/**
	 * With no arguments the loop never runs, so Integer.MIN_VALUE is returned.
	 */
	public static int max(int... numbers) {
		int max = Integer.MIN_VALUE;
		for (int num : numbers)
			max = Math.max(max, num);
		return max;
	}

	/**
	 * Picks the earliest hit among indexOf results, where -1 means absent: for 6 and -1 with
	 * threshold -1 the result is 6, and for -1 and -1 it is -1.
	 */
	public static int minGreater(int threshold, int... numbers) {
		int min = Integer.MAX_VALUE;
	
		for (int num : numbers) {
			if (num > threshold)
				min = Math.min(min, num);
		}
	
		// An unchanged sentinel means no number exceeded the threshold.
		if (min == Integer.MAX_VALUE)
			min = threshold;
	
		return min;
	}

	public static long minGreater(long threshold, long... numbers) {
		long min = Long.MAX_VALUE;
	
		for (long num : numbers) {
			if (num > threshold)
				min = Math.min(min, num);
		}
	
		if (min == Long.MAX_VALUE)
			min = threshold;
	
		return min;
	}

	public static int maxGreater(int threshold, int... numbers) {
		int max = Integer.MIN_VALUE;
	
		for (int num : numbers) {
			if (num > threshold)
				max = Math.max(max, num);
		}
	
		// Every qualifying number exceeds the threshold and so exceeds Integer.MIN_VALUE, which
		// makes the sentinel a reliable sign that none qualified. For 0, 42, 0, -10, 4 with
		// threshold -1 the result is 42.
		if (max == Integer.MIN_VALUE)
			max = threshold;
	
		return max;
	}

	public static long maxGreater(long threshold, long... numbers) {
		long max = Long.MIN_VALUE;
	
		for (long num : numbers) {
			if (num > threshold)
				max = Math.max(max, num);
		}
	
		if (max == Long.MIN_VALUE)
			max = threshold;
	
		return max;
	}
	
	public static void main(String[] args) {
		test_min_max(0);
	
		test_min_max(-1);
	
		test_min_max(3);
		test_min_max(-3);
	
		// regular array of numbers
		test_min_max(0, 42, 0, -10, 4);
	
		System.out.println("\nminGreater(-1, indexOf world / earth):");
	
		String s = "hello world, hello earth";
		System.out.println(s);
		test_min_max(s.indexOf("world"), s.indexOf("earth"));
	
		s = "hello world.";
		System.out.println(s);
		test_min_max(s.indexOf("world"), s.indexOf("earth"));
	
		s = "world wide web";
		System.out.println(s);
		test_min_max(s.indexOf("world"), s.indexOf("earth"));
	
		s = "hi guys.";
		System.out.println(s);
		test_min_max(s.indexOf("world"), s.indexOf("earth"));
	}

	/**
	 * For 0, 42, 0, -10, 4 this prints minGreater 0, maxGreater 42, min -10, max 42.
	 */
	private static void test_min_max(int... numbers) {
		System.out.println(StringUtil.format("{} ->\t minGreater(-1): {}\t maxGreater(-1): {}\t  min: {}\t max: {}", PrimitiveArrays.toString(numbers), minGreater(-1, numbers), maxGreater(-1, numbers), min(numbers), max(numbers)));
	}

}
