/*
 * Stores items as attribute rows in one "soup" table: each row holds an item id, its table name,
 * one column name, the string value and a numeric copy used for ordering comparisons. A Soup is
 * the column-to-string map rebuilt from those rows, with "id" added. Associations link a parent id
 * to a child id under a table name and type, optionally with a meta item kept as soup under a
 * table named by the type. Blobs are file contents tied to an item by soup_id. A query runs each
 * term separately, counts per id how many terms matched, then reloads the ids that matched every
 * term and collates their rows into Soups. The caller owns the connection; each method closes the
 * statements and result sets it opens.
 */
package com.telvara.neutrino.server.components.soup;

import com.telvara.neutrino.server.Database;
import com.telvara.neutrino.server.NeutrinoUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial") // TODO: serial this
public class Soup extends HashMap<String, String> // TODO: should soup entries be a typed column in the database? (may need gobs of mapping)
{
    /**
     * Looks up one blob row by id and, if its data stream is not null, sets the content type, an
     * attachment file name and the content length on the response, then streams the data. Returns
     * false when there is no such row or the data is null, so the caller can answer with a
     * not-found response.
     */
    public static boolean copyBlob(Connection inConnection, int inBlobID, HttpServletResponse outResponse) throws Exception
    {
        boolean found = false;
        PreparedStatement statement = null;
        
        try
        {
            statement = inConnection.prepareStatement("select * from blobs where id = ?");
            
            int count = 1;
            // The counter gives each bound value the next JDBC parameter index, starting at 1.
            statement.setInt(count++, inBlobID);

            ResultSet resultSet = null;
            
            try
            {
                resultSet = statement.executeQuery();
                
                if (resultSet.next())
                {
                    int size = resultSet.getInt("size");
                    String contentType = resultSet.getString("content_type");
                    String name = resultSet.getString("name");
                    InputStream blobStream = resultSet.getBinaryStream("data");
    
                    if (blobStream != null)
                    {
                        try
                        {
                            if (contentType != null)
                                outResponse.setContentType(contentType);
                            
                            if (name != null)
                                outResponse.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
                         
                            // The size column was filled from the file length when the blob was
                            // stored.
                            outResponse.setContentLength(size);
                            
                            // Set before copying, because the response headers are already written
                            // at this point.
                            found = true;
                            
                            NeutrinoUtilities.copyBinaryStream(blobStream, outResponse.getOutputStream());
                        }
                        finally
                        {
                            NeutrinoUtilities.close(blobStream);
                        }
                    }
                }
            }
            finally
            {
                Database.close(resultSet);
            }
        }
        finally
        {
            Database.close(statement);
        }
        
        return found;
    }
    
    /**
     * Draws a new id from the "soup_seq" sequence and stores the item under it.
     */
    public static Soup create(Connection inConnection, String inTableName, Map<String, String> inSoup) throws Exception
    {
        int soupID = Database.getInstance().getNextRecordID(inConnection, "soup_seq");
        return createWithID(inConnection, inTableName, soupID, inSoup);
    }
    
