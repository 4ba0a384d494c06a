package com.telvara.neutrino.server;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * This class is a singleton implementation of a database interface with a
 * number of convenience methods for anticipated requirements in processing
 * requirements.
 */
public class Database
{

    /**
     * Returns the singleton instance of a Database object for this system.
     *
     * @return     { @link Database }  - the singleton Database object
     *
     * @throws      { @link Exception }     - if an error occurs
     */
    public static Database getInstance()
        throws Exception
    {
        // Double-checked locking relies on sInstance being volatile. Whichever of getInstance() or
        // getTestInstance() runs first fixes the instance, and a later call with another type
        // changes nothing.
        if ( sInstance == null )
        {
            synchronized ( sSynchronizer )
            {
                if ( sInstance == null )
                {
                    sInstance = new Database( true );
                }
            }
        }

        return sInstance;
    }


    /**
     * Returns the singleton instance of a Database object for this system,
     * creating it without a data source and with the specified database type
     * if necessary.
     *
     * @param      { @link String }        inType - the database type to use
     *
     * @return     { @link Database }  - the singleton Database object
     *
     * @throws      { @link Exception }     - if an error occurs
     */
    public static Database getTestInstance( String inType )
        throws Exception
    {
        if ( sInstance == null )
        {
            synchronized ( sSynchronizer )
            {
                if ( sInstance == null )
                {
                    sInstance = new Database( false );
                    // A test instance has no data source, so only members that take a
                    // caller-supplied connection or statement can be used with it.
                    sInstance.databaseType = inType;
                }
            }
        }

        return sInstance;
    }


    /**
     * Closes the specified connection in a management-friendly fashion.
     *
     * @param      {@link Connection}      inConnection - the Connection to close
     */
    public static void close( Connection inConnection )
    {
        if ( inConnection != null )
        {
            try
            {
                // Close failures are swallowed so that cleanup in a finally block cannot replace
                // the exception already in flight. A null argument is ignored.
                inConnection.close();
            }
            catch ( SQLException inException )
            {
                // swallowed
            }
        }
    }


    /**
     * Closes the specified PreparedStatement in a management-friendly fashion.
     *
     * @param      { @link PreparedStatement }        inStatement - the PreparedStatement to close
     */
    public static void close( PreparedStatement inStatement )
    {
        if ( inStatement != null )
        {
            try
            {
                inStatement.close();
            }
            catch ( SQLException inException )
            {
                // swallowed
            }
        }
    }


    /**
     * Closes the specified ResultSet in a management-friendly fashion.
     *
     * @param      { @link ResultSet }     inResultSet - the ResultSet to close
     */
    public static void close( ResultSet inResultSet )
    {
        if ( inResultSet != null )
        {
            try
            {
                inResultSet.close();
            }
            catch ( SQLException inException )
            {
                // swallowed
            }
            
        }
    }


