package com.telvara.neutrino.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class is a singleton implementation of a configuration cache.
 */
public class Configuration
{

    /**
     * Returns the singleton instance of Configuration, or null if it has not
     * been made yet.
     *
     * @return     { @link Configuration }        - the Configuration instance
     */
    public static Configuration getInstance()
    {
        // This is null until a makeInstance overload has run.
        return sInstance;
    }


    /**
     * Returns the singleton instance of Configuration using the specified
     * database connection to initialize the cache if necessary.
     *
     * @param      {@link Connection}      inConnection - the database connection to use if the cache needs refreshing
     *
     * @return     { @link Configuration }        - the Configuration instance
     *
     * @throws Exception    - if an error occurs
     */
    public static Configuration makeInstance( Connection inConnection )
        throws Exception
    {
        // Double-checked locking relies on sInstance being volatile. Only the first caller's
        // connection is used; later calls neither reload nor touch the connection.
        if ( sInstance == null )
        {
            synchronized ( sSynchronizer )
            {
                if ( sInstance == null )
                {
                    sInstance = new Configuration( inConnection );
                }
            }
        }

        return sInstance;
    }


    /**
     * Returns the singleton instance of Configuration without initializing the
     * cache.
     *
     * @return     { @link Configuration }        - the Configuration instance
     *
     */
    public static Configuration makeInstance()
    {
        // Whichever makeInstance overload runs first decides whether the cache starts loaded. An
        // instance made here stays empty until cache() is called.
        if ( sInstance == null )
        {
            synchronized ( sSynchronizer )
            {
                if ( sInstance == null )
                {
                    sInstance = new Configuration();
                }
            }
        }

        return sInstance;
    }


    /**
     * Initializes this Configuration instance.
     *
     * @param      {@link Connection}      inConnection - the database connection to use if the cache needs refreshing
     *
     * @throws Exception    - if an error occurs
     */
    private Configuration( Connection inConnection )
        throws Exception
    {
        try
        {
            cache( inConnection );
        }
        catch ( Exception inException )
        {
            System.err.println( "exception caught during cache()" );
            inException.printStackTrace( System.err );
            // The exception is rethrown, so makeInstance(Connection) leaves sInstance null and a
            // later call tries again.
            throw inException;
        }
    }


    /**
     * Initializes this Configuration instance without caching its contents.
     */
    private Configuration()
    {
    }


    /**
     * Caches the contents of the configuration table for future quick access.
     *
     * @param      {@link Connection}      inConnection - the database connection to use for the SELECT statement
     *
     * @throws Exception    - if an error occurs
     */
    public void cache( Connection inConnection )
        throws Exception
    {
        // initialization
        //
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        
        // try to do our work
        //
        try
        {
            // select all configuration rows
            //
            statement = inConnection.prepareStatement( "select * from configuration" );

            // execute and process the result set
            //
            resultSet = statement.executeQuery();
            // The clear happens only after the query has run, so a failing query leaves the
            // previous cache intact. A failure while reading rows leaves it partly filled.
            cache.clear();
            while ( resultSet.next() )
            {
                // each domain contains a list of name/value pairs
                //
                String domain = resultSet.getString( "domain" );
                // Rows are grouped by domain in result order. Duplicate names in a domain become
                // separate entries, and name lookups return the first one.
                List<Map<String, String>> domainList = cache.get( domain );
                if ( domainList == null )
                {
                    domainList = new ArrayList<Map<String, String>>();
                    cache.put( domain, domainList );
                }

                // add a name/value pair
                //
                Map<String, String> domainEntry = new HashMap<String, String>();
                // Each entry carries its own domain, and these four keys match the columns of the
                // INSERT in flush(), which builds rows from the entry alone.
                domainEntry.put( "domain", resultSet.getString( "domain" ) );
                domainEntry.put( "name", resultSet.getString( "name" ) );
                domainEntry.put( "value", resultSet.getString( "value" ) );
                domainEntry.put( "default_value", resultSet.getString( "default_value" ) );
                domainList.add( domainEntry );
            }

        }

        // handle cleanup
        //
        finally
        {
            // The result set is closed before its statement. Both calls accept null if
            // prepareStatement failed.
            Database.close( resultSet );
            Database.close( statement );
        }
    }


