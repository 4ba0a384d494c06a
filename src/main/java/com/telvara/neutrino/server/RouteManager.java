/*
 * Resolves a request path to a controller key and action, gathers parameters and uploads, and
 * hands the call to ControllerManager. Lookup goes in three stages: the pre routes in insertion
 * order, then the first two path segments read as controller and action, then the post routes. The
 * first two stages are kept only when ControllerManager.canProcess accepts the result. The servlet
 * overload also reads request or multipart form data and removes uploaded temporary files once
 * processing ends. The String overload resolves the same way and returns the controller's response
 * map.
 */
package com.telvara.neutrino.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class RouteManager
{
	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	static public RouteManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new RouteManager();
		}
		
		return sInstance;
	}
	
	private RouteManager()
	{
		// nothing to do
	}
	
	public void addPostRoute(String inPath, String inController, String inAction)
	{
		System.err.println("RouteManager.addPostRoute() for " + inPath);
		postRoutes.add(new Route(inPath, inController, inAction));
	}

	public void addPreRoute(String inPath, String inController, String inAction)
	{
		System.err.println("RouteManager.addPreRoute() for " + inPath);
		preRoutes.add(new Route(inPath, inController, inAction));
	}
	
	public boolean route(HttpServletRequest inRequest, HttpServletResponse outResponse) throws Exception
	{
		System.err.println("RouteManager.route() " + inRequest.getServletPath() + inRequest.getPathInfo());
		
		List<String> pathSegmentList = new ArrayList<String>();
		String[] servletPathSegments = inRequest.getServletPath().split("/", -1);
		for (String pathSegment : servletPathSegments)
		{
			if (pathSegment.length() > 0)
			{
				pathSegmentList.add(pathSegment);
			}
		}
		// Segments from the servlet path come before those from the path info, so servlet path
		// "/api" with path info "/users/list" gives [api, users, list].
		String[] rawPathSegments = inRequest.getPathInfo().split("/", -1);
		for (String pathSegment : rawPathSegments)
		{
			if (pathSegment.length() > 0)
			{
				pathSegmentList.add(pathSegment);
			}
		}
		String[] requestPathSegments = pathSegmentList.toArray(new String[0]);

		Map<String, String> parameters = null;
		List<Map<String, Object>> uploads = new ArrayList<Map<String, Object>>();
		String controllerKey = null;
		String action = null;

		// pre routes first, then /controller/action, then post routes
		for (Route route : preRoutes)
		{
			parameters = route.matches(requestPathSegments);
			if (parameters != null)
			{
				controllerKey = route.getControllerKey();
				action = route.getAction();
				break;
			}
		}
		
		// Without a pre route match, parameters start empty. The first segment becomes the
		// controller key and the second the action, both lowercased; a one-segment path leaves
		// action null and falls through to the post routes.
		if (controllerKey == null)
		{
			parameters = new HashMap<String, String>();
			if (requestPathSegments.length > 0)
			{
				controllerKey = requestPathSegments[0].toLowerCase();
				if (requestPathSegments.length > 1)
				{
					action = requestPathSegments[1].toLowerCase();
				}
			}
		}

		if ((controllerKey != null) && (action != null))
		{
			// This check also covers a pre route's result. Clearing both values lets the post
			// routes try the path instead.
			if (ControllerManager.getInstance().canProcess(controllerKey, action) == false)
			{
				controllerKey = null;
				action = null;
			}
		}
		
		if ((controllerKey == null) || (action == null))
		{
			for (Route route : postRoutes)
			{
				parameters = route.matches(requestPathSegments);
				if (parameters != null)
				{
					controllerKey = route.getControllerKey();
					action = route.getAction();
					break;
				}
			}
		}

		boolean routed = false;
		if ((controllerKey != null) && (action != null))
		{
			// Form fields are added after route parameters and overwrite any captured value with
			// the same name.
			if (ServletFileUpload.isMultipartContent(inRequest))
			{
				System.err.println("multipart content detected");

				ServletFileUpload upload = new ServletFileUpload();
				FileItemIterator iterator = upload.getItemIterator(inRequest);
				
				while (iterator.hasNext())
				{
					FileItemStream item = iterator.next();
					
					String fieldName = item.getFieldName();
					System.err.println("found field name " + fieldName);
					
					if (item.isFormField())
					{
						System.err.println("field is a form field");
						
						parameters.put(fieldName, getStringFromFileItemStream(item));
					}
					else
					{
						System.err.println("field is an upload");
						
						InputStream iis = item.openStream();

						File tempFile = File.createTempFile("neutrino_", ".war");
						
						FileOutputStream fos = null;
						try
						{
							fos = new FileOutputStream(tempFile);
							
							// Copies in 102400-byte chunks; the loop ends on the first read that
							// returns 0 or -1.
							byte[] buffer = new byte[102400];
							int cc = 0;
							do
							{
								cc = iis.read(buffer);
								if (cc > 0)
								{
									fos.write(buffer, 0, cc);									
								}
							}
							while (cc > 0);
							
							// Closed here so the file is complete before its size is checked; the
							// close in finally covers the failure path.
							fos.close();

							String name = item.getName();
							
							// An upload is kept only when it has a field name, a client file name
							// and at least one byte; otherwise its temp file is deleted at once.
							if ((fieldName != null) && (fieldName.length() > 0)
									&& (name != null) && (name.length() > 0)
									&& (tempFile.length() > 0))
							{
								Map<String, Object> uploadMap = new HashMap<String, Object>();
								uploadMap.put("name", name);
								uploadMap.put("field_name", fieldName);
								uploadMap.put("content_type", item.getContentType());
								uploadMap.put("file", tempFile);
								
								System.err.println("adding upload to list...");
								for (String key : uploadMap.keySet())
								{
									System.err.println(key + " = " + uploadMap.get(key));
								}
								
								uploads.add(uploadMap);
							}
							else
							{
								System.err.println("file upload lacked info, not adding");
								tempFile.delete();
							}
						}
						finally
						{
							NeutrinoUtilities.close(iis);
							NeutrinoUtilities.close(fos);
						}
					}
				}
			}
			else
			{
				Enumeration parameterNames = inRequest.getParameterNames();
				while (parameterNames.hasMoreElements())
				{
					String parameterName = (String)parameterNames.nextElement();
					
					// getParameter gives only the first value of a repeated parameter, and it
					// overwrites any route-captured value with the same name.
					String parameterValue = inRequest.getParameter(parameterName);
					
					parameters.put(parameterName, parameterValue);
				}
			}
			
			try
			{
				// routed becomes true only when process reports that it handled the request.
				if (ControllerManager.getInstance().process(inRequest, outResponse, controllerKey, action, parameters, uploads))
				{
					routed = true;
				}
			}
			finally
			{
				// Runs whether process returns or throws, so controllers must finish with the
				// upload files during process.
				for (Map<String, Object> upload : uploads)
				{
					File tempFile = (File)upload.get("file");
					if (tempFile != null)
					{
						tempFile.delete();
					}
				}
			}
		}
		else
		{
			System.err.println("RouteManager could not find controller for " + inRequest.getPathInfo());
		}
		
		return routed;
	}

	/**
	 * Same three-stage lookup as the servlet overload, on a given path and with no request body.
	 * Caller parameters are copied over route-captured ones, so the caller wins on a name clash.
	 * Returns null when no controller is found.
	 */
	public Map<String, Object> route(String inPath, Map<String, String> inParameters) throws Exception
	{
		List<String> pathSegmentList = new ArrayList<String>();
		String[] rawPathSegments = inPath.split("/", -1);
		for (String pathSegment : rawPathSegments)
		{
			if (pathSegment.length() > 0)
			{
				pathSegmentList.add(pathSegment);
			}
		}
		String[] requestPathSegments = pathSegmentList.toArray(new String[0]);

		Map<String, String> parameters = null;
		String controllerKey = null;
		String action = null;

		for (Route route : preRoutes)
		{
			parameters = route.matches(requestPathSegments);
			if (parameters != null)
			{
				controllerKey = route.getControllerKey();
				action = route.getAction();
				break;
			}
		}
		
		if (controllerKey == null)
		{
			parameters = new HashMap<String, String>();
			if (requestPathSegments.length > 0)
			{
				controllerKey = requestPathSegments[0].toLowerCase();
				if (requestPathSegments.length > 1)
				{
					action = requestPathSegments[1].toLowerCase();
				}
			}
		}

		if ((controllerKey != null) && (action != null))
		{
			if (ControllerManager.getInstance().canProcess(controllerKey, action) == false)
			{
				controllerKey = null;
				action = null;
			}
		}
		
		if ((controllerKey == null) || (action == null))
		{
			for (Route route : postRoutes)
			{
				parameters = route.matches(requestPathSegments);
				if (parameters != null)
				{
					controllerKey = route.getControllerKey();
					action = route.getAction();
					break;
				}
			}
		}

		Map<String, Object> response = null;
		if ((controllerKey != null) && (action != null))
		{
			for (String key : inParameters.keySet())
			{
				parameters.put(key, inParameters.get(key));
			}
			response = ControllerManager.getInstance().process(inPath, controllerKey, action, parameters);
		}
		else
		{
			System.err.println("RouteManager could not find controller for " + inPath);
		}
		return response;
	}
	
	private String getStringFromFileItemStream(FileItemStream inItem) throws Exception
	{
		String value = null;
		InputStream iis = inItem.openStream();
		try
		{
			// Reads the whole field into one string, and the stream is closed even when reading
			// fails.
			value = NeutrinoUtilities.copyStreamToString(iis);
		}
		finally
		{
			iis.close();
		}
		// a multipart form field holds its value as it is, not URL-encoded
		return value;
	}

	private static RouteManager sInstance = null;
	/**
	 * Both lists are searched in the order routes were added, and the first match wins.
	 */
	private List<Route> postRoutes = new ArrayList<Route>();
	private List<Route> preRoutes = new ArrayList<Route>();
}
