/*
 * Exposes the soup actions as public methods of a NeutrinoController subclass. Each method
 * forwards unchanged to a SoupActions object built around this same controller, so the actions
 * read this instance's parameters, connection, uploads and response.
 */
package com.telvara.neutrino.server.components.soup;

import com.telvara.neutrino.server.NeutrinoController;

import java.util.List;

public class SoupController extends NeutrinoController
{
	public SoupController()
	{
		super();
		// Passing this gives the helper access to the controller's request state; one helper is
		// created per controller instance.
		soupActions = new SoupActions(this);
	}
	
	public List<Soup> all() throws Exception
	{
		return soupActions.all();
	}
	
	public Object associate() throws Exception
	{
		return soupActions.associate();
	}
	
	public Object associations() throws Exception
	{
		return soupActions.associations();
	}
	
	public Object blob() throws Exception
	{
		return soupActions.blob();
	}
	
	public Object blobs() throws Exception
	{
		return soupActions.blobs();
	}
	
	public Object create() throws Exception
	{
		return soupActions.create();
	}
	
	public Object delete() throws Exception
	{
		return soupActions.delete();
	}
	
	public Object disassociate() throws Exception
	{
		return soupActions.disassociate();
	}
	
	public Object get() throws Exception
	{
		return soupActions.get();
	}
	
	public Object query() throws Exception
	{
		return soupActions.query();
	}
	
	public Object update() throws Exception
	{
		return soupActions.update();
	}
	
	private SoupActions	soupActions = null;

}
