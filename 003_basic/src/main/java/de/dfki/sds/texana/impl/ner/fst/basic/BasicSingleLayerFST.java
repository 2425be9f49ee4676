package de.dfki.sds.texana.impl.ner.fst.basic;

import de.dfki.sds.texana.api.ner.FillingInfoNE;
import de.dfki.sds.texana.api.ner.FoundResource;
import de.dfki.sds.texana.api.ner.fst.FiniteStateTransducerConfig;
import de.dfki.sds.texana.api.ner.fst.FiniteStateTransducerNER;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One layer of states over characters: each state is a prefix of some term, and a state where a
 * term ends emits that term. Every occurrence of a term that starts and ends at a word boundary
 * is found, overlapping ones included (see {@code Voter} to keep the longest).
 */
public class BasicSingleLayerFST implements FiniteStateTransducerNER {

    private static class State {
        Map<Character, State> next = new HashMap<>();
        List<FillingInfoNE> emits;
    }

    private final FiniteStateTransducerConfig config;
    private final State start = new State();

    public BasicSingleLayerFST(FiniteStateTransducerConfig config) {
        this.config = config;
    }

    private char norm(char c) {
        return config.isApplyLowerCasing() ? Character.toLowerCase(c) : c;
    }

    /**
     * A blank label is not a term and is ignored; a term whose URI and label were added before is
     * kept once, so a label given under two properties is found once.
     */
    @Override
    public synchronized void addTerm(FillingInfoNE term) {
        String label = term.getLabel();
        if (label == null || label.isBlank()) {
            return;
        }
        State s = start;
        for (char c : label.trim().toCharArray()) {
            s = s.next.computeIfAbsent(norm(c), k -> new State());
        }
        if (s.emits == null) {
            s.emits = new ArrayList<>();
        }
        if (s.emits.stream().noneMatch(t -> Objects.equals(t.getUri(), term.getUri()) && t.getLabel().equals(term.getLabel()))) {
            s.emits.add(term);
        }
    }

    @Override
    public synchronized List<FoundResource> findEntities(String text) {
        List<FoundResource> found = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0 && isWordChar(text.charAt(i - 1))) {
                continue;
            }
            State s = start;
            for (int j = i; j < text.length() && s != null; j++) {
                s = s.next.get(norm(text.charAt(j)));
                if (s != null && s.emits != null && (j + 1 == text.length() || !isWordChar(text.charAt(j + 1)))) {
                    for (FillingInfoNE term : s.emits) {
                        found.add(new FoundResource(i, j + 1, text.substring(i, j + 1), term));
                    }
                }
            }
        }
        return found;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c);
    }
}
