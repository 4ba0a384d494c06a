/*
 * Tests the configuration store and the access policies it drives, both through the Configuration
 * singleton and through HTTP calls to the running webapp. configure writes rows straight into the
 * configuration table and then recaches, so a test sees its change at once. restoreAccess runs
 * after each test: it drops the access entries that tests set and puts the default back to public,
 * because every test in the JVM shares the same webapp and database.
 */
package com.telvara.neutrino.server;

import static com.telvara.neutrino.server.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class ConfigTest
{
	/** Sets (or with null removes) an entry in the configuration table and reloads the cache. */
	static void configure(String inDomain, String inName, String inValue) throws Exception
	{
		// Deleting first leaves at most one row per domain and name, so a second call replaces the
		// value rather than adding one. With null nothing is inserted and the entry is gone.
		TestServer.sql("delete from configuration where domain = ? and name = ?", inDomain, inName);
		if (inValue != null)
		{
			TestServer.sql("insert into configuration (domain, name, value) values (?, ?, ?)", inDomain, inName, inValue);
		}
		try (Connection connection = Database.getInstance().getConnection())
		{
			// Without recaching, Configuration would keep answering the values it loaded before
			// the SQL changed the table.
			Configuration.getInstance().cache(connection);
		}
	}

	@AfterEach
	public void restoreAccess() throws Exception
	{
		for (String name : new String[] { "global", "analytics", "analytics/all" })
		{
			configure("access", name, null);
		}
		configure("access", "default", "public");
	}

	@Test
	public void aFlushThatFailsLeavesItsDomainToWriteAgain() throws Exception
	{
		TestServer.start();
		Configuration config = Configuration.getInstance();
		// put only changes what the object holds; the value reaches the table when a flush writes
		// the retry domain.
		config.put("retry", "answer", "42", "0");
		Connection closed = Database.getInstance().getConnection();
		closed.close();
		// The first flush, on a closed connection, must throw, and the test expects the retry
		// domain still to be pending so that the next flush writes it.
		assertThrows(SQLException.class, () -> config.flush(closed));
		try (Connection connection = Database.getInstance().getConnection())
		{
			config.flush(connection);
			connection.commit();
			// cache reloads from the table, so reading 42 afterwards shows the row was written and
			// committed, not just kept in memory.
			config.cache(connection);
		}
		assertEquals("42", config.get("retry", "answer"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void domainsGetSetAndRefresh() throws Exception
	{
		TestServer client = new TestServer();
		// Each HTTP answer is a wrapper whose data member holds the result; for domains that
		// result is a list of domain names.
		assertTrue(((List<String>)client.get("/config/domains").get("data")).containsAll(List.of("mail", "access", "websocketserver")));
		assertTrue(data(client.get("/config/get")).containsKey("mail"));
		List<Map<String, String>> access = (List<Map<String, String>>)client.get("/config/get?domain=access").get("data");
		assertEquals("public", access.get(0).get("value"));

		// A successful set answers a wrapper whose type is null.
		assertEquals("null", client.get("/config/set?config.domain=mail&mail.from.name=Changed").get("type"));
		// This change goes to the table behind the server's back, so only refresh can bring it in.
		// Afterwards both the value set over HTTP and the one stored directly must show.
		TestServer.sql("update configuration set value = 'Stored' where domain = 'mail' and name = 'mail.from.address'");
		client.get("/config/refresh");
		Map<String, String> mail = new HashMap<String, String>();
		for (Map<String, String> entry : (List<Map<String, String>>)client.get("/config/get?domain=mail").get("data"))
		{
			mail.put(entry.get("name"), entry.get("value"));
		}
		assertEquals("Changed", mail.get("mail.from.name"));
		assertEquals("Stored", mail.get("mail.from.address"));
		// Sets the sender fields to other values, so the name Changed does not carry into later
		// tests.
		client.get("/config/set?config.domain=mail&mail.from.name=Neutrino&mail.from.address=neutrino@localhost");

		// Setting a name that the mail domain does not have fails with a missingParam error whose
		// detail is default_value.
		Map<String, Object> error = data(client.get("/config/set?config.domain=mail&mail.nothing=x"));
		assertEquals("missingParam", error.get("error"));
		assertEquals("default_value", error.get("detail"));
	}

	@Test
	public void sessionPolicyNeedsALogin() throws Exception
	{
		// The session policy serves only a logged-in client: the same client is refused before its
		// login and served after it.
		configure("access", "analytics", "session");
		TestServer client = new TestServer();
		assertEquals("permissionDenied", data(client.get("/analytics/all")).get("detail"));
		client.login("sam");
		assertEquals("list", client.get("/analytics/all").get("type"));
	}

	@Test
	public void adminPolicyNeedsAnAdmin() throws Exception
	{
		configure("access", "analytics", "admin");
		TestServer user = new TestServer();
		user.login("ada");
		assertEquals("permissionDenied", data(user.get("/analytics/all")).get("detail"));

		TestServer admin = new TestServer();
		// The admin is made by creating a user over HTTP, then setting is_admin and confirmed
		// directly in the table before logging in.
		admin.post("/users/create", "login", "root", "password", "pw", "email", "root@example.com");
		TestServer.sql("update users set is_admin = true, confirmed = 'Y' where login = 'root'");
		admin.post("/users/login", "login", "root", "password", "pw");
		assertEquals("list", admin.get("/analytics/all").get("type"));
	}

	@Test
	public void actionWinsOverControllerWhichWinsOverDefaultAndGlobalOverridesAll() throws Exception
	{
		TestServer client = new TestServer();
		// The precedence tested is this: the default covers a controller with no entry, a
		// controller entry overrides the default, an action entry such as analytics/all overrides
		// its controller, and global overrides them all.
		configure("access", "default", "session");
		assertEquals("permissionDenied", data(client.get("/config/domains")).get("detail"));
		configure("access", "analytics", "public");
		assertEquals("list", client.get("/analytics/all").get("type"));

		configure("access", "analytics", "session");
		configure("access", "analytics/all", "public");
		assertEquals("list", client.get("/analytics/all").get("type"));
		// report has no entry of its own, so it falls back to the controller's session policy and
		// is refused.
		assertEquals("permissionDenied", data(client.get("/analytics/report")).get("detail"));

		// global set to admin refuses even the action that analytics/all made public.
		configure("access", "global", "admin");
		assertEquals("permissionDenied", data(client.get("/analytics/all")).get("detail"));
	}
}
