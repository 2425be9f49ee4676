/*
 * Stores an index's pending update operations and its key/value settings in a SQLite file inside
 * the index directory, creating both tables the first time the file is missing. Each opslog row
 * has a state bit field with one bit per index. Confirming an operation for an index sets that
 * index's bit, and an operation counts as complete once bits 0 to n-1 are all set. Paired calls
 * add or confirm operations together with a settings update in a single transaction. Every method
 * that touches the shared connection is synchronized, so calls on one manager run one at a time.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * keeps the operations log and the settings of an index in an SQLite database.
 */
class DatabaseManager {

    /**
     * The file sits directly inside the index directory.
     */
    private static final String DATABASE_FILE = "lucious.sqlite";

    // ---
    
    private Connection dbConn;

    // ----------------------------------------------------------------------------------------------------    
    
    public DatabaseManager(String indexPath) throws Exception {

        // Loads the SQLite JDBC driver; this fails with an exception when the driver is not on the
        // classpath.
        Class.forName("org.sqlite.JDBC");
        File indexOpsDB = getDatabaseFile(indexPath);
        
        // An existing file is opened as is, and no tables are created for it.
        if(!indexOpsDB.exists()) {
            // not exists, create it
            indexOpsDB.createNewFile();
            dbConn = DriverManager.getConnection("jdbc:sqlite:"+indexOpsDB.getAbsolutePath());
            
            try(Statement stmnt = dbConn.createStatement()) {
                // opslog.state starts at 0 and gains one bit for each index that has applied the
                // operation.
                stmnt.execute("CREATE TABLE \"opslog\" (\"opid\" INTEGER NOT NULL PRIMARY KEY, \"action\" INTEGER, \"splid\" INTEGER, \"s\" INTEGER, \"p\" INTEGER, \"l\" TEXT, \"state\" INTEGER DEFAULT 0);");
                stmnt.execute("CREATE TABLE IF NOT EXISTS \"settings\" ( \"key\" TEXT PRIMARY KEY, \"value\" TEXT);");
            }
            
        } else {
            // exists, connect
            dbConn = DriverManager.getConnection("jdbc:sqlite:"+indexOpsDB.getAbsolutePath());
        }
        
    }

    // ----------------------------------------------------------------------------------------------------
    
    synchronized int getNumberOfPendingOperations(int indexNumber) throws SQLException {
        // Stays -1 only if the count query returns no row.
        int result = -1;

        // Counts operations not yet confirmed by every index; with 3 indexes, the all-done code is
        // 7, so a row with state 5 is still pending.
        try(PreparedStatement prepStmnt = dbConn.prepareStatement("SELECT COUNT(*) FROM opslog WHERE state<>?;")) {
            
            prepStmnt.setLong(1, getStatusCodeAllDone(indexNumber));
        
            try(ResultSet resSet = prepStmnt.executeQuery()) {

                if (resSet.next()) {
                    result = resSet.getInt(1);
                }
            }
        }
        
        return result;
    }
    
    synchronized int[] getNumberOfPendingOperationsPerIndex(int indexNumber) throws SQLException {
        // Here indexNumber is the number of indexes, and slot i holds the count of operations that
        // index i has not confirmed.
        int[] result = new int[indexNumber];

        // The bitwise AND picks rows whose bit for the given index is unset, whatever the other
        // bits are.
        try(PreparedStatement prepStmnt = dbConn.prepareStatement("SELECT COUNT(*) FROM opslog WHERE state&?=0;")) {// AKA NOT state&?
            
            for(int i=0; i<indexNumber; i++) {
                prepStmnt.setLong(1, getBitMaskForIndex(i));

                try(ResultSet resSet = prepStmnt.executeQuery()) {

                    if (resSet.next()) {
                        result[i] = resSet.getInt(1);
                    }
                }
            }
        }
        
        return result;
    }
    
    synchronized LuciousIndexUpdateOperation[] getPendingOperationsForIndex(int indexID) throws SQLException {
        List<LuciousIndexUpdateOperation> result = new LinkedList<>();

        // Operations come back in ascending opid order, so an index can apply them in that order.
        try(PreparedStatement prepStmnt = dbConn.prepareStatement("SELECT * FROM opslog WHERE state&?=0 ORDER BY opid ASC;")) {// AKA NOT state&?
            prepStmnt.setLong(1, getBitMaskForIndex(indexID));
        
            try(ResultSet resSet = prepStmnt.executeQuery()) {
                LuciousIndexUpdateOperation currOp = null;

                while (resSet.next()) {
                    currOp = new LuciousIndexUpdateOperation(resSet.getLong("opid"), resSet.getInt("action"), resSet.getInt("splid"), resSet.getInt("s"), resSet.getInt("p"), resSet.getString("l"));
                    result.add(currOp);
                }
            }
        }
        
        return result.toArray(new LuciousIndexUpdateOperation[result.size()]);
    }

