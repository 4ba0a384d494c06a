/*
 * Servlet that sends every GET and POST through RouteManager and answers 404 when no route claims
 * the request. The first init call makes this object the shared instance returned by getInstance.
 * It then sets up the database, the configuration, optional routes, the task manager and the web
 * socket server, logging any step's failure without stopping the later steps. getConnection hands
 * controllers a connection from that database, or null when none was opened at startup.
 */
package com.telvara.neutrino.server;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NeutrinoDispatcher extends HttpServlet
{
	public static NeutrinoDispatcher getInstance()
	{
		return sInstance;
	}

	public void doGet(HttpServletRequest inRequest, HttpServletResponse outResponse) throws IOException, ServletException
	{
		outResponse.setContentType("text/plain");
		try
		{
			// route returns false when nothing matches. Anything it throws other than an
			// IOException is wrapped in a ServletException for the container.
			if (!RouteManager.getInstance().route(inRequest, outResponse))
			{
				outResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Throwable inThrowable)
		{
			if (inThrowable instanceof IOException)
			{
				throw (IOException)inThrowable;
			}
			throw new ServletException(inThrowable);
		}
	}

	public void doPost(HttpServletRequest inRequest, HttpServletResponse outResponse) throws IOException, ServletException
	{
		doGet(inRequest, outResponse);
	}

	@Override
	public void init(ServletConfig inConfig) throws ServletException
	{
		super.init(inConfig);
		System.err.println("NeutrinoDispatcher.init()");
		// Only the first init does the setup; a later init on another servlet object logs and
		// leaves the shared instance untouched.
		if (sInstance == null)
		{
			sInstance = this;
			// do this once
			System.err.println("initialising database");
			
			try
			{
				database	= Database.getInstance();
			} catch (Throwable inThrowable)
			{
				inThrowable.printStackTrace(System.err);
			}
			
			// Without a database the configuration is built without a connection; otherwise it is
			// built from one connection that is closed right after.
			if (database == null)
			{
				Configuration.makeInstance();
			}
			else
			{
				// manage the configuration
				Connection	connection	= null;
				try
				{
					connection	= database.getConnection();
					Configuration.makeInstance(connection);
				} catch (Throwable inThrowable)
				{
					inThrowable.printStackTrace(System.err);
				} finally
				{
					Database.close(connection);
				}	
			}

			try
			{
				// see if we have a route configuration
				Class	routesClass	= Class.forName("config.Routes");
				// A missing config.Routes class surfaces as an exception from Class.forName,
				// caught and logged below, so an application may run without one. When the class
				// is present, it must implement IRoutes and have a public no-argument constructor.
				if (routesClass != null)
				{
					IRoutes	routes	= (IRoutes)routesClass.newInstance();
					// let the route configuration register its routes
					routes.addRoutes();
				}
			} catch (Throwable inThrowable)
			{
				// it's ok - config is not required
				System.err.println(inThrowable.toString());
			}

			System.err.println("starting up the task manager");
			TaskManager	taskManager	= null;
			try
			{
				taskManager	= TaskManager.getInstance();
				taskManager.start();
			} catch (Throwable inThrowable)
			{
				inThrowable.printStackTrace(System.err);
			}

			System.err.println("starting up the web socket server");
			try
			{
				NeutrinoWebSocketServer	server	= NeutrinoWebSocketServer.getInstance();
				server.start();
			} catch (Throwable inThrowable)
			{
				inThrowable.printStackTrace(System.err);
			}
		} else
		{
			System.err.println("NeutrinoDispatcher.init() called with extant instance");
		}
	}

	/**
	 * The task manager and the web socket server are stopped in separate try blocks, so a failure
	 * stopping one does not keep the other running.
	 */
	public void destroy()
	{
		System.err.println("NeutrinoDispatcher.destroy()");
		TaskManager	taskManager	= null;
		try
		{
			taskManager	= TaskManager.getInstance();
			taskManager.stop();
		} catch (Throwable inThrowable)
		{
			inThrowable.printStackTrace(System.err);
		}
		try
		{
			NeutrinoWebSocketServer	server	= NeutrinoWebSocketServer.getInstance();
			server.stop();
		} catch (Throwable inThrowable)
		{
			inThrowable.printStackTrace(System.err);
		}
	}

	/**
	 * Null when the database was not available at init; controllers then skip commit, rollback and
	 * close.
	 */
	public Connection	getConnection() throws Exception
	{
		Connection	connection	= null;
		if (database != null)
		{
			connection	= database.getConnection();
		}
		
		return connection;
	}

	private static NeutrinoDispatcher	sInstance	= null;

	private Database	database	= null;
}
