/*
 * Checks that options stored as unparsable text make the typed getters throw, unless the builder
 * ignores config problems; in that case the supplied default comes back.
 */
package de.dfki.delight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DelightConfigTest {

    @Test
    void unreadableOptionFailsUnlessProblemsAreIgnored() throws Exception {
        DelightConfigBuilder builder = DelightConfigFinder.getDefaultConfigBuilder()
                .setOption("stats.logInterval", "often").setOption("STRICT_SAME_ORIGIN_POLICY", "no");
        DelightConfig strict = builder.build();
        assertThrows(DelightException.class, () -> strict.getIntOption("stats.logInterval", 1000));
        assertThrows(DelightException.class, () -> strict.getBooleanOption("STRICT_SAME_ORIGIN_POLICY", true));

        DelightConfig lenient = builder.ignoreConfigProblems(true).build();
        assertEquals(1000, lenient.getIntOption("stats.logInterval", 1000));
        // Setting a typed value on the same builder replaces the bad text, so the stored 500 wins
        // over the default 1000.
        assertEquals(500, builder.setOption("stats.logInterval", 500).build().getIntOption("stats.logInterval", 1000));
        assertFalse(builder.setOption("STRICT_SAME_ORIGIN_POLICY", false).build().getBooleanOption("STRICT_SAME_ORIGIN_POLICY", true));
    }
}
