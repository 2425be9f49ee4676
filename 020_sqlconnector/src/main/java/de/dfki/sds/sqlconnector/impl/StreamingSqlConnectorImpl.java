/*
 * Stores the SqlConnector passed to its constructor and returns that same instance from
 * getSqlConnector, adding nothing else.
 */
package de.dfki.sds.sqlconnector.impl;

import de.dfki.sds.sqlconnector.SqlConnector;
import de.dfki.sds.sqlconnector.StreamingSqlConnector;

public class StreamingSqlConnectorImpl implements StreamingSqlConnector 
{
	private SqlConnector connector;
	
	public StreamingSqlConnectorImpl(SqlConnector connector) 
	{
		this.connector = connector;
	}

	@Override
	public SqlConnector getSqlConnector() 
	{
		return connector;
	}
}
