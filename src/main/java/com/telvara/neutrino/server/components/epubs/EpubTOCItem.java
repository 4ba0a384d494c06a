/*
 * Represents one row of epub_toc_items: a label and href, an optional anchor column and a
 * play_order for an epub, tied to one of its items by epub_item_id. Static helpers delete all such
 * rows of an epub, fetch one by id, or list them sorted by play_order. Each helper binds its
 * parameter by index and closes the statement in a finally block.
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

public class EpubTOCItem extends Record {

	/**
	 * Shared by every instance; each key maps to the identical column name, anchor included.
	 */
	protected static Map<String, Object> sColumnNames = null;
	
	static {
		sColumnNames = new HashMap<String, Object>();
		
		sColumnNames.put("id", "id");
		sColumnNames.put("epub_id", "epub_id");
		sColumnNames.put("epub_item_id", "epub_item_id");
		sColumnNames.put("play_order", "play_order");
		sColumnNames.put("label", "label");
		sColumnNames.put("href", "href");
		sColumnNames.put("anchor", "anchor");
	}
	
	

	public static void deleteByEpubID(Connection inConnection, int inEpubID) throws Exception {
		PreparedStatement statement = null;
		try {
			// Removes every row of the epub in one statement, without touching epub_items.
			statement = inConnection.prepareStatement("delete from epub_toc_items where epub_id = ?");
			
			int count = 1;
			statement.setObject(count++, inEpubID);
			
			statement.executeUpdate();
		} finally {
			Database.close(statement);
		}
	}

	

	public static EpubTOCItem getByID(Connection inConnection, int inEpubTOCItemID, RecordFactory inRecordFactory) throws Exception {
		// The "epub_toc_item" key is handed to the inherited lookup, and the cast expects an
		// EpubTOCItem back.
		return (EpubTOCItem)getByID(inConnection, inEpubTOCItemID, inRecordFactory, "epub_toc_item");
	}

	

	public static List<Record> getByEpubID(Connection inConnection, int inEpubID, RecordFactory inRecordFactory) throws Exception {
		PreparedStatement statement = null;
		try {
			// Sorting by play_order puts the rows in play order, lowest first.
			statement = inConnection.prepareStatement("select * from epub_toc_items where epub_id = ? order by play_order");
			
			int count = 1;
			statement.setObject(count++, inEpubID);
			
			return Database.getInstance().getMany(statement, inRecordFactory, "epub_toc_item");
		} finally {
			Database.close(statement);
		}
	}

	
	
	
	@Override
	public Map<String, Object> getColumnNames() { return sColumnNames; }
	
	
	@Override
	public String getTableName() { return "epub_toc_items"; }


	@Override
	protected void validateForInsert(Connection inConnection) throws Exception {	
			// Five fields are checked before an insert; anchor is not among them.
			validateIntegerProperty("epub_id");
			validateIntegerProperty("play_order");
			validateIntegerProperty("epub_item_id");
			validateStringProperty("label");
			validateStringProperty("href");
		}
		

	@Override
	protected void validateForUpdate(Connection inConnection) throws Exception {
			// Update checks only the row's id.
			validateIntegerProperty("id");
		}
	
	
	}
