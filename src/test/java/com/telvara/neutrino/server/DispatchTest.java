/*
 * Tests how requests are routed and answered. It checks JSONP wrapping, 404 answers for an unknown
 * controller or action, forwarding to another server when a domain has a proxyurl, and routes
 * whose path segments become parameters. otherServer answers each request with JSON describing
 * what it received, so a test can check what was forwarded. Each proxy test removes its proxyurl
 * in finally, so later tests are served locally again.
 */
package com.telvara.neutrino.server;

import static com.telvara.neutrino.server.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

public class DispatchTest
{
	@Test
	public void jsonpCallbackWrapsTheAnswerAndUnknownPathsAre404() throws Exception
	{
		TestServer client = new TestServer();
		String base = TestServer.start();
		// With a callback parameter, the JSON answer comes back wrapped as cb(...).
		HttpResponse<byte[]> jsonp = client.send(HttpRequest.newBuilder(URI.create(base + "/config/domains?callback=cb")));
		String body = new String(jsonp.body());
		assertTrue(body.startsWith("cb({") && body.endsWith("})"), body);
		// An unknown controller and an unknown action on a known controller both answer 404.
		assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(base + "/nosuch/action"))).statusCode());
		assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(base + "/users/nosuchaction"))).statusCode());
	}

	/** Another server that answers JSON describing the request it received; a login answers a session as a Neutrino server does. */
	private static HttpServer otherServer() throws Exception
	{
		// Port 0 lets the system choose a free port, which the tests read back through getAddress.
		HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		other.createContext("/", exchange ->
		{
			Map<String, Object> answer = new HashMap<String, Object>();
			answer.put("method", exchange.getRequestMethod());
			answer.put("path", exchange.getRequestURI().getPath());
			answer.put("query", exchange.getRequestURI().getQuery());
			answer.put("body", new String(exchange.getRequestBody().readAllBytes()));
			// For a login the answer also carries data with an id and a session_token, the shape
			// the proxied login test needs.
			if (exchange.getRequestURI().getPath().endsWith("/login"))
			{
				answer.put("data", Map.of("id", 7, "session_token", "remote-token"));
			}
			byte[] bytes = new ObjectMapper().writeValueAsBytes(answer);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		other.start();
		return other;
	}

	@Test
	public void proxyForwardsGetAndPostWithTheirParameters() throws Exception
	{
		HttpServer other = otherServer();
		try
		{
			// With proxyurl set for the analytics domain, analytics calls are forwarded to the
			// other server, and its description of the request becomes the answer.
			ConfigTest.configure("analytics", "proxyurl", "http://localhost:" + other.getAddress().getPort());
			TestServer client = new TestServer();
			Map<String, Object> got = client.get("/analytics/all?app=neutrino");
			assertEquals("GET", got.get("method"));
			assertEquals("/analytics/all", got.get("path"));
			assertEquals("app=neutrino", got.get("query"));

			Map<String, Object> posted = client.post("/analytics/report", "app_name_0", "neutrino app", "page_key_0", "home");
			assertEquals("POST", posted.get("method"));
			assertEquals("/analytics/report", posted.get("path"));
			// The form parameters may arrive in either order, so both orders are accepted.
			assertTrue(List.of("app_name_0=neutrino+app&page_key_0=home", "page_key_0=home&app_name_0=neutrino+app").contains(posted.get("body")), (String)posted.get("body"));
		}
		finally
		{
			ConfigTest.configure("analytics", "proxyurl", null);
			other.stop(0);
		}
	}

	@Test
	public void proxiedLoginSetsUpASessionWhoseTokenTheNextCallCarries() throws Exception
	{
		HttpServer other = otherServer();
		try
		{
			ConfigTest.configure("users", "proxyurl", "http://localhost:" + other.getAddress().getPort());
			TestServer client = new TestServer();
			// The client gets back the token that the other server answered. The next call
			// forwards that token as a session_token query parameter, which shows the server kept
			// it for this client's session.
			assertEquals("remote-token", data(client.post("/users/login", "login", "dee", "password", "pw")).get("session_token"));
			assertEquals("session_token=remote-token", client.get("/users/session").get("query"));
		}
		finally
		{
			ConfigTest.configure("users", "proxyurl", null);
			other.stop(0);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void preRouteTakesNamedAndTrailingSegmentsAsParameters() throws Exception
	{
		TestServer client = new TestServer();
		// Two rows go into a pets table through the soup controller, so the lookup below has
		// exactly one match to find.
		client.get("/soup/create?_table=pets&name=rex&kind=dog");
		client.get("/soup/create?_table=pets&name=tom&kind=cat");
		// The route turns the segments after find into parameters naming the table, the column and
		// the value, so only tom's row, a cat, comes back.
		List<Map<String, String>> found = (List<Map<String, String>>)client.get("/find/pets/name/tom").get("data");
		assertEquals(1, found.size());
		assertEquals("cat", found.get(0).get("kind"));
		// /domains, with no controller segment, still reaches an action that lists the
		// configuration domains.
		assertTrue(((List<String>)client.get("/domains").get("data")).contains("access"));
	}
}
