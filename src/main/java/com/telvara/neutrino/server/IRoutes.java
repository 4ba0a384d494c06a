package com.telvara.neutrino.server;

/**
 * An interface to be implemented by classes that register routes.
 */
public interface IRoutes
{
	/**
	 * Adds the routes defined by this implementation.
	 */
    void addRoutes();
}
