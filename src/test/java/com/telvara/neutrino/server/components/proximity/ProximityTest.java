/*
 * Checks the proximity component's checkins, closest-user queries and movement status with real
 * clients. A shared setup gives Pat and Kim two checkins each. It then moves the first checkins
 * and each user's previous timestamp back 60000 ms, so every walk took one minute; the expected
 * distances and speeds follow from those positions. One test adds its own walkers far away and
 * removes their rows afterwards, and two tests call Checkin directly on a database connection.
 */
package com.telvara.neutrino.server.components.proximity;

import static com.telvara.neutrino.server.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.telvara.neutrino.server.Database;
import com.telvara.neutrino.server.NeutrinoControllerPremium;
import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.TestServer;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ProximityTest
{
	/**
	 * Set once in checkInTwiceEach and shared by all tests. Their four checkins are the only ones
	 * near 51.50, -0.1 that the counts in the tests expect.
	 */
	static TestServer sPat = null;
	static TestServer sKim = null;
	static Object sKimID = null;

	/** Pat walks north from the station to the park; Kim walks south from the bridge to the market, a minute each. */
	@BeforeAll
	public static void checkInTwiceEach() throws Exception
	{
		sPat = new TestServer();
		sPat.login("pat");
		sKim = new TestServer();
		sKimID = sKim.login("kim").get("id");
		sPat.get("/proximity/checkin?latitude=51.5000&longitude=-0.1&location_name=station");
		sKim.get("/proximity/checkin?latitude=51.5020&longitude=-0.1&location_name=bridge");
		sPat.get("/proximity/checkin?latitude=51.5010&longitude=-0.1&location_name=park");
		sKim.get("/proximity/checkin?latitude=51.5015&longitude=-0.1&location_name=market");
		// Timestamps are in milliseconds here, so shifting the first checkins back 60000 makes
		// each walk last one minute.
		TestServer.sql("update checkins set checkin_timestamp = checkin_timestamp - 60000 where location_name in ('station', 'bridge')");
		TestServer.sql("update users set previous_checkin_timestamp = previous_checkin_timestamp - 60000 where login in ('pat', 'kim')");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void closestUsersAnswersTheOtherUserWithDistanceBearingAndVelocity() throws Exception
	{
		List<Map<String, Object>> closest = (List<Map<String, Object>>)sPat.get("/proximity/closestusers").get("data");
		assertEquals(1, closest.size());
		Map<String, Object> kim = closest.get(0);
		assertEquals("kim", kim.get("login"));
		// Park (51.5010) to market (51.5015) is 0.0005° of latitude, about 182 feet at roughly
		// 364000 feet per degree; the bearing is 0 because Kim is due north. Kim's walk from
		// 51.5020 covered the same 182 feet in 60 s, which is 3.04 ft/s, and 3.04 × 0.3048 ≈ 0.927
		// m/s.
		assertEquals(182.5, (Double)kim.get("distance_feet"), 1.0);
		assertEquals(0.0, (Double)kim.get("bearing"), 0.01);
		assertEquals(3.04, (Double)kim.get("velocity_fps"), 0.05);
		assertEquals(0.927, (Double)kim.get("velocity_mps"), 0.02);
	}

	@Test
	public void statusAnswersHeadingVelocityAndTheUsersphere() throws Exception
	{
		Map<String, Object> status = data(sPat.get("/proximity/status"));
		assertEquals(0.0, (Double)status.get("heading"), 0.01);
		// Pat walked 0.0010° north in a minute, about 365 feet, hence heading 0 and 6.08 ft/s. Kim
		// heads south (180°) towards Pat, so both movements read approaching.
		assertEquals(6.08, (Double)status.get("velocity_fps"), 0.1);
		Map<String, Object> kim = neighbour(status, sKimID);
		assertEquals("market", kim.get("locationName"));
		assertEquals("approaching", kim.get("passive_movement"));
		assertEquals("approaching", kim.get("active_movement"));
		assertEquals(180.0, (Double)kim.get("heading_degrees"), 0.01);
		assertEquals(3.04, (Double)kim.get("velocity_fps"), 0.05);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> neighbour(Map<String, Object> inStatus, Object inUserID)
	{
		for (Map<String, Object> neighbour : (List<Map<String, Object>>)inStatus.get("usersphere"))
		{
			if (neighbour.get("user_id").equals(inUserID))
			{
				return neighbour;
			}
		}
		return null;
	}

	/**
	 * Far from Pat and Kim: Uma stands just off the path that Nia walks north-north-east; Ulf walks north-east
	 * towards the point where Ned, as fast, and Nel, ten times slower, cross his path walking north-west.
	 */
	@Test
	public void statusReportsACrossingAheadOnlyWhereBothGetThereWithinAMinute() throws Exception
	{
		Map<String, TestServer> walkers = new HashMap<String, TestServer>();
		Map<String, Object> ids = new HashMap<String, Object>();
		try
		{
			for (String login : new String[] { "uma", "nia", "ulf", "ned", "nel" })
			{
				walkers.put(login, new TestServer());
				ids.put(login, walkers.get(login).login(login).get("id"));
			}
			// Nia's step is 0.0020° north and 0.0010° east. Continued, it reaches latitude 10.0040
			// at longitude 10.0020, just beside Uma, hence the expected intersection latitude
			// 10.004.
			walkers.get("nia").get("/proximity/checkin?latitude=10.0000&longitude=10.0000&location_name=walk-start");
			walkers.get("nia").get("/proximity/checkin?latitude=10.0020&longitude=10.0010");
			walkers.get("uma").get("/proximity/checkin?latitude=10.0040&longitude=10.00201");
			walkers.get("ulf").get("/proximity/checkin?latitude=20.0000&longitude=20.0000&location_name=walk-start");
			// Ulf moves along lat − 20 = lon − 20, while Ned and Nel move along lat − 20 = 20.006
			// − lon. These lines meet at latitude 20.003, two more steps of 0.001 for Ulf and for
			// Ned.
			walkers.get("ulf").get("/proximity/checkin?latitude=20.0010&longitude=20.0010");
			for (String login : new String[] { "ned", "nel" })
			{
				walkers.get(login).get("/proximity/checkin?latitude=20.0000&longitude=20.0060&location_name=walk-start");
				walkers.get(login).get("/proximity/checkin?latitude=20.0010&longitude=20.0050");
			}
			TestServer.sql("update checkins set checkin_timestamp = checkin_timestamp - 60000 where location_name = 'walk-start'");
			// Nel's first checkin goes back a further 540000 ms, ten minutes in all. Nel therefore
			// needs ten times as long as Ned to reach the crossing, and no intersection is
			// reported for Nel.
			TestServer.sql("update checkins set checkin_timestamp = checkin_timestamp - 540000 where location_name = 'walk-start' and user_id = ?", ids.get("nel"));

			Map<String, Object> nia = neighbour(data(walkers.get("uma").get("/proximity/status")), ids.get("nia"));
			assertEquals(10.004, Double.parseDouble((String)nia.get("intersection_latitude")), 0.0001);
			Map<String, Object> ulfStatus = data(walkers.get("ulf").get("/proximity/status"));
			assertEquals(20.003, Double.parseDouble((String)neighbour(ulfStatus, ids.get("ned")).get("intersection_latitude")), 0.0001);
			assertFalse(neighbour(ulfStatus, ids.get("nel")).containsKey("intersection_latitude"));
		}
		finally
		{
			// Deleting these checkins and clearing latitude keeps the five walkers out of the
			// counts asserted by the other tests, whatever order the tests run in.
			for (Object id : ids.values())
			{
				TestServer.sql("delete from checkins where user_id = ?", id);
				TestServer.sql("update users set latitude = null where id = ?", id);
			}
		}
	}

	@Test
	public void linesAndDistancesOfTheWalks()
	{
		// The expected points fit lines of the form latitude = first argument × longitude + second
		// argument. The foot of the perpendicular from (0, 5) to lat = 2·lon is (2, 1), and lat =
		// lon meets lat = 1.2·lon − 1 at lon = 5.
		Location closest = new Line(2.0, 0.0).getClosestPointTo(new Location(0.0, 5.0));
		assertEquals(2.0, closest.getLatitude(), 1e-9);
		assertEquals(1.0, closest.getLongitude(), 1e-9);
		Location crossing = new Line(1.0, 0.0).getIntersection(new Line(1.2, -1.0));
		assertEquals(5.0, crossing.getLatitude(), 1e-9);
		assertEquals(5.0, crossing.getLongitude(), 1e-9);
		assertEquals(0.0, LocationUtilities.getDistanceFeet(0.015, -0.1, 0.015, -0.1));
	}

	@Test
	public void getClosestUsersAnswersEachUserOnce() throws Exception
	{
		try (Connection connection = Database.getInstance().getConnection())
		{
			// Four checkins lie near this point but only two users are answered. Kim's market
			// checkin at 51.5015 is the nearest, so Kim comes first.
			List<Record> users = Checkin.getClosestUsers(connection, 51.5016, -0.1, 0, 10, new NeutrinoControllerPremium());
			assertEquals(2, users.size());
			assertEquals(sKimID, users.get(0).get("id"));
		}
	}

	@Test
	public void checkinWithoutLatitudeIsRefused() throws Exception
	{
		Map<String, Object> error = data(sPat.get("/proximity/checkin?longitude=-0.1"));
		assertEquals("missingParameter", error.get("error"));
		assertEquals("latitude", error.get("detail"));
	}

	@Test
	public void getClosestAnswersCheckinsNearestFirst() throws Exception
	{
		try (Connection connection = Database.getInstance().getConnection())
		{
			// Latitude offsets from 51.5016 are 0.0001 (market), 0.0004 (bridge), 0.0006 (park)
			// and 0.0016 (station), which gives the expected order.
			List<Record> checkins = Checkin.getClosest(connection, 51.5016, -0.1, 0, 10, new NeutrinoControllerPremium());
			assertEquals(4, checkins.size());
			assertEquals("market", ((Checkin)checkins.get(0)).getLocationName());
			assertEquals("bridge", ((Checkin)checkins.get(1)).getLocationName());
			assertEquals("park", ((Checkin)checkins.get(2)).getLocationName());
			assertEquals("station", ((Checkin)checkins.get(3)).getLocationName());
		}
	}
}
