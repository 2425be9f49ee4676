package de.dfki.sds.sqlconnector;

import de.dfki.sds.sqlconnector.builder.SqlitePragma;
import de.dfki.sds.sqlconnector.impl.StreamingSqlConnectorImpl;
import de.dfki.commons.throwing.ThrowingBiConsumer;
import de.dfki.commons.throwing.ThrowingConsumer;
import de.dfki.commons.throwing.ThrowingFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface SqlConnector {
    /**
     * Binds nothing. Pass it for statements that have no ? placeholders, as
     * StreamingSqlConnector.fetchRows does.
     */
    public static final ThrowingConsumer<PreparedStatement> NO_SETUP = (stmt) -> {};

    public Connection getConnection() throws SQLException;

    public SqlConnector withConnection(Connection connection);


    // SELECT

    public <R> R fetchFirstResult(String statement, ThrowingConsumer<PreparedStatement> setup,
        ThrowingFunction<ResultSet, R> transformer) throws Exception;

    public <R> List<R> fetchResults(String statement, ThrowingConsumer<PreparedStatement> setup,
        ThrowingFunction<ResultSet, R> transformer) throws Exception;

    public <K, V> Map<K, V> fillResults(String statement, ThrowingConsumer<PreparedStatement> setup,
        ThrowingBiConsumer<ResultSet, Map<K, V>> filler) throws Exception;

    public void forEach(String statement, ThrowingConsumer<PreparedStatement> setup,
        ThrowingConsumer<ResultSet> consumer) throws Exception;

    public boolean execute(String statement) throws Exception;

    /**
     * ONLY for pragmas
     */
    public default boolean execute(SqlitePragma pragma) throws Exception {
        return execute(pragma.stmt());
    }

    public boolean checkExists(String statement, ThrowingConsumer<PreparedStatement> setup) throws Exception;


    // UPDATE

    public int executeUpdate(String statement) throws Exception;

    public int executeUpdate(String statement, ThrowingConsumer<PreparedStatement> setup) throws Exception;

    public int executeUpdate(String statement, ThrowingConsumer<PreparedStatement> setup, boolean commit) throws Exception;

    public <T> int[] executeBatch(String statement, Iterator<T> items,
        ThrowingBiConsumer<PreparedStatement, T> binder) throws Exception;

    public <T> int[] executeBatch(String statement, Iterator<T> items,
        ThrowingBiConsumer<PreparedStatement, T> binder, boolean commit) throws Exception;


    public default StreamingSqlConnector streaming() {
        // Each call creates a new wrapper and passes it this connector, so the helpers run their
        // SQL through this instance.
        return new StreamingSqlConnectorImpl(this);
    }

}
