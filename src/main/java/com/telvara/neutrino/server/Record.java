/*
 * Maps one table row onto a HashMap keyed by column name and builds its SQL at run time.
 * Subclasses supply the table name and a column map. Insert and update use that map to pick which
 * entries become columns, so other keys can be stored on the record without being saved. Static
 * lookups create a throwaway record from a RecordFactory only to learn the table name, then pass
 * the statement to Database to turn rows into records of that type. Each method prepares one
 * statement on the caller's connection and closes it in a finally block, leaving the connection
 * open.
 */
package com.telvara.neutrino.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Column values live directly as map entries, so put/get on the record are the field setters and
 * getters. The key "id" is treated specially by insert, update, delete and getID.
 */
public abstract class Record extends HashMap<String, Object>
{
	public static void deleteByID(Connection inRawConnection, String inTableName, int inID) throws Exception
	{
		PreparedStatement statement = null;
		try
		{
			// Needs no record instance, so no subclass hooks or id checks run; a missing row
			// simply deletes nothing.
			statement = inRawConnection.prepareStatement("delete from " + inTableName + " where id = ?");
			int index = 1;			
			statement.setObject(index++, inID);
            
			statement.executeUpdate();
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	public static List<Record> getAll(Connection inRawConnection, RecordFactory inRecordFactory, String inType) throws Exception
	{
		PreparedStatement statement = null;
		try
		{
			// The sample record is built only to ask for its table name; its contents are never
			// used.
			Record sample = inRecordFactory.createRecord(inType);

			statement = inRawConnection.prepareStatement("select * from " + sample.getTableName());
			
			Database database = Database.getInstance();
			
			// The statement is closed in finally right after getMany returns, so every row has to
			// be consumed inside that call.
			return database.getMany(statement, inRecordFactory, inType);
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	public static List<Record> getAll(Connection inRawConnection, RecordFactory inRecordFactory, String inType, String inOrderBy) throws Exception
	{
		PreparedStatement statement = null;
		try
		{
			Record sample = inRecordFactory.createRecord(inType);
			
			// inOrderBy is appended as raw SQL text after "order by", for example "use_date desc".
			statement = inRawConnection.prepareStatement("select * from " + sample.getTableName() + " order by " + inOrderBy);
			
			Database database = Database.getInstance();
			
			return database.getMany(statement, inRecordFactory, inType);
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	public static Record getByID(Connection inRawConnection, int inID, RecordFactory inRecordFactory, String inType) throws Exception
	{
		PreparedStatement statement = null;
		try
		{
			Record sample = inRecordFactory.createRecord(inType);
			statement = inRawConnection.prepareStatement("select * from " + sample.getTableName() + " where id = ?");
			int index = 1;
			statement.setInt(index++, inID);
			Database database = Database.getInstance();
			return database.getOne(statement, inRecordFactory, inType);
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	public Record()
	{}
	
	/**
	 * NOTE: Column names are used as keys in HashMap arguments in the library for running queries
	 */
	abstract public Map<String, Object> getColumnNames();

	/**
	 * Used both in the SQL text and, by insert, as the prefix of the id sequence name.
	 */
	abstract public String getTableName();
	
	/**
	 * Override in your child class to sanitise (clean up) your data
	 */
	public void sanitise()
	{}
	
	/**
	 * Override this in your child class to adorn a record with additional stuff
	 * which you do not want saved in the database fields
	 *  
	 * @param inResultSet
	 */
	protected void adorn(ResultSet inResultSet) throws Exception
	{}
	
	/**
	 * Hook run first in insert, before an id is fetched or any SQL is built; throwing here aborts
	 * the insert with nothing written.
	 */
	protected void validateForInsert(Connection inRawConnection) throws Exception
	{}

	/**
	 * Hook run first in update, before the column list is built; throwing aborts the update.
	 */
	protected void validateForUpdate(Connection inRawConnection) throws Exception
	{}
	
	public void delete(Connection inRawConnection) throws Exception
	{
		// Throws XNeutrinoServer when "id" is absent or not a Number, so no delete runs for an
		// unsaved record.
		validateIntegerProperty("id");
		
		PreparedStatement statement = null;

		try
		{
			statement = inRawConnection.prepareStatement("delete from " + getTableName() + " where id = ?");
			int index = 1;			
			statement.setObject(index++, get("id"));
            
			statement.executeUpdate();
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	public void insert(Connection inRawConnection) throws Exception
	{
		validateForInsert(inRawConnection);
		
		PreparedStatement statement = null;

		try
		{
		    Database database = Database.getInstance();
			// The id name is the table name plus "_id_seq", for example sessions_id_seq for
			// Session. Any "id" already present is overwritten by this new value.
			int id = database.getNextRecordID(inRawConnection, getTableName() + "_id_seq");
			put("id", id);
			
			List<String> columns = new ArrayList<String>();
			// Only keys that have a non-null entry in getColumnNames are kept, so adorned or
			// helper keys are left out of the insert.
			for (String fieldName : keySet())
			{
				if (validateColumnName(fieldName))
				{
					columns.add(fieldName);
				}
			}
			
			StringBuffer sqlBuffer = new StringBuffer();
			sqlBuffer.append("insert into " + getTableName());
			sqlBuffer.append(" (");
			
			// The same list drives the column names, the placeholders and the bindings below,
			// which keeps position i of each aligned. Example: columns [token, user_id, id] give
			// "insert into sessions (token, user_id, id) values (?, ?, ?)".
			for (int i = 0; i < columns.size(); i++)
			{
				String column = columns.get(i);
				
				if (i > 0)
				{
					sqlBuffer.append(", ");
				}
				sqlBuffer.append(column);
			}
			
			sqlBuffer.append(") values (");
			
			for (int i = 0; i < columns.size(); i++)
			{
				if (i > 0)
				{
					sqlBuffer.append(", ");
				}
				sqlBuffer.append("?");
			}
			sqlBuffer.append(")");
			
			statement = inRawConnection.prepareStatement(sqlBuffer.toString());
			
			for (int i = 0; i < columns.size(); i++)
			{
				statement.setObject(i + 1, get(columns.get(i)));
			}
			statement.executeUpdate();			
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	public void update(Connection inRawConnection) throws Exception
	{
	    validateForUpdate(inRawConnection);
		
		PreparedStatement statement = null;
		try
		{
			// Unlike insert, membership here is by key alone, so a column mapped to a null value
			// in getColumnNames is still updated.
			Set<String> allColumns = getColumnNames().keySet();
			List<String> columns = new ArrayList<String>();
			for (String column : allColumns)
			{
				if (containsKey(column))
				{
					columns.add(column);
				}
			}

			// A record holding none of the known columns makes no SQL call and returns quietly.
			if (columns.size() == 0)
			{
				System.err.println("no columns present to update, early return");
				return;
			}
			
			StringBuffer sqlBuffer = new StringBuffer();
			sqlBuffer.append("update " + getTableName());
			sqlBuffer.append(" set ");
			
			boolean first = true;
			for (String column : columns)
			{
				// id is kept out of the SET list because it is only used as the WHERE key.
				if (column.equalsIgnoreCase("id"))
				{
					continue;
				}
				
				if (first)
				{
					first = false;
					
				}
				else
				{
					sqlBuffer.append(", ");
				}
				
				sqlBuffer.append(column);
				sqlBuffer.append(" = ?");
			}

			// first is still true when id was the only column present, so a statement with an
			// empty SET list is never prepared.
			if (first)
			{
				System.err.println("no columns but id present to update, early return");
				return;
			}

			sqlBuffer.append(" where id = ?");
			
			statement = inRawConnection.prepareStatement(sqlBuffer.toString());
			int index = 1;
			// Binds in the same order and with the same id skip as the SET loop. Example: columns
			// [token, id] give "update sessions set token = ? where id = ?", with token at 1 and
			// id at 2.
			for (String column : columns)
			{
				if (column.equalsIgnoreCase("id"))
				{
					continue;
				}
				statement.setObject(index++, get(column));
			}

			statement.setObject(index++, get("id"));
            
			statement.executeUpdate();
		}
		finally
		{
			Database.close(statement);
		}
	}
	
	/**
	 * Returns null unless "id" is stored as an Integer, so an id held as a Long reads as null
	 * here.
	 */
	public Integer getID()
	{
		Integer id = null;
		Object idObject = get("id");
		if ((idObject != null) && (idObject instanceof Integer))
		{
			id = (Integer)idObject;
		}
		return id;
	}
	
	protected final boolean validateColumnName(String inColumnName)
	{
		return (getColumnNames().get(inColumnName) != null);
	}
	
	/**
	 * Any failure of the strict variant, including a missing key or a non-numeric value, yields
	 * inDefault.
	 */
	protected Double validateDoubleProperty(String inPropertyName, Double inDefault)
	{
		try
		{
			return validateDoubleProperty(inPropertyName);
		}
		catch (Exception inException)
		{
			return inDefault;
		}
	}	
	
	protected Double validateDoubleProperty(String inPropertyName) throws Exception
	{
		Double value = null;
		
		Object objectValue = get(inPropertyName);
		
		// Any Number subclass is accepted and converted; a numeric String such as "5" is not
		// parsed and counts as missing.
		if ((objectValue != null) && (objectValue instanceof Number))
		{
			Number number = (Number)objectValue;
			value = number.doubleValue();
		}
	
		if (value == null)
		{
			throw new XNeutrinoServer("missingProperty", inPropertyName); 
		}
		return value;
	}

	protected Integer validateIntegerProperty(String inPropertyName, Integer inDefault)
	{
		try
		{
			return validateIntegerProperty(inPropertyName);
		}
		catch (Exception inException)
		{
			return inDefault;
		}
	}	
	
	protected Integer validateIntegerProperty(String inPropertyName) throws Exception
	{
		Integer intValue = null;
		
		Object objectValue = get(inPropertyName);
		
		if ((objectValue != null) && (objectValue instanceof Number))
		{
			Number number = (Number)objectValue;
			// Narrowing uses Number.intValue, so a Double 2.7 becomes 2 and a Long beyond the int
			// range wraps.
			intValue = number.intValue();
		}
	
		if (intValue == null)
		{
			throw new XNeutrinoServer("missingProperty", inPropertyName); 
		}
		return intValue;
	}

	protected Long validateLongProperty(String inPropertyName, Long inDefault)
	{
		try
		{
			return validateLongProperty(inPropertyName);
		}
		catch (Exception inException)
		{
			return inDefault;
		}
	}	
	
	protected Long validateLongProperty(String inPropertyName) throws Exception
	{
		Long value = null;
		
		Object objectValue = get(inPropertyName);
		
		if ((objectValue != null) && (objectValue instanceof Number))
		{
			Number number = (Number)objectValue;
			// Integer, Double and other Number values are widened or truncated through longValue.
			value = number.longValue();
		}
	
		if (value == null)
		{
			throw new XNeutrinoServer("missingProperty", inPropertyName); 
		}
		return value;
	}
	
	/**
	 * Unlike the typed variants, any non-null value of any type passes.
	 */
	protected Object validateObjectProperty(String inPropertyName) throws Exception
	{
		Object objectValue = get(inPropertyName);
		if (objectValue == null)
		{
			throw new XNeutrinoServer("missingProperty", inPropertyName); 
		}		
		return objectValue;
	}

	protected String validateStringProperty(String inPropertyName, String inDefault)
	{
		try
		{
			return validateStringProperty(inPropertyName);
		}
		catch (Exception inException)
		{
			return inDefault;
		}
	}
	
	protected String validateStringProperty(String inPropertyName) throws Exception
	{
		String stringValue = null;
		
		Object objectValue = get(inPropertyName);
		// Only a real String is returned; a number stored under the key throws as missing rather
		// than being converted.
		if ((objectValue != null) && (objectValue instanceof String))
		{
			stringValue = (String)objectValue;
		}
		
		if (stringValue == null)
		{
			throw new XNeutrinoServer("missingProperty", inPropertyName); 
		}
		return stringValue;
	}
}