    /**
     * Marks the specified domain to be deleted.  Note that delete() applies
     * only to the cached configuration and will not actually delete anything
     * from the persistent configuration data until flush() is called.
     * Also note that delete() can only be used to delete an entire domain.
     *
     * @param      { @link String }        inDomain - the domain to delete
     */
    public void delete( String inDomain )
    {
        synchronized ( sConfigSynchronizer )
        {
            // Removing the domain from the cache while marking it dirty makes flush() delete its
            // rows and insert none.
            cache.remove( inDomain );
            // dirtyDomains is used as a set; the value just repeats the key.
            dirtyDomains.put( inDomain, inDomain );
        }
    }


    /**
     * Flushes all dirty cached configuration domains to the configuration table.
     *
     * @param      {@link Connection}      inConnection - the database connection to use for DELETE and INSERT statements
     *
     * @throws Exception    - if an error occurs
     */
    public void flush( Connection inConnection )
        throws Exception
    {
        // (be single-threaded and) flush configuration to the database
        //
        synchronized ( sConfigSynchronizer )
        {
            // initialization
            //
            PreparedStatement statement = null;
            
            // handle cleanup
            //
            try
            {
                // rewrite each dirty domain
                //
                for ( String domainName : dirtyDomains.keySet() )
                {
                    // delete stashed data for the domain
                    //
                    delete( inConnection, domainName );

                    // add current cached data for the domain to the database
                    // (a deleted domain has no cached data left)
                    //
                    List<Map<String, String>> domain = cache.get( domainName );
                    // A domain removed by delete() gets only its DELETE.
                    if ( domain == null )
                    {
                        continue;
                    }
                    for ( Map<String, String> domainEntry : domain )
                    {
                        // prepare the statement once
                        //
                        if ( statement == null )
                        {
                            // One statement is prepared on first use and batched across all
                            // domains. It stays null when no dirty domain has entries, so nothing
                            // is executed.
                            statement = inConnection.prepareStatement( "insert into configuration (domain, name, value, default_value) values (?, ?, ?, ?)" );
                        }

                        // INSERT
                        //
                        int count = 1;
                        // Parameter order must match the column list in the INSERT text.
                        statement.setString( count++, domainEntry.get( "domain" ) );
                        statement.setString( count++, domainEntry.get( "name" ) );
                        statement.setString( count++, domainEntry.get( "value" ) );
                        statement.setString( count++, domainEntry.get( "default_value" ) );
                        statement.addBatch();
                    }
                }

                // process our batched calls (but only if we made any batched calls)
                //
                if ( statement != null )
                {
                    // Each domain's DELETE runs as soon as it is reached, but all INSERTs run
                    // together here. flush() does not commit; connections from
                    // Database.getConnection() have auto-commit off, so the caller's transaction
                    // decides when both become durable. If any statement throws, dirtyDomains is
                    // not cleared and the same domains are rewritten on the next flush.
                    statement.executeBatch();
                }

                // only a flush that got through leaves the domains clean
                //
                dirtyDomains.clear();
            }

            // handle cleanup
            //
            finally
            {
                Database.close( statement );
            }
        }
        
    }


    /**
     * Returns a fully precomposed representation of the entire cached
     * configuration.
     *
     * @return     { @link Map<String, List<Map<String, String>>> }        - a read-only view of the cache
     *
     */
    public Map<String, List<Map<String, String>>> get()
    {
        // Only the outer map is read-only. The lists and entry maps inside are the cache's own
        // objects, and the view reflects later changes.
        return Collections.unmodifiableMap( cache );
    }


    /**
     * Returns a read-only view of the cached configuration (as a List of Maps)
     * for the specified domain, or NULL if the domain is not found.
     *
     * @param      { @link String }        inDomain - the domain to search on
     *
     * @return     { @link List<Map<String, String>> }      - the Collection (List of Maps) of the specified domain
     *
     */
    public List<Map<String, String>> get( String inDomain )
    {
        List<Map<String, String>> domain = cache.get( inDomain );
        if ( domain != null )
        {
            // Only the list is wrapped; the entry maps in it are still the cache's own.
            domain = Collections.unmodifiableList( domain );
        }
        return domain;
    }


