package de.dfki.sds.texana.impl.ner;

import de.dfki.sds.texana.api.ner.FoundResource;

import java.util.ArrayList;
import java.util.List;

public class Voter {

    /**
     * Removes every match that overlaps a longer one (on equal length the earlier one stays).
     * Matches with the same span, e.g. one label of two resources, are all kept.
     */
    public static void onlyKeepLongestMatch(List<FoundResource> matches) {
        List<FoundResource> sorted = new ArrayList<>(matches);
        sorted.sort((a, b) -> a.getEnd() - a.getStart() != b.getEnd() - b.getStart()
                ? (b.getEnd() - b.getStart()) - (a.getEnd() - a.getStart())
                : a.getStart() - b.getStart());
        List<FoundResource> kept = new ArrayList<>();
        for (FoundResource m : sorted) {
            boolean overlaps = false;
            for (FoundResource k : kept) {
                boolean sameSpan = k.getStart() == m.getStart() && k.getEnd() == m.getEnd();
                if (!sameSpan && m.getStart() < k.getEnd() && k.getStart() < m.getEnd()) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                kept.add(m);
            }
        }
        matches.retainAll(kept);
    }
}
