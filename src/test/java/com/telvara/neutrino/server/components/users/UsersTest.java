/*
 * Drives the users endpoints over HTTP. It covers account creation, confirmation by token, login,
 * the session lookup, profile update and logout. It then checks how session tokens behave across
 * clients, on a second login and after a timeout. A session is found either through the client's
 * own session or through a session_token parameter.
 */
package com.telvara.neutrino.server.components.users;

import static com.telvara.neutrino.server.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telvara.neutrino.server.TestServer;

import java.util.Map;

import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.jupiter.api.Test;

public class UsersTest
{
	@Test
	public void createConfirmLoginSessionUpdateLogout() throws Exception
	{
		TestServer client = new TestServer();
		Map<String, Object> created = data(client.post("/users/create", "login", "ann", "password", "pw", "email", "ann@example.com"));
		assertEquals("ann", created.get("login"));

		// Login is refused until the confirmation token returned by create has been used.
		Map<String, Object> notConfirmed = data(client.post("/users/login", "login", "ann", "password", "pw"));
		assertEquals("userNotConfirmed", notConfirmed.get("error"));

		assertEquals("Y", data(client.get("/users/confirm?token=" + created.get("confirmation_token"))).get("confirmed"));
		Map<String, Object> loggedIn = data(client.post("/users/login", "login", "ann", "password", "pw"));
		assertNotNull(loggedIn.get("session_token"));

		Map<String, Object> session = data(client.get("/users/session"));
		assertEquals(created.get("id"), session.get("id"));
		assertEquals(loggedIn.get("session_token"), session.get("session_token"));

		assertEquals("Annie", data(client.get("/users/update?screen_name=Annie")).get("screen_name"));
		assertEquals("Annie", data(client.get("/users/session")).get("screen_name"));

		// Logout answers with a response of type null, after which the same client has no session.
		assertEquals("null", client.get("/users/logout").get("type"));
		assertEquals("noSession", data(client.get("/users/session")).get("error"));
	}

	@Test
	public void sessionTokenParameterWithoutCookieFindsTheSession() throws Exception
	{
		Map<String, Object> loggedIn = new TestServer().login("cal");
		// A second, fresh client has no session of its own, so only the session_token parameter
		// can identify the session.
		Map<String, Object> session = data(new TestServer().get("/users/session?session_token=" + loggedIn.get("session_token")));
		assertEquals(loggedIn.get("id"), session.get("id"));
	}

	@Test
	public void loginIssuesANewSessionInPlaceOfTheOneItCameWith() throws Exception
	{
		TestServer client = new TestServer();
		Object first = client.login("dee").get("session_token");
		// Logging in again from the same client replaces the session: the new token is current and
		// the first one no longer finds a session.
		Object second = data(client.post("/users/login", "login", "dee", "password", "pw")).get("session_token");
		assertNotEquals(first, second);
		assertEquals(second, data(client.get("/users/session")).get("session_token"));
		assertEquals("noSession", data(new TestServer().get("/users/session?session_token=" + first)).get("error"));
	}

	@Test
	public void aSessionThatTimesOutNoLongerAnswersItsToken() throws Exception
	{
		TestServer client = new TestServer();
		SessionHandler sessions = TestServer.context().getSessionHandler();
		int timeout = sessions.getMaxInactiveInterval();
		// The 1 s limit is set only around the login so that the new session gets it. The finally
		// block restores the previous value for the rest of the server.
		sessions.setMaxInactiveInterval(1);
		Object token = null;
		try
		{
			token = client.login("eve").get("session_token");
		}
		finally
		{
			sessions.setMaxInactiveInterval(timeout);
		}
		// 2.5 s exceeds the 1 s limit, so both the client's own session and the token lookup find
		// nothing.
		Thread.sleep(2500);
		assertEquals("noSession", data(client.get("/users/session")).get("error"));
		assertEquals("noSession", data(new TestServer().get("/users/session?session_token=" + token)).get("error"));
	}

	@Test
	public void createWithoutPasswordIsRefused() throws Exception
	{
		// Without a password, create answers missingField with the field name as detail.
		Map<String, Object> error = data(new TestServer().post("/users/create", "login", "bob", "email", "bob@example.com"));
		assertEquals("missingField", error.get("error"));
		assertEquals("password", error.get("detail"));
	}
}
