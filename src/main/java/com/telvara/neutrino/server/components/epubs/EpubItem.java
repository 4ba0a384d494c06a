package com.telvara.neutrino.server.components.epubs;

import com.telvara.neutrino.server.Database;
import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.RecordFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpubItem extends Record {

	/**
	 * Shared by every EpubItem; each key maps to the identical column name.
	 */
	protected static Map<String, Object> sColumnNames = null;
	
	static {
		sColumnNames = new HashMap<String, Object>();
		
		sColumnNames.put("id", "id");
		sColumnNames.put("epub_id", "epub_id");
		sColumnNames.put("href", "href");
		sColumnNames.put("dom_id", "dom_id");
		sColumnNames.put("media_type", "media_type");
		sColumnNames.put("content", "content");
	}
	
	

	public static void deleteByEpubID(Connection inConnection, int inEpubID) throws Exception {
		PreparedStatement statement = null;
		try {
			// Removes every item row of the given epub in one statement; rows in other tables are
			// not touched here.
			statement = inConnection.prepareStatement("delete from epub_items where epub_id = ?");
			
			// count walks the 1-based JDBC parameter indexes, so each later setObject binds the
			// next placeholder.
			int count = 1;
			statement.setObject(count++, inEpubID);
			
			statement.executeUpdate();
		} finally {
			// Inside finally, so the statement is closed whether the update succeeds or throws.
			Database.close(statement);
		}
	}

	

	public static EpubItem getByID(Connection inConnection, int inEpubItemID, RecordFactory inRecordFactory) throws Exception {
		return (EpubItem)getByID(inConnection, inEpubItemID, inRecordFactory, "epub_item");
	}

	

	public static List<Record> getByEpubID(Connection inConnection, int inEpubID, RecordFactory inRecordFactory) throws Exception {
		PreparedStatement statement = null;
		try {
			// Rows come back ordered by the sequence column, and each is built through the factory
			// under the "epub_item" key.
			statement = inConnection.prepareStatement("select * from epub_items where epub_id = ? order by sequence");
			
			int count = 1;
			statement.setObject(count++, inEpubID);
			
			return Database.getInstance().getMany(statement, inRecordFactory, "epub_item");
		} finally {
			Database.close(statement);
		}
	}

	

	public static EpubItem getByEpubIDAndHREF(Connection inConnection, int inEpubID, String inHREF, RecordFactory inRecordFactory) throws Exception {
		PreparedStatement statement = null;
		try {
			// Both conditions must match, so an item with the same href under another epub is
			// never returned.
			statement = inConnection.prepareStatement("select * from epub_items where epub_id = ? and href = ?");
			
			int count = 1;
			statement.setObject(count++, inEpubID);
			statement.setObject(count++, inHREF);
			
			return (EpubItem)Database.getInstance().getOne(statement, inRecordFactory, "epub_item");
		} finally {
			Database.close(statement);
		}
	}

	
	
	

	@Override
	public void adorn(ResultSet inResultSet) throws Exception {
		
		byte[] content = (byte[])get("content");
		if (content != null) {
			
			// application/* content is handed out as text rather than raw bytes
			String mediaType = (String)get("media_type");
			// For example, "application/xhtml+xml" starts with "application", so its bytes are
			// replaced in the record by a String, while "image/png" content stays a byte array.
			if (mediaType.startsWith("application")) {
				
				String contentString = new String(content);
				put("content", contentString);
			}
		}
	}
	
	@Override
	public Map<String, Object> getColumnNames() { return sColumnNames; }
	
	
	@Override
	public String getTableName() { return "epub_items"; }


	@Override
	protected void validateForInsert(Connection inConnection) throws Exception {	
			validateIntegerProperty("epub_id");
			validateStringProperty("href");
			validateStringProperty("dom_id");
			validateStringProperty("media_type");
			// content is checked as a plain object rather than a string, since it is held as
			// bytes.
			validateObjectProperty("content");
		}
		

	@Override
	protected void validateForUpdate(Connection inConnection) throws Exception {
			// Update checks only id, so an update needs the row's id and no other field.
			validateIntegerProperty("id");
		}
	
	
	}