    /**
     * Returns a list of Maps that describe all relevant metadata for the
     * fields in the database table whose name is passed as inTableName.
     * Caller note that this method makes certain interpretations on the type of
     * each field that the caller should understand before relying on the results
     * implicitly.
     *
     * @param      {@link Connection}      inConnection - the Connection to use to fetch metadata
     * @param      { @link String }        inTableName - the name of the table for which to get metadata
     *
     * @return     { @link List<Map<String, Object>> }        - a List of Map objects containing metadata for all fields of the table
     *
     * @throws      { @link Exception }     - if an error occurs
     */
    public static List<Map<String, Object>> getMetaData( Connection inConnection, String inTableName ) throws Exception
    {
        // initialization
        //
        PreparedStatement statement =
            inConnection.prepareStatement( "select * from " + inTableName + " where 1 = 0" );
        // The query above returns no rows because of "where 1 = 0"; it runs only to obtain column
        // metadata.
        ResultSet resultSet = null;

        // handle cleanup
        //
        try
        {
            // get a ResultSet instance
            //
            resultSet = statement.executeQuery();

            // get metadata
            //
            ResultSetMetaData metaData = resultSet.getMetaData();
            List<Map<String, Object>> metaList = new ArrayList<Map<String, Object>>();

            // parse and interpret metadata
            //
            for ( int i = 1; i <= metaData.getColumnCount(); i++ )
            {
                // initialization
                //
                Map<String, Object> meta = new HashMap<String, Object>();
                meta.put( "name", metaData.getColumnName( i ) );
                meta.put( "size", metaData.getColumnDisplaySize( i ) );

                // type interpretation section:
                //
                // Note: this is done from the perspective of the display driver in the
                // browser, which has far fewer inherent types than Java.
                //
                String databaseType = metaData.getColumnTypeName( i );
                // Type names are compared as the driver reports them, so only an exact "int"
                // counts as a number. For example, "INTEGER" or "bigint" falls through to the last
                // branch and becomes "integer" or "bigint".
                if ( databaseType.equalsIgnoreCase( "varchar" ) )
                {
                    meta.put( "type", "string" );
                }
                else if ( databaseType.equalsIgnoreCase( "int" ) ||
                     databaseType.equalsIgnoreCase( "decimal" ) || 
                     databaseType.equalsIgnoreCase( "numeric" ) || 
                     databaseType.equalsIgnoreCase( "float" ) || 
                     databaseType.equalsIgnoreCase( "double" ) )
                {
                    meta.put( "type", "number" );
                    // Precision and scale are recorded only for numeric types.
                    meta.put( "precision", metaData.getPrecision( i ) );
                    meta.put( "scale", metaData.getScale( i ) );
                }
                else if ( databaseType.equalsIgnoreCase( "timestamp" ) )
                {
                    // Only timestamp is mapped to "date"; a column the driver reports as "DATE"
                    // also ends up as "date" through the last branch.
                    meta.put( "type", "date" );
                }
                else
                {
                    meta.put( "type", databaseType.toLowerCase() );
                }

                // make it live
                //
                metaList.add( meta );
            }

            // return the fruits of our labor
            //
            return metaList;
        }

        // handle cleanup
        //
        finally
        {
            // Closing the statement also closes its result set under JDBC.
            statement.close();
        }
    }


    /**
     * Initializes this Database instance so that it knows about its data source.
     *
     * @param      { @link boolean }        inSetupDataSource - if TRUE, the system will setup a data source; else do nothing
     *
     * @throws      { @link Exception }     - if an error occurs
     */
    private Database( boolean inSetupDataSource )
        throws Exception
    {
        if ( inSetupDataSource )
        {
            // A test instance skips this step and has no data source.
            setupDataSource();
        }
    }


    /**
     * Returns a Connection for use by the caller, with auto-commit turned off.
     *
     * @return     { @link Connection }        - a Connection for the Database object
     *
     * @throws      { @link Exception }     - if an error occurs
     */
    public Connection getConnection()
        throws Exception
    {
        Connection connection = dataSource.getConnection();
        // Every connection is handed out with auto-commit off, so the caller must commit or roll
        // back and close it.
        connection.setAutoCommit( false );
        return connection;
    }


    /**
     * Executes the specified PreparedStatement and returns its result as an int
     * that corresponds to the value of the first field in the specified result
     * set.
     *
     * @param      { @link PreparedStatement }        inStatement      - the PreparedStatement to process
     *
     * @return     { @link int }        - the result of the PreparedStatement
     *
     * @throws      { @link Exception }     - if an error occurs
     */
    public int getInt( PreparedStatement inStatement ) throws Exception
    {
        // check in parameters, initialize variables
        //
        int result = 0;
        ResultSet resultSet = null;

        // handle cleanup
        //
        try
        {
            // run the query, and focus on the first result
            //
            resultSet = inStatement.executeQuery();
            // No row gives 0, as does SQL NULL, so both look the same as a stored 0. The statement
            // is not closed; the caller owns it.
            if ( resultSet.next() )
            {
                result = resultSet.getInt( 1 );
            }
            
            // return our result
            //
            return result;
        }

        // handle cleanup
        //
        finally
        {
            close( resultSet );
        }
    }


    /**
     * Executes the specified PreparedStatement and returns its result as a long
     * that corresponds to the value of the first field in the specified result
     * set.
     *
     * @param      { @link PreparedStatement }        inStatement      - the PreparedStatement to process
     *
     * @return     { @link long }        - the result of the PreparedStatement
     *
     * @throws      { @link Exception }     - if an error occurs
     */
    public long getLong( PreparedStatement inStatement ) throws Exception
    {
        // check in parameters, initialize variables
        //
        long result = 0;
        ResultSet resultSet = null;

        // handle cleanup
        //
        try
        {
            // run the query, and focus on the first result
            //
            resultSet = inStatement.executeQuery();
            // As in getInt: no row or SQL NULL gives 0, and the caller still owns the statement.
            if ( resultSet.next() )
            {
                result = resultSet.getLong( 1 );
            }
            
            // return our result
            //
            return result;
        }

        // handle cleanup
        //
        finally
        {
            close( resultSet );
        }
    }