    // ----------------------------------------------------------------------------------------------------
    
    synchronized void addOperationsAndUpdateSettings(LuciousIndexUpdateOperation[] ops, Map<String,String> settings) throws SQLException {
        
        try {    
            // The operations and the settings are committed together or rolled back together, and
            // autocommit is switched back on even when the commit itself fails.
            dbConn.setAutoCommit(false);
        
            addOperations(ops);
            updateSettings(settings);

            dbConn.commit();
        } catch (SQLException | RuntimeException e) {
            dbConn.rollback();
            throw e;
        } finally {
            dbConn.setAutoCommit(true);
        }
        
    }

    synchronized void confirmOperationsAndUpdateSettings(long[] ids, int indexID, Map<String,String> settings) throws SQLException {

        try {    
            // As when adding, confirmation and settings share one transaction, so a failure leaves
            // both unchanged.
            dbConn.setAutoCommit(false);

            confirmOperations(ids, indexID);
            updateSettings(settings);

            dbConn.commit();
        } catch (SQLException | RuntimeException e) {
            dbConn.rollback();
            throw e;
        } finally {
            dbConn.setAutoCommit(true);
        }
        
    }
    
    synchronized void removedCompletedOperations(int numberOfIndexes) throws SQLException {
        
        // Only rows whose state exactly equals the all-done code are deleted, so operations still
        // pending for any index remain.
        try(PreparedStatement prepStmnt = dbConn.prepareStatement("DELETE FROM opslog WHERE state=?;")) {

            prepStmnt.setLong(1, getStatusCodeAllDone(numberOfIndexes));
            
            prepStmnt.executeUpdate();
        }
    }
    
    synchronized void bootstrapSettings(Map<String, String> settings) throws SQLException {
        // INSERT OR IGNORE keeps any stored value, so these entries only fill keys that are not
        // present yet.
        try(PreparedStatement prepStmnt = dbConn.prepareStatement("INSERT OR IGNORE INTO settings VALUES (?,?);")) {
            
            for(String key : settings.keySet()) {
                prepStmnt.setString(1, key);
                prepStmnt.setString(2, settings.get(key));

                prepStmnt.addBatch();
            }
            
            prepStmnt.executeBatch();
        }
    }
    
    synchronized void updateSetting(String key, String value) throws SQLException {
        // REPLACE overwrites the value when the key already exists.
        try(PreparedStatement prepStmnt = dbConn.prepareStatement("REPLACE INTO settings VALUES (?,?);")) {
            prepStmnt.setString(1, key);
            prepStmnt.setString(2, value);
            
            prepStmnt.executeUpdate();
        }
    }
    
    synchronized void updateSettings(Map<String, String> settings) throws SQLException {
        try(PreparedStatement prepStmnt = dbConn.prepareStatement("REPLACE INTO settings VALUES (?,?);")) {
            
            for(String key : settings.keySet()) {
                prepStmnt.setString(1, key);
                prepStmnt.setString(2, settings.get(key));

                prepStmnt.addBatch();
            }
            
            prepStmnt.executeBatch();
        }
    }
    
    synchronized Map<String,String> getAllSettings() throws SQLException {
        Map<String,String> settings = new HashMap<>();
        
        try(Statement stmnt = dbConn.createStatement()) {
            
            try(ResultSet resSet = stmnt.executeQuery("SELECT * FROM settings;")) {

                while (resSet.next()) {
                    settings.put(resSet.getString("key"), resSet.getString("value"));
                }
            }
        }
        
        return settings;
    }
    
    synchronized String getSettingsValue(String key) throws SQLException {
        
        try(PreparedStatement prepStmnt = dbConn.prepareStatement("SELECT value FROM settings WHERE key=?;")) {
            prepStmnt.setString(1, key);
            
            try(ResultSet resSet = prepStmnt.executeQuery()) {

                if (resSet.next()) {
                    return resSet.getString("value");
                }
            }
        }
        
        // Returns null when no row has this key.
        return null;
    }
    
