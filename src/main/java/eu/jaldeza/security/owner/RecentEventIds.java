/*
 * Remembers the last 256 event ids in insertion order, dropping the oldest, and round-trips them
 * through a newline-joined string.
 */
package eu.jaldeza.security.owner;

import java.util.LinkedHashSet;

/** Bounded set of recently seen event ids; the oldest id is dropped first. */
public final class RecentEventIds {
    private static final int LIMIT = 256;
    private final LinkedHashSet<String> ids = new LinkedHashSet<>();

    public RecentEventIds(String serialized) {
        for (String id : (serialized == null ? "" : serialized).split("\n")) {
            claim(id);
        }
    }

    public boolean claim(String id) {
        // Only a new id of 1 to 128 allowed characters returns true; the pattern shuts out
        // newlines, which keeps serialize round-trippable.
        if (id == null || !id.matches("[A-Za-z0-9._:-]{1,128}") || !ids.add(id)) return false;
        while (ids.size() > LIMIT) ids.remove(ids.iterator().next());
        return true;
    }

    public String serialize() {
        return String.join("\n", ids);
    }
}