    /**
     * Returns a List of Neutrino Record objects from the specified query.  Each
     * Record is adorned from the result set after its columns are filled in.
     *
     * @param      { @link PreparedStatement }        inStatement      - the PreparedStatement to process
     * @param      { @link RecordFactory }      inRecordFactory - the RecordFactory to use to make a new Record
     * @param      { @link String }        inRecordType - a String that specifies the type of record to be created by inRecordFactory
     *
     * @return     { @link List<Record> }       - the corresponding List of Neutrino Record objects
     *
     * @throws      { @link Exception }     - if an error occurs
     */
    public List<Record> getMany( PreparedStatement  inStatement,
                                 RecordFactory      inRecordFactory,
                                 String             inRecordType )
        throws Exception
    {
        // initialization
        //
        List<Record> records = null;
        ResultSet resultSet = null;

        // handle cleanup
        //
        try
        {
            // execute/process a PreparedStatement
            //
            resultSet = inStatement.executeQuery();
            ResultSetMetaData meta = resultSet.getMetaData();
            
            // loop over all values in the ResultSet
            //
            records = new ArrayList<Record>();
            // An empty result gives an empty list, never null.
            while ( resultSet.next() )
            {
                // make a Record, and fill it with the current object
                //
                Record record = inRecordFactory.createRecord( inRecordType );
                for ( int i = 0; i < meta.getColumnCount(); i++ )
                {
                    // JDBC columns are 1-based, hence i + 1. Labels are used rather than names, so
                    // "select id as user_id" stores the value under "user_id".
                    record.put( meta.getColumnLabel( i + 1 ), resultSet.getObject( i + 1 ) );
                }

                // adorn() runs after the columns are filled, with the cursor still on the current
                // row.
                record.adorn( resultSet );
                records.add( record );
            }

            // return our result
            //
            return records;
        }

        // handle cleanup
        //
        finally
        {
            close( resultSet );
        }
    }