    /**
     * Inserts an association row and returns it as a map. When inMeta has entries, they are first
     * stored as a soup item in the table named by inType, and its id goes into meta_id. Meta
     * entries are put after the base fields, so a meta key such as "type" replaces the base value.
     * Unlike the maps from getAssociations, the returned map has no "meta_id" key.
     */
    public static Map<String, String> createAssociation(Connection inConnection, String inTableName, String inType, int inParentID, int inChildID, Map<String, String> inMeta) throws Exception
    {        
        PreparedStatement statement = null;
        
        try
        {
            Soup meta = null;
            
            // If every meta value is null, create returns null through getByID, and the plain
            // insert without meta_id is used.
            if ((inMeta != null) && (inMeta.size() > 0))
                meta = create(inConnection, inType, inMeta);
            
            String sql = null;
            
            if (meta == null)
                sql = "insert into associations (tablename, type, parent_id, child_id) values (?, ?, ?, ?)";
            else
                sql = "insert into associations (tablename, type, parent_id, child_id, meta_id) values (?, ?, ?, ?, ?)";
            
            
            statement = inConnection.prepareStatement(sql);

            int count = 1;
            statement.setString(count++, inTableName);
            statement.setString(count++, inType);
            statement.setInt(count++, inParentID);
            statement.setInt(count++, inChildID);

            if (meta != null)
                statement.setInt(count++, Integer.parseInt(meta.get("id")));

            statement.executeUpdate();
            
            Map<String, String> association = new HashMap<String, String>();
            
            association.put("tablename", inTableName);            
            association.put("type", inType);
            association.put("parent_id", Integer.toString(inParentID));
            association.put("child_id", Integer.toString(inChildID));
            
            if (meta != null)
            {
                Iterator<String> metaKeys = inMeta.keySet().iterator();
                
                while (metaKeys.hasNext())
                {
                    String metaKey = metaKeys.next();
                    association.put(metaKey, inMeta.get(metaKey));
                }
            }
            
            return association;
        }    
        finally
        {
            Database.close(statement);
        }
    }

    /**
     * Stores a file as a blob of one item. inBlob must hold "name" and "content_type" as strings
     * and "file" as a File. The returned map describes the blob without its data and uses the key
     * "contenttype".
     */
    public static Object createBlob(Connection inConnection, int inSoupID, Map<String, Object> inBlob) throws Exception
    {
        String name = (String)inBlob.get("name");
        String contentType = (String)inBlob.get("content_type");
        
        File file = (File)inBlob.get("file");
        int size = (int)file.length();
        int blobID = Database.getInstance().getNextRecordID(inConnection, "blobs_seq");
        // Opened before the try; the finally block closes it along with the statement, even when
        // the insert fails.
        FileInputStream fis = new FileInputStream(file);
        
        PreparedStatement statement = null;
        
        try
        {    
            String sql = "insert into blobs (id, soup_id, name, content_type, data, size) values (?, ?, ?, ?, ?, ?)";
    
            statement = inConnection.prepareStatement(sql);
            
            int count = 1;
            statement.setInt(count++, blobID);
            statement.setInt(count++, inSoupID);
            statement.setString(count++, name);
            statement.setString(count++, contentType);
            statement.setBinaryStream(count++, fis);
            statement.setInt(count++, size);

            statement.executeUpdate();
            
            Map<String, String> blob = new HashMap<String, String>();
            blob.put("id", Integer.toString(blobID));
            blob.put("soup_id", Integer.toString(inSoupID));
            blob.put("name", name);
            blob.put("contenttype", contentType);
            blob.put("size", Integer.toString(size));
            
            return blob;
        }
        finally
        {
            Database.close(statement);            
            NeutrinoUtilities.close(fis);
        }
    }
    
    /**
     * Writes one soup row per entry whose name is non-empty and whose value is non-null, then
     * rereads the item, which gives null if no row was written.
     */
    public static Soup createWithID(Connection inConnection, String inTableName, int inSoupID, Map<String, String> inSoup) throws Exception
    {
        Iterator<String> columnNames = inSoup.keySet().iterator();
        
        PreparedStatement statement = null;
        
        try
        {
            while (columnNames.hasNext())
            {
                String columnName = columnNames.next();
                
                if ((columnName != null) && (columnName.length() > 0))
                {
                    String stringValue = inSoup.get(columnName);
                    
                    if (stringValue != null)
                    {
                        double numberValue = 0;
                        
                        try
                        {
                            // Values that do not parse keep 0: "42" is stored with numbervalue
                            // 42.0, and "abc" with 0.
                            numberValue = Double.parseDouble(stringValue);
                        }
                        catch (Exception inException)
                        {
                        }
    
                        String sql = "insert into soup (id, tablename, columnname, stringvalue, numbervalue) values (?, ?, ?, ?, ?)";
        
                        // Closes the statement of the previous column before preparing the next,
                        // so at most one is open at a time.
                        Database.close(statement);
                        statement = inConnection.prepareStatement(sql);
                        
                        int count = 1;
                        statement.setInt(count++, inSoupID);
                        statement.setString(count++, inTableName);
                        statement.setString(count++, columnName);
                        statement.setString(count++, stringValue);
                        statement.setDouble(count++, numberValue);
        
                        statement.executeUpdate();
                    }
                }
            }
            
            return getByID(inConnection, inTableName, inSoupID);
        }		
        finally
        {
            Database.close(statement);
        }
    }

