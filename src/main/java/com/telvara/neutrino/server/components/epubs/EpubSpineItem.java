/*
 * Represents one row of epub_spine_items, which places one epub item, by epub_item_id, at a
 * numbered position (ordering) within an epub. Static helpers delete all spine rows of an epub,
 * fetch one by id, or list an epub's rows sorted by ordering. Each helper binds its parameter by
 * index and closes the statement in a finally block.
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

public class EpubSpineItem extends Record {

	/**
	 * Shared by every instance; each key maps to the identical column name.
	 */
	protected static Map<String, Object> sColumnNames = null;
	
	static {
		sColumnNames = new HashMap<String, Object>();
		
		sColumnNames.put("id", "id");
		sColumnNames.put("epub_id", "epub_id");
		sColumnNames.put("ordering", "ordering");
		sColumnNames.put("epub_item_id", "epub_item_id");
	}
	
	

	public static void deleteByEpubID(Connection inConnection, int inEpubID) throws Exception {
		PreparedStatement statement = null;
		try {
			// Removes all spine rows of the epub; the items they point to in epub_items are left
			// as they are.
			statement = inConnection.prepareStatement("delete from epub_spine_items where epub_id = ?");
			
			int count = 1;
			statement.setObject(count++, inEpubID);
			
			statement.executeUpdate();
		} finally {
			Database.close(statement);
		}
	}

	

	public static EpubSpineItem getByID(Connection inConnection, int inEpubSpineItemID, RecordFactory inRecordFactory) throws Exception {
		// The "epub_spine_item" key is handed to the inherited lookup, and the cast expects an
		// EpubSpineItem back.
		return (EpubSpineItem)getByID(inConnection, inEpubSpineItemID, inRecordFactory, "epub_spine_item");
	}

	

	public static List<Record> getByEpubID(Connection inConnection, int inEpubID, RecordFactory inRecordFactory) throws Exception {
		PreparedStatement statement = null;
		try {
			// Sorting by ordering puts the rows in position order, lowest first.
			statement = inConnection.prepareStatement("select * from epub_spine_items where epub_id = ? order by ordering");
			
			int count = 1;
			statement.setObject(count++, inEpubID);
			
			return Database.getInstance().getMany(statement, inRecordFactory, "epub_spine_item");
		} finally {
			Database.close(statement);
		}
	}

	

	@Override
	public Map<String, Object> getColumnNames() { return sColumnNames; }
	
	
	@Override
	public String getTableName() { return "epub_spine_items"; }


	@Override
	protected void validateForInsert(Connection inConnection) throws Exception {	
			// All three fields are integers and all are checked before an insert.
			validateIntegerProperty("epub_id");
			validateIntegerProperty("ordering");
			validateIntegerProperty("epub_item_id");
		}
		

	@Override
	protected void validateForUpdate(Connection inConnection) throws Exception {
			// Update checks only the row's id.
			validateIntegerProperty("id");
		}
	
	
	}
