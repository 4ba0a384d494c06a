/*
 * Record subclass for the sessions table, with columns id, token, user_id and use_date. Static
 * helpers delete or load sessions by token or by user id on the caller's connection, and Database
 * builds the loaded records through the given RecordFactory under the type "session". Inserts must
 * carry a user_id and a token; the id is assigned by Record.insert after that check.
 */
package com.telvara.neutrino.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

public class Session extends Record
{	
	static public void deleteByToken(Connection inRawConnection, String inToken) throws Exception
	{
		PreparedStatement statement = null;
		try
		{
			statement = inRawConnection.prepareStatement("delete from sessions where token = ?");
			
			int index = 1;
			
			statement.setString(index++, inToken);
			
			statement.executeUpdate();
		}
		finally
		{
			Database.close(statement);
		}		
	}
	
	static public void deleteByUserID(Connection inRawConnection, int inUserID) throws Exception
	{
		PreparedStatement statement = null;
		try
		{
			statement = inRawConnection.prepareStatement("delete from sessions where user_id = ?");
			
			int index = 1;
			
			statement.setInt(index++, inUserID);
			
			statement.executeUpdate();
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	static public Session getByToken(Connection inRawConnection, String inToken, RecordFactory inRecordFactory) throws Exception
	{
		PreparedStatement statement = null;
		try
		{
			statement = inRawConnection.prepareStatement("select * from sessions where token = ?");
            int index = 1;
            statement.setString(index++, inToken);
			// The cast assumes the factory builds a Session for the type "session".
			return (Session)Database.getInstance().getOne(statement, inRecordFactory, "session");		
		}
		finally
		{
			Database.close(statement);
		}
	}

	static public Session getByUserID(Connection inRawConnection, int inUserID, RecordFactory inRecordFactory) throws Exception
	{
		PreparedStatement statement = null;
		try
		{
			// Rows come newest use_date first before Database.getOne builds the result from them.
			statement = inRawConnection.prepareStatement("select * from sessions where user_id = ? order by use_date desc");
            int index = 1;
            statement.setInt(index++, inUserID);
			return (Session)Database.getInstance().getOne(statement, inRecordFactory, "session");
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	@Override
	public Map<String, Object> getColumnNames()
	{
		return sColumnNames;
	}

	@Override
	public String getTableName()
	{
		return "sessions";
	}
	
	@Override
	protected void validateForInsert(Connection inRawConnection) throws Exception
	{
		// The casts mean a user_id held as another Number type, or a token that is not a String,
		// fails with ClassCastException rather than XNeutrinoServer.
		Integer userID = (Integer)get("user_id");
		if (userID == null)
		{
			throw new XNeutrinoServer("missingField", "user_id");
		}
		
		String token = (String)get("token");
		if (token == null)
		{
			throw new XNeutrinoServer("missingField", "token");
		}
	}
	
	public Integer getUserID() throws Exception
	{
		// Accepts any Number under user_id and narrows it to an int; throws XNeutrinoServer when
		// it is absent.
		return validateIntegerProperty("user_id");
	}
	
	/**
	 * The keys are the only fields insert and update will write. Each value must be non-null for
	 * insert to include that column.
	 */
	static Map<String, Object> sColumnNames = null;
	static
	{
		sColumnNames = new HashMap<String, Object>();
		sColumnNames.put("id", "id");
		sColumnNames.put("token", "token");
		sColumnNames.put("user_id", "user_id");
		sColumnNames.put("use_date", "use_date");
	}	
}