    /**
     * Removes associations matching the same filters as prepareAssociationsStatement. Each meta
     * item is deleted first, from the table named by the association's type, so no meta item is
     * left without its association.
     */
    public static void deleteAssociations(Connection inConnection, String inTableName, String inType, int inParentID, int inChildID) throws Exception
    {
        // Before we delete associations, delete their child meta soup items to clean up orphans.
        
        List<Map<String, String>> associationList = getAssociations(inConnection, inTableName, inType, inParentID, inChildID);
        Iterator<Map<String, String>> associations = associationList.iterator();
        
        while (associations.hasNext())
        {
            Map<String, String> association = associations.next();
            
            String metaIDString = association.get("meta_id");
            
            // getAssociations reports "0" when meta_id is zero or SQL NULL, since getInt returns 0
            // for NULL; that means there is no meta item.
            if ((metaIDString != null) && !metaIDString.equals("0"))
                deleteByID(inConnection, association.get("type"), Integer.parseInt(metaIDString));
        }
        
        // Now delete the associations
        
        PreparedStatement statement = null;
        
        try
        {
            statement = prepareAssociationsStatement(inConnection, "delete", inTableName, inType, inParentID, inChildID);
            statement.executeUpdate();
        }		
        finally
        {
            Database.close(statement);
        }
    }

    // the associations of a table, where a null type and a zero id match any
    private static PreparedStatement prepareAssociationsStatement(Connection inConnection, String inStatement, String inTableName, String inType, int inParentID, int inChildID) throws Exception
    {
        // inStatement is the leading SQL verb, "delete" or "select *", and is joined into the text
        // as it is.
        StringBuffer sqlBuffer = new StringBuffer(inStatement + " from associations where tablename = ?");

        if (inType != null)
            sqlBuffer.append(" and type = ?");

        if (inParentID != 0)
            sqlBuffer.append(" and parent_id = ?");

        if (inChildID != 0)
            sqlBuffer.append(" and child_id = ?");

        // Parameters are bound in the same order as the clauses were appended. Example: type null,
        // parent 5, child 0 gives "... where tablename = ? and parent_id = ?" bound to the table
        // name and 5. The caller must close the returned statement.
        PreparedStatement statement = inConnection.prepareStatement(sqlBuffer.toString());

        int count = 1;

        statement.setString(count++, inTableName);

        if (inType != null)
            statement.setString(count++, inType);

        if (inParentID != 0)
            statement.setInt(count++, inParentID);

        if (inChildID != 0)
            statement.setInt(count++, inChildID);

        return statement;
    }

    public static void deleteBlobs(Connection inConnection, int inSoupID) throws Exception
    {
        PreparedStatement statement = null;
        
        try
        {
            statement = inConnection.prepareStatement("delete from blobs where soup_id = ?");
            
            int count = 1;
            statement.setInt(count++, inSoupID);
            
            statement.executeUpdate();
        }
        finally
        {
            Database.close(statement);
        }
    }
    
    
    /**
     * Deletes every column row of the item, then its associations as parent and as child of any
     * type, then its blobs. Meta items of those associations are removed through
     * deleteAssociations, which calls back here for each one.
     */
    public static void deleteByID(Connection inConnection, String inTableName, int inSoupID) throws Exception
    {
        PreparedStatement statement = null;
        
        try
        {
            statement = inConnection.prepareStatement("delete from soup where tablename = ? and id = ?");
            
            int count = 1;
            statement.setString(count++, inTableName);
            statement.setInt(count++, inSoupID);
            
            statement.executeUpdate();
            
            deleteAssociations(inConnection, inTableName, null, inSoupID, 0);
            deleteAssociations(inConnection, inTableName, null, 0, inSoupID);
            deleteBlobs(inConnection, inSoupID);
        }
        finally
        {
            Database.close(statement);
        }
    }

