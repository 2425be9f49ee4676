package de.dfki.sds.horst.util;

import de.dfki.sds.horst.graph.WeightedEntity;

import java.util.Comparator;

/**
 * Orders weighted results ascending by weight for a sorted set. It returns 0 only for objects
 * that are equal, so a set keeps different results of the same weight; those are ordered by hash
 * code, then by identity.
 */
public class SaveNonEqualSetObjectsComparator implements Comparator<WeightedEntity> {

	@Override
	public int compare(WeightedEntity o1, WeightedEntity o2) {
		int iCompare = Float.compare(o1.getWeight(), o2.getWeight());
		if (iCompare != 0) {
			return iCompare;
		}
		if (o1.equals(o2)) {
			return 0;
		}
		iCompare = Integer.compare(o1.hashCode(), o2.hashCode());
		if (iCompare != 0) {
			return iCompare;
		}
		return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
	}
}
