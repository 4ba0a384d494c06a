package com.telvara.neutrino.server;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is the controller lookup subsystem for the Neutrino framework.
 * <p>
 * It is responsible for connecting a controller key to the controller class
 * (controllers.&lt;Key&gt;Controller) and the method that handle a request.
 */
public class ControllerManager
{

    /**
     * Returns the singleton instance of ControllerManager for the system.
     *
     * @return     { @link ControllerManager }        - the ControllerManager
     *
     */
    public static synchronized ControllerManager getInstance()
    {
        // The method is synchronized, so at most one instance is made even though sInstance is not
        // volatile.
        if ( sInstance == null )
        {
            sInstance = new ControllerManager();
        }

        return sInstance;
    }


    /**
     * Initializes this ControllerManager.
     */
    private ControllerManager()
    {
    }


    /**
     * This method checks to see if there is a controller defined for the
     * specified controller key, and whether that controller supports the
     * specified action.
     *
     * @param      { @link String }        inControllerKey - the key for the controller
     * @param      { @link String }        inAction - the method (action) to be performed
     *
     * @return     { @link boolean }        - TRUE if the action can be performed by the controller
     *
     * @throws Exception    - if an error occurs
     */
    public boolean canProcess( String inControllerKey, String inAction )
        throws Exception
    {
        // initialization
        //
        Method actionMethod = null;

        // try to find the specified controller
        //
        Class<?> controllerClass = getControllerClass( inControllerKey );
        if ( controllerClass != null )
        {
            // now look for the specified action within it
            //
            try
            {
                // Only public methods taking no arguments count as actions. NoSuchMethodException
                // is swallowed and turns into false.
                actionMethod = controllerClass.getMethod( inAction, sEmptyCallingSequence );
            }
            catch ( Exception inException )
            {
                // no meaningful response
                //
            }
        }

        // return our result
        //
        return ( actionMethod != null );
    }


    /**
     * This method makes a new instance of the controller for the specified
     * controller key and has it process the specified action.
     *
     * @param      {@link HttpServletRequest}      inRequest - the underlying HttpServletRequest for the NeutrinoRequest
     * @param      {@link HttpServletResponse}        outResponse - used primarily of REST calls to bypass the normal JSON response mechanism
     * @param      { @link String }        inControllerKey - the key for the controller
     * @param      { @link String }        inAction - the method (action) to be performed
     * @param      {@link Map<String, String>}                  inParameters - a Map of parameters for the process
     * @param      {@link List<Map<String, Object>>}            inUploads - a List of file upload parameters for the process
     *
     * @return     { @link boolean }        - TRUE if the request was processed by a controller or FALSE if it was not
     *
     * @throws Exception    - if an error occurs
     */
    public boolean process( HttpServletRequest          inRequest,
                            HttpServletResponse         outResponse,
                            String                      inControllerKey,
                            String                      inAction,
                            Map<String, String>         inParameters,
                            List<Map<String, Object>>   inUploads )
        throws Exception
    {
        // get the automatically generated name of the Controller to use
        //
        Class controllerClass = getControllerClass( inControllerKey );

        // instance the appropriate controller against which to execute the action
        //
        if ( controllerClass != null )
        {
            // Each request gets a fresh controller. The class needs a public no-argument
            // constructor and must extend NeutrinoController, or the cast fails.
            NeutrinoController controller = (NeutrinoController)controllerClass.newInstance();
            controller.process( inRequest, outResponse, inControllerKey, inAction, inParameters, inUploads );
        }

        // False means only that no controller class could be loaded; errors raised while
        // processing propagate instead.
        return ( controllerClass != null );
    }


    /**
     * This method makes a new instance of the controller for the specified
     * controller key and has it process the specified action for the
     * specified path.
     *
     * @param      { @link String }        inPath      - the URI for the request
     * @param      { @link String }        inControllerKey - the key for the controller
     * @param      { @link String }        inAction    - the action (method) to be executed by the controller
     * @param      { @link Map<String, String> }                  inParameters - a Map of parameters for the process
     *
     * @return     { @link Map<String, Object> }                  - a Map that contains the results of the process, or NULL if no controller was found
     *
     * @throws Exception    - if an error occurs
     */
    public Map<String, Object> process( String inPath, String inControllerKey, String inAction, Map<String, String> inParameters )
        throws Exception
    {
        // initialization
        //
        Map<String, Object> response = null;

        // get the automatically generated name of the Controller to use
        //
        Class controllerClass = getControllerClass( inControllerKey );

        // instance the appropriate controller and execute the action
        //
        if ( controllerClass != null )
        {
            NeutrinoController controller = (NeutrinoController)controllerClass.newInstance();
            response = controller.process( inPath, inControllerKey, inAction, inParameters );
        }

        // Null tells "no controller" apart from a controller's own result.
        return response;
    }


    /**
     * This private method looks up and returns the Class associated with a
     * fully-qualified controller class name derived from inControllerKey.
     *
     * @param      { @link String }        inControllerKey - a controller key, which maps to a class on this system
     *
     * @return     { @link Class }        - the Class for the controller, or NULL if it could not be loaded
     *
     */
    private Class getControllerClass( String inControllerKey )
    {
        // initialization
        //
        Class controllerClass = controllerClasses.get( inControllerKey );

        // get a class only if not previously done
        //
        if ( controllerClass == null )
        {
            // make a fully qualified class name for inControllerKey
            //
            String controllerClassName = "controllers.";
            // For example, key "userProfile" gives "controllers.UserprofileController" and "USER"
            // gives "controllers.UserController". An empty key throws
            // StringIndexOutOfBoundsException here, outside the try below.
            controllerClassName += inControllerKey.substring( 0, 1 ).toUpperCase();
            controllerClassName += inControllerKey.substring( 1 ).toLowerCase();
            controllerClassName += "Controller";

            // make a Class for the fully qualified class name
            //
            try
            {
                // Only classes that load are cached, so an unknown key is looked up and logged
                // again on every request.
                controllerClass = Class.forName( controllerClassName );
                controllerClasses.put( inControllerKey, controllerClass );
            }
            catch ( Throwable inThrowable )
            {
                System.err.println( "could not make class " + controllerClassName );
                inThrowable.printStackTrace( System.err );
            }
        }

        // The cache is keyed by the raw key, so "user" and "User" get separate entries for the
        // same class.
        return controllerClass;
    }


    /**
     * The singleton instance of this class
     */
    private static ControllerManager sInstance = null;

    
    /**
     * An empty Class array used to look up controller action methods.
     */
    private static Class[] sEmptyCallingSequence = new Class[0];

    
    /**
     * A cache of all controller classes loaded on this system.
     * <p>
     * Classes are added to this cache as they are encountered from inbound
     * requests.
     */
    private Map<String, Class> controllerClasses = new ConcurrentHashMap<String, Class>();
    
}
