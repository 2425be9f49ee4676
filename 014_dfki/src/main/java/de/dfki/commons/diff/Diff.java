package de.dfki.commons.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calculate the difference between a list of initial values and a list of final
 * values.
 * <ul>
 * <li>created contains the finals without an initial counterpart
 * <li>modified contains the pair of the initial which was replaced by the final
 * value
 * <li>deleted contains initials without a finals counterpart
 * </ul>
 * 
 * Example:
 * 
 * <pre>
 * Diff&lt;String&gt; diff = Diff.of(Arrays.asList("init1", "init2", "init3"), Arrays.asList("init3", "init4", "init5"));
 * //created=[init4, init5]
 * //modified={}
 * //deleted=[init1, init2]
 * 
 * // modified contains the first found initial-final pair
 * </pre>
 * 
 */
public class Diff<T> {
	private List<T> created = new ArrayList<>();
	private Map<T, T> modified = new HashMap<>();
	private List<T> deleted = new ArrayList<>();

	/**
	 * Calculate the difference between a list of initial values and a list of finals.
	 * Use {@link Object#equals(Object)} to compare list elements.
	 * 
	 * <ul>
	 * <li>created contains the finals without an initial counterpart
	 * <li>modified contains the pair of the initial which was replaced by the final
	 * value
	 * <li>deleted contains initials without a finals counterpart
	 * </ul>
	 * 
	 * @param initials
	 * @param finals
	 * @return Diff
	 */
	public static <T> Diff<T> of(final List<T> initials, final List<T> finals) {
		return of(new DefaultCollator<T>(), initials, finals);
	}

	/**
	 * Calculate the difference between a list of initial values and a list of finals.
	 * Use {@link Collator#collate(Object, Object)} to compare list elements.
	 * 
	 * <ul>
	 * <li>created contains the finals without an initial counterpart
	 * <li>modified contains the pair of the initial which was replaced by the final
	 * value
	 * <li>deleted contains initials without a finals counterpart
	 * </ul>
	 * 
	 * @param collator
	 * @param initials
	 * @param finals
	 * @return Diff
	 */
	public static <T> Diff<T> of(final Collator<T> collator, List<T> initials, List<T> finals) {
		// Copies both lists so the removals below leave the caller's lists alone and also work on
		// the fixed-size lists from Arrays.asList.
		initials = new ArrayList<>(initials);
		finals = new ArrayList<>(finals);
		final Diff<T> diff = new Diff<>();
		{
			// Greedy pairing: each initial takes the first final it does not differ from, and that
			// final is used up, so duplicates pair one to one. Example: initials [a, a] and finals
			// [a] give deleted [a].
			final Iterator<T> iit = initials.iterator();
			oi: while (iit.hasNext()) {
				final T i = iit.next();
				final Iterator<T> fit = finals.iterator();
				while (fit.hasNext()) {
					final T f = fit.next();
					final Collator.Result collate = collator.collate(i, f);
					// Only DIFFERENT keeps searching; EQUAL and MODIFIED both claim the pair.
					if (collate == Collator.Result.DIFFERENT) {
						continue;
					}
					iit.remove();
					fit.remove();
					// EQUAL pairs appear in no result; only MODIFIED pairs are kept, mapped from
					// initial to final.
					if (collate == Collator.Result.MODIFIED) {
						diff.modified.put(i, f);
					}
					// found the pair
					continue oi;
				}
				// is deleted
				diff.deleted.add(i);
			}
		}
		// Finals never claimed by an initial count as created, in their original order.
		diff.created.addAll(finals);
		return diff;
	}

	/**
	 * Calculate the difference between a array of initial values and a array of finals.
	 * Use {@link Object#equals(Object)} to compare array entries.
	 * 
	 * <p>
	 * For details see {@link Diff#of(List, List)}
	 * 
	 * @param initials
	 * @param finals
	 */
	public static <T> Diff<T> of(final T[] initials, final T[] finals) {
		// Arrays.asList only wraps the arrays; the List overload copies them before removing
		// anything.
		return of(Arrays.asList(initials), Arrays.asList(finals));
	}

