package com.telvara.neutrino.server.components.analytics;

import static com.telvara.neutrino.server.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvara.neutrino.server.TestServer;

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
		Map<String, Object> report = data(client.post("/analytics/report",
			"app_name_0", "reader", "event_name_0", "open", "page_key_0", "home",
			"app_name_1", "writer", "event_name_1", "save", "page_key_1", "draft",
			"app_name_3", "skipped"));
		assertEquals(2, report.get("inserted_events"));

		List<Object> events = new ArrayList<Object>();
		for (Map<String, Object> analytic : (List<Map<String, Object>>)client.get("/analytics/all").get("data"))
		{
			events.add(analytic.get("app_name") + "/" + analytic.get("event_name") + "/" + analytic.get("page_key"));
		}
		assertTrue(events.containsAll(List.of("reader/open/home", "writer/save/draft")), events.toString());
		assertTrue(!events.contains("skipped/null/null"));
	}
}
