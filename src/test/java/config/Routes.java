package config;

import com.telvara.neutrino.server.IRoutes;
import com.telvara.neutrino.server.RouteManager;

/**
 * An app's route configuration, which NeutrinoDispatcher loads at start.
 */
public class Routes implements IRoutes
{
	/**
	 * Registers one pre-route and one post-route with the shared RouteManager instance.
	 */
	public void addRoutes()
	{
		RouteManager.getInstance().addPreRoute("/find/:_table", "soup", "query");
		RouteManager.getInstance().addPostRoute("/domains", "config", "domains");
	}
}