    // ----------------------------------------------------------------------------------------------------
    
    synchronized void shutdown() throws SQLException {
        // Closes the connection; the manager cannot run further queries after this.
        if(dbConn != null) {
            dbConn.close();
        }
    }

    // ----------------------------------------------------------------------------------------------------
    
    static File getDatabaseFile(String indexPath) {
        // For example, "/data/idx" resolves to "/data/idx/lucious.sqlite".
        return Path.of(indexPath).resolve(DatabaseManager.DATABASE_FILE).toFile();
    }
    
    // ----------------------------------------------------------------------------------------------------
    
    private void addOperations(LuciousIndexUpdateOperation[] ops) throws SQLException {
     
        StringBuilder sql = new StringBuilder(256);
        // INSERT OR IGNORE skips an operation whose opid is already stored, so adding the same
        // batch twice does not duplicate rows.
        sql.append("INSERT OR IGNORE INTO opslog VALUES (");
        sql.append(generatePlaceholdersForPreparedStatement(7));
        sql.append(");");
        
        try (PreparedStatement prepStmnt = dbConn.prepareStatement(sql.toString())) {
            
            for(LuciousIndexUpdateOperation op : ops) {
                prepStmnt.setLong(1, op.getOperationID());
                
                prepStmnt.setInt(2, op.getActionCode());
                
                prepStmnt.setLong(3, op.getSplID());
                
                prepStmnt.setInt(4, op.getSubjectID());
                
                prepStmnt.setInt(5, op.getPropertyID());
                
                prepStmnt.setString(6, op.getLiteral());
                
                // A new operation has state 0, meaning no index has confirmed it yet.
                prepStmnt.setLong(7, 0);
                
                prepStmnt.addBatch();
            }
            
            prepStmnt.executeBatch();
        }
        
    }
    
    private void confirmOperations(long[] ids, int indexID) throws SQLException {
        
        // A null array is rejected here; an empty array would fail later when the placeholders are
        // built.
        if(ids == null) {
            throw new RuntimeException("no ids given to confirm");
        }
        
        StringBuilder sql = new StringBuilder(256);
        // OR-ing the mask sets this index's bit without clearing the others, so confirming the
        // same operation twice changes nothing.
        sql.append("UPDATE opslog SET state=state|? WHERE opid IN (");
        sql.append(generatePlaceholdersForPreparedStatement(ids.length));
        sql.append(");");
        
        try (PreparedStatement prepStmnt = dbConn.prepareStatement(sql.toString())) {
            
            prepStmnt.setLong(1, getBitMaskForIndex(indexID));
            
            for(int i=0; i<ids.length; i++) {
                // Parameter 1 holds the mask, so the ids fill parameters from 2 onward.
                prepStmnt.setLong(i+2, ids[i]);
            }
                    
            prepStmnt.executeUpdate();
        }
        
    } 
    
    private void setValue(String key, String value) throws SQLException {
        
        try (PreparedStatement prepStmnt = dbConn.prepareStatement("REPLACE INTO settings (key, value) VALUES (?,?);")) {
            prepStmnt.setString(1, key);
            prepStmnt.setString(2, value);

            prepStmnt.executeUpdate();
        }
        
    }  
    
    /*
    --------------------------------------------------------------------------------
    Helper
    --------------------------------------------------------------------------------
    */
    
    private long getBitMaskForIndex(int indexID) {
        // Index 2, for example, gives mask 4 (binary 100).
        if(indexID > 63) {
            throw new RuntimeException("indexID too large");
        }
        return 1l<<indexID;
    }
    
    private long getStatusCodeAllDone(int numberOfIndexes) {
        // With 3 indexes this gives 7 (binary 111), which is the state an operation reaches once
        // all three have confirmed it.
        if(numberOfIndexes > 63) {
            throw new RuntimeException("index number too large");
        }
        return (1l<<numberOfIndexes)-1; // (0000 001-1)=1  (0000 01-1)=3
    }
    
    private String generatePlaceholdersForPreparedStatement(int amount) {
        
        // For example, an amount of 3 gives "?,?,?"; an amount of 0 throws, because deleteCharAt
        // then receives -1.
        StringBuilder sb = new StringBuilder(amount*2);
        
        for(int i=0; i<amount; i++) {
            sb.append("?,");
        }
        
        // remove last comma
        sb.deleteCharAt(sb.length()-1);
        
        return sb.toString();
    }
    
}