    /**
     * Returns the next available record ID value for insertion into a table
     * supporting autoincrement of its ID fields.
     * <p>
     * This method returns a valid integer key for a table when that table
     * is defined as such:
     * <blockquote><pre><code>
     *     create table table_name (
     *         id          ... -- usual field declarations, but not id
     * 
     *       , constraint table_name_p primary key (id)
     *     )
     *
     *     create sequence table_name_s increment by 1 start with 1;
     * </code></pre></blockquote>
     *
     * @param      { @link Connection }        inConnection - the Connection to use for this method
     * @param      { @link String }        inSequenceName - the name of the sequence to poll for the next ID
     *
     * @return     { @link int }        - the next available ID value
     *
     * @throws      { @link Exception }     - if an error occurs
     */
    public int getNextRecordID( Connection inConnection, String inSequenceName ) throws Exception
    {
        // initialization
        //
        int nextRecordID = 0;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        // handle cleanup
        //
        try
        {
            // process depending on our database type
            //
            if ( databaseType.equalsIgnoreCase( "postgresql" ) )
            {
                // run the sequence to get the next ID
                //
                StringBuffer sqlBuffer = new StringBuffer();
                // For "orders_s" the text is "select nextval ('orders_s')". PostgreSQL labels the
                // result column "nextval".
                sqlBuffer.append( "select nextval ('" );
                sqlBuffer.append( inSequenceName );
                sqlBuffer.append( "')" );
                statement = inConnection.prepareStatement( sqlBuffer.toString() );
                resultSet = statement.executeQuery();
                if ( resultSet.next() )
                {
                    nextRecordID = resultSet.getInt( "nextval" );
                }
            }
            else if ( databaseType.equalsIgnoreCase( "oracle" ) )
            {
                // run the sequence to get the next ID
                //
                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append( "select " );
                sqlBuffer.append( inSequenceName );
                // For "orders_s" the text is "select orders_s.nextval from dual".
                sqlBuffer.append( ".nextval from dual" );
                statement = inConnection.prepareStatement( sqlBuffer.toString() );
                resultSet = statement.executeQuery();
                if ( resultSet.next() )
                {
                    nextRecordID = resultSet.getInt( "nextval" );
                }
            }
            else if ( databaseType.equalsIgnoreCase( "sqlserver" ) )
            {
                // insert a hidden record and get its key
                //
                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append( "insert into " );
                sqlBuffer.append( inSequenceName );
                // Here inSequenceName names a table, not a sequence. For "orders_s" the text is
                // "insert into orders_s values (''); select @@identity", and the select returns
                // the identity just generated.
                sqlBuffer.append( " values ('')" );
                sqlBuffer.append( "; select @@identity" );
                statement = inConnection.prepareStatement( sqlBuffer.toString() );
                resultSet = statement.executeQuery();
                if ( resultSet.next() )
                {
                    nextRecordID = resultSet.getInt( 1 );
                    
                    // remove the hidden record we used for the ID
                    //
                    resultSet.close();
                    statement.close();
                    sqlBuffer.setLength( 0 );
                    sqlBuffer.append( "delete from " );
                    sqlBuffer.append( inSequenceName );
                    sqlBuffer.append( " where id = ?" );
                    statement = inConnection.prepareStatement( sqlBuffer.toString() );
                    int count = 1;
                    statement.setInt( count++, nextRecordID );
                    // The row existed only to generate the identity. Deleting it leaves the id
                    // consumed, so it is not handed out again.
                    statement.executeUpdate();
                }            
            }
            else if ( databaseType.equalsIgnoreCase( "mysql" ) )
            {
                StringBuffer sqlBuffer = new StringBuffer();
                sqlBuffer.append( "insert into " );
                sqlBuffer.append( inSequenceName );
                // Here inSequenceName names an auto-increment table; "values ()" inserts a row
                // made of column defaults only.
                sqlBuffer.append( " values ();" );
                statement = inConnection.prepareStatement( sqlBuffer.toString() );
                statement.executeUpdate();

                // get the last inserted ID
                //
                Database.close( statement );
                // last_insert_id() is scoped to the connection, so it must run on the same
                // connection as the insert above.
                statement = inConnection.prepareStatement( "select last_insert_id()" );
                resultSet = statement.executeQuery();
                if ( resultSet.next() )
                {
                    // MySQL labels the column with the expression text itself.
                    nextRecordID = resultSet.getInt( "last_insert_id()" );
                }
            }
            else
            {
                // throw an exception
                //
                throw new SQLException( "unknown database type: " + databaseType );
            }

            // throw an exception if we could not get a new record ID
            //
            if ( nextRecordID == 0 )
            {
                // Zero is treated as failure, whether no row came back or the sequence produced 0,
                // so 0 is never returned as an ID.
                throw new SQLException( databaseType + ": could not get next record ID" );
            }

            return nextRecordID;
        }

        // close open resource
        //
        finally
        {
            Database.close( resultSet );
            Database.close( statement );
        }
    }


    /**
     * Returns a single Neutrino Record from the specified query, or NULL if the
     * query returns no rows.  The Record is adorned from the result set after
     * its columns are filled in.
     *
     * @param      { @link PreparedStatement }        inStatement      - the PreparedStatement to process
     * @param      { @link RecordFactory }      inRecordFactory - the RecordFactory to use to make a new Record
     * @param      { @link String }        inRecordType - a String that specifies the type of record to be created by inRecordFactory
     *
     * @return     { @link Record }       - the corresponding Record object
     *
     * @throws      { @link Exception }     - if an error occurs
     */
    public Record getOne( PreparedStatement inStatement,
                          RecordFactory     inRecordFactory,
                          String            inRecordType )
        throws Exception
    {
        // initialization
        //
        Record record = null;
        ResultSet resultSet = null;

        // handle cleanup
        //
        try
        {
            // execute/process a PreparedStatement
            //
            resultSet = inStatement.executeQuery();
            // Only the first row is read; any further rows are ignored.
            boolean found = resultSet.next();

            // if we've found anything, make a Record to contain what we've found
            //
            if ( found )
            {
                // make a Record, and fill it with the current object
                //
                record = inRecordFactory.createRecord( inRecordType );
                ResultSetMetaData meta = resultSet.getMetaData();
                for ( int i = 0; i < meta.getColumnCount(); i++ )
                {
                    // add the current result set column to the Record via the specified table label
                    //
                    String columnName = meta.getColumnLabel( i + 1 );
                    Object columnData = resultSet.getObject( i + 1 );
                    record.put( columnName, columnData );
                }

                // let the record adorn itself from the result set
                //
                record.adorn( resultSet );
            }

            // return our result
            //
            return record;
        }

        // handle cleanup
        //
        finally
        {
            // Only the result set is closed here; the caller owns the statement.
            close( resultSet );
        }
    }


