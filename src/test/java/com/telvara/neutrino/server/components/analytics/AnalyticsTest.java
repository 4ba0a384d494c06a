/*
 * Tests the analytics component. report takes events as numbered groups of parameters, all lists
 * the stored events, and Analytic.getAll orders rows by the column it is given.
 */
package com.telvara.neutrino.server.components.analytics;

import static com.telvara.neutrino.server.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvara.neutrino.server.Database;
import com.telvara.neutrino.server.NeutrinoControllerPremium;
import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.TestServer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class AnalyticsTest
{
	@Test
	@SuppressWarnings("unchecked")
	public void reportInsertsEachNumberedEventAndAllListsThem() throws Exception
	{
		TestServer client = new TestServer();
		// Groups 0 and 1 are stored, so inserted_events is 2. The lone app_name_3, after the gap
		// at 2, must not be stored.
		Map<String, Object> report = data(client.post("/analytics/report",
			"app_name_0", "reader", "event_name_0", "open", "page_key_0", "home",
			"app_name_1", "writer", "event_name_1", "save", "page_key_1", "draft",
			"app_name_3", "skipped"));
		assertEquals(2, report.get("inserted_events"));

		List<Object> events = new ArrayList<Object>();
		for (Map<String, Object> analytic : (List<Map<String, Object>>)client.get("/analytics/all").get("data"))
		{
			events.add(analytic.get("app_name") + "/" + analytic.get("event_name") + "/" + analytic.get("page_key"));
			// Every stored event has an event_timestamp even though report sent none.
			assertNotNull(analytic.get("event_timestamp"), analytic.toString());
		}
		assertTrue(events.containsAll(List.of("reader/open/home", "writer/save/draft")), events.toString());
		// skipped/null/null is how the lone app_name_3 would read if it had been stored.
		assertTrue(!events.contains("skipped/null/null"));
	}

	@Test
	public void getAllAnswersRowsInTheNamedOrder() throws Exception
	{
		TestServer client = new TestServer();
		client.post("/analytics/report", "app_name_0", "sorter", "event_name_0", "order-b");
		client.post("/analytics/report", "app_name_0", "sorter", "event_name_0", "order-a");
		List<Object> names = new ArrayList<Object>();
		try (Connection connection = Database.getInstance().getConnection())
		{
			// Called directly with a plain NeutrinoControllerPremium, the table analytic and the
			// column event_name, so order-a comes before order-b even though it was reported
			// later.
			for (Record analytic : Analytic.getAll(connection, new NeutrinoControllerPremium(), "analytic", "event_name"))
			{
				names.add(analytic.get("event_name"));
			}
		}
		assertTrue(names.indexOf("order-a") < names.indexOf("order-b"), names.toString());
	}
}
