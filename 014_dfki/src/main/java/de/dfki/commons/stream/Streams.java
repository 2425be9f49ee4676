package de.dfki.commons.stream;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Short forms of common stream pipelines over collections and arrays.
 */
public class Streams {

	public static <T, R> List<R> map(Collection<T> coll, Function<? super T, ? extends R> fn) {
		return coll.stream().map(fn).collect(Collectors.toList());
	}

	public static <T, R> List<R> map(T[] array, Function<? super T, ? extends R> fn) {
		return Arrays.stream(array).map(fn).collect(Collectors.toList());
	}

	/**
	 * The first n elements in iteration order (all of them if there are fewer).
	 */
	public static <T> List<T> filterFirstN(Collection<T> coll, int n) {
		return coll.stream().limit(n).collect(Collectors.toList());
	}

	/**
	 * Keys each value by keyFn, keeping the order of the collection; a later value replaces an
	 * earlier one with the same key.
	 */
	public static <K, V> Map<K, V> mapToMapFromValues(Collection<V> values, Function<? super V, ? extends K> keyFn) {
		Map<K, V> map = new LinkedHashMap<>();
		for (V v : values) {
			map.put(keyFn.apply(v), v);
		}
		return map;
	}

	/**
	 * The first element matching the predicate, or null.
	 */
	public static <T> T pick(Collection<T> coll, Predicate<? super T> predicate) {
		return coll.stream().filter(predicate).findFirst().orElse(null);
	}

	public static <T> T reduce(Collection<T> coll, BinaryOperator<T> op, T identity) {
		return coll.stream().reduce(identity, op);
	}
}
