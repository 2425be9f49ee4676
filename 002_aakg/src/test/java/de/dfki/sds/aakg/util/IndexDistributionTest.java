/*
 * Checks IndexDistribution: the output of its main method, captured from System.out; its
 * constructor's limits; and that contains() is true only for values that some source index maps
 * to.
 */
package de.dfki.sds.aakg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class IndexDistributionTest {

    @Test
    void mainPrintsDistribution() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is redirected so the printed lines can be read back. The finally block
        // restores it even when main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            IndexDistribution.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        List<String> lines = out.toString("UTF-8").lines().toList();
        assertEquals("0\t0", lines.get(0));
        assertEquals("129\t1686", lines.get(129));
        // the targets of sources 115..120 lie between 1500 and 1580
        assertEquals(List.of("1503", "1516", "1530", "1543", "1556", "1569"),
            lines.subList(131, lines.size()).stream().map(l -> l.split("\t")[0]).toList());
    }

    @Test
    void moreSourcesThanTargetsIsRejected() {
        // Five sources cannot be spread over four targets.
        assertThrows(RuntimeException.class, () -> new IndexDistribution(5, 4));
        // With zero sources, get(0) returns -1.
        assertEquals(-1, new IndexDistribution(0, 4).get(0));
    }

    @Test
    void containsOnlyTargetsOfSources() {
        IndexDistribution dist = new IndexDistribution(11, 15);
        // 11 sources over 15 targets: source 10 maps to 13.
        assertEquals(13, dist.get(10));
        assertFalse(dist.contains(14)); // get(11) truncates to 14, but there is no source 11
        assertFalse(new IndexDistribution(3, 7).contains(7)); // get(3) is 7, but there is no source 3
    }
}
