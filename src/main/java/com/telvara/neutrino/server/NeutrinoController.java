/*
 * Runs one controller action per call. It either forwards the call to a configured remote server,
 * or locally invokes the public no-argument method whose name is the action. process stores the
 * request, parameters and uploads in fields, and the getters, getSession, checkAccess and the
 * parameter helpers then read them, so an instance holds one call's state at a time. The local
 * path runs in a fixed order: session lookup, access check, beforeFilter, the action, afterFilter,
 * commit, then rendering of the result or of the innermost exception into a map with type, meta
 * and data keys. Subclasses supply the actions and may override the filter, proxy and
 * adornResponse hooks.
 */
package com.telvara.neutrino.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.codehaus.jackson.map.ObjectMapper;

public abstract class  NeutrinoController implements RecordFactory {

	public NeutrinoController()
	{
	}

	/**
	 * Only the record type "task" is known; any other value is logged and yields null, and a null
	 * type raises NullPointerException at the equals call.
	 */
	@Override
	public Record	createRecord(String inRecordType)
	{
		Record	record	= null;

		if (inRecordType.equals("task"))
		{
			record	= new Task();
		} else
		{
			System.err.println("NeutrinoController.createRecord() with unknown record type " + inRecordType);
		}

		return record;
	}

	/**
	 * Nothing is returned, because the outcome is written to outResponse, either as the proxied
	 * JSON or by renderJSON. When a proxyurl is configured for the controller key and
	 * isProxyAllowed agrees, the action is never run locally.
	 */
	public void	process(HttpServletRequest inRequest, HttpServletResponse outResponse, String inControllerKey, String inAction, Map<String, String> inParameters, List<Map<String, Object>> inUploads) throws Exception
	{
		System.err.println("NeutrinoController.process() " + inControllerKey + "/" + inAction);
		controllerKey	= inControllerKey;
		action	= inAction;
		request	= inRequest;
		server	= inRequest.getScheme() + "://" + inRequest.getServerName() + ":" + inRequest.getServerPort();
		response	= outResponse;
		parameters	= inParameters;
		uploads	= inUploads;
		Configuration	config	= Configuration.getInstance();
		String	proxyHost	= null;

		if (isProxyAllowed())
		{
			proxyHost	= config.get(controllerKey, "proxyurl");
		}

		// check for remote method invocation
		if ((proxyHost != null) && (proxyHost.length() > 0))
		{
			// A null proxy result is replaced by an empty map, so the token lookup and
			// serialization below still run and the client receives {}.
			Map<String, Object>	proxyResponse	= proxy(proxyHost);
			if (proxyResponse == null)
			{
				proxyResponse	= new HashMap<String, Object>();
			}
			// might be a session token received for authentication, set up a web session
			Map<String, Object>	answer	= (proxyResponse.get("data") instanceof Map) ? (Map<String, Object>)proxyResponse.get("data") : proxyResponse;
			// The token is looked up in the data map when the remote answer wraps its payload
			// there, otherwise at the top level; e.g. {"data":{"session_token":"t","id":7}} stores
			// "t" and 7 in a newly created container session.
			String	sessionToken	= (String)answer.get("session_token");
			if ((sessionToken != null) && (sessionToken.length() > 0))
			{
				System.err.println("found session token in response");
				// The plain container session is put in the field, so later getSession calls on
				// this instance return it as is, without NeutrinoHttpSession wrapping or table
				// registration.
				session	= inRequest.getSession(true);
				session.setAttribute("session_token", sessionToken);
				// user_id wins over id, and either value must be an Integer or null, as the cast
				// allows nothing else.
				Integer	userID	= (Integer)answer.get("user_id");
				if (userID == null)
				{
					userID	= (Integer)answer.get("id");
				}
				session.setAttribute("user_id", userID);
			}
			ObjectMapper	mapper	= new ObjectMapper();
			OutputStream	sos	= response.getOutputStream();
			// The remote response is passed through unchanged, without the type and meta wrapper,
			// the JSONP callback or the Content-Length that renderJSON adds.
			mapper.writeValue(sos, proxyResponse);
			sos.close();
		} else
		{
			// Reset on every call so that a false left by an earlier action on this instance does
			// not carry over; an action can still clear it through setRenderResponse and write its
			// own response.
			renderResponse	= true;	// default
			// jsoncallback takes precedence; callback is consulted only when it is missing or
			// empty.
			String	jsonCallback	= parameters.get("jsoncallback");
			if ((jsonCallback == null) || (jsonCallback.length() == 0))
			{
				jsonCallback	= parameters.get("callback");
			}
	
			// A null connection is tolerated: commit, rollback and close are all skipped for it.
			connection	= NeutrinoDispatcher.getInstance().getConnection();
			if (connection == null)
			{
				System.err.println("NO DATABASE CONNECTION");
			}
			try
			{
				// automatically fetch a session but do not create one if it does not exist
				getSession(false);
				// check access
				if (!checkAccess())
				{
					throw new XNeutrinoServer("access", "permissionDenied");
				}
				Object	result	= null;
				if (beforeFilter())
				{
					// The action must be a public method with no arguments, inherited ones
					// included; otherwise getMethod throws NoSuchMethodException, which is
					// rendered as an error like any other failure.
					Method	actionMethod	=  getClass().getMethod(inAction, sEmptyCallingSequence);
					result	= actionMethod.invoke(this, sEmptyParameterList);
					afterFilter();
					// autocommit any transaction...
					if (connection != null)
					{
						// Commit follows afterFilter, so an exception from the action or from
						// either filter rolls back everything done on this connection. When
						// beforeFilter returns false nothing runs, nothing is committed and, on
						// this path, no body is written.
						connection.commit();
					}
					if (renderResponse)
					{
						renderJSON(result, jsonCallback);
					}
				}
			} catch (Exception inException)
			{
				if (connection != null)
				{
					try
					{
						connection.rollback();
					} catch (Exception inException2)
					{
					}
				}
				// An action that turned rendering off is treated as owning the response, so its
				// failure propagates to the caller instead of being written as JSON.
				if (!renderResponse)
				{
					throw inException;
				}
				Throwable	cause	= null;
				// Walks to the innermost cause. An XNeutrinoServer thrown inside the action
				// arrives wrapped in InvocationTargetException by invoke, and this loop recovers
				// it so its error and detail reach the client.
				for (cause = inException; cause.getCause() != null; cause = cause.getCause());
				cause.printStackTrace(System.err);
				renderJSON(cause, jsonCallback);
			} finally
			{
				if (connection != null)
				{
					Database.close(connection);
				}
			}
		}
	}

