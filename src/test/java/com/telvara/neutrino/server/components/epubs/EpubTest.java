/*
 * Exercises the epub record classes against the test server's database. One test builds an epub
 * with two content items, spine entries, table-of-contents entries and item dependencies, reads
 * each back through its lookup methods, then deletes the child rows. The other test checks that
 * inserting an epub without a title throws. Rows are written through the insert helper, which
 * fills a Record from name/value pairs. Lists are reduced to one field by the values helper so
 * their order can be compared.
 */
package com.telvara.neutrino.server.components.epubs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvara.neutrino.server.Database;
import com.telvara.neutrino.server.NeutrinoControllerPremium;
import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.TestServer;
import com.telvara.neutrino.server.XNeutrinoServer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class EpubTest
{
	/**
	 * Reads inNamesAndValues as alternating column name and value, so an odd count throws
	 * ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException. It returns
	 * the same record after the insert so callers can chain getID().
	 */
	static Record insert(Connection inConnection, Record inRecord, Object... inNamesAndValues) throws Exception
	{
		for (int i = 0; i < inNamesAndValues.length; i += 2)
		{
			inRecord.put((String)inNamesAndValues[i], inNamesAndValues[i + 1]);
		}
		inRecord.insert(inConnection);
		return inRecord;
	}

	/**
	 * Collects one field from each record in list order, so an assertion on the result checks both
	 * the values and the order in which the query returned them.
	 */
	static List<Object> values(List<Record> inRecords, String inName)
	{
		List<Object> values = new ArrayList<Object>();
		for (Record record : inRecords)
		{
			values.add(record.get(inName));
		}
		return values;
	}

	@Test
	public void anEpubWithItemsSpineTocAndDependenciesIsReadBackInOrderAndDeleted() throws Exception
	{
		TestServer.start();
		NeutrinoControllerPremium factory = new NeutrinoControllerPremium();
		try (Connection connection = Database.getInstance().getConnection())
		{
			// The metadata is stored as a JSON string and read back under "metadata" as a map. For
			// Map.of equality to hold, the year 1851 must come back as an Integer.
			int epubID = insert(connection, new Epub(), "title", "Moby Dick", "language", "en", "identifier", "urn:moby",
				"metadata_string", "{\"creator\": \"Melville\", \"year\": 1851}").getID();
			Epub epub = Epub.getByID(connection, epubID, factory);
			assertEquals(Map.of("creator", "Melville", "year", 1851), epub.get("metadata"));

			// These bytes are not valid text, so the assertion checks that binary content comes
			// back unchanged as a byte[]. The xhtml chapter is also stored as bytes but comes back
			// as a String.
			byte[] png = new byte[] { (byte)0x89, 'P', 'N', 'G', 0, (byte)0xff };
			int chapterID = insert(connection, new EpubItem(), "epub_id", epubID, "href", "ch1.xhtml", "dom_id", "ch1",
				"media_type", "application/xhtml+xml", "content", "<p>Call me Ishmael.</p>".getBytes()).getID();
			int coverID = insert(connection, new EpubItem(), "epub_id", epubID, "href", "cover.png", "dom_id", "cover",
				"media_type", "image/png", "content", png).getID();
			assertEquals("<p>Call me Ishmael.</p>", EpubItem.getByEpubIDAndHREF(connection, epubID, "ch1.xhtml", factory).get("content"));
			assertArrayEquals(png, (byte[])EpubItem.getByEpubIDAndHREF(connection, epubID, "cover.png", factory).get("content"));
			assertEquals(List.of("ch1.xhtml", "cover.png"), values(EpubItem.getByEpubID(connection, epubID, factory), "href"));

			// Spine rows are inserted with ordering 2 before ordering 1, so the expected [chapter,
			// cover] shows the query sorts by ordering rather than by insertion.
			insert(connection, new EpubSpineItem(), "epub_id", epubID, "ordering", 2, "epub_item_id", coverID);
			insert(connection, new EpubSpineItem(), "epub_id", epubID, "ordering", 1, "epub_item_id", chapterID);
			assertEquals(List.of(chapterID, coverID), values(EpubSpineItem.getByEpubID(connection, epubID, factory), "epub_item_id"));

			// As with the spine, the row with the higher play_order is inserted first, and the
			// expected ["Loomings", "Cover"] follows play_order 1, 2.
			int tocID = insert(connection, new EpubTOCItem(), "epub_id", epubID, "epub_item_id", coverID, "play_order", 2, "label", "Cover", "href", "cover.png").getID();
			insert(connection, new EpubTOCItem(), "epub_id", epubID, "epub_item_id", chapterID, "play_order", 1, "label", "Loomings", "href", "ch1.xhtml");
			assertEquals(List.of("Loomings", "Cover"), values(EpubTOCItem.getByEpubID(connection, epubID, factory), "label"));
			assertEquals("Cover", EpubTOCItem.getByID(connection, tocID, factory).get("label"));

			// Ordering 2 is inserted before ordering 1, so the expected ["cover.png", "style.css"]
			// shows dependencies come back by ordering.
			insert(connection, new EpubItemDependency(), "epub_item_id", chapterID, "ordering", 2, "href", "style.css", "type", "stylesheet");
			insert(connection, new EpubItemDependency(), "epub_item_id", chapterID, "ordering", 1, "href", "cover.png", "type", "image");
			assertEquals(List.of("cover.png", "style.css"), values(EpubItemDependency.getByEpubItemID(connection, chapterID, factory), "href"));

			// Rows that refer to items by epub_item_id are removed before the items themselves.
			// The Epub row itself is not deleted.
			EpubItemDependency.deleteByEpubItemID(connection, chapterID);
			EpubTOCItem.deleteByEpubID(connection, epubID);
			EpubSpineItem.deleteByEpubID(connection, epubID);
			EpubItem.deleteByEpubID(connection, epubID);
			assertEquals(0, EpubItemDependency.getByEpubItemID(connection, chapterID, factory).size());
			assertEquals(0, EpubTOCItem.getByEpubID(connection, epubID, factory).size());
			assertEquals(0, EpubSpineItem.getByEpubID(connection, epubID, factory).size());
			assertEquals(0, EpubItem.getByEpubID(connection, epubID, factory).size());
			connection.commit();
		}
	}

	@Test
	public void anEpubWithoutTitleIsRefused() throws Exception
	{
		TestServer.start();
		try (Connection connection = Database.getInstance().getConnection())
		{
			Epub epub = new Epub();
			epub.put("language", "en");
			// Only language is set, so the insert is refused with error missingProperty and the
			// missing column's name as detail.
			XNeutrinoServer refused = assertThrows(XNeutrinoServer.class, () -> epub.insert(connection));
			assertEquals("missingProperty", refused.getError());
			assertEquals("title", refused.getDetail());
		}
	}
}
