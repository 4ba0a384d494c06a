package com.telvara.neutrino.server;

/**
 * This class provides a controller that allows the current system
 * configuration to be managed.
 */
public class ConfigController
    extends NeutrinoController
{

    /**
     * Initializes this ConfigController instance so that it is ready for use.
     */
    public ConfigController()
    {
        // Java runs the null field initializer below before this constructor body, so this
        // assignment is the value every action method sees. The controller hands itself to
        // ConfigActions while still being constructed.
        configActions = new ConfigActions( this );
    }

    /**
     * Invokes {@link ConfigActions.domains} to return the defined domains.
     *
     * @return     {@link Object}        - the Set of domains
     *
     * @throws Exception    - if an error occurs
     */
    public Object domains()
        throws Exception
    {
        // Each action method passes the ConfigActions result and any exception through unchanged,
        // so return values come straight from ConfigActions.
        return configActions.domains();
    }


    /**
     * Invokes {@link ConfigActions.get} to fetch and return the entire current
     * configuration structure or the entries of a single domain
     *
     * @return     {@link Object}        - the current configuration
     *
     * @throws Exception    - if an error occurs
     */
    public Object get()
        throws Exception
    {
        return configActions.get();
    }


    /**
     * Invokes {@link ConfigActions.refresh} to refresh the Neutrino
     * configuration by updating the cache from the configuration table
     * in the database.
     *
     * @return     {@link Object}        - always null
     *
     * @throws Exception    - if an error occurs
     */
    public Object refresh()
        throws Exception
    {
        return configActions.refresh();
    }


    /**
     * Invokes {@link ConfigActions.set} to set configuration options for the
     * specified domain.
     *
     * @return     { @link Object }        - always null
     *
     * @throws Exception    - if an error occurs
     */
    public Object set()
        throws Exception
    {
        return configActions.set();
    }


    /**
     * {@link ConfigActions} - the ConfigActions instance associated with this
     * controller
     */
    private ConfigActions configActions = null;
    
}