	/**
	 * Variant for calls with no servlet request: it runs the same local sequence, with no proxying
	 * and no JSONP, and returns the wrapper instead of writing it.
	 */
	public Map<String, Object>	process(String inPath, String inControllerKey, String inAction, Map<String, String> inParameters) throws Exception
	{
		System.err.println("NeutrinoController.process() " + inControllerKey + "/" + inAction);
		Map<String, Object>	response	= null;
		controllerKey	= inControllerKey;
		action	= inAction;
		parameters	= inParameters;

		renderResponse	= true;	// default

		connection	= NeutrinoDispatcher.getInstance().getConnection();
		if (connection == null)
		{
			System.err.println("NO DATABASE CONNECTION");
		}
		// Without a request, getSession throws when session_token is absent, so such calls end in
		// the error wrapper before checkAccess runs, whatever the access policy says.
		try
		{
			// automatically fetch a session but do not create one if it does not exist
			getSession(false);
			// check access
			if (!checkAccess())
			{
				throw new XNeutrinoServer("access", "permissionDenied");
			}
			Object	result	= null;
			if (beforeFilter())
			{
				Method	actionMethod	=  getClass().getMethod(inAction, sEmptyCallingSequence);
				result	= actionMethod.invoke(this, sEmptyParameterList);
				afterFilter();
				// autocommit any transaction...
				if (connection != null)
				{
					connection.commit();
				}
				// An action that disables rendering makes this method return null, because there
				// is no servlet response to write to.
				if (renderResponse)
				{
					response	= renderJSON(result);
				} else
				{
					System.err.println("controller defeated json rendering, not supported under WS");
				}
			}
		} catch (Exception inException)
		{
			if (connection != null)
			{
				try
				{
					connection.rollback();
				} catch (Exception inException2)
				{
				}
			}
			if (!renderResponse)
			{
				throw inException;
			}
			Throwable	cause	= null;
			for (cause = inException; cause.getCause() != null; cause = cause.getCause());
			cause.printStackTrace(System.err);
			response	= renderJSON(cause);
		} finally
		{
			if (connection != null)
			{
				Database.close(connection);
			}
		}

		// Null when beforeFilter refused the call or rendering was turned off; otherwise the
		// wrapper for either the result or the error.
		return response;
	}

