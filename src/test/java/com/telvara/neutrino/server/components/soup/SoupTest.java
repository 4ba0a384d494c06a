/*
 * Exercises the generic record store behind /soup through a test client. Records of any table are
 * created from request parameters, then read, listed, filtered, updated, linked by named
 * associations and deleted. A multipart upload attaches a blob that can be listed and downloaded.
 * The main test builds three books in turn, and later assertions depend on that order and on
 * earlier updates.
 */
package com.telvara.neutrino.server.components.soup;

import static com.telvara.neutrino.server.TestServer.data;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvara.neutrino.server.TestServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class SoupTest
{
	/**
	 * Each test assigns a new client. JUnit builds a fresh test instance per method by default, so
	 * list and titles use the client set in the running test.
	 */
	TestServer client = null;

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> list(String inPathAndQuery) throws Exception
	{
		return (List<Map<String, Object>>)client.get(inPathAndQuery).get("data");
	}

	/**
	 * Returns the titles of the books that match inQuery, in the order the server answers. An
	 * empty inQuery leaves a trailing '&' on the URL.
	 */
	List<Object> titles(String inQuery) throws Exception
	{
		List<Object> titles = new ArrayList<Object>();
		for (Map<String, Object> soup : list("/soup/query?_table=books&" + inQuery))
		{
			titles.add(soup.get("title"));
		}
		return titles;
	}

	/** Creates a book by a multipart POST, with a cover image as its upload. */
	Map<String, Object> createWithCover(byte[] inCover) throws Exception
	{
		// Each part opens with the boundary declared in the Content-Type header below, and the
		// body ends with that boundary followed by "--". The rating's '+' and '%' travel unescaped
		// here, whereas a query string would decode them.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String[] field : new String[][] { { "_table", "books" }, { "title", "Emma" }, { "pages", "95" }, { "rating", "4+ of 5, 90%" } })
		{
			body.write(("--soupboundary\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes());
		}
		body.write("--soupboundary\r\nContent-Disposition: form-data; name=\"cover\"; filename=\"cover.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes());
		body.write(inCover);
		body.write("\r\n--soupboundary--\r\n".getBytes());
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestServer.start() + "/soup/create"))
			.header("Content-Type", "multipart/form-data; boundary=soupboundary")
			.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
		return data(client.json(request));
	}

	@Test
	public void createQueryUpdateAssociateBlobsAndDelete() throws Exception
	{
		client = new TestServer();
		Map<String, Object> dune = data(client.get("/soup/create?_table=books&title=Dune&pages=412"));
		assertEquals("Dune", dune.get("title"));
		Map<String, Object> hobbit = data(client.get("/soup/create?_table=books&title=Hobbit&pages=300"));
		byte[] cover = new byte[] { (byte)0x89, 'P', 'N', 'G', 0, 1, 2, (byte)0xff };
		Map<String, Object> emma = createWithCover(cover);
		assertEquals("Emma", data(client.get("/soup/get?_table=books&_id=" + emma.get("id"))).get("title"));
		assertEquals("4+ of 5, 90%", emma.get("rating"));
		// Three books exist at this point: Dune with 412 pages, Hobbit with 300 and Emma with 95.
		// The filters below are traced against these values.
		assertEquals(3, list("/soup/all?_table=books").size());

		List<Map<String, Object>> blobs = list("/soup/blobs?_table=books&_id=" + emma.get("id"));
		assertEquals(1, blobs.size());
		assertEquals("cover.png", blobs.get(0).get("name"));
		HttpResponse<byte[]> blob = client.send(HttpRequest.newBuilder(URI.create(TestServer.start() + "/soup/blob?_table=books&_id=" + blobs.get(0).get("id"))));
		assertArrayEquals(cover, blob.body());
		assertEquals("image/png", blob.headers().firstValue("Content-Type").get());
		assertTrue(blob.headers().firstValue("Content-Disposition").get().contains("filename=\"cover.png\""));

		assertEquals(List.of("Dune"), titles("title=Dune"));
		assertEquals(List.of("Hobbit", "Emma"), titles("title!=Dune"));
		// %3C and %3E are the URL-encoded '<' and '>'. pages<100 keeps only Emma (95), pages<=300
		// keeps Hobbit and Emma, and pages>300 keeps only Dune.
		assertEquals(List.of("Emma"), titles("pages%3C100"));
		assertEquals(List.of("Hobbit", "Emma"), titles("pages%3C=300"));
		assertEquals(List.of("Dune"), titles("pages%3E300"));
		assertEquals(List.of("Dune", "Hobbit"), titles("pages%3E=300"));
		// Both conditions must hold: Hobbit has 300 ≥ 100 and is not Dune, while Emma fails 95 ≥
		// 100.
		assertEquals(List.of("Hobbit"), titles("pages%3E=100&title!=Dune"));
		// A record in another table must not appear in the books query.
		client.get("/soup/create?_table=films&title=Heat");
		assertEquals(List.of("Dune", "Hobbit", "Emma"), titles(""));

		Map<String, Object> updated = data(client.get("/soup/update?_table=books&_id=" + dune.get("id") + "&pages=413"));
		// The new page count comes back as the string "413". The get calls that follow show the
		// untouched title survives the update.
		assertEquals("413", updated.get("pages"));
		assertEquals("Dune", data(client.get("/soup/get?_table=books&_id=" + dune.get("id"))).get("title"));
		assertEquals("413", data(client.get("/soup/get?_table=books&_id=" + dune.get("id"))).get("pages"));

		client.get("/soup/associate?_table=books&type=sequel&parent_id=" + hobbit.get("id") + "&child_id=" + emma.get("id") + "&note=later");
		client.get("/soup/associate?_table=books&type=sequel&parent_id=" + hobbit.get("id") + "&child_id=" + dune.get("id"));
		List<Map<String, Object>> sequels = list("/soup/associations?_table=books&type=sequel&parent_id=" + hobbit.get("id"));
		assertEquals(2, sequels.size());
		// The order of the associations is not assumed, so Emma's row is picked out by child_id.
		Map<String, Object> first = sequels.get(0).get("child_id").equals(emma.get("id")) ? sequels.get(0) : sequels.get(1);
		assertEquals("later", first.get("note"));
		client.get("/soup/disassociate?_table=books&type=sequel&parent_id=" + hobbit.get("id") + "&child_id=" + dune.get("id"));
		assertEquals(emma.get("id"), list("/soup/associations?_table=books&type=sequel&parent_id=" + hobbit.get("id")).get(0).get("child_id"));
		client.get("/soup/disassociate?_table=books&type=sequel&parent_id=" + hobbit.get("id") + "&child_id=" + emma.get("id"));
		assertEquals(0, list("/soup/associations?_table=books&type=sequel&parent_id=" + hobbit.get("id")).size());
		// Associations of type sequel can be listed as table sequel, which shows disassociate
		// removed the rows.
		assertEquals(0, list("/soup/all?_table=sequel").size());

		// Associating again before deleting Emma shows that deleting a record also removes its
		// associations and its blobs.
		client.get("/soup/associate?_table=books&type=sequel&parent_id=" + hobbit.get("id") + "&child_id=" + emma.get("id") + "&note=again");
		assertEquals(emma.get("id"), data(client.get("/soup/delete?_table=books&_id=" + emma.get("id"))).get("id"));
		assertEquals(0, list("/soup/all?_table=sequel").size());
		assertNull(client.get("/soup/get?_table=books&_id=" + emma.get("id")).get("data"));
		assertEquals(0, list("/soup/blobs?_table=books&_id=" + emma.get("id")).size());
		assertEquals(0, list("/soup/associations?_table=books&type=sequel&parent_id=" + hobbit.get("id")).size());
	}

	@Test
	public void callsWithoutTableAreRefused() throws Exception
	{
		client = new TestServer();
		assertEquals("error", client.get("/soup/all").get("type"));
		// The name of the missing parameter comes back as the error detail.
		assertEquals("_table", data(client.get("/soup/get?_id=1")).get("detail"));
	}
}
