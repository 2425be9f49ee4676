/*
 * Exercises LuciousManager against a fresh index directory per test. Helpers open a manager on the
 * temp dir, run single-term queries on the "literal" field, build ADD/REMOVE batches and poll
 * until expected ids appear. Manual bulk mode is driven as performUpdate, cache generation,
 * replication and finalization in that order; auto mode applies pushed and pulled updates on a
 * background thread, so those results are awaited rather than asserted at once. Race tests hold
 * the manager's private monitors, reached by reflection through the field names indexes,
 * autoUpdateSyncObject, autoUpdateThread and dbMgr, so renaming those fields breaks these tests.
 */
package de.dfki.sds.tfkw.lucious;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LuciousManagerTest {

    @TempDir
    Path dir;

    /**
     * Only the index path is configured; every call builds a new manager on that path, so a reopen
     * is another open after shutdown.
     */
    static LuciousManager open(String path) throws Exception {
        LuciousConfig config = new LuciousConfig();
        config.setIndexPath(path);
        return new LuciousManager(config, new StandardAnalyzer());
    }

    /**
     * Sorting makes the comparison independent of hit order; with StandardAnalyzer a literal like
     * "red apple" is found by the term "apple".
     */
    static int[] ids(LuciousManager mgr, String word) throws Exception {
        int[] ids = mgr.queryResourceIDs(new TermQuery(new Term("literal", word)), new QueryOptions()).getResultIDsAsArray();
        Arrays.sort(ids);
        return ids;
    }

    static LuciousIndexUpdates ops(LuciousIndexUpdateOperation... ops) {
        return new LuciousIndexUpdates(ops);
    }

    /**
     * The third constructor argument is what a REMOVE uses to name the ADD it undoes; setting it
     * to op lets a later del(x, op) or REMOVE(..., op, ...) target this add.
     */
    static LuciousIndexUpdateOperation add(long op, int subject, int property, String literal) {
        return new LuciousIndexUpdateOperation(op, LuciousIndexUpdateOperation.ADD, op, subject, property, literal);
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so a timeout
     * fails showing the actual ids.
     */
    static void waitFor(LuciousManager mgr, String word, int[] expected) throws Exception {
        for (int i = 0; i < 100 && !Arrays.equals(expected, ids(mgr, word)); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(expected, ids(mgr, word));
    }

    /**
     * The manual sequence every test uses before startAutoMode or after stopAutoMode.
     */
    static void bulk(LuciousManager mgr, LuciousIndexUpdates updates) throws Exception {
        mgr.performUpdate(updates);
        mgr.generateCacheDirectly();
        mgr.replicateIndexDirectly();
        mgr.finalizeDirectMode();
    }

    @Test
    void pullScenarioOfTheMainFillsANewIndex() throws Exception {
        // Opening and shutting down once first makes the second open meet an existing index that
        // never had an update.
        open(dir.toString()).shutdown();
        LuciousManager mgr = open(dir.toString());
        try {
            // a new index answers at once, with no hits, also when reopened before its first update
            assertArrayEquals(new int[0], ids(mgr, "mouse"));
            new TestScenarioExecutor(mgr).testPullMode();
            // Only "wall" is polled, so the direct assertions after it expect the rest of the
            // scenario to be visible by then.
            waitFor(mgr, "wall", new int[] { 1404 });
            assertArrayEquals(new int[] { 1400 }, ids(mgr, "mouse"));
            assertArrayEquals(new int[] { 1402 }, ids(mgr, "car"));
            assertArrayEquals(new int[0], ids(mgr, "cat"));
        } finally {
            mgr.shutdown();
        }
    }

    @Test
    void manualBulkModeAddsDeletesAndAnswersAllResultForms() throws Exception {
        LuciousManager mgr = open(dir.toString());
        try {
            // Adds subjects 10, 11 and 12, then removes operation 3, so "red car" goes and "red"
            // matches only subject 10.
            bulk(mgr, ops(add(1, 10, 1, "red apple"), add(2, 11, 2, "green apple"), add(3, 12, 1, "red car"),
                    new LuciousIndexUpdateOperation(4, LuciousIndexUpdateOperation.REMOVE, 3, 12, 1, "red car")));
            assertTrue(mgr.isCacheGenerated());
            assertTrue(mgr.isIndexReplicated());
            assertArrayEquals(new int[] { 10, 11 }, ids(mgr, "apple"));
            assertArrayEquals(new int[] { 10 }, ids(mgr, "red"));

            // Equal inclusive bounds on subjectid match exactly subject 11.
            Query bySubject = NumericRangeQuery.newLongRange("subjectid", 11L, 11L, true, true);
            assertArrayEquals(new int[] { 11 }, mgr.queryResourceIDs(bySubject, new QueryOptions()).getResultIDsAsArray());

            // Array form off, bit vector and scored list on; the vector is indexed by resource id,
            // so bits 10 and 11 with cardinality 2 mean both apples.
            QueryOptions options = new QueryOptions();
            options.setResultsAsArray(false);
            options.setResultsAsVector(true);
            options.setResultsWithScoreAsList(true);
            QueryResults results = mgr.queryResourceIDs(new TermQuery(new Term("literal", "apple")), options);
            assertTrue(results.getResultIDsAsVector().get(10) && results.getResultIDsAsVector().get(11));
            assertEquals(2, results.getResultIDsAsVector().cardinality());
            assertEquals(2, results.getResultIDsWithScoreAsList().size());
            assertTrue(results.getResultIDsWithScoreAsList().get(0).getScore() > 0);

            // a document without the stored subject id fails the cache rebuild
            Field indexes = LuciousManager.class.getDeclaredField("indexes");
            // indexes is private; reflection reaches the first index so a bare Document, without
            // any stored field, can be added outside the update path.
            indexes.setAccessible(true);
            ((LuciousIndex[]) indexes.get(mgr))[0].addDocDirectly(new Document());
            assertThrows(IOException.class, mgr::generateCacheDirectly);
        } finally {
            mgr.shutdown();
        }
    }

    @Test
    void autoModeAppliesPushedAndPulledUpdatesAndReopenKeepsContent() throws Exception {
        LuciousManager mgr = open(dir.toString());
        bulk(mgr, ops(add(1, 10, 1, "alpha")));
        mgr.startAutoMode();
        // Pushed in auto mode, the batch is applied by the background thread, hence waitFor.
        mgr.performUpdate(ops(add(2, 20, 1, "beta")));
        waitFor(mgr, "beta", new int[] { 20 });

        // The dummy's updates contain "mouse" for subject 1400; signalUpdates makes the auto
        // thread pull them.
        mgr.activatePullMode(new LuciousPullUpdateDummy());
        mgr.signalUpdates();
        waitFor(mgr, "mouse", new int[] { 1400 });
        mgr.stopAutoMode();
        mgr.shutdown();

        // A new manager on the same directory must see the bulk, pushed and pulled content alike.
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
    void pushWhileTheAutoThreadHeadsForItsWaitIsApplied() throws Exception {
        LuciousManager mgr = open(dir.toString());
        try {
            bulk(mgr, ops(add(1, 10, 1, "alpha")));
            Field lock = LuciousManager.class.getDeclaredField("autoUpdateSyncObject");
            Field thread = LuciousManager.class.getDeclaredField("autoUpdateThread");
            lock.setAccessible(true);
            thread.setAccessible(true);
            // the auto thread has found nothing pending and waits for the lock the push notifies on
            synchronized (lock.get(mgr)) {
                // Started while this thread owns the sync object, so the auto thread cannot enter
                // its wait block.
                mgr.startAutoMode();
                Thread auto = (Thread) thread.get(mgr);
                // BLOCKED with doAutoUpdates as top frame means the auto thread stands at the
                // monitor entry of its wait.
                while (auto.getState() != Thread.State.BLOCKED || !"doAutoUpdates".equals(auto.getStackTrace()[0].getMethodName())) {
                    Thread.sleep(10);
                }
                // The push and its notify happen before the auto thread can wait, so the test
                // checks a notify that arrives early is not lost.
                mgr.performUpdate(ops(add(2, 14, 1, "plum")));
            }
            waitFor(mgr, "plum", new int[] { 14 });
        } finally {
            mgr.stopAutoMode();
            mgr.shutdown();
        }
    }

    @Test
    void deferredSwitchToPullModePullsWithoutAPing() throws Exception {
        LuciousManager mgr = open(dir.toString());
        Field lock = LuciousManager.class.getDeclaredField("autoUpdateSyncObject");
        Field thread = LuciousManager.class.getDeclaredField("autoUpdateThread");
        Field db = LuciousManager.class.getDeclaredField("dbMgr");
        lock.setAccessible(true);
        thread.setAccessible(true);
        db.setAccessible(true);
        // held signals that the holder owns the sync object; release lets it go.
        Object syncObject = lock.get(mgr);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // holds the lock the auto thread waits on, so no ping reaches it
        Thread holder = new Thread(() -> {
            synchronized (syncObject) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException ex) {
                    // end
                }
            }
        });
        try {
            bulk(mgr, ops(add(1, 10, 1, "alpha")));
            mgr.startAutoMode();
            Thread auto = (Thread) thread.get(mgr);
            // WAITING means the auto thread is idle inside its wait.
            while (auto.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
            // Owning the dbMgr monitor makes the woken auto thread stop inside DatabaseManager
            // before it applies the push.
            synchronized (db.get(mgr)) {
                // the push is not applied yet, so the switch to pull mode is deferred
                synchronized (syncObject) {
                    mgr.performUpdate(ops(add(2, 20, 1, "beta")));
                    mgr.activatePullMode(new LuciousPullUpdateDummy());
                }
                // Until the auto thread is stuck on the database lock, the push is pending and the
                // pull switch still deferred.
                while (auto.getState() != Thread.State.BLOCKED || !auto.getStackTrace()[0].getClassName().endsWith("DatabaseManager")) {
                    Thread.sleep(10);
                }
                // The holder takes the sync object before dbMgr is released, so the auto thread
                // can only run on without any further notify.
                holder.start();
                held.await();
            }
            // the auto thread applies the push, switches to pull mode and pulls before it waits
            while (auto.getState() != Thread.State.BLOCKED || !"doAutoUpdates".equals(auto.getStackTrace()[0].getMethodName())) {
                Thread.sleep(10);
            }
            // Reaching doAutoUpdates again with no notify possible means the pull happened in the
            // same pass as the deferred switch.
            assertArrayEquals(new int[] { 1400 }, ids(mgr, "mouse"));
        } finally {
            // Frees the holder in every outcome; otherwise it waits on release forever while
            // owning the sync object.
            release.countDown();
            mgr.shutdown();
        }
    }

    @Test
    void queriesAndDeleteRightAfterAMergeBatch() throws Exception {
        LuciousManager mgr = open(dir.toString());
        try {
            bulk(mgr, ops(add(1, 1, 1, "w1")));
            mgr.startAutoMode();
            // one segment per batch and index: the tiered merge policy merges at the eleventh
            for (int i = 2; i <= 12; i++) {
                // Operation number and subject are both i, one batch per loop pass.
                mgr.performUpdate(ops(add(i, i, 1, "w" + i)));
                waitFor(mgr, "w" + i, new int[] { i });
            }
            for (int i = 1; i <= 12; i++) {
                assertArrayEquals(new int[] { i }, ids(mgr, "w" + i));
            }
            // w3 added again in the batch of its delete (as a rerun of the main does): both go
            mgr.performUpdate(ops(new LuciousIndexUpdateOperation(13, LuciousIndexUpdateOperation.ADD, 3, 3, 1, "w3"),
                    new LuciousIndexUpdateOperation(14, LuciousIndexUpdateOperation.REMOVE, 3, 3, 1, "w3")));
            waitFor(mgr, "w3", new int[0]);
            // A further batch after the delete, before caches are checked.
            mgr.performUpdate(ops(add(15, 15, 1, "w15")));
            waitFor(mgr, "w15", new int[] { 15 });
            // Lets background work finish so verifyCache sees a settled state.
            while (mgr.hasPendingOperatons()) {
                Thread.sleep(100);
            }
            assertArrayEquals(new int[0], ids(mgr, "w3"));
            assertArrayEquals(new int[] { 12 }, ids(mgr, "w12"));
            // Arguments 0 and 1 are the two index numbers; getIndexSegmentsInfo(2) throws below.
            assertEquals("0 cache errors detected", mgr.verifyCache(0));
            assertEquals("0 cache errors detected", mgr.verifyCache(1));
        } finally {
            mgr.shutdown();
        }
    }

    /**
     * Subject 0 and an empty literal carry no match, so the removal must be found through spl, the
     * operation number of the ADD.
     */
    static LuciousIndexUpdateOperation del(long op, long spl) {
        return new LuciousIndexUpdateOperation(op, LuciousIndexUpdateOperation.REMOVE, spl, 0, 1, "");
    }

    /**
     * Pushes a marker word, waits for it and for no pending work, then checks both caches.
     */
    static void settle(LuciousManager mgr, long op, int subject, String word) throws Exception {
        mgr.performUpdate(ops(add(op, subject, 1, word)));
        waitFor(mgr, word, new int[] { subject });
        while (mgr.hasPendingOperatons()) {
            Thread.sleep(100);
        }
        assertEquals("0 cache errors detected", mgr.verifyCache(0));
        assertEquals("0 cache errors detected", mgr.verifyCache(1));
    }

    @Test
    void autoDeletesAfterBulkLoadAndOfEveryDocument() throws Exception {
        LuciousManager mgr = open(dir.toString());
        bulk(mgr, ops(add(1, 11, 1, "apple"), add(2, 12, 1, "apple"), add(3, 13, 1, "pear")));
        mgr.startAutoMode();
        mgr.performUpdate(ops(add(4, 14, 1, "plum")));
        mgr.performUpdate(ops(add(5, 15, 1, "plum")));
        waitFor(mgr, "plum", new int[] { 14, 15 });
        // the bulk-loaded documents, whose caches came from one another by replication
        mgr.performUpdate(ops(del(6, 1), del(7, 2), del(8, 3)));
        settle(mgr, 9, 16, "kite");
        assertArrayEquals(new int[0], ids(mgr, "apple"));
        assertArrayEquals(new int[] { 14, 15 }, ids(mgr, "plum"));
        // every document left: the index falls back to the empty state of a new one
        mgr.performUpdate(ops(del(10, 4), del(11, 5), del(12, 9)));
        waitFor(mgr, "plum", new int[0]);
        assertArrayEquals(new int[0], ids(mgr, "kite"));
        settle(mgr, 13, 17, "fig");
        mgr.shutdown();

        LuciousManager reopened = open(dir.toString());
        try {
            assertArrayEquals(new int[0], ids(reopened, "apple"));
            assertArrayEquals(new int[0], ids(reopened, "plum"));
            assertArrayEquals(new int[] { 17 }, ids(reopened, "fig"));
        } finally {
            reopened.shutdown();
        }
    }

    /**
     * The first pull counts down firstPull, takes pullMillis and brings nothing; later pulls bring the dummy's updates.
     */
    private static LuciousPullUpdateDummy nothingOnFirstPull(CountDownLatch firstPull, long pullMillis) {
        return new LuciousPullUpdateDummy() {
            @Override
            public LuciousIndexUpdates getUpdates(LuciousIndexUpdateQueryOptions queryOptions) throws Exception {
                // A zero count means the first pull already happened.
                if (firstPull.getCount() == 0) {
                    return super.getUpdates(queryOptions);
                }
                firstPull.countDown();
                Thread.sleep(pullMillis);
                return null;
            }
        };
    }

    @Test
    void stopWhileBusyThenStartAgain() throws Exception {
        LuciousManager mgr = open(dir.toString());
        try {
            CountDownLatch pulling = new CountDownLatch(1);
            // The first pull sleeps 500 ms, so stopAutoMode lands while the auto thread is inside
            // it.
            mgr.activatePullMode(nothingOnFirstPull(pulling, 500));
            mgr.startAutoMode();
            pulling.await();
            mgr.stopAutoMode();
            // Restarting must work after a stop mid-pull; the second pull brings "mouse".
            mgr.startAutoMode();
            waitFor(mgr, "mouse", new int[] { 1400 });
        } finally {
            mgr.shutdown();
        }
    }

    @Test
    void pullModeSetInManualModeKeepsPullingInAutoMode() throws Exception {
        LuciousManager mgr = open(dir.toString());
        try {
            // Pulls every 100 ms, set before auto mode starts.
            mgr.setPullUpdateFrequency(100L);
            CountDownLatch firstPull = new CountDownLatch(1);
            mgr.activatePullMode(nothingOnFirstPull(firstPull, 0));
            mgr.startAutoMode();
            // nothing on the first pull: only the ping thread brings the next one
            waitFor(mgr, "mouse", new int[] { 1400 });
        } finally {
            mgr.shutdown();
        }
    }

    @Test
    void propertyFiltersAndMaintenance() throws Exception {
        LuciousManager mgr = open(dir.toString());
        try {
            bulk(mgr, ops(add(1, 10, 1, "seed")));
            mgr.startAutoMode();
            // Only property 1 passes: subject 30 with property 2 is dropped.
            mgr.activateWhitelistPropertyFilter(new int[] { 1 });
            mgr.performUpdate(ops(add(2, 20, 1, "kept"), add(3, 30, 2, "dropped")));
            waitFor(mgr, "kept", new int[] { 20 });
            assertArrayEquals(new int[0], ids(mgr, "dropped"));

            // Property 1 is now blocked, so subject 40 is dropped and 50 kept.
            mgr.activateBlacklistPropertyFilter(new int[] { 1 });
            mgr.performUpdate(ops(add(4, 40, 1, "blocked"), add(5, 50, 2, "passed")));
            waitFor(mgr, "passed", new int[] { 50 });
            assertArrayEquals(new int[0], ids(mgr, "blocked"));
            mgr.stopAutoMode();

            // a second bulk load after auto mode, then both indexes take updates again
            bulk(mgr, ops(add(6, 60, 2, "reloaded")));
            mgr.startAutoMode();
            mgr.performUpdate(ops(add(7, 70, 2, "resumed")));
            waitFor(mgr, "resumed", new int[] { 70 });
            mgr.performUpdate(ops(add(8, 80, 2, "resumed")));
            waitFor(mgr, "resumed", new int[] { 70, 80 });
            mgr.stopAutoMode();

            assertEquals("0 cache errors detected", mgr.verifyCache(0));
            assertFalse(mgr.getIndexSegmentsInfo(0).isEmpty());
            // Index number 2 is out of range.
            assertThrows(RuntimeException.class, () -> mgr.getIndexSegmentsInfo(2));
            mgr.resetIndex();
            assertArrayEquals(new int[0], ids(mgr, "kept"));
        } finally {
            mgr.shutdown();
        }
        // reopened after the reset, new documents map to their own subjects, not to the old cache
        LuciousManager reopened = open(dir.toString());
        try {
            reopened.startAutoMode();
            reopened.performUpdate(ops(add(9, 90, 2, "fresh")));
            waitFor(reopened, "fresh", new int[] { 90 });
        } finally {
            reopened.shutdown();
        }
    }

    @Test
    void massPushFromSqliteTable() throws Exception {
        File db = dir.resolve("enviax.sqlite").toFile();
        // Points TestScenarioExecutor's static database URL at the file in the temp dir before
        // testMassPush runs.
        TestScenarioExecutor.PATH_TEST_DB = "jdbc:sqlite:" + db;
        try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            con.createStatement().execute("CREATE TABLE spl (id INTEGER, s INTEGER, p INTEGER, l TEXT)");
            PreparedStatement insert = con.prepareStatement("INSERT INTO spl VALUES (?,?,?,?)");
            for (int i = 1; i <= 5; i++) {
                insert.setInt(1, i);
                insert.setInt(2, 100 + i);
                insert.setInt(3, 1);
                // Even i gives "even i", so subjects 102 and 104 are even, 101, 103 and 105 odd.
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
