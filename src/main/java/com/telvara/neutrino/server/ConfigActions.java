package com.telvara.neutrino.server;

/**
 * This class provides a set of common actions for managing the Neutrino
 * configuration.
 */
public class ConfigActions
{

    /**
     * Initializes this ConfigActions instance with the specified NeutrinoController.
     *
     * @param      {@link NeutrinoController}      inController - the NeutrinoController instance
     */
    public ConfigActions( NeutrinoController inController )
    {
        controller = inController;
    }


    /**
     * Returns a Set of Strings specifying the defined domains in the current
     * configuration.
     *
     * @return     { @link Set<String>}      - the Set of domains
     *
     */
    public Object domains()
    {
        return Configuration.getInstance().getDomains();
    }


    /**
     * Returns the entire current configuration, or only the entries of the
     * domain given by the "domain" parameter if it is set.
     *
     * @return     { @link Object }        - the configuration or the domain's entries
     *
     * @throws Exception    - if an error occurs
     */
    public Object get()
        throws Exception
    {
        Object response = null;
        String domain = controller.getParameters().get( "domain" );
        // A missing or empty "domain" returns the whole cache; an unknown domain gives null.
        if ( domain == null || domain.length() == 0 )
        {
            response = Configuration.getInstance().get();
        }
        else
        {
            response = Configuration.getInstance().get( domain );
        }
        return response;
    }


    /**
     * Refreshes the cached configuration by reloading it from the configuration
     * table.
     *
     * @return     { @link Object }        - always returns null
     *
     * @throws Exception    - if an error occurs
     */
    public Object refresh()
        throws Exception
    {
        Configuration config = Configuration.getInstance();
        // cache() clears the cache and refills it from the table, so cached puts that were never
        // flushed are replaced by the stored rows.
        config.cache( controller.getConnection() );
        return null;
    }


    /**
     * Sets one or more configuration options for the specified configuration
     * domain.
     *
     * @return     { @link Object }        - always returns null
     *
     * @throws Exception    - if an error occurs
     */
    public Object set()
        throws Exception
    {
        // get the configuration instance
        //
        Configuration config = Configuration.getInstance();

        // the "config.domain" parameter is required
        //
        String domain = controller.getParameters().get( "config.domain" );
        if ( domain == null || domain.length() == 0 )
        {
            // Nothing is cached or written when the target domain is absent.
            throw new XNeutrinoServer( "missingParameter", "config.domain" );
        }

        // process current keys and update the configuration table
        //
        for ( String name : controller.getParameters().keySet() )
        {
            // skip flagged keys
            //
            if ( name.equals( "config.domain" ) || name.startsWith( "config.ignore" ) )
            {
                // The domain parameter and any key starting with "config.ignore" (e.g.
                // "config.ignoreTimestamp") are never stored as configuration entries.
                continue;
            }
            
            // update the cache
            //
            config.put( domain, name, controller.getParameters().get( name ), null );
        }

        // force update of configuration table
        //
        config.flush( controller.getConnection() );
        // put() is given no default value here, so set() can only update names that already exist
        // in an existing domain. A new name throws before flush(), which leaves the updates made
        // earlier in this loop cached and dirty but not written.
        return null;
    }


    /**
     * {@link NeutrinoController} - the NeutrinoController instance in use.
     */
    private NeutrinoController controller = null;
    
}
