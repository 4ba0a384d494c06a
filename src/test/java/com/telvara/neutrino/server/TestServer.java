/*
 * Gives tests one shared webapp server and a way to call it as separate clients. start builds the
 * server once per JVM: it points neutrino.db.url at the test database, rebuilds the public schema
 * from db/schema.sql, and starts the webapp in an embedded Jetty on a free port. Later calls
 * answer the same base URL. Each TestServer instance has its own HttpClient and CookieManager, so
 * each keeps its own session cookie, and get, post and json turn the answers into maps.
 */
package com.telvara.neutrino.server;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Runs the real webapp (src/main/webapp with its jetty-env.xml) in this JVM against a
 * fresh test database, and calls it over HTTP as a client with its own cookies.
 */
public class TestServer
{
	/**
	 * synchronized so that concurrent callers build the server only once. sBaseURL is set last, so
	 * a start that throws leaves it null and the next call begins again from the top.
	 */
	public static synchronized String start() throws Exception
	{
		if (sBaseURL == null)
		{
			// The neutrino.test.db.url system property overrides the database.
			// stringtype=unspecified lets PostgreSQL cast string parameters to each column's type.
			String url = System.getProperty("neutrino.test.db.url", "jdbc:postgresql://localhost:5432/neutrino_test?stringtype=unspecified");
			System.setProperty("neutrino.db.url", url);
			try (Connection connection = DriverManager.getConnection(url, "neutrino", "neutrino");
				Statement statement = connection.createStatement())
			{
				// Dropping the whole schema empties the database before the schema script
				// recreates the tables and the configuration rows that tests rely on.
				statement.execute("drop schema public cascade; create schema public;");
				statement.execute(new String(Files.readAllBytes(Paths.get("db/schema.sql")), StandardCharsets.UTF_8));
				// Gives the websocketserver entries a free port; WebSocketTest reads that port
				// back from Configuration to connect.
				statement.execute("update configuration set value = '" + freePort() + "' where domain = 'websocketserver'");
			}
			// Port 0 lets Jetty pick a free port, which is read back from the connector after
			// start.
			Server server = new Server(0);
			sContext = new WebAppContext("src/main/webapp", "/");
			// Parent loader priority lets the webapp load classes from the test class path, so
			// tests and server share singletons such as Configuration and Database.
			sContext.setParentLoaderPriority(true);
			// Only these configurations run: they read WEB-INF, web.xml and jetty-env.xml and bind
			// the JNDI entries it declares.
			sContext.setConfigurations(new org.eclipse.jetty.webapp.Configuration[] {
				new WebInfConfiguration(), new WebXmlConfiguration(), new EnvConfiguration(), new PlusConfiguration() });
			server.setHandler(sContext);
			server.start();
			sBaseURL = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
		}
		return sBaseURL;
	}

	public static int freePort() throws Exception
	{
		// The port is free when answered but is released again, so another process could take it
		// before it is used.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/** Runs one statement on the test database and commits it. */
	public static void sql(String inSQL, Object... inParameters) throws Exception
	{
		try (Connection connection = Database.getInstance().getConnection();
			PreparedStatement statement = connection.prepareStatement(inSQL))
		{
			for (int i = 0; i < inParameters.length; i++)
			{
				statement.setObject(i + 1, inParameters[i]);
			}
			statement.execute();
			// Commits before the connection closes, so the change is visible to the server's own
			// connections.
			connection.commit();
		}
	}

	public TestServer() throws Exception
	{
		// Starts the shared server if it is not running yet, then gives this client its own cookie
		// store.
		start();
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	public HttpResponse<byte[]> send(HttpRequest.Builder inRequest) throws Exception
	{
		return client.send(inRequest.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** Sends the request, answering the JSON it gets back. */
	public Map<String, Object> json(HttpRequest.Builder inRequest) throws Exception
	{
		return NeutrinoUtilities.readJSON(new String(send(inRequest).body(), StandardCharsets.UTF_8));
	}

	/** GET /path?query, answering the JSON wrapper. */
	public Map<String, Object> get(String inPathAndQuery) throws Exception
	{
		return json(HttpRequest.newBuilder(URI.create(sBaseURL + inPathAndQuery)));
	}

	/** POST /path with the form-encoded parameters name, value, ..., answering the JSON wrapper. */
	public Map<String, Object> post(String inPath, String... inNamesAndValues) throws Exception
	{
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < inNamesAndValues.length; i += 2)
		{
			// Only values are URL-encoded and names are written as they are, so names passed here
			// must not need encoding.
			form.append(form.length() > 0 ? "&" : "").append(inNamesAndValues[i]).append('=')
				.append(URLEncoder.encode(inNamesAndValues[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(sBaseURL + inPath))
			.header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString(form.toString()));
		return json(request);
	}

	/** Creates a user by HTTP, confirms it with the token from the answer and logs in as it. */
	public Map<String, Object> login(String inLogin) throws Exception
	{
		Map<String, Object> created = data(post("/users/create", "login", inLogin, "password", "pw", "email", inLogin + "@example.com"));
		get("/users/confirm?token=" + created.get("confirmation_token"));
		return data(post("/users/login", "login", inLogin, "password", "pw"));
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> data(Map<String, Object> inWrapper)
	{
		// Unwraps the data member of an answer, giving null when there is none.
		return (Map<String, Object>)inWrapper.get("data");
	}

	/** The running webapp, whose session handler a test may set. */
	public static WebAppContext context()
	{
		return sContext;
	}

	private static WebAppContext sContext = null;
	private static String sBaseURL = null;
	private HttpClient client = null;
}
