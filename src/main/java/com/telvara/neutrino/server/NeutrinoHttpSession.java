/*
 * Wraps a container session, forwarding each HttpSession call to it. A static table maps session
 * ids to wrappers, so calls carrying only a session_token can find their session without a servlet
 * request. Each wrapper also stores itself as an attribute of the session it wraps, so the
 * container's unbinding callback removes the table entry when the session ends or the attribute is
 * replaced.
 */
package com.telvara.neutrino.server;

import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class NeutrinoHttpSession implements HttpSession, HttpSessionBindingListener
{
	public static NeutrinoHttpSession    get(String inSessionID)
	{
		return sSessionTable.get(inSessionID);
	}

	public    NeutrinoHttpSession(HttpSession inSession)
	{
		delegate    = inSession;
		// A second wrapper for the same id replaces the first in the table, and the setAttribute
		// below then unbinds the older one.
		sSessionTable.put(inSession.getId(), this);
		// bound to its session, so that the container's end of the session, by timeout too, drops it from the table
		inSession.setAttribute(NeutrinoHttpSession.class.getName(), this);
	}

	// HttpSessionBindingListener methods
	@Override
	public void valueBound(HttpSessionBindingEvent inEvent)
	{
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent inEvent)
	{
		// The two-argument remove drops the entry only if it still maps to this wrapper, so
		// unbinding a replaced wrapper leaves its successor registered.
		sSessionTable.remove(getId(), this);
	}

	// HttpSession methods
	@Override
	public long getCreationTime()
	{
		return delegate.getCreationTime();
	}

	@Override
	public String getId()
	{
	        return delegate.getId();
	}

	@Override
	public long getLastAccessedTime()
	{
		return delegate.getLastAccessedTime();
	}

	@Override
	public ServletContext getServletContext()
	{
		return delegate.getServletContext();
	}

	@Override
	public void setMaxInactiveInterval(int inInterval)
	{
		delegate.setMaxInactiveInterval(inInterval);
	}

	@Override
	public int getMaxInactiveInterval()
	{
		return delegate.getMaxInactiveInterval();
	}

	@Override
	public HttpSessionContext getSessionContext()
	{
		return delegate.getSessionContext();
	}

	@Override
	public Object getAttribute(String inKey)
	{
		return delegate.getAttribute(inKey);
	}

	public Object getValue(String inKey)
	{
		return getAttribute(inKey);
	}

	@Override
	public Enumeration getAttributeNames()
	{
		return delegate.getAttributeNames();
	}

	public String[] getValueNames()
	{
        System.err.println("NeutrinoHttpSession.getValueNames() returning null!");
		return null;
	}

	@Override
	public void setAttribute(String inKey, Object inValue)
	{
		delegate.setAttribute(inKey, inValue);
	}

	public void putValue(String inKey, Object inValue)
	{
		setAttribute(inKey, inValue);
	}

	@Override
	public void removeAttribute(String inKey)
	{
		delegate.removeAttribute(inKey);
	}

	public void removeValue(String inKey)
	{
		removeAttribute(inKey);
	}

	@Override
	public void invalidate()
	{
        delegate.invalidate();
        sSessionTable.remove(getId());
	}

	@Override
	public boolean isNew()
	{
		return delegate.isNew();
	}

	// member data
	private static Map<String, NeutrinoHttpSession>    sSessionTable   = new ConcurrentHashMap<String, NeutrinoHttpSession>();
	/**
	 * The container session that receives every forwarded call; it is set once, in the
	 * constructor.
	 */
	private HttpSession                                delegate        = null;
}