	/**
	 * Resolves the session once per instance and caches it in the field; later calls return the
	 * cached value even with a different inCreate. With no request, the session_token parameter
	 * must be present or XNeutrinoServerNoRequest is thrown; with a request, the container session
	 * wins over a session_token parameter.
	 */
	public HttpSession	getSession(boolean inCreate) throws Exception
	{
		HttpSession	httpSession	= null;
		String	sessionID	= null;
		if (session == null)
		{
			if (request == null)
			{
				System.err.println("no request, looking for session token in params");
				sessionID	= parameters.get("session_token");
				System.err.println("session token is " + ((sessionID == null) ? "missing" : "present"));
				if (sessionID == null)
				{
					throw new XNeutrinoServerNoRequest();
				}
				// An unknown token yields null here rather than an exception.
				session	= NeutrinoHttpSession.get(sessionID);
			} else
			{
				System.err.println("looking for http session in request");
				httpSession	= request.getSession(false);
				if (httpSession != null)
				{
					System.err.println("found http session in request");
					System.err.println("making neu session from http session");
					// Each wrapping registers the container session under its id, so later calls
					// that carry only a token can find it.
					session	= new NeutrinoHttpSession(httpSession);
				} else if (parameters.get("session_token") != null)
				{
					session	= NeutrinoHttpSession.get(parameters.get("session_token"));
				}
			}
			// Creation is reached only when inCreate is true and neither lookup produced a
			// session, and it needs a request.
			if ((session == null) && inCreate)
			{
				System.err.println("no session, creating one");
				// create a new session
				httpSession	= request.getSession(true);
				session	= new NeutrinoHttpSession(httpSession);
				System.err.println("created new http & neu sessions");
			}
		}

		return session;
	}

	/**
	 * Returns null both when no session exists and when the attribute is unset; it never creates a
	 * session.
	 */
	public Object	getSessionAttribute(String inName) throws Exception
	{
		Object	value	= null;
		getSession(false);
		if (session != null)
		{
			value	= session.getAttribute(inName);
		}

		return value;
	}

	public String	getAction()
	{
		return action;
	}

	public Connection	getConnection()
	{
		return connection;
	}

	public String	getControllerKey()
	{
		return controllerKey;
	}

	public Map<String, String>	getParameters()
	{
		return parameters;
	}

	public HttpServletRequest	getRequest()
	{
		return request;
	}

	public HttpServletResponse	getResponse()
	{
		return response;
	}

	public String	getServer()
	{
		return server;
	}

	public List<Map<String, Object>>	getUploads()
	{
		return uploads;
	}

	public void setRenderResponse(boolean inRender)
	{
		renderResponse	= inRender;
	}

	public Boolean	validateBooleanParameter(String inProperty, Boolean inDefault)
	{
		try
		{
			return validateBooleanParameter(inProperty);
		} catch (Exception inException)
		{
			return inDefault;
		}
	}

