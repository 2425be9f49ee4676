/*
 * Runs SQL through a DBCP connection pool, where each query method borrows a connection and closes
 * it, with its statement and result set, before returning. Most methods follow one path: prepare
 * the statement, let a caller's setter bind parameters, execute, then pass rows to a caller's
 * function to map, collect, fill a map or act on. Statement failures are logged and rethrown
 * wrapped with the SQL text. Batch methods run with auto-commit off and restore the original mode
 * afterwards.
 */
package de.dfki.sds.sqlconnector.impl;

import de.dfki.sds.sqlconnector.SqlConnector;
import de.dfki.sds.sqlconnector.builder.SqlConnectorBuilder;
import de.dfki.commons.throwing.ThrowingBiConsumer;
import de.dfki.commons.throwing.ThrowingConsumer;
import de.dfki.commons.throwing.ThrowingFunction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlConnectorImpl implements SqlConnector
{
	private static final Logger logger = LoggerFactory.getLogger(SqlConnectorImpl.class);
	
	/**
	 * Upper bound on attempts in waitForConnection; with a one-second sleep after each failure,
	 * giving up takes roughly 1200 seconds, about 20 minutes, plus the time spent trying to
	 * connect.
	 */
	private static final int MAX_RETRIES = 1200;
	
	/**
	 * Connection pool shared by every method here; each query borrows one connection from it and
	 * closing that connection returns it to the pool.
	 */
	private BasicDataSource source;

	public SqlConnectorImpl(SqlConnectorBuilder builder)
	{
		this.source = builder.getSource();
	}
	
	SqlConnectorImpl(BasicDataSource source) 
	{
		this.source = source;
	}
	
	public BasicDataSource getSource() 
	{
		return source;
	}

	@Override
	public Connection getConnection() throws SQLException 
	{
		return source.getConnection();
	}

	@Override
	public SqlConnector withConnection(Connection connection) 
	{
		// Passes both the pool and the given connection to a WithConnectionProxy; this instance is
		// left unchanged.
		return new WithConnectionProxy(source, connection);
	}

	/**
	 * Blocks until the pool can hand out a connection, trying once per second; returns quietly on
	 * success and throws RuntimeException, with the last failure as cause, after MAX_RETRIES
	 * failed attempts or an interrupt during the sleep.
	 */
	public void waitForConnection() 
	{
		Exception exception = null;
		boolean first = true;
		
		int attempts = 0;
		
		while(true) 
		{
			try
			{
				attempts++;
				
				// Cleared on every attempt so a later success does not leave an old failure
				// behind.
				exception = null;
				
				// Borrowing and at once closing a connection proves the database answers without
				// keeping a pooled connection busy.
				getConnection().close();
				
				// only show on connection success and if we previously had to wait
				if(!first) 
				{
					logger.trace("Connection to database established");
				}
				
				return;
			}
			catch (Exception ex)
			{
				exception = ex;
				
				logger.warn("problem connecting to database", ex);
				
				// The info message appears once, on the first failure; every failure still logs a
				// warning with its stack trace.
				if(first) 
				{
					logger.info("Waiting for database to become available");
					first = false;
				}
				
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					break;
				}
				
				// Checked after the sleep, so attempt 1200 also waits one second before giving up.
				if(attempts >= MAX_RETRIES)
				{
					break;
				}
			}
		}
		
		// Both breaks come after a failed attempt, so exception is set whenever this line is
		// reached.
		if(exception != null)
		{
			throw new RuntimeException("Could not establish connection to database. Tried " + attempts + " times", exception);
		}
	}

	@Override
	public <R> R fetchFirstResult(String sqlStatement, ThrowingConsumer<PreparedStatement> setter, ThrowingFunction<ResultSet, R> transformer) throws Exception 
	{
		try
		{
			try(Connection conn = getConnection())
			{
				String statementWithArgs = null;
				
				try
				{
					try(PreparedStatement stmt = conn.prepareStatement(sqlStatement))
					{
						setter.apply(stmt);
						
						// Taken after the setter has bound parameters, so the warning below can
						// show the driver's text of the bound statement; if preparing or binding
						// fails, the raw SQL is logged instead.
						statementWithArgs = stmt.toString();
						
						try(ResultSet rs = stmt.executeQuery())
						{
							if(rs.next())
							{
								return transformer.apply(rs);
							}
							else
							{
								return null;
							}
						}
					}
				}
				catch (Exception e)
				{
					// Only the message is logged; the full cause travels in the rethrown
					// exception.
					logger.warn("Error executing sql statement: {}\nException: {}", (statementWithArgs != null ? statementWithArgs : sqlStatement), e.getMessage());
					
					throw new Exception("Error executing '" + sqlStatement + "': ", e);
				}
			}
		}
		catch(SQLException e)
		{
			// Reached only when getting or closing the connection fails, because statement errors
			// were already rethrown as a plain Exception, which this catch does not match.
			throw new Exception("Connection error to database", e);
		}
	}

	@Override
	public <R> List<R> fetchResults(String sqlStatement, ThrowingConsumer<PreparedStatement> setter, ThrowingFunction<ResultSet, R> transformer) throws Exception 
	{
		try
		{
			try(Connection conn = getConnection())
			{
				String statementWithArgs = null;
				
				try(PreparedStatement stmt = conn.prepareStatement(sqlStatement))
				{
					setter.apply(stmt);
					
					statementWithArgs = stmt.toString();
					
					try(ResultSet rs = stmt.executeQuery())
					{
						List<R> result = new ArrayList<>();
						
						while(rs.next())
						{
							result.add(transformer.apply(rs));
						}
						
						return result;
					}
				}
				catch (Exception e)
				{
					logger.warn("Error executing sql statement: {}\nException: {}", (statementWithArgs != null ? statementWithArgs : sqlStatement), e.getMessage());
					
					throw new Exception("Error executing '" + sqlStatement + "': ", e);
				}
			}
		}
		catch(SQLException e)
		{
			throw new Exception("Connection error to database", e);
		}
	}

	@Override
	public boolean execute(String sqlStatement) throws Exception
	{
		try
		{
			try(Connection conn = getConnection())
			{
				String statementWithArgs = null;
				
				try(PreparedStatement stmt = conn.prepareStatement(sqlStatement))
				{
					statementWithArgs = stmt.toString();
					
					return stmt.execute();
				}
				catch (Exception e)
				{
					logger.warn("Error executing sql statement: {}\nException: {}", (statementWithArgs != null ? statementWithArgs : sqlStatement), e.getMessage());
					
					throw new Exception("Error executing '" + sqlStatement + "': ", e);
				}
			}
		}
		catch(SQLException e)
		{
			throw new Exception("Connection error to database", e);
		}
	}

	@Override
	public int executeUpdate(String sqlStatement) throws Exception
	{
		try
		{
			try(Connection conn = getConnection())
			{
				String statementWithArgs = null;
				
				try(PreparedStatement stmt = conn.prepareStatement(sqlStatement))
				{
					statementWithArgs = stmt.toString();
					
					return stmt.executeUpdate();
				}
				catch (Exception e)
				{
					logger.warn("Error executing sql statement: {}\nException: {}", (statementWithArgs != null ? statementWithArgs : sqlStatement), e.getMessage());
					
					throw new Exception("Error executing '" + sqlStatement + "': ", e);
				}
			}
		}
		catch(SQLException e)
		{
			throw new Exception("Connection error to database", e);
		}
	}

	@Override
	public int executeUpdate(String sqlStatement, ThrowingConsumer<PreparedStatement> setter) throws Exception
	{
		try
		{
			try(Connection conn = getConnection())
			{
				String statementWithArgs = null;
				
				try(PreparedStatement stmt = conn.prepareStatement(sqlStatement))
				{
					setter.apply(stmt);
					
					statementWithArgs = stmt.toString();
					
					return stmt.executeUpdate();
				}
				catch (Exception e)
				{
					logger.warn("Error executing sql statement: {}\nException: {}", (statementWithArgs != null ? statementWithArgs : sqlStatement), e.getMessage());
					
					throw new Exception("Error executing '" + sqlStatement + "': ", e);
				}
			}
		}
		catch(SQLException e)
		{
			throw new Exception("Connection error to database", e);
		}
	}

	@Override
	public int executeUpdate(String sqlStatement, ThrowingConsumer<PreparedStatement> setup, boolean fetchGeneratedKey) throws Exception 
	{
		if(!fetchGeneratedKey)
		{
			return executeUpdate(sqlStatement, setup);
		}
		
		try
		{
			try(Connection conn = getConnection())
			{
				String statementWithArgs = null;
				
				try(PreparedStatement stmt = conn.prepareStatement(sqlStatement, Statement.RETURN_GENERATED_KEYS))
				{
					setup.apply(stmt);
					
					statementWithArgs = stmt.toString();
					
					stmt.executeUpdate();
					
					try(ResultSet generatedKeys = stmt.getGeneratedKeys()) 
					{
						if (generatedKeys.next()) 
						{
			                return generatedKeys.getInt(1);
			            } 
			            else 
			            {
			                return -1;
			            }
					}
				}
				catch (Exception e)
				{
					logger.warn("Error executing sql statement: {}\nException: {}", (statementWithArgs != null ? statementWithArgs : sqlStatement), e.getMessage());
					
					throw new Exception("Error executing '" + sqlStatement + "': ", e);
				}
			}
		}
		catch(SQLException e)
		{
			throw new Exception("Connection error to database", e);
		}
	}

	@Override
	public <K, V> Map<K, V> fillResults(String sqlStatement, ThrowingConsumer<PreparedStatement> setter, ThrowingBiConsumer<ResultSet, Map<K, V>> fillMapFn) throws Exception 
	{
		try
		{
			try(Connection conn = getConnection())
			{
				String statementWithArgs = null;
				
				try(PreparedStatement stmt = conn.prepareStatement(sqlStatement))
				{
					setter.apply(stmt);
					
					statementWithArgs = stmt.toString();
					
					try(ResultSet rs = stmt.executeQuery())
					{
						Map<K,V> result = new HashMap<>();
						
						while(rs.next())
						{
							fillMapFn.apply(rs, result);
						}
						
						return result;
					}
				}
				catch (Exception e)
				{
					logger.warn("Error executing sql statement: {}\nException: {}", (statementWithArgs != null ? statementWithArgs : sqlStatement), e.getMessage());
					
					throw new Exception("Error executing '" + sqlStatement + "': ", e);
				}
			}
		}
		catch(SQLException e)
		{
			throw new Exception("Connection error to database", e);
		}
	}

	@Override
	public void forEach(String sqlStatement, ThrowingConsumer<PreparedStatement> setup, ThrowingConsumer<ResultSet> fn) throws Exception 
	{
		try
		{
			try(Connection conn = getConnection())
			{
				String statementWithArgs = null;
				
				try(PreparedStatement stmt = conn.prepareStatement(sqlStatement))
				{
					setup.apply(stmt);
					
					statementWithArgs = stmt.toString();
					
					try(ResultSet rs = stmt.executeQuery())
					{
						while(rs.next())
						{
							fn.apply(rs);
						}
					}
				}
				catch (Exception e)
				{
					logger.warn("Error executing sql statement: {}\nException: {}", (statementWithArgs != null ? statementWithArgs : sqlStatement), e.getMessage());
					
					throw new Exception("Error executing '" + sqlStatement + "': ", e);
				}
			}
		}
		catch(SQLException e)
		{
			throw new Exception("Connection error to database", e);
		}
	}

	@Override
	public boolean checkExists(String sqlStatement, ThrowingConsumer<PreparedStatement> setup) throws Exception
	{
		try
		{
			try(Connection conn = getConnection())
			{
				String statementWithArgs = null;
				
				try(PreparedStatement stmt = conn.prepareStatement(sqlStatement))
				{
					setup.apply(stmt);
					
					statementWithArgs = stmt.toString();
					
					try(ResultSet rs = stmt.executeQuery())
					{
						if(rs.next())
						{
							return true;
						}
						else
						{
							return false;
						}
					}
				}
				catch (Exception e)
				{
					logger.warn("Error executing sql statement: {}\nException: {}", (statementWithArgs != null ? statementWithArgs : sqlStatement), e.getMessage());
					
					throw new Exception("Error executing '" + sqlStatement + "': ", e);
				}
			}
		}
		catch(SQLException e)
		{
			throw new Exception("Connection error to database", e);
		}
	}

	@Override
	public <T> int[] executeBatch(String sqlStatement, Iterator<T> iterator, ThrowingBiConsumer<PreparedStatement, T> setup) throws Exception 
	{
		// if there's no rows, we don't need to execute anything
		if(!iterator.hasNext())
		{
			return new int[0];
		}
		
		try
		{
			try(Connection conn = getConnection())
			{
				boolean isAutoCommit = conn.getAutoCommit();
				
				// With auto-commit off the whole batch is one transaction; when the original mode
				// was on, switching it back in finally commits the batch under JDBC rules.
				conn.setAutoCommit(false);
				
				String statementWithArgs = null;
				
				try(PreparedStatement stmt = conn.prepareStatement(sqlStatement))
				{
					while(iterator.hasNext())
					{
						setup.apply(stmt, iterator.next());
						stmt.addBatch();
					}
					
					statementWithArgs = stmt.toString();
					
					return stmt.executeBatch();
				}
				catch (Exception e)
				{
					rollbackBatchOfAutoCommitConnection(conn, isAutoCommit, e);
					
					logger.warn("Error executing sql statement: {}\nException: {}", (statementWithArgs != null ? statementWithArgs : sqlStatement), e.getMessage());
					
					throw new Exception("Error executing '" + sqlStatement + "': ", e);
				}
				finally
				{
					// Hands the connection back to the pool in the mode it had when borrowed, on
					// success and failure alike.
					conn.setAutoCommit(isAutoCommit);
				}
			}
		}
		catch(SQLException e)
		{
			throw new Exception("Connection error to database", e);
		}
	}

	@Override
	public <T> int[] executeBatch(String sqlStatement, Iterator<T> iterator, ThrowingBiConsumer<PreparedStatement, T> setup, boolean fetchGeneratedKeys) throws Exception
	{
		// if there's no rows, we don't need to execute anything
		if(!iterator.hasNext())
		{
			return new int[0];
		}
		
		if(!fetchGeneratedKeys)
		{
			return executeBatch(sqlStatement, iterator, setup);
		}
		
		try
		{
			try(Connection conn = getConnection())
			{
				boolean isAutoCommit = conn.getAutoCommit();
				
				conn.setAutoCommit(false);
				
				String statementWithArgs = null;
				
				try(PreparedStatement stmt = conn.prepareStatement(sqlStatement, Statement.RETURN_GENERATED_KEYS))
				{
					while(iterator.hasNext())
					{
						setup.apply(stmt, iterator.next());
						stmt.addBatch();
					}
					
					statementWithArgs = stmt.toString();
					
					stmt.executeBatch();
					
					try(ResultSet generatedKeys = stmt.getGeneratedKeys()) 
					{
						List<Integer> keys = new ArrayList<>();
						
						while(generatedKeys.next())
						{
							keys.add(generatedKeys.getInt(1));
						}
						
						return keys.stream().mapToInt(i -> i).toArray();
					}
				}
				catch (Exception e)
				{
					rollbackBatchOfAutoCommitConnection(conn, isAutoCommit, e);
					
					logger.warn("Error executing sql statement: {}\nException: {}", (statementWithArgs != null ? statementWithArgs : sqlStatement), e.getMessage());
					
					throw new Exception("Error executing '" + sqlStatement + "': ", e);
				}
				finally
				{
					conn.setAutoCommit(isAutoCommit);
				}
			}
		}
		catch(SQLException e)
		{
			throw new Exception("Connection error to database", e);
		}
	}

	/**
	 * A failed batch on a connection that was in auto-commit mode is rolled back, so switching
	 * auto-commit back on does not commit its partial work. A failed rollback is added to e.
	 */
	private static void rollbackBatchOfAutoCommitConnection(Connection conn, boolean isAutoCommit, Exception e)
	{
		if(isAutoCommit)
		{
			try
			{
				conn.rollback();
			}
			catch (SQLException re)
			{
				e.addSuppressed(re);
			}
		}
	}
}
