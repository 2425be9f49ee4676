/*
 * Wraps one given pooled JDBC connection in a dynamic proxy whose close call does nothing, and
 * overrides getConnection to return that proxy. The invocation handler checks each call against
 * the Connection close method; a match returns null, and any other call is forwarded by reflection
 * to the stored delegate. Callers can close what they get without releasing the underlying
 * connection, and this class never closes it itself.
 */
package de.dfki.sds.sqlconnector.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal class.
 *
 */
public class WithConnectionProxy extends SqlConnectorImpl {

    private static final Logger logger = LoggerFactory.getLogger(WithConnectionProxy.class);

    /** close method of class {@link Connection}. */
    private static final Method CONNECTION_CLOSE = new Supplier<Method>() {
        @Override
        public Method get() {
            try {
                // Looked up once so the handler can match by Method equality instead of comparing
                // names on every call.
                return Connection.class.getDeclaredMethod("close");
            } catch (Exception e) {
                logger.error("Could not get close method of class {}.", Connection.class, e);
                return null;
            }
        }
    }.get();

    private final Connection delegateConnection;
    private final Connection wrappedConnection;

    /**
     * Internal constructor.
     *
     * @param source A connection pool.
     * @param connection The pooled connection with disabled close method. Return this connection
     * via {@link #getConnection()}.
     */
    WithConnectionProxy(BasicDataSource source, Connection connection) {
        super(source);
        logger.trace("Creating close-blocking proxy for connection {}", connection);
        this.delegateConnection = connection;
        this.wrappedConnection = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[]{Connection.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Method equality also checks declaring class and parameter types, so only
                        // the no-argument close of Connection is swallowed; null suits its void
                        // return.
                        if (CONNECTION_CLOSE.equals(method)) {
                            return null;
                        }
                        try {
                            // Passes the original arguments; args is null for no-argument methods,
                            // which Method.invoke accepts.
                            return method.invoke(delegateConnection, args);
                        } catch (InvocationTargetException e) {
                            // the delegate's own exception, e.g. an SQLException, not a reflection wrapper
                            throw e.getCause();
                        }
                    }
                });
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Returns the same proxy on every call, so all callers share one underlying connection.
        return wrappedConnection;
    }
}
