/*
 * Serves the soup request actions for one NeutrinoController, which supplies the request parameter
 * map, database connection, uploads and servlet response. Each action reads "_table" and/or "_id",
 * converts numeric parameters with Integer.parseInt, and calls a static Soup method with the
 * controller's connection. It returns a record, list or map for the controller to render, or null.
 * Parameters whose names begin with "_" are control values and are never copied into record
 * fields, query terms or association meta. associate() removes entries from the controller's
 * parameter map, so later readers of that map in the same request no longer see them.
 */
package com.telvara.neutrino.server.components.soup;

import com.telvara.neutrino.server.NeutrinoController;
import com.telvara.neutrino.server.XNeutrinoServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public class SoupActions 
{
	/**
	 * The controller is kept for the life of this object, and every action reads the current
	 * request through it.
	 */
	public SoupActions(NeutrinoController inController)
	{
		controller = inController;
	}
	
	/**
	 * Lists the records of the table named by "_table" exactly as Soup.getAll returns them,
	 * without removing any fields.
	 */
	public List<Soup> all() throws Exception
	{
		String tableName = controller.getParameters().get("_table");
		if(tableName == null || tableName.length() == 0)
		{
			throw new Exception("missing parameter: _table");
		}
		return Soup.getAll(controller.getConnection(), tableName);
	}
	
	public Object associate() throws Exception
	{
		System.err.println("SoupActions.associate()");
		String tableName = controller.getParameters().get("_table");
		if(tableName == null || tableName.length() == 0)
		{
			throw new Exception("missing parameter: _table");
		}
		// "type", "parent_id" and "child_id" are each removed from the shared parameter map right
		// after being read, so the meta loop below does not copy them. parent_id and child_id must
		// be present and numeric, since Integer.parseInt throws NumberFormatException on null or
		// non-digit text.
		String type = controller.getParameters().get("type");
		controller.getParameters().remove("type");
		String parentIDString = controller.getParameters().get("parent_id");
		int parentID = Integer.parseInt(parentIDString);
		controller.getParameters().remove("parent_id");
		String childIDString = controller.getParameters().get("child_id");
		int childID = Integer.parseInt(childIDString);
		controller.getParameters().remove("child_id");
		// Every remaining parameter not starting with "_" becomes meta; for type=tag, parent_id=4,
		// child_id=9, note=x, _table=t the meta map is {note=x}.
		Map<String, String> meta = new HashMap<String, String>();
		Iterator<String> params = controller.getParameters().keySet().iterator();
		while(params.hasNext())
		{
			String key = params.next();
			String value = controller.getParameters().get(key);
			if(key.startsWith("_")) continue;
			meta.put(key, value);
		}
		Map<String, String> association = Soup.createAssociation(controller.getConnection(), tableName, type, parentID, childID, meta);
		// strip the table name out, it's in the URL
		if(association != null) association.remove("tablename");
		return association;
	}
	
	/**
	 * Unlike associate(), this reads type, parent_id and child_id without removing them from the
	 * parameter map. child_id is optional: when it is absent, 0 is passed to Soup.getAssociations,
	 * while parent_id is still required.
	 */
	public Object associations() throws Exception
	{
		System.err.println("SoupActions.associations()");
		String tableName = controller.getParameters().get("_table");
		if(tableName == null || tableName.length() == 0)
		{
			throw new Exception("missing parameter: _table");
		}
		String type = controller.getParameters().get("type");
		String parentIDString = controller.getParameters().get("parent_id");
		int parentID = Integer.parseInt(parentIDString);
		String childIDString = controller.getParameters().get("child_id");
		int childID = 0;
		if(childIDString != null) childID = Integer.parseInt(childIDString);
		List<Map<String, String>> associationList = Soup.getAssociations(controller.getConnection(), tableName, type, parentID, childID);
		// Each map is edited in place, so the same list object that Soup.getAssociations returned
		// is handed back.
		Iterator<Map<String, String>> associations = associationList.iterator();
		// strip the table name and meta id out
		while(associations.hasNext())
		{
			Map<String, String> association = associations.next();
			association.remove("tablename");
			association.remove("meta_id");
		}
		return associationList;
	}
	
	/**
	 * Streams the blob identified by "_id" straight into the servlet response, and no "_table" is
	 * read. setRenderResponse(false) comes before the copy so the controller does not render the
	 * null return value over the bytes already written. When Soup.copyBlob reports false, the
	 * client gets a 404 instead.
	 */
	public Object blob() throws Exception
	{
		System.err.println("SoupActions.blob()");
		String idString = controller.getParameters().get("_id");
		if(idString == null || idString.length() == 0) throw new XNeutrinoServer("missing parameter", "_id");
		int blobID = Integer.parseInt(idString);
		
		// blobs don't return JSON, but a copy of the blob
		controller.setRenderResponse(false);
		if(!Soup.copyBlob(controller.getConnection(), blobID, controller.getResponse()))
		{
			controller.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		
		return null;
	}
	
	/**
	 * Returns whatever Soup.getBlobs yields for the integer "_id". A missing or empty "_id" raises
	 * XNeutrinoServer before parsing, and no "_table" is read.
	 */
	public Object blobs() throws Exception
	{
		System.err.println("SoupActions.blobs()");
		String idString = controller.getParameters().get("_id");
		if(idString == null || idString.length() == 0) throw new XNeutrinoServer("missing parameter", "_id");
		int id = Integer.parseInt(idString);
		return Soup.getBlobs(controller.getConnection(), id);
	}
	
	public Object create() throws Exception
	{
		System.err.println("SoupActions.create()");
		String tableName = controller.getParameters().get("_table");
		if(tableName == null || tableName.length() == 0)
		{
			throw new Exception("missing parameter: _table");
		}
		// Non-underscore parameters become the new record's fields, so _table=notes&title=a gives
		// {title=a}.
		Map<String, String> soupMap = new HashMap<String, String>();
		Iterator<String> params = controller.getParameters().keySet().iterator();
		while(params.hasNext())
		{
			String key = params.next();
			String value = controller.getParameters().get(key);
			if(key.startsWith("_")) continue;
			soupMap.put(key, value);
		}
		Soup soup = Soup.create(controller.getConnection(), tableName, soupMap);
		
		// Uploads are stored only after the record exists, because each blob needs the new
		// record's id, read back from the "id" field of the returned soup. If Soup.create returns
		// null, the uploads are not saved.
		if(soup != null && controller.getUploads().size() > 0)
		{
			int soupID = Integer.parseInt(soup.get("id"));
			Iterator<Map<String, Object>> uploadMaps = controller.getUploads().iterator();
			while(uploadMaps.hasNext())
			{
				Map<String, Object> uploadMap = uploadMaps.next();
				Soup.createBlob(controller.getConnection(), soupID, uploadMap);
			}
		}
		
		return soup;
	}
	
	public Object delete() throws Exception
	{
		System.err.println("SoupActions.delete()");
		
		// validate parameters
		String tableName = controller.getParameters().get("_table");
		if(tableName == null || tableName.length() == 0)
		{
			throw new XNeutrinoServer("missing parameter", "_table");
		}
		String idString = controller.getParameters().get("_id");
		if(idString == null || idString.length() == 0) throw new XNeutrinoServer("missing parameter", "_id");
		int id = Integer.parseInt(idString);
		
		Soup.deleteByID(controller.getConnection(), tableName, id);
		
		// The response echoes the deleted id as a string, e.g. {"id":"12"}.
		Map<String, String> response = new HashMap<String, String>();
		response.put("id", Integer.toString(id));
		return response;
	}
	
	/**
	 * Both parent_id and child_id are parsed unconditionally, so both must be numeric. The action
	 * returns null, giving the caller no body data.
	 */
	public Object disassociate() throws Exception
	{
		System.err.println("SoupActions.disassociate()");
		String tableName = controller.getParameters().get("_table");
		if(tableName == null || tableName.length() == 0)
		{
			throw new Exception("missing parameter: _table");
		}
		String type = controller.getParameters().get("type");
		String parentIDString = controller.getParameters().get("parent_id");
		int parentID = Integer.parseInt(parentIDString);
		String childIDString = controller.getParameters().get("child_id");
		int childID = Integer.parseInt(childIDString);
		Soup.deleteAssociations(controller.getConnection(), tableName, type, parentID, childID);
		return null;
	}
	
	public Object get() throws Exception
	{
		System.err.println("SoupActions.get()");
		
		// validate parameters
		String tableName = controller.getParameters().get("_table");
		if(tableName == null || tableName.length() == 0)
		{
			throw new XNeutrinoServer("missing parameter", "_table");
		}
		String idString = controller.getParameters().get("_id");
		if(idString == null || idString.length() == 0) throw new XNeutrinoServer("missing parameter", "_id");
		int id = Integer.parseInt(idString);
		
		// Soup.getByID may return null when no record has this id, and that null is returned as
		// is.
		Soup soup = Soup.getByID(controller.getConnection(), tableName, id);
		// strip the table name out, it's in the URL
		if(soup != null) soup.remove("tablename");
		return soup;
	}
	
	/**
	 * Performs a merge: the existing record is loaded first, so fields absent from the request
	 * keep their stored values, and sent non-underscore parameters overwrite or add fields. For a
	 * stored {title=a, colour=red} and a request with colour=blue, the rewritten record is
	 * {title=a, colour=blue} under the same id. When no record exists, nothing is written and null
	 * is returned.
	 */
	public Object update() throws Exception
	{
		System.err.println("SoupActions.update()");
		
		// validate parameters
		String tableName = controller.getParameters().get("_table");
		if(tableName == null || tableName.length() == 0)
		{
			throw new XNeutrinoServer("missing parameter", "_table");
		}
		String idString = controller.getParameters().get("_id");
		if(idString == null || idString.length() == 0) throw new XNeutrinoServer("missing parameter", "_id");
		int id = Integer.parseInt(idString);
		
		Soup soup = Soup.getByID(controller.getConnection(), tableName, id);
		if(soup != null)
		{
			Iterator<String> params = controller.getParameters().keySet().iterator();
			while(params.hasNext())
			{
				String key = params.next();
				String value = controller.getParameters().get(key);
				if(key.startsWith("_")) continue;
				soup.put(key, value);
			}
			
			// now delete the old record and create this new one in its place with
			// the same ID
			Soup.deleteByID(controller.getConnection(), tableName, id);
			Soup.createWithID(controller.getConnection(), tableName, id, soup);
		}
		return soup;
	}
	
	public Object query() throws Exception
	{
		System.err.println("SoupActions.query()");
		String tableName = controller.getParameters().get("_table");
		if(tableName == null || tableName.length() == 0)
		{
			throw new XNeutrinoServer("missing parameter", "_table");
		}
		// Builds one QueryTerm per non-underscore parameter; with only control parameters the list
		// is empty. How the terms combine is decided inside Soup.query.
		List<QueryTerm> query = new ArrayList<QueryTerm>();
		Iterator<String> params = controller.getParameters().keySet().iterator();
		while(params.hasNext())
		{
			String key = params.next();
			String value = controller.getParameters().get(key);
			if(key.startsWith("_")) continue;
			query.add(new QueryTerm(key, value));
		}
		List<Soup> soupList = Soup.query(controller.getConnection(), tableName, query);
		Iterator<Soup> soups = soupList.iterator();
		while(soups.hasNext())
		{
			Soup soup = soups.next();
			// strip the table name out, it's in the URL
			soup.remove("tablename");
		}
		return soupList;
	}
	
	private NeutrinoController 	controller = null;

}
