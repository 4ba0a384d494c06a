/*
 * Tests EC2Instance against the EC2StandIn HTTP server, which is started once for the class on a
 * free port and named through the neutrino.ec2.endpoint system property; the property is cleared
 * afterwards. One test takes two instances through run, publish, describe and terminate. The other
 * checks that publish and terminate throw when no instance has been run.
 */
package com.telvara.neutrino.server.components.ec2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import ec2.EC2StandIn;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class EC2InstanceTest
{
	static HttpServer sStandIn = null;

	@BeforeAll
	public static void startTheStandIn() throws Exception
	{
		sStandIn = EC2StandIn.start(0);
		// Set before any EC2Instance is made, so EC2Instance sends its requests to this server.
		System.setProperty("neutrino.ec2.endpoint", "http://localhost:" + sStandIn.getAddress().getPort());
	}

	@AfterAll
	public static void stopTheStandIn()
	{
		System.clearProperty("neutrino.ec2.endpoint");
		sStandIn.stop(0);
	}

	@Test
	public void runPublishDescribeAndTerminate() throws Exception
	{
		EC2Instance web = new EC2Instance("access", "secret");
		// The new instance is running with the given image and name, and it has no public IP until
		// publish.
		String webID = web.run("ami-1234", null, "web", "key", "http");
		Map<String, Object> info = web.getInstanceInfo();
		assertEquals(webID, info.get("instance_id"));
		assertEquals("ami-1234", info.get("image_id"));
		assertEquals("running", info.get("state"));
		assertEquals("web", info.get("name"));
		assertNull(info.get("public_ip"));

		// publish gives the instance a public address and answers it.
		String publicIP = web.publish();
		assertNotNull(publicIP);
		assertEquals(publicIP, web.getInstanceInfo().get("public_ip"));

		EC2Instance data = new EC2Instance("access", "secret");
		String dataID = data.run("ami-5678", "m1.small", null, "key", "http");
		// The order of the answers is not relied on, so the image IDs are compared as a set.
		List<Map<String, Object>> infos = web.getInstanceInfo(List.of(webID, dataID));
		assertEquals(Set.of("ami-1234", "ami-5678"), Set.of(infos.get(0).get("image_id"), infos.get(1).get("image_id")));

		web.terminate();
		assertEquals("terminated", web.getInstanceInfo().get("state"));
		// the terminated instance's address is free again, so publish takes it rather than a new one
		assertEquals(publicIP, data.publish());
		// A third EC2Instance built from dataID describes the existing instance, so the address is
		// read from the server's state rather than from the object that published it.
		assertEquals(publicIP, new EC2Instance("access", "secret", dataID).getInstanceInfo().get("public_ip"));
	}

	@Test
	public void publishAndTerminateWithoutAnInstanceThrow()
	{
		EC2Instance none = new EC2Instance("access", "secret");
		assertThrows(Exception.class, () -> none.publish());
		assertThrows(Exception.class, () -> none.terminate());
	}
}