	/**
	 * Any non-empty string parses, since Boolean.valueOf answers true only for "true" in any
	 * letter case and false otherwise. For example, "yes" gives false, so only a missing or empty
	 * value raises missingParameter.
	 */
	public Boolean	validateBooleanParameter(String inProperty) throws Exception
	{
		Boolean	value	= null;
		String	stringValue	= parameters.get(inProperty);
		if ((stringValue != null) && (stringValue.length() > 0))
		{
			try
			{
				value	= Boolean.valueOf(stringValue);
			} catch (Exception inException)
			{
			}
		}
		if (value == null)
		{
			throw new XNeutrinoServer("missingParameter", inProperty);
		}

		return value;
	}

	public Double	validateDoubleParameter(String inProperty, Double inDefault)
	{
		try
		{
			return validateDoubleParameter(inProperty);
		} catch (Exception inException)
		{
			return inDefault;
		}
	}

	/**
	 * A malformed number is reported with the same missingParameter error as an absent one,
	 * because the swallowed parse failure leaves value null.
	 */
	public Double	validateDoubleParameter(String inProperty) throws Exception
	{
		Double	value	= null;
		String	stringValue	= parameters.get(inProperty);
		if ((stringValue != null) && (stringValue.length() > 0))
		{
			try
			{
				value	= Double.valueOf(stringValue);
			} catch (Exception inException)
			{
			}
		}
		if (value == null)
		{
			throw new XNeutrinoServer("missingParameter", inProperty);
		}

		return value;
	}

	public Float	validateFloatParameter(String inProperty, Float inDefault)
	{
		try
		{
			return validateFloatParameter(inProperty);
		} catch (Exception inException)
		{
			return inDefault;
		}
	}

	public Float	validateFloatParameter(String inProperty) throws Exception
	{
		Float	value	= null;
		String	stringValue	= parameters.get(inProperty);
		if ((stringValue != null) && (stringValue.length() > 0))
		{
			try
			{
				value	= Float.valueOf(stringValue);
			} catch (Exception inException)
			{
			}
		}
		if (value == null)
		{
			throw new XNeutrinoServer("missingParameter", inProperty);
		}

		return value;
	}

	/**
	 * Each defaulted validator delegates to its strict form and returns inDefault on any
	 * exception, so a missing, empty or unparsable value all give the default; e.g. "abc" fails
	 * parsing, raises missingParameter and yields inDefault.
	 */
	public Integer	validateIntegerParameter(String inProperty, Integer inDefault)
	{
		try
		{
			return validateIntegerParameter(inProperty);
		} catch (Exception inException)
		{
			return inDefault;
		}
	}

	/**
	 * "42" and "-42" parse, while "4.2", " 42" or "3000000000", which exceeds int range, end in
	 * missingParameter.
	 */
	public Integer	validateIntegerParameter(String inProperty) throws Exception
	{
		Integer	value	= null;
		String	stringValue	= parameters.get(inProperty);
		if ((stringValue != null) && (stringValue.length() > 0))
		{
			try
			{
				value	= Integer.valueOf(stringValue);
			} catch (Exception inException)
			{
			}
		}
		if (value == null)
		{
			throw new XNeutrinoServer("missingParameter", inProperty);
		}

		return value;
	}

	public Long	validateLongParameter(String inProperty, Long inDefault)
	{
		try
		{
			return validateLongParameter(inProperty);
		} catch (Exception inException)
		{
			return inDefault;
		}
	}

	public Long	validateLongParameter(String inProperty) throws Exception
	{
		Long	value	= null;
		String	stringValue	= parameters.get(inProperty);
		if ((stringValue != null) && (stringValue.length() > 0))
		{
			try
			{
				value	= Long.valueOf(stringValue);
			} catch (Exception inException)
			{
			}
		}
		if (value == null)
		{
			throw new XNeutrinoServer("missingParameter", inProperty);
		}

		return value;
	}