    public static List<Soup> getAll(Connection inConnection, String inTableName) throws Exception
    {
        PreparedStatement statement = null;
        
        try
        {
            String sql = null;
            
            // A null or empty table name returns the items of every table.
            if ((inTableName == null) || (inTableName.length() == 0))
            {
                // Ordering by id within each table keeps the rows of one item next to each other,
                // which combineQuery needs to group them.
                sql = "select * from soup order by tablename, id, columnname";
                statement = inConnection.prepareStatement(sql);
            }
            else
            {
                sql = "select * from soup where tablename = ? order by id, columnname";
                statement = inConnection.prepareStatement(sql);
                
                int count = 1;
                statement.setString(count++, inTableName);
            }
         
            return combineQuery(statement);
        }
        finally
        {
            Database.close(statement);
        }
    }
    
    /**
     * Returns each matching association as a map with its table name, type, parent, child and meta
     * ids. If the row has a meta item, that item's columns, including its "id", are merged in
     * afterwards and can replace those fields.
     */
    public static List<Map<String, String>> getAssociations(Connection inConnection, String inTableName, String inType, int inParentID, int inChildID) throws Exception
    {
        List<Map<String, String>> associations = new ArrayList<Map<String, String>>();
        PreparedStatement statement = null;
        
        try
        {
            statement = prepareAssociationsStatement(inConnection, "select *", inTableName, inType, inParentID, inChildID);
            
            ResultSet resultSet = null;
            
            try
            {
                resultSet = statement.executeQuery();
                
                while (resultSet.next())
                {
                    Map<String, String> association = new HashMap<String, String>();
                    
                    String type = resultSet.getString("type");
                    
                    // Copied from the argument rather than read from the row; the where clause
                    // makes them equal.
                    association.put("tablename", inTableName);
                    association.put("type", type);
                    association.put("parent_id", Integer.toString(resultSet.getInt("parent_id")));
                    association.put("child_id", Integer.toString(resultSet.getInt("child_id")));
                    association.put("meta_id", Integer.toString(resultSet.getInt("meta_id")));
                    
                    int metaID = resultSet.getInt("meta_id");
                    
                    if (metaID != 0)
                    {
                        // The meta item is stored in the table named by the association's type, as
                        // createAssociation does.
                        Soup meta = getByID(inConnection, type, metaID);
                        
                        if (meta != null)
                        {
                            Iterator<String> metaKeys = meta.keySet().iterator();
                            
                            while (metaKeys.hasNext())
                            {
                                String metaKey = metaKeys.next();
                                association.put(metaKey, meta.get(metaKey));
                            }
                        }                        
                    }
                    
                    associations.add(association);
                }        
                
                return associations;        
            }
            finally
            {
                Database.close(resultSet);
            }
        }
        finally
        {
            Database.close(statement);
        }
    }
    
