/*
 * Runs the FFMPEG wrapper against real encoder runs, where a zero from run() means success. It
 * makes a short test-pattern movie, then takes a still from it both through generatePreview and by
 * piping the file into a one-frame run. It also checks that a long run writing to standard output
 * finishes, and how a missing input fails.
 */
package com.telvara.neutrino.server.components.ffmpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.telvara.neutrino.server.NeutrinoUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

public class FFMPEGTest
{
	/**
	 * Checks only the first two bytes, so an array shorter than two fails with an index exception
	 * rather than an assertion message.
	 */
	static void assertJPEG(byte[] inBytes)
	{
		assertEquals((byte)0xFF, inBytes[0]);
		assertEquals((byte)0xD8, inBytes[1]);
	}

	@Test
	public void previewOfAMovieFileAndOfAPipedMovieIsAJPEG() throws Exception
	{
		// Both temporary files are removed in the finally block whether or not the runs succeed.
		File movie = File.createTempFile("neutrino", ".ts");
		File still = File.createTempFile("neutrino", ".jpg");
		try
		{
			FFMPEG maker = new FFMPEG();
			maker.setInputFileFormat("lavfi");
			maker.setInputFileName("testsrc=duration=1:size=64x48:rate=5");
			maker.setOutputFileFormat("mpegts");
			maker.setOutputFile(movie);
			assertEquals(0, maker.run());

			assertJPEG(FFMPEG.generatePreview("neutrino", movie));

			FFMPEG piped = new FFMPEG();
			piped.setOutputFileFormat("image2");
			// No input file name is set, so the frame is taken from the stream passed to
			// run(input).
			piped.setNumVideoFrames(1);
			piped.setOutputFile(still);
			try (FileInputStream input = new FileInputStream(movie))
			{
				assertEquals(0, piped.run(input));
			}
			assertJPEG(NeutrinoUtilities.cacheFile(still));
		}
		finally
		{
			movie.delete();
			still.delete();
		}
	}

	@Test
	public void aMovieWrittenToStandardOutputDoesNotStallTheRun() throws Exception
	{
		FFMPEG maker = new FFMPEG();
		maker.setInputFileFormat("lavfi");
		// No output file is set. Ten seconds at 25 fps of 320x240 makes 250 frames, enough output
		// to test that the run does not stall; the 60 s preemptive timeout aborts it if it does.
		maker.setInputFileName("testsrc=duration=10:size=320x240:rate=25");
		maker.setOutputFileFormat("mpegts");
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(60), () -> maker.run()));
	}

	@Test
	public void runOnAMissingInputFails() throws Exception
	{
		FFMPEG ffmpeg = new FFMPEG();
		ffmpeg.setInputFileName("/nonexistent/neutrino.mp4");
		ffmpeg.setOutputFileName("/tmp/neutrino-never.jpg");
		// The nonzero result and the IOException from generatePreview show the two ways a missing
		// input is reported.
		assertNotEquals(0, ffmpeg.run());
		assertThrows(IOException.class, () -> FFMPEG.generatePreview("neutrino", new File("/nonexistent/neutrino.mp4")));
	}
}
