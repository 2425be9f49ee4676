/*
 * Keeps listeners sorted by priority under the object's own lock. It calls them from a snapshot,
 * so listeners can change the list while it is being walked.
 */
package de.dfki.sds.atic.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Listeners called in order of priority, highest first; equal priorities in the order added.
 */
public class PriorityListeners<L> {

    private record Entry<L>(L listener, int priority) {
    }

    private final List<Entry<L>> entries = new ArrayList<>();

    public synchronized void add(L listener, int priority) {
        int i = 0;
        // Skips every entry of equal or higher priority, so a newcomer goes after its equals; for
        // example, priorities 5, 3, 3 plus a new 3 puts it at index 3.
        while (i < entries.size() && entries.get(i).priority() >= priority) {
            i++;
        }
        entries.add(i, new Entry<>(listener, priority));
    }

    public synchronized void remove(L listener) {
        // Drops every entry whose listener is equal to the given one, so a listener added twice is
        // removed entirely.
        entries.removeIf(e -> e.listener().equals(listener));
    }

    public void forEach(Consumer<L> action) {
        List<Entry<L>> copy;
        synchronized (this) {
            // Copies under the lock and runs the actions outside it, so a listener may add or
            // remove listeners without a ConcurrentModificationException; such changes apply from
            // the next forEach.
            copy = new ArrayList<>(entries);
        }
        copy.forEach(e -> action.accept(e.listener()));
    }
}