	/**
	 * The value is parsed as a Long whatever the Object return type, so "12" comes back as Long 12
	 * and non-numeric text raises missingParameter.
	 */
	public Object	validateObjectParameter(String inProperty) throws Exception
	{
		Long	value	= null;
		String	stringValue	= parameters.get(inProperty);
		if ((stringValue != null) && (stringValue.length() > 0))
		{
			try
			{
				value	= Long.valueOf(stringValue);
			} catch (Exception inException)
			{
			}
		}
		if (value == null)
		{
			throw new XNeutrinoServer("missingParameter", inProperty);
		}

		return value;
	}

	public String	validateStringParameter(String inProperty, String inDefault)
	{
		try
		{
			return validateStringParameter(inProperty);
		} catch (Exception inException)
		{
			return inDefault;
		}
	}

	/**
	 * Only presence is checked: an empty string counts as missing, while whitespace-only text is
	 * returned as given.
	 */
	public String	validateStringParameter(String inProperty) throws Exception
	{
		String	stringValue	= parameters.get(inProperty);
		if ((stringValue == null) || (stringValue.length() == 0))
		{
			throw new XNeutrinoServer("missingParameter", inProperty);
		}

		return stringValue;
	}

	/**
	 * Hook run after the wrapper is built and before it is serialized or returned, so subclasses
	 * can add keys; the default adds nothing.
	 */
	public void adornResponse(Map<String, Object> inResponse)
	{
	}

	/**
	 * Hook run after a successful action and before commit; an exception thrown here rolls the
	 * transaction back.
	 */
	public void	afterFilter()
	{
	}

	/**
	 * Returning false skips the action, afterFilter and commit without reporting an error.
	 */
	public boolean	beforeFilter()
	{
		return true;
	}

	/**
	 * These lenient getters fall back only when the value is missing. An empty string gives false
	 * here, because Boolean.parseBoolean never throws.
	 */
	public boolean getBooleanParameter(String inName, boolean inDefault)
	{
		boolean	result	= inDefault;
		String	paramString	= parameters.get(inName);
		if (paramString != null)
		{
			try
			{
				result	= Boolean.parseBoolean(paramString);
			} catch (Exception inException)
			{
			}
		}

		return result;
	}

	public double getDoubleParameter(String inName, double inDefault)
	{
		double	result	= inDefault;
		String	paramString	= parameters.get(inName);
		if (paramString != null)
		{
			try
			{
				result	= Double.parseDouble(paramString);
			} catch (Exception inException)
			{
			}
		}

		return result;
	}

	/**
	 * A present but unparsable value such as "" or "x" falls back to inDefault, as a missing one
	 * does; "7" gives 7.
	 */
	public int getIntegerParameter(String inName, int inDefault)
	{
		int	result	= inDefault;
		String	paramString	= parameters.get(inName);
		if (paramString != null)
		{
			try
			{
				result	= Integer.parseInt(paramString);
			} catch (Exception inException)
			{
			}
		}

		return result;
	}

	/**
	 * Expects ioWrapper to hold a mutable "meta" map already, as both renderJSON methods ensure.
	 * Maps and lists also get their element count, e.g. a three-entry list gives type "list" and
	 * meta size 3; strings and other objects are typed "unknown".
	 */
	protected void addObjectMeta(Object inObject, Map<String, Object> ioWrapper)
	{
		Map<String, Object>	meta	= (Map)ioWrapper.get("meta");
		if (inObject instanceof Map)
		{
			ioWrapper.put("type", "map");
			Map	map	= (Map)inObject;
			meta.put("size", map.keySet().size());
		} else if (inObject instanceof List)
		{
			ioWrapper.put("type", "list");
			List	list	= (List)inObject;
			meta.put("size", list.size());
		} else if (inObject instanceof Boolean)
		{
			ioWrapper.put("type", "boolean");
		} else if (inObject instanceof Integer)
		{
			ioWrapper.put("type", "integer");
		} else if (inObject instanceof Long)
		{
			ioWrapper.put("type", "long");
		} else if (inObject instanceof Float)
		{
			ioWrapper.put("type", "float");
		} else if (inObject instanceof Double)
		{
			ioWrapper.put("type", "double");
		} else if (inObject == null)
		{
			ioWrapper.put("type", "null");
		} else
		{
			ioWrapper.put("type", "unknown");
		}
	}

