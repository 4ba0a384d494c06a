/*
 * A plain stand-in EC2 server: AWS EC2 can't be reached from here, so EC2Instance is pointed at this
 * one on loopback (system property neutrino.ec2.endpoint). It answers the EC2 Query API calls that
 * EC2Instance makes (form-encoded Action=RunInstances, CreateTags, DescribeInstances,
 * DescribeAddresses, AllocateAddress, AssociateAddress, TerminateInstances) with the XML that the AWS
 * SDK parses, and keeps instances, tags and addresses in memory, changing them as the calls say.
 * It starts no machine and checks no credentials or signatures.
 *
 * Start: java stubs/ec2/EC2StandIn.java [port, default 8778]
 */
package ec2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EC2StandIn
{
	public static void main(String[] inArguments) throws Exception
	{
		HttpServer server = start(inArguments.length > 0 ? Integer.parseInt(inArguments[0]) : 8778);
		System.err.println("EC2 stand-in at http://localhost:" + server.getAddress().getPort());
	}

	/** Starts a stand-in on the loopback port given (0 for any free one). */
	public static HttpServer start(int inPort) throws IOException
	{
		EC2StandIn ec2 = new EC2StandIn();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), inPort), 0);
		server.createContext("/", ec2::handle);
		server.start();
		return server;
	}

	synchronized void handle(HttpExchange inExchange) throws IOException
	{
		Map<String, String> parameters = new HashMap<String, String>();
		String form = new String(inExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (inExchange.getRequestURI().getRawQuery() != null)
		{
			form = inExchange.getRequestURI().getRawQuery() + "&" + form;
		}
		for (String pair : form.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		String action = parameters.get("Action");
		int status = 200;
		String xml = null;
		try
		{
			xml = "<" + action + "Response xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>" + UUID.randomUUID() + "</requestId>"
				+ answer(action, parameters) + "</" + action + "Response>";
		}
		catch (IllegalArgumentException inException)
		{
			status = 400;
			xml = "<Response><Errors><Error><Code>" + inException.getMessage() + "</Code><Message>" + escape(action) + "</Message></Error></Errors><RequestID>"
				+ UUID.randomUUID() + "</RequestID></Response>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		inExchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		inExchange.sendResponseHeaders(status, bytes.length);
		inExchange.getResponseBody().write(bytes);
		inExchange.close();
	}

	/** Carries out one call and answers the inside of its response element. */
	String answer(String inAction, Map<String, String> inParameters)
	{
		StringBuilder xml = new StringBuilder();
		if ("RunInstances".equals(inAction))
		{
			// RunInstances makes exactly one instance per call and reads no MinCount or MaxCount,
			// unlike EC2, which launches as many as those ask for.
			Map<String, Object> instance = new HashMap<String, Object>();
			instance.put("instanceId", String.format("i-%08x", instances.size() + 1));
			instance.put("imageId", inParameters.get("ImageId"));
			instance.put("instanceType", inParameters.get("InstanceType"));
			instance.put("keyName", inParameters.get("KeyName"));
			// New instances are running at once here, whereas EC2 answers RunInstances with them
			// still pending.
			instance.put("state", "running");
			instance.put("tags", new LinkedHashMap<String, String>());
			instances.put((String)instance.get("instanceId"), instance);
			xml.append(reservation(instance));
		}
		else if ("CreateTags".equals(inAction))
		{
			for (String id : numbered(inParameters, "ResourceId"))
			{
				for (int i = 1; inParameters.containsKey("Tag." + i + ".Key"); i++)
				{
					tags(instance(id)).put(inParameters.get("Tag." + i + ".Key"), inParameters.get("Tag." + i + ".Value"));
				}
			}
			xml.append("<return>true</return>");
		}
		else if ("DescribeInstances".equals(inAction))
		{
			List<String> ids = numbered(inParameters, "InstanceId");
			xml.append("<reservationSet>");
			// Filter parameters are ignored, so with no InstanceId every instance is listed, each
			// in a reservation of its own, unlike EC2, which narrows the list by its filters.
			for (String id : ids.isEmpty() ? new ArrayList<String>(instances.keySet()) : ids)
			{
				xml.append("<item>").append(reservation(instance(id))).append("</item>");
			}
			xml.append("</reservationSet>");
		}
		else if ("DescribeAddresses".equals(inAction))
		{
			xml.append("<addressesSet>");
			// Every address is listed, and any PublicIp or filter parameters that EC2 would use to
			// narrow the list are ignored.
			for (Map.Entry<String, String> address : addresses.entrySet())
			{
				xml.append("<item><publicIp>").append(address.getKey()).append("</publicIp><domain>standard</domain>");
				if (address.getValue() != null)
				{
					xml.append("<instanceId>").append(address.getValue()).append("</instanceId>");
				}
				xml.append("</item>");
			}
			xml.append("</addressesSet>");
		}
		else if ("AllocateAddress".equals(inAction))
		{
			// addresses come from 198.51.100.0/24, which is kept for documentation and reaches no one
			String publicIP = "198.51.100." + (addresses.size() + 1);
			addresses.put(publicIP, null);
			xml.append("<publicIp>").append(publicIP).append("</publicIp><domain>standard</domain>");
		}
		else if ("AssociateAddress".equals(inAction))
		{
			// Only PublicIp is read, so a call that names the address by AllocationId finds
			// nothing and fails with InvalidAddress.NotFound, whereas EC2 accepts AllocationId.
			String publicIP = inParameters.get("PublicIp");
			Map<String, Object> instance = instance(inParameters.get("InstanceId"));
			if (!addresses.containsKey(publicIP))
			{
				throw new IllegalArgumentException("InvalidAddress.NotFound");
			}
			if (addresses.get(publicIP) != null)
			{
				instance(addresses.get(publicIP)).remove("ipAddress");
			}
			if (instance.get("ipAddress") != null)
			{
				addresses.put((String)instance.get("ipAddress"), null);
			}
			addresses.put(publicIP, (String)instance.get("instanceId"));
			instance.put("ipAddress", publicIP);
			xml.append("<return>true</return>");
		}
		else if ("TerminateInstances".equals(inAction))
		{
			xml.append("<instancesSet>");
			for (String id : numbered(inParameters, "InstanceId"))
			{
				Map<String, Object> instance = instance(id);
				xml.append("<item><instanceId>").append(id).append("</instanceId><previousState>").append(state(instance)).append("</previousState>");
				// The instance goes straight to terminated, so currentState reads terminated,
				// where EC2 first reports shutting-down.
				instance.put("state", "terminated");
				// a terminated instance lets go of its address
				if (instance.get("ipAddress") != null)
				{
					addresses.put((String)instance.remove("ipAddress"), null);
				}
				xml.append("<currentState>").append(state(instance)).append("</currentState></item>");
			}
			xml.append("</instancesSet>");
		}
		else
		{
			throw new IllegalArgumentException("InvalidAction");
		}
		return xml.toString();
	}

	Map<String, Object> instance(String inID)
	{
		Map<String, Object> instance = instances.get(inID);
		if (instance == null)
		{
			throw new IllegalArgumentException("InvalidInstanceID.NotFound");
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> tags(Map<String, Object> inInstance)
	{
		return (Map<String, String>)inInstance.get("tags");
	}

	/** The values of Name.1, Name.2, ... */
	static List<String> numbered(Map<String, String> inParameters, String inName)
	{
		List<String> values = new ArrayList<String>();
		for (int i = 1; inParameters.containsKey(inName + "." + i); i++)
		{
			values.add(inParameters.get(inName + "." + i));
		}
		return values;
	}

	static String state(Map<String, Object> inInstance)
	{
		return "<code>" + ("running".equals(inInstance.get("state")) ? 16 : 48) + "</code><name>" + inInstance.get("state") + "</name>";
	}

	static String reservation(Map<String, Object> inInstance)
	{
		StringBuilder xml = new StringBuilder("<reservationId>r-" + ((String)inInstance.get("instanceId")).substring(2) + "</reservationId><ownerId>000000000000</ownerId><groupSet/>");
		xml.append("<instancesSet><item>");
		for (String name : new String[] { "instanceId", "imageId", "instanceType", "keyName", "ipAddress" })
		{
			if (inInstance.get(name) != null)
			{
				xml.append("<").append(name).append(">").append(escape((String)inInstance.get(name))).append("</").append(name).append(">");
			}
		}
		xml.append("<instanceState>").append(state(inInstance)).append("</instanceState><tagSet>");
		for (Map.Entry<String, String> tag : tags(inInstance).entrySet())
		{
			xml.append("<item><key>").append(escape(tag.getKey())).append("</key><value>").append(escape(tag.getValue())).append("</value></item>");
		}
		return xml.append("</tagSet></item></instancesSet>").toString();
	}

	static String escape(String inText)
	{
		return (inText == null) ? "" : inText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Map<String, Map<String, Object>> instances = new LinkedHashMap<String, Map<String, Object>>();
	/** public address to the id of the instance it is associated with, or null when free */
	private Map<String, String> addresses = new LinkedHashMap<String, String>();
}
