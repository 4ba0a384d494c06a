package com.telvara.neutrino.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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
		assertEquals(parameters, NeutrinoUtilities.parseParameters(NeutrinoUtilities.unparseParameters(parameters)));
	}

	@Test
	public void expandZipWritesTheEntriesAndSkipsOneOutsideTheTarget() throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream entries = new ZipOutputStream(zip))
		{
			for (String name : new String[] { "mimetype", "OEBPS/text/ch1.xhtml", "../escaped.txt" })
			{
				entries.putNextEntry(new ZipEntry(name));
				entries.write(("content of " + name).getBytes());
				entries.closeEntry();
			}
		}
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
			NeutrinoUtilities.deleteRecursive(parent);
		}
	}
}