	/**
	 * Allows the call unless the first policy found says otherwise; with no policy at all, or an
	 * unrecognised one, access is granted.
	 */
	protected boolean	checkAccess() throws Exception
	{
		Configuration	config	= Configuration.getInstance();
		// When the configuration singleton does not exist yet it is built here, from a database
		// connection when one is available, and that connection is closed afterwards.
		if (config == null)
		{
			Connection	connection	= NeutrinoDispatcher.getInstance().getConnection();
			try
			{
				if (connection == null)
				{
					config	= Configuration.makeInstance();
				} else
				{
					config	= Configuration.makeInstance(connection);
				}
			} finally
			{
				Database.close(connection);
			}
		}

		boolean	allow	= true;
		String	policy	= config.get("access", "global");	// check for global override
		if (policy == null)
		{
			// After the global key, the most specific key comes first: for controller "task" and
			// action "list" the keys tried are "global", "task/list", "task", then "default".
			policy	= config.get("access", controllerKey + "/" + action);
		}
		if (policy == null)
		{
			policy	= config.get("access", controllerKey);
		}
		if (policy == null)
		{
			policy	= config.get("access", "default");
		}
		if (policy != null)
		{
			// The "session" policy relies on process having called getSession beforehand, since it
			// only reads the session field.
			if (policy.equals("session"))
			{
				allow	= (session != null);
			} else if (policy.equals("public"))
			{
				allow	= true;
			} else if (policy.equals("admin"))
			{
				// admin access needs a session flagged as admin
				allow	= false;
				if (session != null)
				{
					Object	adminObject	= session.getAttribute("admin");
					// Only a Boolean attribute counts; any other type, or no attribute, leaves
					// admin access denied.
					if ((adminObject != null) && (adminObject instanceof Boolean))
					{
						Boolean	admin	= (Boolean)adminObject;
						allow	= admin;
					}
				}
			}
		}

		return allow;
	}

	/**
	 * Forwards the call to inServer and returns the decoded JSON answer. The uploads list must be
	 * non-null, since its size is read first, and a call with any uploads is refused.
	 */
	protected Map<String, Object>	proxy(String inServer) throws Exception
	{
		System.err.println("NeutrinoController.proxy() controller " + controllerKey + " to " + inServer);
		if (uploads.size() > 0)
		{
			throw new XNeutrinoServer("proxyError", "cannotProxyUploads");
		}
		String	sessionToken	= null;
		HttpSession	session	= getSession(false);
		if (session != null)
		{
			sessionToken	= (String)getSessionAttribute("session_token");
			if ((sessionToken != null) && (sessionToken.length() > 0))
			{
				// This modifies the caller's parameter map itself, so the remote server receives
				// the token stored by an earlier proxied login.
				parameters.put("session_token", sessionToken);
			}
		}
		StringBuilder	urlBuilder	= new StringBuilder(inServer);
		if (!inServer.endsWith("/"))
		{
			urlBuilder.append('/');
		}
		urlBuilder.append(controllerKey);
		urlBuilder.append('/');
		urlBuilder.append(action);
		String	urlString	= urlBuilder.toString();

		Map<String,Object>	response	= NeutrinoUtilities.getJSON(request.getMethod(), urlString, parameters);

		return response;
	}

	protected boolean	isProxyAllowed()
	{
		return true;
	}

