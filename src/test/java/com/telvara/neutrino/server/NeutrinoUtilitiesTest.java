/*
 * Tests NeutrinoUtilities helpers: email validation, the parameter round trip, stream copying and
 * zip expansion. trickle gives a stream that hands out at most three bytes per read or skip. The
 * copy tests therefore pass only if copyBinaryStream keeps skipping and reading until it has all
 * it needs, rather than trusting a single call.
 */
package com.telvara.neutrino.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

public class NeutrinoUtilitiesTest
{
	@Test
	public void validateEmailAcceptsAndRejectsByItsRules()
	{
		assertTrue(NeutrinoUtilities.validateEmail("ann@example.com"));
		assertTrue(NeutrinoUtilities.validateEmail("ann.lee+news@mail.example.org"));
		// Rejected in turn are a second @, an empty local part, a domain without a dot, a
		// one-letter top level, a space, an empty label and a missing @.
		assertFalse(NeutrinoUtilities.validateEmail("ann@lee@example.com"));
		assertFalse(NeutrinoUtilities.validateEmail("@example.com"));
		assertFalse(NeutrinoUtilities.validateEmail("ann@localhost"));
		assertFalse(NeutrinoUtilities.validateEmail("ann@example.c"));
		assertFalse(NeutrinoUtilities.validateEmail("ann lee@example.com"));
		assertFalse(NeutrinoUtilities.validateEmail("ann@example..com"));
		assertFalse(NeutrinoUtilities.validateEmail("example.com"));
	}

	@Test
	public void parseParametersGivesBackWhatUnparseParametersWrote()
	{
		Map<String, String> parameters = Map.of("from", "Ann: Lee", "url", "http://example.com/x", "count", "3");
		// Values with a colon, slashes and a URL must come through unparse and then parse
		// unchanged.
		assertEquals(parameters, NeutrinoUtilities.parseParameters(NeutrinoUtilities.unparseParameters(parameters)));
	}

	/** A stream that, as a socket or a pipe may, reads and skips at most three bytes at a time. */
	static InputStream trickle(String inText)
	{
		return new FilterInputStream(new ByteArrayInputStream(inText.getBytes()))
		{
			@Override
			public int read(byte[] outBuffer, int inOffset, int inLength) throws IOException
			{
				// Caps each read at three bytes, since a stream may answer fewer bytes than were
				// asked for.
				return super.read(outBuffer, inOffset, Math.min(inLength, 3));
			}

			@Override
			public long skip(long inCount) throws IOException
			{
				// Likewise skips at most three bytes, so a single skip call cannot reach a far
				// offset.
				return super.skip(Math.min(inCount, 3));
			}
		};
	}

	@Test
	public void copiesWriteAllThatWasReadAndNothingElse() throws Exception
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		assertEquals(5, NeutrinoUtilities.copyTextStream(new ByteArrayInputStream("hello".getBytes()), text));
		assertEquals("hello", text.toString());

		ByteArrayOutputStream range = new ByteArrayOutputStream();
		// Offset 4 and length 5 of 0123456789 give 45678. With these caps that takes two skips
		// (3+1) and two reads (3+2).
		assertEquals(5, NeutrinoUtilities.copyBinaryStream(trickle("0123456789"), 4, 5, range));
		assertEquals("45678", range.toString());
		ByteArrayOutputStream tail = new ByteArrayOutputStream();
		// From offset 8 only 89 remains, so the copy stops at end of stream and answers 2, not the
		// 5 asked for.
		assertEquals(2, NeutrinoUtilities.copyBinaryStream(trickle("0123456789"), 8, 5, tail));
		assertEquals("89", tail.toString());
	}

	@Test
	public void expandZipWritesTheEntriesAndSkipsOneOutsideTheTarget() throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream entries = new ZipOutputStream(zip))
		{
			// A plain file, a directory entry, a nested file, and one whose name climbs out of the
			// target with ...
			for (String name : new String[] { "mimetype", "OEBPS/", "OEBPS/text/ch1.xhtml", "../escaped.txt" })
			{
				entries.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/"))
				{
					entries.write(("content of " + name).getBytes());
				}
				entries.closeEntry();
			}
		}
		// The target is a child of a fresh temporary directory, so an escaping entry would land as
		// parent/escaped.txt, which is checked to be absent.
		File parent = NeutrinoUtilities.createTempDirectory();
		File target = new File(parent, "book");
		target.mkdir();
		try
		{
			NeutrinoUtilities.expandZip(new ByteArrayInputStream(zip.toByteArray()), target.getPath());
			assertEquals("content of mimetype", NeutrinoUtilities.cacheTextFile(new File(target, "mimetype")));
			assertEquals("content of OEBPS/text/ch1.xhtml", NeutrinoUtilities.cacheTextFile(new File(target, "OEBPS/text/ch1.xhtml")));
			assertFalse(new File(parent, "escaped.txt").exists());
		}
		finally
		{
			// Deleting the parent removes the target and anything written beside it.
			NeutrinoUtilities.deleteRecursive(parent);
		}
	}
}
