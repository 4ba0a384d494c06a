/*
 * Represents one row of the epubs table as a record whose column map is shared by every instance.
 * getByID narrows the inherited lookup to this type, and adorn turns the stored JSON text into a
 * map under "metadata". The two validate methods check the fields that must be present before an
 * insert or an update.
 */
package com.telvara.neutrino.server.components.epubs;

import com.telvara.neutrino.server.NeutrinoUtilities;
import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.RecordFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class Epub extends Record {

	/**
	 * Static, so all Epub instances return this same map; each key maps to an identical string,
	 * for example "title" to "title".
	 */
	protected static Map<String, Object> sColumnNames = null;
	
	static {
		sColumnNames = new HashMap<String, Object>();
		
		sColumnNames.put("id", "id");
		sColumnNames.put("title", "title");
		sColumnNames.put("language", "language");
		sColumnNames.put("identifier", "identifier");
		sColumnNames.put("metadata_string", "metadata_string");
		sColumnNames.put("create_timestamp", "create_timestamp");
	}
	
	
	

	public static Epub getByID(Connection inConnection, int inEpubID, RecordFactory inRecordFactory) throws Exception {
		// The "epub" key is handed to the inherited lookup, and the cast expects the record it
		// returns to be an Epub.
		return (Epub)getByID(inConnection, inEpubID, inRecordFactory, "epub");
	}

	
	
	
	@Override
	public Map<String, Object> getColumnNames() { return sColumnNames; }
	
	
	@Override
	public String getTableName() { return "epubs"; }
	
	
	@Override
	protected void adorn(ResultSet inResultSet) throws Exception {
		
		// expose the stored JSON metadata as a parsed map
		String metadataString = (String)get("metadata_string");
		// Null or empty text is skipped, so such a record gets no "metadata" entry at all rather
		// than an empty map.
		if ((metadataString != null) && (metadataString.length() > 0)) {
			Map<String, Object> metadata = NeutrinoUtilities.readJSON(metadataString);
			// A null parse result becomes an empty map, so non-empty metadata text always yields a
			// map under "metadata".
			if (metadata == null) metadata = new HashMap<String, Object>();
			put("metadata", metadata);
		}
	}
	
	
	@Override
	protected void validateForInsert(Connection inConnection) throws Exception {	
			validateStringProperty("title");
			validateStringProperty("language");
			validateStringProperty("identifier");
			validateStringProperty("metadata_string");

			// The current time in milliseconds goes in as the second argument, and the value
			// returned is written back under create_timestamp before the insert.
			put("create_timestamp", validateLongProperty("create_timestamp", System.currentTimeMillis()));
		}
		

	@Override
	protected void validateForUpdate(Connection inConnection) throws Exception {
			validateIntegerProperty("id");
		}
	
	
	}
