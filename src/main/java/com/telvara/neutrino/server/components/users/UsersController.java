/*
 * Exposes the user actions as request handlers, each delegating to one UserActions built with this
 * controller, so actions read this controller's parameters, session and database connection and
 * return the result unchanged.
 */
package com.telvara.neutrino.server.components.users;

import com.telvara.neutrino.server.NeutrinoControllerPremium;

public class UsersController extends NeutrinoControllerPremium
{
	public UsersController()
	{
		userActions = new UserActions(this);
	}

	public Object confirm() throws Exception { return userActions.confirm(); }

	public Object create() throws Exception
	{
		return userActions.create();
	}

	public Object login() throws Exception
	{
		return userActions.login();
	}
	
	public Object logout() throws Exception
	{
		return userActions.logout();
	}

	public Object session() throws Exception { return userActions.session(); }

	public Object update() throws Exception
	{
		return userActions.update();
	}

	private UserActions userActions = null;
}