	/**
	 * The whole body is built in memory first, so Content-Length can be set before anything is
	 * written.
	 */
	protected void renderJSON(Object inObject, String inCallback) throws Exception
	{
		// only plain identifiers are accepted as JSONP callback
		if ((inCallback != null) && !inCallback.matches("[\\w$.]*"))
		{
			inCallback	= null;
		}
		response.setContentType("application/json");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		Map<String, Object>	wrapper	= new HashMap<String, Object>();
		Map<String, Object>	meta	= new HashMap<String, Object>();
		wrapper.put("meta", meta);
		// Errors are described by class name, plus error and detail for XNeutrinoServer; the
		// message and stack trace are not sent.
		if (inObject instanceof Throwable)
		{
			wrapper.put("type", "error");
			Map<String, Object>	data	= new HashMap<String, Object>();
			data.put("class", inObject.getClass().getName());
			if (inObject instanceof XNeutrinoServer)
			{
				XNeutrinoServer	x	= (XNeutrinoServer)inObject;
				data.put("detail", x.getDetail());
				data.put("error", x.getError());
			}
			wrapper.put("data", data);
		} else
		{
			addObjectMeta(inObject, wrapper);
			wrapper.put("data", inObject);
		}

		adornResponse(wrapper);

		ObjectMapper	mapper	= new ObjectMapper();
		ByteArrayOutputStream	bos	= new ByteArrayOutputStream();
		// The check above limits the callback to ASCII word characters, dots and dollar signs, so
		// its character count equals its byte count in an ASCII-compatible default charset; e.g.
		// "cb" yields cb({...}). A rejected callback such as "a(b)" became null, leaving plain
		// JSON.
		if ((inCallback != null) && (inCallback.length() > 0))
		{
			String	preamble	= inCallback + "(";
			bos.write(preamble.getBytes(), 0, preamble.length());
		}
		mapper.writeValue(bos, wrapper);
		if ((inCallback != null) && (inCallback.length() > 0))
		{
			String	postamble	= ")";
			bos.write(postamble.getBytes(), 0, postamble.length());
		}
		bos.close();

		byte[]	responseBytes	= bos.toByteArray();
		response.setContentLength(responseBytes.length);
		ByteArrayInputStream	bis	= new ByteArrayInputStream(responseBytes);
		OutputStream	sos	= response.getOutputStream();
		NeutrinoUtilities.copyBinaryStream(bis, sos);

		sos.close();
	}

	/**
	 * Builds the same wrapper as the servlet form but returns it, with no headers or callback.
	 */
	Map<String, Object>	renderJSON(Object inObject) throws Exception
	{
		Map<String, Object>	wrapper	= new HashMap<String, Object>();
		Map<String, Object>	meta	= new HashMap<String, Object>();
		wrapper.put("meta", meta);
		if (inObject instanceof Throwable)
		{
			wrapper.put("type", "error");
			Map<String, Object>	data	= new HashMap<String, Object>();
			data.put("class", inObject.getClass().getName());
			if (inObject instanceof XNeutrinoServer)
			{
				XNeutrinoServer	x	= (XNeutrinoServer)inObject;
				data.put("detail", x.getDetail());
				data.put("error", x.getError());
			}
			wrapper.put("data", data);
		} else
		{
			addObjectMeta(inObject, wrapper);
			wrapper.put("data", inObject);
		}

		adornResponse(wrapper);

		return wrapper;
	}

	/**
	 * Decides both whether results are rendered and whether failures are rendered or rethrown.
	 */
	protected boolean					renderResponse	= false;
	/**
	 * Taken from the dispatcher on each process call and closed by process when the action
	 * finishes.
	 */
	protected Connection				connection	= null;
	protected HttpServletRequest		request	= null;
	protected HttpServletResponse		response	= null;
	/**
	 * Holds a NeutrinoHttpSession wrapper or, after a proxied login, the plain container session;
	 * null means no session was found.
	 */
	protected HttpSession				session	= null;
	protected List<Map<String,Object>>	uploads	= null;
	protected Map<String, String>		parameters	= null;
	protected String					action	= null;
	protected String					controllerKey	= null;
	protected String					server	= null;
	/**
	 * Shared empty arrays for the reflective lookup and invocation of no-argument actions.
	 */
	private static Class[]	sEmptyCallingSequence	= new Class[] {};
	private static Object[]	sEmptyParameterList	= new Object[] {};
}