    /**
     * Sets up the data source required for this Database object.
     * <p>
     * If anyone, any time wants to look this stuff up:
     * <blockquote>
     * When Tomcat starts up, it looks for the following file:/conf/Catalina/localhost/appname.xml
     * If it cannot find it, it looks for the following file:</HTML_HOME>/META-INF/context.xml
     *
     * It looks like it merges the contexts of the two files, with
     * appname.xml taking precedence in the merged context.
     *
     * An easy way to manage your resources is to use a <Context> datasource 
     * block in your application's context.xml, and then just put the username
     * and password in the conf/Catalina/localhost/appname.xml file.
     * </blockquote>
     *
     * Here's the story: 
     * in a J2EE environment (such as Tomcat), a datasource is normally defined
     * in the following standardized fashion:
     * <blockquote>
     *      DataSource ds = (DataSource) envContext.lookup( "java:comp/env/jdbc/mydb" )
     * </blockquote>
     * <p>
     * However, some servers used for testing do not perform this managed
     * lookup function.  In this case, we attempt to do the lookup in a
     * non-risky fashion.
     * <p>
     * And just to boggle minds and make parsing this stuff difficult, here's an
     * alternate-lookup logic block represented as a DBCP entry:
     * <blockquote>
     * <pre><code>
     * BasicDataSource ds = new BasicDataSource();
     * ds.setDriverClassName("oracle.jdbc.driver.OracleDriver");
     * ds.setUrl("jdbc:oracle:thin:username/password@dbhost:1530:dbname");
     * return ds; 
     * </code></pre>
     * </blockquote>
     *
     * @throws      { @link Exception }     - if an error occurs
     */
    private void setupDataSource() throws Exception
    {
        // initialization
        //
        Connection connection = null;

        // handle cleanup
        //
        try
        {
            // allocate an initial context
            //
            Context initialContext = new InitialContext();

            // try getting the defined environment datasource
            //
            dataSource = null;
            try
            {
                // Failures of the standard container lookup are swallowed so the fallback below
                // still gets its turn.
                Context envContext  = (Context)initialContext.lookup( "java:comp/env" );
                dataSource = (DataSource)envContext.lookup( "jdbc/neutrino" );
            }
            catch ( Exception inException )
            {
                // swallowed exceptions
            }

            // if we couldn't find a datasource yet, try a non-standard lookup
            //
            if ( dataSource == null )
            {
                // This fallback is not guarded, so a failed lookup here aborts construction and
                // the singleton stays null.
                dataSource = (DataSource)initialContext.lookup( "jdbc/neutrino" );
            }

            // finally, now that we've got a good data source, get
            // a connection and query its metadata for the product name
            //
            if ( dataSource != null )
            {
                connection = dataSource.getConnection();
                DatabaseMetaData meta = connection.getMetaData();
                // The product name is stored as reported, e.g. "PostgreSQL"; getNextRecordID
                // compares it ignoring case.
                databaseType = meta.getDatabaseProductName();
                if ( databaseType == null || databaseType.length() == 0 )
                {
                    // "unknown" makes getNextRecordID throw "unknown database type".
                    databaseType = "unknown";
                }
            }

        }
        
        // cleanup logic
        //
        finally
        {
            // The connection is opened only to read metadata and is always closed here.
            close( connection );
        }
    }


    /**
     * A synchronizer object for singleton instance creation
     */
    private static Object sSynchronizer = new Object();
    

    /**
     * The singleton instance of this class
     */
    private static volatile Database sInstance = null;

    
    /**
     * The DataSource object for this Database object
     */
    private DataSource dataSource = null;


    /**
     * The type of RDBMS that this system is running (e.g., "Oracle",
     * "PostgreSQL", etc.)
     */
    private String databaseType = null;

}