    /**
     * Returns a String containing the value for the specified configuration key
     * in the specified domain, or NULL if no entry is found.
     *
     * @param      { @link String }        inDomain    - the domain to search on
     * @param      { @link String }        inName      - the name (key) to search on
     *
     * @return     { @link String }                    - the value associated with inDomain and inName
     *
     */
    public String get( String inDomain, String inName )
    {
        String value = null;
        List<Map<String, String>> domain = cache.get( inDomain );
        if ( domain != null )
        {
            for ( Map<String, String> entry : domain )
            {
                // The first entry with a matching name wins, so later entries with the same name
                // are never returned.
                if ( entry.get( "name" ).equals( inName ) )
                {
                    value = entry.get( "value" );
                    break;
                }
            }
        }

        return value;
    }


    /**
     * Returns a {@link Properties} object containing the values for the
     * specified domain.
     *
     * @param      { @link String }        inDomain - the domain to search on
     *
     * @return     { @link Properties }        - the defined properties for inDomain
     *
     */
    public Properties getAsProperties( String inDomain )
    {
        Properties properties = new Properties();
        List<Map<String, String>> domain = cache.get( inDomain );
        if ( domain != null )
        {
            for ( Map<String, String> entry : domain )
            {
                // Here a later entry with a duplicate name overwrites an earlier one, unlike
                // get(domain, name), where the first one wins.
                properties.setProperty( entry.get( "name" ), entry.get( "value" ) );
            }
        }

        return properties;
    }


    /**
     * This is a convenience method to spare the caller the details of any
     * interpretation of the value of String { @link get }.
     *
     * @param      { @link String }        inDomain - the domain to search on
     * @param      { @link String }        inName - the name (key) to search on
     *
     * @return     { @link Boolean }        - TRUE if the value for inDomain/inName is "Y", FALSE otherwise
     *
     */
    public Boolean getBoolean( String inDomain, String inName )
    {
        String stringValue = get( inDomain, inName );
        // Only "Y" or "y" gives TRUE. A missing key, "yes" or "true" gives FALSE, and the result
        // is never null.
        return ( stringValue != null && stringValue.equalsIgnoreCase( "Y" ) ? Boolean.TRUE : Boolean.FALSE );
    }


    /**
     * Returns a Set of all the domains in the configuration.
     *
     * @return     { @link Set<String>}      - the Set of domains
     *
     */
    public Set<String> getDomains()
    {
        // This is a live view, so domains added or removed later show through it.
        return Collections.unmodifiableSet( cache.keySet() );
    }


    /**
     * This is a convenience method to spare the caller the details of any
     * interpretation of the value of String { @link get }.
     *
     * @param      { @link String }        inDomain    - the domain to search on
     * @param      { @link String }        inName      - the name (key) to search on
     *
     * @return     { @link Long }                      - the Long value for inName in inDomain, or NULL if missing or not a number
     *
     */
    public Long getLong( String inDomain, String inName )
    {
        Long longValue = null;

        // get the string value
        String stringValue = get( inDomain, inName );
        if ( stringValue != null )
        {
            // try to convert it to the proper type
            //
            try
            {
                // For example, "42" gives 42, while "4.2", " 42" or a value outside the long range
                // gives null.
                longValue = Long.valueOf( stringValue );
            }
            catch ( NumberFormatException inException )
            {
                // do nothing
            }
        }
        return longValue;
    }