    /**
     * Lists only the id, item id and name of each blob; the data is read through copyBlob.
     */
    public static List<Map<String, String>> getBlobs(Connection inConnection, int inSoupID) throws Exception
    {
        List<Map<String, String>> blobs = new ArrayList<Map<String, String>>();
        PreparedStatement statement = null;
        
        try
        {
            statement = inConnection.prepareStatement("select id, soup_id, name from blobs where soup_id = ?");
            
            int count = 1;
            statement.setInt(count++, inSoupID);
            
            ResultSet resultSet = null;
            
            try
            {
                resultSet = statement.executeQuery();
                
                while (resultSet.next())
                {
                    Map<String, String> blob = new HashMap<String, String>();
                    
                    blob.put("id", Integer.toString(resultSet.getInt("id")));
                    blob.put("soup_id", Integer.toString(resultSet.getInt("soup_id")));
                    blob.put("name", resultSet.getString("name"));
                    
                    blobs.add(blob);
                }        
                
                return blobs;        
            }
            finally
            {
                Database.close(resultSet);
            }
        }
        finally
        {
            Database.close(statement);
        }
    }
    
    /**
     * Loads all column rows of one item into a Soup, or returns null when the item has no rows.
     */
    public static Soup getByID(Connection inConnection, String inTableName, int inSoupID) throws Exception
    {
        Soup soup = null;
        PreparedStatement statement = null;
        
        try
        {
            statement = inConnection.prepareStatement("select * from soup where tablename = ? and id = ?");
            
            int count = 1;
            statement.setString(count++, inTableName);
            statement.setInt(count++, inSoupID);
            
            ResultSet resultSet = null;
            
            try
            {
                resultSet = statement.executeQuery();
                
                while (resultSet.next())
                {
                    if (soup == null)
                        soup = new Soup();
                    
                    String columnName = resultSet.getString("columnname");
                    String stringValue = resultSet.getString("stringvalue");
                    
                    soup.put(columnName, stringValue);
                }        
                
                if (soup != null)
                    soup.put("id", Integer.toString(inSoupID));
                return soup;        
            }
            finally
            {
                Database.close(resultSet);
            }
        }
        finally
        {
            Database.close(statement);
        }
    }
    
    /**
     * Returns the items of a table that match every term, with terms combined as AND. Example:
     * terms age>=18 and name=Bob give a count map {3=2, 7=1}; only item 3 matched both, so only
     * its rows are loaded.
     */
    public static List<Soup> query(Connection inConnection, String inTableName, List<QueryTerm> inQuery) throws Exception
    {
        // with no query terms, every item of the table matches
        if (inQuery.size() == 0)
            return getAll(inConnection, inTableName);
        
        List<Soup> soups = new ArrayList<Soup>();
        
        // Gather a map of IDs of items that match our query and the number of
        //  query terms matched. IDs that don't have a value for every term
        //  will be ignored in the final query.
        
        Map<Integer, Integer> matchMap = new HashMap<Integer, Integer>();
        
        PreparedStatement statement = null;
        
        Iterator<QueryTerm> queryTerms = inQuery.iterator();
        
        while (queryTerms.hasNext())
        {
            QueryTerm queryTerm = queryTerms.next();
            processQueryTerm(inConnection, inTableName, queryTerm, matchMap);
        }
        
        try
        {    
            // Now look for all items in the map that matched every query term
            
            StringBuffer sqlBuffer = new StringBuffer("select * from soup");
            boolean hadWhere = false;
            
            Iterator<Integer> ids = matchMap.keySet().iterator();
            
            while (ids.hasNext())
            {
                Integer id = ids.next();
                Integer matchingQueryTerms = matchMap.get(id);
                
                // The Integer is unboxed here, so the counts compare by value.
                if (matchingQueryTerms == inQuery.size())
                {    
                    if (hadWhere)
                        sqlBuffer.append(" or id = ?");
                    else
                    {
                        hadWhere = true;
                        sqlBuffer.append(" where id = ?");
                    }
                }
            }
            
            // Ordering by id keeps each item's rows together for combineQuery.
            sqlBuffer.append(" order by id");
            
            // When no id matched every term, no query runs and the empty list is returned.
            if (hadWhere || (inQuery.size() == 0))
            {
                String sql = sqlBuffer.toString();
                System.err.println(sql);
                statement = inConnection.prepareStatement(sql);
                
                int count = 1;
                
                // The key set is iterated again with the map unchanged, so the ids come in the
                // same order as the placeholders were appended.
                ids = matchMap.keySet().iterator();
                
                while (ids.hasNext())
                {
                    Integer id = ids.next();
                    Integer matchingQueryTerms = matchMap.get(id);
                    
                    if (matchingQueryTerms == inQuery.size())
                        statement.setInt(count++, id);
                }
                
                soups = combineQuery(statement);
            }
            
            return soups;
        }
        finally
        {
            Database.close(statement);
        }
    }
    
