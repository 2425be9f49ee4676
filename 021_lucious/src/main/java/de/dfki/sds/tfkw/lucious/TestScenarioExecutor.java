/*
 * Runs manual scenarios against a LuciousManager. testMassPush loads rows from an SQLite table in
 * batches through performUpdate. It then builds and checks the cache, replicates the index, checks
 * again and ends direct mode, in that order. testPullMode switches the manager to automatic mode,
 * fed by the scripted LuciousPullUpdateDummy. testQuery parses a query over the literal field and
 * prints the matching ids.
 */
package de.dfki.sds.tfkw.lucious;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

public class TestScenarioExecutor {
    
    static String PATH_TEST_DB = "jdbc:sqlite:/media/veracrypt3/exp_lucene/enviaX/enviax.sqlite";
    /**
     * Rows per performUpdate call: 120,000 rows give batches of 50,000, 50,000 and a final 20,000.
     */
    private static final int BATCH_SIZE = 50000;

    private LuciousManager lucMgr;

    public TestScenarioExecutor(LuciousManager lucMgr) {
        this.lucMgr = lucMgr;
    }        
    
    public void testMassPush() throws Exception {
        List<LuciousIndexUpdateOperation> updates = new LinkedList<>();
        int count = 0;
        // Loads the SQLite JDBC driver class so that DriverManager can resolve the jdbc:sqlite
        // URL.
        Class.forName("org.sqlite.JDBC");
        System.out.println("filling index");
        try (Connection connection = DriverManager.getConnection(PATH_TEST_DB)) {
            try (Statement stmnt = connection.createStatement()) {
                try (ResultSet resSet = stmnt.executeQuery("SELECT * FROM spl LIMIT 2000000;")) {
                    while(resSet.next()) {
                        long splID = resSet.getLong("id");
                        int subjectID = resSet.getInt("s");
                        int propertyID = resSet.getInt("p");
                        String literal = resSet.getString("l");
                        LuciousIndexUpdateOperation op = new LuciousIndexUpdateOperation(splID, 1, splID, subjectID, propertyID, literal);
                        updates.add(op);
                        count++;
                        if(count % BATCH_SIZE == 0) {
                            System.out.println("Writing " + BATCH_SIZE + " elements / overall written: " + count);
                            // toArray copies the batch into a new array, so clearing the list
                            // afterwards leaves the passed array intact while the list is reused.
                            lucMgr.performUpdate(new LuciousIndexUpdates(updates.toArray(new LuciousIndexUpdateOperation[updates.size()])));
                            updates.clear();
                        }
                    }
                    // Flushes the remainder. This is skipped when the row count is an exact
                    // multiple of BATCH_SIZE, zero rows included.
                    if(updates.size() > 0) {
                        System.out.println("Writing last batch / overall written: " + count);
                        lucMgr.performUpdate(new LuciousIndexUpdates(updates.toArray(new LuciousIndexUpdateOperation[updates.size()])));
                        updates.clear();
                    }
                }
            }
        }
        System.out.println("generating cache");
        // Cache generation runs only when the manager reports no cache yet.
        if(!lucMgr.isCacheGenerated()) {
            lucMgr.generateCacheDirectly();
        }
        
        System.out.println("verifying cache");
        System.out.println(lucMgr.verifyCache(0));
        
        System.out.println("replicating index");
        if(!lucMgr.isIndexReplicated()) {
            lucMgr.replicateIndexDirectly();
        }

        System.out.println("verifying caches");
        System.out.println(lucMgr.verifyCache(0));
        // After replication, verifyCache is called with 1 as well as 0.
        System.out.println(lucMgr.verifyCache(1));
        
        lucMgr.finalizeDirectMode();
    }
    
    public void testPullMode() throws Exception {
        // Auto mode is started first, and the update frequency is set before the dummy broker is
        // activated.
        lucMgr.startAutoMode();
        LuciousPullUpdateDummy broker = new LuciousPullUpdateDummy();
        lucMgr.setPullUpdateFrequency(5000L);
        lucMgr.activatePullMode(broker);        
    }
    
    public void testQuery(Analyzer analyzer, String qStr) throws Exception {
        System.out.println("Searching for " + qStr);
        Query query;
        // Terms in qStr with no field prefix search the "literal" field.
        QueryParser qp = new QueryParser("literal", analyzer);
        query = qp.parse(qStr);
        QueryResults results = lucMgr.queryResourceIDs(query, new QueryOptions());
        // Default QueryOptions request the array form, the one read here. Hits print on one line,
        // comma-separated, with no trailing newline.
        int[] result = results.getResultIDsAsArray();
        for(int hit : result) {
            System.out.print(hit + ", ");
        }
    }    
    
}
