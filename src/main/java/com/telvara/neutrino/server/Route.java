/*
 * Holds one URL pattern and the controller key and action it leads to, and tests request path
 * segments against it. The pattern is split once into non-empty segments; a segment starting with
 * ":" captures any non-empty request segment under its name, and other segments must match
 * case-insensitively. A request longer than the pattern also matches, with its extra segments read
 * as name/value pairs. matches returns the captured parameters, or null when the path does not
 * fit.
 */
package com.telvara.neutrino.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Route
{
	public Route(String inPath, String inControllerKey, String inAction) throws RuntimeException
	{
		path = inPath;
		controllerKey = inControllerKey;
		action = inAction;

		// Empty pieces from leading, trailing or doubled slashes are dropped, so "/users/:id/"
		// becomes [users, :id].
		String[] rawPathSegments = inPath.split("/", -1);
		List<String> pathSegmentList = new ArrayList<String>();
		for (String pathSegment : rawPathSegments)
		{
			if (pathSegment.length() > 0)
			{
				pathSegmentList.add(pathSegment);
			}
		}
		segments = pathSegmentList.toArray(new String[0]);
	}
	
	public String getAction()
	{
		return action;
	}
	
	public String getControllerKey()
	{
		return controllerKey;
	}
	
	public Map<String, String> matches(String[] inRequestSegments)
	{
		Map<String, String> parameters = null;
		
		// A request shorter than the pattern never matches, and a pattern with no segments matches
		// only an empty request.
		boolean match = (inRequestSegments.length == segments.length);

		if (match == false)
		{
			match = (inRequestSegments.length > segments.length);
			match &= (segments.length >= 1);
		}
		
		if (match)
		{
			for (int i = 0; i < segments.length; i++)
			{
				if (segments[i].startsWith(":"))
				{
					match = (inRequestSegments[i].length() > 0);
				}
				else if (inRequestSegments[i].equalsIgnoreCase(segments[i]) == false)
				{
					match = false;
					break;
				}
			}

			if (match)
			{
				parameters = new HashMap<String, String>();
				
				for (int i = 0; i < segments.length; i++)
				{
					String segment = segments[i];
					
					// A bare ":" segment still requires a non-empty request segment but captures
					// nothing.
					if ((segment.startsWith(":")) && (segment.length() > 1))
					{
						parameters.put(segment.substring(1), inRequestSegments[i]);
					}
				}
				
				// extra segments beyond the route are read as name/value pairs
				for (int i = segments.length; i < inRequestSegments.length; i+=2)
				{					
					// Example: pattern "/users/:id" against users/7/sort/name/page gives {id=7,
					// sort=name}; the unpaired trailing "page" is dropped.
					if ((i + 1) < inRequestSegments.length)
					{
						parameters.put(inRequestSegments[i], inRequestSegments[i + 1]);
					}
				}
			}
		}
		
		return parameters;
	}

	private NeutrinoController controller = null;
	private String action = null;
	private String controllerKey = null;
	private String path = null;
	private String[] segments = null;
}
