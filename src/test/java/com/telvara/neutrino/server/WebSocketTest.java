/*
 * Tests the WebSocket server that runs beside the webapp. A message naming a path and parameters
 * reaches the same controllers as HTTP, and each answer carries the path it answers. The client
 * connects to the port in the websocketserver configuration and queues every message it receives,
 * and each send is matched by a poll that waits up to 10 s.
 */
package com.telvara.neutrino.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;

public class WebSocketTest
{
	@Test
	@SuppressWarnings("unchecked")
	public void messagesReachTheControllersAndAnswersCarryThePath() throws Exception
	{
		TestServer client = new TestServer();
		// The session token from an HTTP login is sent as a parameter, because the socket carries
		// no cookies.
		Object token = client.login("wes").get("session_token");

		BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		WebSocketClient socket = new WebSocketClient(new URI("ws://localhost:" + Configuration.getInstance().getLong("websocketserver", "port")))
		{
			public void onOpen(ServerHandshake inHandshake) {}
			public void onMessage(String inMessage) { answers.add(inMessage); }
			public void onClose(int inCode, String inReason, boolean inRemote) {}
			public void onError(Exception inException) {}
		};
		socket.connectBlocking();
		try
		{
			socket.send("{\"path\": \"/users/session\", \"parameters\": {\"session_token\": \"" + token + "\"}}");
			// The answer echoes the path, and its data is the session of the user who logged in.
			Map<String, Object> session = NeutrinoUtilities.readJSON(answers.poll(10, TimeUnit.SECONDS));
			assertEquals("/users/session", session.get("path"));
			assertEquals("wes", ((Map<String, Object>)session.get("data")).get("login"));

			socket.send("{\"path\": \"/users/session\", \"parameters\": {}}");
			Map<String, Object> noToken = NeutrinoUtilities.readJSON(answers.poll(10, TimeUnit.SECONDS));
			// Without a token, the users session action answers data whose error is norequest.
			assertEquals("norequest", ((Map<String, Object>)noToken.get("data")).get("error"));

			// An unknown controller answers type error but still carries the path.
			socket.send("{\"path\": \"/nosuch/action\", \"parameters\": {}}");
			Map<String, Object> unknown = NeutrinoUtilities.readJSON(answers.poll(10, TimeUnit.SECONDS));
			assertEquals("error", unknown.get("type"));
			assertEquals("/nosuch/action", unknown.get("path"));
		}
		finally
		{
			socket.close();
		}
	}
}
