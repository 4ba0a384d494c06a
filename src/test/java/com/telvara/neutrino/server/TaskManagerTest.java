/*
 * Tests TaskManager's run pass over due tasks. A due one-off task runs with its parameters and its
 * row is deleted; a periodic one stays with a later scheduled_time until cancelTask removes it.
 * CountingTask keeps its run count and parameters in static fields, because TaskManager makes the
 * instance from its class name. Tests read the count before run and compare after, since earlier
 * tasks may already have counted.
 */
package com.telvara.neutrino.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class TaskManagerTest
{
	/** A task that counts its runs and keeps the parameters that run(Task) marshalled for it. */
	public static class CountingTask extends TaskBase
	{
		static AtomicInteger sRuns = new AtomicInteger();
		static Map<String, String> sParameters = null;

		@Override
		public void run()
		{
			sParameters = parameters;
			sRuns.incrementAndGet();
		}
	}

	static Task row(Connection inConnection, int inID) throws Exception
	{
		// Answers the task row with that ID, or null once the row has been deleted.
		return (Task)Record.getByID(inConnection, inID, TaskManager.getInstance(), "task");
	}

	@Test
	public void aDueOneOffTaskRunsWithItsParametersAndIsDeleted() throws Exception
	{
		TestServer.start();
		try (Connection connection = Database.getInstance().getConnection())
		{
			// Scheduled a second in the past so the next run finds it due; a period of 0 makes it
			// a one-off.
			int id = TaskManager.getInstance().addTask(connection, CountingTask.class.getName(), System.currentTimeMillis() - 1000, 0, Map.of("greeting", "hello"));
			// Committed first, so the row is visible to other connections when run looks for due
			// tasks.
			connection.commit();
			int runs = CountingTask.sRuns.get();
			TaskManager.getInstance().run();
			assertTrue(CountingTask.sRuns.get() > runs);
			assertEquals(Map.of("greeting", "hello"), CountingTask.sParameters);
			assertEquals(null, row(connection, id));
		}
	}

	@Test
	public void aPeriodicTaskIsRescheduledAtLeastAMinuteOnAndCancelRemovesIt() throws Exception
	{
		TestServer.start();
		try (Connection connection = Database.getInstance().getConnection())
		{
			long now = System.currentTimeMillis();
			// A period of 1000 ms comes back stored as 60000, so the next scheduled_time is at
			// least a minute after now.
			int id = TaskManager.getInstance().addTask(connection, CountingTask.class.getName(), now - 1000, 1000, null);
			// Due in an hour, so run must leave its scheduled_time unchanged.
			int later = TaskManager.getInstance().addTask(connection, CountingTask.class.getName(), now + 3600000, 0, null);
			connection.commit();
			TaskManager.getInstance().run();
			Task task = row(connection, id);
			assertEquals(60000, task.get("period"));
			assertTrue((Long)task.get("scheduled_time") >= now + 60000);
			assertEquals(now + 3600000, row(connection, later).get("scheduled_time"));

			TaskManager.getInstance().cancelTask(connection, id);
			TaskManager.getInstance().cancelTask(connection, later);
			connection.commit();
			assertEquals(null, row(connection, id));
			assertEquals(null, row(connection, later));
		}
	}
}
