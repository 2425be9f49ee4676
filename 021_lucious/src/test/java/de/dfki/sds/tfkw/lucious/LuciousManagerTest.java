package de.dfki.sds.tfkw.lucious;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuciousManagerTest {

    @TempDir
    Path dir;

    static LuciousManager open(String path) throws Exception {
        LuciousConfig config = new LuciousConfig();
        config.setIndexPath(path);
        return new LuciousManager(config, new StandardAnalyzer());
    }

    static int[] ids(LuciousManager mgr, String word) throws Exception {
        int[] ids = mgr.queryResourceIDs(new TermQuery(new Term("literal", word)), new QueryOptions()).getResultIDsAsArray();
        Arrays.sort(ids);
        return ids;
    }

    static LuciousIndexUpdates ops(LuciousIndexUpdateOperation... ops) {
        return new LuciousIndexUpdates(ops);
    }

    static LuciousIndexUpdateOperation add(long op, int subject, int property, String literal) {
        return new LuciousIndexUpdateOperation(op, LuciousIndexUpdateOperation.ADD, op, subject, property, literal);
    }

    static void waitFor(LuciousManager mgr, String word, int[] expected) throws Exception {
        for (int i = 0; i < 100 && !Arrays.equals(expected, ids(mgr, word)); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(expected, ids(mgr, word));
    }

    static void bulk(LuciousManager mgr, LuciousIndexUpdates updates) throws Exception {
        mgr.performUpdate(updates);
        mgr.generateCacheDirectly();
        mgr.replicateIndexDirectly();
        mgr.finalizeDirectMode();
    }

    @Test
    void mainRunsPullScenarioAndLeavesQueryableIndex() throws Exception {
        File index = new File("/media/veracrypt3/lucious_index");
        FileUtils.deleteDirectory(index);
        LuciousManager.main(new String[0]);
        LuciousManager mgr = open(index.getPath());
        try {
            assertArrayEquals(new int[] { 1400 }, ids(mgr, "mouse"));
            assertArrayEquals(new int[] { 1402 }, ids(mgr, "car"));
            assertArrayEquals(new int[0], ids(mgr, "cat"));
            assertArrayEquals(new int[] { 1404 }, ids(mgr, "wall"));
        } finally {
            mgr.shutdown();
        }
    }

    @Test
    void manualBulkModeAddsDeletesAndAnswersAllResultForms() throws Exception {
        LuciousManager mgr = open(dir.toString());
        try {
            bulk(mgr, ops(add(1, 10, 1, "red apple"), add(2, 11, 2, "green apple"), add(3, 12, 1, "red car"),
                    new LuciousIndexUpdateOperation(4, LuciousIndexUpdateOperation.REMOVE, 3, 12, 1, "red car")));
            assertTrue(mgr.isCacheGenerated());
            assertTrue(mgr.isIndexReplicated());
            assertArrayEquals(new int[] { 10, 11 }, ids(mgr, "apple"));
            assertArrayEquals(new int[] { 10 }, ids(mgr, "red"));

            Query bySubject = NumericRangeQuery.newLongRange("subjectid", 11L, 11L, true, true);
            assertArrayEquals(new int[] { 11 }, mgr.queryResourceIDs(bySubject, new QueryOptions()).getResultIDsAsArray());

            QueryOptions options = new QueryOptions();
            options.setResultsAsArray(false);
            options.setResultsAsVector(true);
            options.setResultsWithScoreAsList(true);
            QueryResults results = mgr.queryResourceIDs(new TermQuery(new Term("literal", "apple")), options);
            assertTrue(results.getResultIDsAsVector().get(10) && results.getResultIDsAsVector().get(11));
            assertEquals(2, results.getResultIDsAsVector().cardinality());
            assertEquals(2, results.getResultIDsWithScoreAsList().size());
            assertTrue(results.getResultIDsWithScoreAsList().get(0).getScore() > 0);
        } finally {
            mgr.shutdown();
        }
    }

    @Test
    void autoModeAppliesPushedAndPulledUpdatesAndReopenKeepsContent() throws Exception {
        LuciousManager mgr = open(dir.toString());
        bulk(mgr, ops(add(1, 10, 1, "alpha")));
        mgr.startAutoMode();
        mgr.performUpdate(ops(add(2, 20, 1, "beta")));
        waitFor(mgr, "beta", new int[] { 20 });

        mgr.activatePullMode(new LuciousPullUpdateDummy());
        mgr.signalUpdates();
        waitFor(mgr, "mouse", new int[] { 1400 });
        mgr.stopAutoMode();
        mgr.shutdown();

        LuciousManager reopened = open(dir.toString());
        try {
            assertArrayEquals(new int[] { 10 }, ids(reopened, "alpha"));
            assertArrayEquals(new int[] { 20 }, ids(reopened, "beta"));
            assertArrayEquals(new int[] { 1400 }, ids(reopened, "mouse"));
        } finally {
            reopened.shutdown();
        }
    }

    @Test
    void propertyFiltersAndMaintenance() throws Exception {
        LuciousManager mgr = open(dir.toString());
        try {
            bulk(mgr, ops(add(1, 10, 1, "seed")));
            mgr.startAutoMode();
            mgr.activateWhitelistPropertyFilter(new int[] { 1 });
            mgr.performUpdate(ops(add(2, 20, 1, "kept"), add(3, 30, 2, "dropped")));
            waitFor(mgr, "kept", new int[] { 20 });
            assertArrayEquals(new int[0], ids(mgr, "dropped"));

            mgr.activateBlacklistPropertyFilter(new int[] { 1 });
            mgr.performUpdate(ops(add(4, 40, 1, "blocked"), add(5, 50, 2, "passed")));
            waitFor(mgr, "passed", new int[] { 50 });
            assertArrayEquals(new int[0], ids(mgr, "blocked"));
            mgr.stopAutoMode();

            assertEquals("0 cache errors detected", mgr.verifyCache(0));
            assertFalse(mgr.getIndexSegmentsInfo(0).isEmpty());
            assertThrows(RuntimeException.class, () -> mgr.getIndexSegmentsInfo(2));
            mgr.resetIndex();
            assertEquals(0, new File(dir.toFile(), "idx_0/lucene").list().length);
        } finally {
            mgr.shutdown();
        }
    }

    @Test
    void massPushFromSqliteTable() throws Exception {
        File db = new File("/media/veracrypt3/exp_lucene/enviaX/enviax.sqlite");
        db.getParentFile().mkdirs();
        db.delete();
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            con.createStatement().execute("CREATE TABLE spl (id INTEGER, s INTEGER, p INTEGER, l TEXT)");
            PreparedStatement insert = con.prepareStatement("INSERT INTO spl VALUES (?,?,?,?)");
            for (int i = 1; i <= 5; i++) {
                insert.setInt(1, i);
                insert.setInt(2, 100 + i);
                insert.setInt(3, 1);
                insert.setString(4, i % 2 == 0 ? "even " + i : "odd " + i);
                insert.executeUpdate();
            }
        }
        LuciousManager mgr = open(dir.toString());
        try {
            new TestScenarioExecutor(mgr).testMassPush();
            assertArrayEquals(new int[] { 102, 104 }, ids(mgr, "even"));
            assertArrayEquals(new int[] { 101, 103, 105 }, ids(mgr, "odd"));
        } finally {
            mgr.shutdown();
        }
    }
}
