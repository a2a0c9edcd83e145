package com.daldelin.furniture.render;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** {@code interactFirst} verbs of a definition (geo-rendered or JSON model), normalised. */
public final class GeoInteractionTargets {

    private GeoInteractionTargets() {
    }

    /** Trimmed, lowercased, non-blank verbs as an immutable set; null or empty → {@code Set.of()}. */
    static Set<String> targets(String[] interactFirst) {
        if (interactFirst == null || interactFirst.length == 0) return Set.of();
        Set<String> targets = new HashSet<>();
        for (String target : interactFirst) {
            if (target != null && !target.isBlank()) {
                targets.add(target.trim().toLowerCase(Locale.ROOT));
            }
        }
        // Set.copyOf makes the result immutable, and duplicates merge after trimming and
        // lowercasing, so " Sit" and "sit" give one entry.
        return Set.copyOf(targets);
    }
}
