/*
 * Represents one row of epub_item_dependencies, linking an epub item to an href of a given type at
 * a position given by ordering. Static helpers delete or list all dependencies of one item; the
 * list comes back sorted by ordering. Each helper binds its single parameter and closes the
 * statement in a finally block.
 */
package com.telvara.neutrino.server.components.epubs;

import com.telvara.neutrino.server.Database;
import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.RecordFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpubItemDependency extends Record {

	/**
	 * Shared by every instance; each key maps to the identical column name.
	 */
	protected static Map<String, Object> sColumnNames = null;
	
	static {
		sColumnNames = new HashMap<String, Object>();
		
		sColumnNames.put("id", "id");
		sColumnNames.put("epub_item_id", "epub_item_id");
		sColumnNames.put("ordering", "ordering");
		sColumnNames.put("href", "href");
		sColumnNames.put("type", "type");
	}
	
	

	public static void deleteByEpubItemID(Connection inConnection, int inEpubItemID) throws Exception {
		PreparedStatement statement = null;
		try {
			// Deletes every dependency of the given item at once; the item row itself stays in
			// epub_items.
			statement = inConnection.prepareStatement("delete from epub_item_dependencies where epub_item_id = ?");
			
			int count = 1;
			statement.setObject(count++, inEpubItemID);
			
			statement.executeUpdate();
		} finally {
			Database.close(statement);
		}
	}

	

	public static List<Record> getByEpubItemID(Connection inConnection, int inEpubItemID, RecordFactory inRecordFactory) throws Exception {
		PreparedStatement statement = null;
		try {
			// Sorting by ordering returns the dependencies in their stored positions, lowest
			// first.
			statement = inConnection.prepareStatement("select * from epub_item_dependencies where epub_item_id = ? order by ordering");
			
			int count = 1;
			statement.setObject(count++, inEpubItemID);
			
			// Each row is built through the factory under the "epub_item_dependency" key.
			return Database.getInstance().getMany(statement, inRecordFactory, "epub_item_dependency");
		} finally {
			Database.close(statement);
		}
	}

	
	
	
	@Override
	public Map<String, Object> getColumnNames() { return sColumnNames; }
	
	
	@Override
	public String getTableName() { return "epub_item_dependencies"; }


	@Override
	protected void validateForInsert(Connection inConnection) throws Exception {	
			// All four fields, two integers and two strings, are checked before an insert; id is
			// not among them.
			validateIntegerProperty("epub_item_id");
			validateIntegerProperty("ordering");
			validateStringProperty("href");
			validateStringProperty("type");
		}
		

	@Override
	protected void validateForUpdate(Connection inConnection) throws Exception {
			// Update checks only the row's id.
			validateIntegerProperty("id");
		}
	
	
	}