    /**
     * Returns a String containing the value for the specified configuration key
     * in the specified domain, throwing an XNeutrinoServer exception if no value
     * is found.
     *
     * @param      { @link String }        inDomain    - the domain to search on
     * @param      { @link String }        inName      - the name (key) to search on
     *
     * @throws      { @link Exception}                 - if no value is found
     * @return      { @link String }                   - the value associated with inDomain and inName
     *
     */
    public String getThrow( String inDomain, String inName )
        throws Exception
    {
        String value = null;
        List<Map<String, String>> domain = cache.get( inDomain );
        if ( domain != null )
        {
            for ( Map<String, String> entry : domain )
            {
                if ( entry.get( "name" ).equals( inName ) )
                {
                    value = entry.get( "value" );
                    break;
                }
            }
        }

        // throw an exception (if the key was not found)
        //
        if ( value == null )
        {
            // A stored null value throws just like a missing key. The detail reads e.g.
            // "mail.host".
            throw new XNeutrinoServer( "configKeyNotFound", inDomain + "." + inName );
        }
        
        return value;
    }
    
    
    /**
     * Puts a single configuration entry for the specified domain into the
     * in-memory cache and marks the domain as dirty.
     *
     * @param      {@link String}      inDomain    - the domain for which the updated name/value pair applies
     * @param      { @link String }        inName      - the name for the configuration entry
     * @param      { @link String }        inValue     - the value for the configuration entry
     * @param      { @link String }        inDefaultValue   - if not NULL, the default_value column for the entry
     *
     * @throws Exception    - if an error occurs
     */
    public void put( String inDomain, String inName, String inValue, String inDefaultValue )
        throws Exception
    {
        // be synchronous
        //
        synchronized ( sConfigSynchronizer )
        {
            System.err.println( "Configuration.put() on " + inDomain + " / " + inName + " = " + inValue );
        
            // look for the domain in the cache, and fix up the cache if necessary
            //
            List<Map<String, String>> domain = cache.get( inDomain );
            if ( domain == null )
            {
                System.err.println( "did not find domain, creating" );
                // A new domain is created only when a default value is given. Otherwise this
                // throws before the cache or dirtyDomains changes.
                if ( inDefaultValue != null && inDefaultValue.length() != 0 )
                {
                    // new domain, so we need to create it from the ground up
                    //
                    domain = new ArrayList<Map<String, String>>();
                    cache.put( inDomain, domain );
                }
                else
                {
                    throw new XNeutrinoServer( "missingParam", "default_value" );
                }
            }

            // now we have a domain to work with, so let's find the right entry
            //
            Map<String, String> found = null;
            for ( Map<String, String> entry : domain )
            {
                // look for the entry with the specified name
                //
                if ( entry.get( "name" ).equals( inName ) )
                {
                    found = entry;
                    break;
                }
            }

            // here, depending on what we found, we will either
            // update the entry or make a new entry.
            //
            if ( found == null )
            {
                System.err.println( "did not find config entry, creating" );
                System.err.println( "default value is " + inDefaultValue );
                // A new entry needs a non-empty default, but updating an existing entry does not.
                if ( inDefaultValue != null && inDefaultValue.length() != 0 )
                {
                    found = new HashMap<String, String>();
                    found.put( "domain", inDomain );
                    found.put( "name", inName );
                    found.put( "value", inValue );
                    found.put( "default_value", inDefaultValue );
                    domain.add( found );
                }
                else
                {
                    throw new XNeutrinoServer( "missingParam", "default_value" );
                }
            }
            else
            {
                System.err.println( "found config entry, updating" );
                found.put( "value", inValue );
                // On update the value is always overwritten, even with null. The stored default
                // changes only when a non-empty default is given.
                if ( inDefaultValue != null && inDefaultValue.length() > 0 )
                {
                    found.put( "default_value", inDefaultValue );
                }
            }

            // mark this domain as dirty
            //
            dirtyDomains.put( inDomain, inDomain );
        }
    }


    /**
     * Deletes all of the configuration options that match the specified domain
     * (and only that domain) from the configuration table.
     *
     * @param      {@link Connection}      inConnection - the database connection to use
     * @param      { @link String }        inDomain - the domain to be deleted
     *
     * @throws Exception    - if an error occurs
     */
    private void delete( Connection inConnection, String inDomain )
        throws Exception
    {
        // initialization
        //
        PreparedStatement statement = null;
        
        // try to do our work
        //
        try
        {
            // delete all name/value pairs with the specified domain
            // 
            statement = inConnection.prepareStatement( "delete from configuration where domain = ?" );

            // DELETE by domain
            //
            int count = 1;
            statement.setString( count++, inDomain );
            // This removes every row of the domain; flush() relies on it before reinserting the
            // cached entries.
            statement.executeUpdate();
        }

        // handle cleanup
        //
        finally
        {
            Database.close( statement );
        }
    }


    /**
     * A synchronizer object for configuration updates
     */
    private static Object sConfigSynchronizer = new Object();
    

    /**
     * A synchronizer object for singleton instance creation
     */
    private static Object sSynchronizer = new Object();
    

    /**
     * The singleton instance of this class
     */
    private static volatile Configuration sInstance = null;

    
    /**
     * A cache of all configuration options for all domains.
     */
    private Map<String, List<Map<String, String>>> cache =
        new HashMap<String, List<Map<String, String>>>();
    
    
    /**
     * A list of the domains that need to be written to the configuration table
     * in the database due to put() or delete() calls that have altered them.
     */
    private Map<String, String> dirtyDomains = new HashMap<String, String>();
    
}