    /**
     * Runs the statement and gathers consecutive rows with the same id into one Soup, starting a
     * new Soup whenever the id changes. Rows must therefore be ordered by id: rows (3, age), (3,
     * name), (7, age) give two items, but an unordered result would split an item. The caller
     * closes the statement.
     */
    private static List<Soup> combineQuery(PreparedStatement inStatement) throws Exception
    {
        List<Soup> soups = new ArrayList<Soup>();            
        ResultSet resultSet = null;
        
        try
        {
            resultSet = inStatement.executeQuery();
            
            Soup soup = null;
            // -1 marks that no item has been started yet, so the first row opens a new Soup.
            int currentSoupID = -1;
            
            while (resultSet.next())
            {
                int soupID = resultSet.getInt("id");
                
                // Collate these columns into a single soup
                if (soupID != currentSoupID)
                {    
                    soup = new Soup();
                    soup.put("id", Integer.toString(soupID));
                    soups.add(soup);
                    currentSoupID = soupID;
                }
                
                String columnName = resultSet.getString("columnname");
                String stringValue = resultSet.getString("stringvalue");
                
                soup.put(columnName, stringValue);
            }
        }
        finally
        {
            Database.close(resultSet);
        }
        
        return soups;
    }

    /**
     * Runs one term against the table and adds one to the count in ioMatchMap for each id
     * returned. Example: column "age", operator "<=" and value "30" gives "select id from soup
     * where tablename = ? and (columnname = ? and numberValue <= ?)". The operator is placed in
     * the SQL text, while the table, column and value are bound as parameters.
     */
    private static void processQueryTerm(Connection inConnection, String inTableName, QueryTerm inQueryTerm, Map<Integer, Integer> ioMatchMap) throws Exception
    {
        PreparedStatement statement = null;
        
        try
        {
            String compareColumn = null;
            
            // Equality tests compare strings, ordering tests compare numbers
            if ((inQueryTerm.operation == "=") || (inQueryTerm.operation == "<>"))
                compareColumn = "stringvalue";
            else
                compareColumn = "numberValue";
                
            StringBuffer sqlBuffer = new StringBuffer("select id from soup where tablename = ? and (columnname = ? and " + compareColumn + " " + inQueryTerm.operation + " ?)");
            String sql = sqlBuffer.toString(); 
            System.err.println(sql);
            statement = inConnection.prepareStatement(sql);
            int count = 1;
            
            statement.setString(count++, inTableName);
            statement.setString(count++, inQueryTerm.column);
            // The value is always bound as a string, even when it is compared with the numeric
            // column.
            statement.setString(count++, inQueryTerm.value);
            
            ResultSet resultSet = null;
            
            try
            {
                resultSet = statement.executeQuery();
                
                while (resultSet.next())
                {
                    // Boxing the id lets it serve as the map key; equal Integer keys match by
                    // value.
                    Integer soupID = resultSet.getInt("id");
                    Integer matchingQueryTerms = ioMatchMap.get(soupID);
                    
                    // Count one more matching term for this item
                    
                    if (matchingQueryTerms == null)
                        matchingQueryTerms = 1;
                    else
                        matchingQueryTerms++;
                    
                    ioMatchMap.put(soupID, matchingQueryTerms);
                }
            }
            finally
            {
                Database.close(resultSet);
            }
        }
        finally
        {    
            Database.close(statement);
        }
    }
}