	/**
	 * Calculate the difference between a array of initial values and a array of finals.
	 * Use {@link Collator#collate(Object, Object)} to compare array entries.
	 * 
	 * <p>
	 * For details see {@link Diff#of(List, List)}
	 * 
	 * @param collator
	 * @param initials
	 * @param finals
	 */
	public static <T> Diff<T> of(final Collator<T> collator, final T[] initials, final T[] finals) {
		return of(collator, Arrays.asList(initials), Arrays.asList(finals));
	}

	/**
	 * Calculate the changes between a two maps.
	 * Use {@link DefaultCollator} {@link Collator#collate(Object, Object)} to
	 * compare map entries.
	 * <p>
	 * For details see {@link Diff#of(List, List)}
	 * 
	 * @param initialMap
	 * @param finalMap
	 */
	public static <K, V> Diff<Map.Entry<K, V>> of(final Map<K, V> initialMap, final Map<K, V> finalMap) {
		// Entries match by key equality and values are compared with equals, so a changed value
		// lands in modified, keyed by the initial entry.
		return of(new MapEntryCollator<K, V>(new DefaultCollator<>()), initialMap, finalMap);
	}

	/**
	 * Calculate the changes between a two maps.
	 * Use the passed <b>valueCollator</b> and {@link Collator#collate(Object, Object)} to
	 * compare map entries.
	 * 
	 * <p>
	 * For details see {@link Diff#of(List, List)}
	 * 
	 * @param initialMap
	 * @param finalMap
	 */
	public static <K, V> Diff<Map.Entry<K, V>> of(final Collator<V> valueCollator, final Map<K, V> initialMap,
			final Map<K, V> finalMap) {
		return of(new MapEntryCollator<K, V>(valueCollator), initialMap, finalMap);
	}

	/**
	 * Calculate the changes between a two maps.
	 * Use the passed <b>collator</b> and {@link Collator#collate(Object, Object)} to
	 * compare map entries.
	 * <p>
	 * For details see {@link Diff#of(List, List)}
	 * 
	 * @param collator
	 * @param initialMap
	 * @param finalMap
	 */
	public static <K, V> Diff<Map.Entry<K, V>> of(final MapEntryCollator<K, V> collator, final Map<K, V> initialMap,
			final Map<K, V> finalMap) {
		final Set<Map.Entry<K, V>> initialEntrySet = initialMap.entrySet();
		final Set<Map.Entry<K, V>> finalEntrySet = finalMap.entrySet();
		// Entry sets are copied into lists so the pairing loop can remove from them without
		// touching the maps.
		final ArrayList<Map.Entry<K, V>> initials = new ArrayList<>(initialEntrySet);
		final ArrayList<Map.Entry<K, V>> finals = new ArrayList<>(finalEntrySet);
		return of(collator, initials, finals);
	}

	/**
	 * Instances come only from the of factories.
	 */
	private Diff() {
	}

	/**
	 * Returns the internal list itself, so changes made by the caller alter this Diff.
	 */
	public List<T> getCreated() {
		return created;
	}

	public Map<T, T> getModified() {
		return modified;
	}

	public List<T> getDeleted() {
		return deleted;
	}

	/**
	 * True only when every initial and final were paired and every pair was EQUAL.
	 */
	public boolean isEmpty() {
		return this.created.isEmpty() && this.modified.isEmpty() && this.deleted.isEmpty();
	}

	/**
	 * Lets a collator built on a nested diff report EQUAL when nothing changed, and the given
	 * result otherwise.
	 */
	public Collator.Result equalsOr(final Collator.Result otherwise) {
		return isEmpty() ? Collator.Result.EQUAL : otherwise;
	}

	public Collator.Result equalsOrModified() {
		return isEmpty() ? Collator.Result.EQUAL : Collator.Result.MODIFIED;
	}

	public Collator.Result equalsOrDifferent() {
		return isEmpty() ? Collator.Result.EQUAL : Collator.Result.DIFFERENT;
	}

	@Override
	public String toString() {
		return "Diff [created=" + this.created + ", modified=" + this.modified + ", deleted=" + this.deleted + "]";
	}

}
