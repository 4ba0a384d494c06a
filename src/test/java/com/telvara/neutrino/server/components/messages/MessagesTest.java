/*
 * Drives the messages endpoints through two logged-in clients: one sends, and the other lists its
 * inbox with /messages/mine. The flags on that call mark the listed messages read, keep only
 * unread ones, or delete what is listed. Each test logs in fresh users so their inboxes start
 * empty.
 */
package com.telvara.neutrino.server.components.messages;

import static com.telvara.neutrino.server.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telvara.neutrino.server.TestServer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class MessagesTest
{
	/**
	 * Returns the data list of /messages/mine. inQuery is appended after '?' as is, so an empty
	 * string lists every message.
	 */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> mine(TestServer inClient, String inQuery) throws Exception
	{
		return (List<Map<String, Object>>)inClient.get("/messages/mine?" + inQuery).get("data");
	}

	@Test
	public void sendThenMineMarksReadFiltersUnreadAndDeletes() throws Exception
	{
		TestServer mia = new TestServer();
		mia.login("mia");
		TestServer leo = new TestServer();
		Object leoID = leo.login("leo").get("id");

		Map<String, Object> sent = data(mia.get("/messages/send?recipient_id=" + leoID + "&opcode=chat&subject=hi&body=hello"));
		assertNotNull(sent.get("id"));

		// A message counts as unread while its receive_timestamp is null.
		List<Map<String, Object>> unread = mine(leo, "unreadonly=true");
		assertEquals(1, unread.size());
		assertEquals("hello", unread.get(0).get("body"));
		assertNull(unread.get(0).get("receive_timestamp"));

		// The markread answer already carries the timestamp, so the marking happens before the
		// list is built.
		assertNotNull(mine(leo, "markread=true").get(0).get("receive_timestamp"));
		assertEquals(0, mine(leo, "unreadonly=true").size());
		assertNotNull(mine(leo, "").get(0).get("receive_timestamp"));

		// The delete call still answers with the one message it removes.
		assertEquals(1, mine(leo, "delete=true").size());
		assertEquals(0, mine(leo, "").size());
	}

	@Test
	public void deletingTheUnreadOnesKeepsTheMessagesAlreadyRead() throws Exception
	{
		TestServer mae = new TestServer();
		mae.login("mae");
		TestServer lou = new TestServer();
		Object louID = lou.login("lou").get("id");
		mae.get("/messages/send?recipient_id=" + louID + "&opcode=chat&subject=hi&body=old");
		// Marking "old" read before "new" is sent leaves exactly one read and one unread message.
		mine(lou, "markread=true");
		mae.get("/messages/send?recipient_id=" + louID + "&opcode=chat&subject=hi&body=new");

		// Combined with unreadonly, delete removes only the unread "new" message and leaves the
		// read "old" one.
		List<Map<String, Object>> unread = mine(lou, "unreadonly=true&delete=true");
		assertEquals(1, unread.size());
		assertEquals("new", unread.get(0).get("body"));
		List<Map<String, Object>> left = mine(lou, "");
		assertEquals(1, left.size());
		assertEquals("old", left.get(0).get("body"));
	}

	@Test
	public void sendWithoutSessionIsRefused() throws Exception
	{
		assertEquals("noSession", data(new TestServer().get("/messages/send?recipient_id=1&opcode=chat&subject=hi&body=hello")).get("error"));
	}
}
