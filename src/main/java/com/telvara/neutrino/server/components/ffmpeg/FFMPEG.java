/*
 * Builds and runs an ffmpeg command line from settings held in instance fields. The setters fill
 * the fields, and buildCommand turns those that are set into arguments in a fixed order; a null
 * string or a zero number leaves its flag out. run starts the process, can pipe a stream into its
 * standard input, and returns the exit code. generatePreview uses this to write one frame of a
 * movie to a temporary JPEG, reads it into memory and removes the file.
 */
package com.telvara.neutrino.server.components.ffmpeg;

import com.telvara.neutrino.server.NeutrinoUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FFMPEG
    {
public FFMPEG()
    {
    }

public static byte[] generatePreview (String inPrefix, File inMovieFile) throws IOException
    {
    // The temporary file is created before the try, so if creating it fails there is nothing to
    // clean up.
    File            previewFile = File.createTempFile( inPrefix, ".jpg" );
    int             exitCode = 1;
    FFMPEG          ffmpeg = null;
    IOException     ioException = null;

    try
        {
        ffmpeg = new FFMPEG();
        ffmpeg.setInputFile( inMovieFile );
        ffmpeg.setOutputFile( previewFile );
        ffmpeg.setOutputFileFormat( "image2" );
        ffmpeg.setNumVideoFrames( 1 );
        exitCode = ffmpeg.run();
        // A nonzero exit is turned into an IOException so that it takes the same cleanup path as a
        // failed start.
        if ( exitCode != 0 )
            throw new IOException( "ffmpeg exited with " + exitCode );
        }
    catch ( IOException inException )
        {
        System.err.println( inException );
        ioException = inException;
        }
    finally
        {
        // On failure the half-written preview is deleted and the exception is rethrown; on success
        // control falls through to read the file.
        if ( ioException != null )
            {
            previewFile.delete();
            previewFile = null;
            throw ioException;
            }
        }

    // The file's bytes are held in memory so the temporary file can be removed before returning.
    byte[] previewJPEG = NeutrinoUtilities.cacheFile( previewFile );
    previewFile.delete();
    return previewJPEG;
    }

/**
 * For generatePreview the result is ffmpeg -i <movie> -an -f image2 -vframes 1 -y <jpg>; audio is
 * off by default, which adds -an.
 */
public String[] buildCommand ()
    {
    List<String>        commandList = new ArrayList<String>();

    commandList.add( "ffmpeg" );
    // ffmpeg applies options given before -i to the input, so format, pixel format, size and rate
    // here describe the incoming data.
    if ( inputFileFormat != null )
        {
        commandList.add( "-f" );
        commandList.add( inputFileFormat );
        }
    if ( pixelFormat != null )
        {
        commandList.add( "-pix_fmt" );
        commandList.add( pixelFormat );
        }
    if ( frameSize != null )
        {
        commandList.add( "-s" );
        commandList.add( frameSize );
        }
    if ( frameRate != 0 )
        {
        commandList.add( "-r" );
        commandList.add( Integer.toString(frameRate) );
        }
    commandList.add( "-i" );
    // With no input name, "-" makes ffmpeg read from standard input, which run(InputStream) feeds.
    if ( inputFileName == null )
        commandList.add( "-" );
    else
        commandList.add( inputFileName );
    // Options after -i apply to the output.
    if ( videoCodec != null )
        {
        commandList.add( "-vcodec" );
        commandList.add( videoCodec );
        }
    if ( !audio )
        commandList.add( "-an" );
    if ( outputFileFormat != null )
        {
        commandList.add( "-f" );
        commandList.add( outputFileFormat );
        }
    if ( numVideoFrames != 0 )
        {
        commandList.add( "-vframes" );
        commandList.add( Integer.toString(numVideoFrames) );
        }
    if ( outputFileName == null )
        commandList.add( "-" );
    else
        {
        // -y lets ffmpeg overwrite the output without asking, which is needed because
        // createTempFile has already created the file.
        commandList.add( "-y" );
        commandList.add( outputFileName );
        }

    // The full command is echoed to stderr as one line for logging.
    String[]        commandArray = commandList.toArray( new String[0] );
    for ( int  i = 0; i < commandArray.length; i++ )
        {
        System.err.print( commandArray[i] );
        System.err.print( " " );
        }
    System.err.println();

    return commandArray;
    }

public int run () throws IOException
    {
    // With no stream nothing is written to ffmpeg's input, so an input file name must be set.
    return run( null );
    }

public int run ( InputStream inStream ) throws IOException
    {
    OutputStream        ffmpegos = null;

    Process             ffmpeg = null;
    try
        {
        // ffmpeg's log goes to our stderr and its standard output is dropped, so that neither pipe fills and stalls it
        ffmpeg = new ProcessBuilder( buildCommand() ).redirectError( ProcessBuilder.Redirect.INHERIT ).redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();

        //
        // Feed the input stream to ffmpeg; its stdin is closed afterwards so that ffmpeg knows to finish processing when reading from -.
        //

        if ( inStream != null )
            {
            ffmpegos = ffmpeg.getOutputStream();
            // The copy blocks until the stream ends or ffmpeg stops reading.
            int total = NeutrinoUtilities.copyBinaryStream( inStream, ffmpegos );
            System.err.println( "copied " + total + " bytes to ffmpeg" );
            }
        }
    catch ( IOException inException )
        {
        // a tool that can't be started is an error; a broken pipe is not, as ffmpeg stops reading once it has
        // what it needs (-vframes), and its exit code tells how it ended
        System.err.println( inException );
        if ( ffmpeg == null )
            throw inException;
        }
    finally
        {
        // Closing stdin gives ffmpeg end of input even when the copy failed partway.
        if ( ffmpegos != null )
            {
            try { ffmpegos.close(); } catch ( Throwable inThrowable ) { }
            }
        }
    if ( ffmpeg == null )
        return 1;
    // If the wait is interrupted, the process is killed, the interrupt flag is restored, and the
    // interruption is reported as an IOException subtype so callers handle a single exception
    // type.
    try { ffmpeg.waitFor(); } catch ( InterruptedException inException ) { ffmpeg.destroy(); Thread.currentThread().interrupt(); throw new InterruptedIOException( "ffmpeg interrupted" ); }
    return ffmpeg.exitValue();
    }

public void setAudio ( boolean inAudio )
    {
    audio = inAudio;
    }

public void setFrameRate ( int inFrameRate )
    {
    frameRate = inFrameRate;
    }

public void setFrameSize ( int inWidth, int inHeight )
    {
    // For 640 and 480 this yields "640x480", the form -s takes.
    StringBuffer        buffer = new StringBuffer();
    buffer.append( inWidth );
    buffer.append( "x" );
    buffer.append( inHeight );

    frameSize = buffer.toString();
    }

public void setInputFile ( File inFile )
    {
    // The absolute path keeps the argument valid whatever working directory the process has.
    inputFileName = inFile.getAbsolutePath();
    }

public void setInputFileName ( String inFileName )
    {
    inputFileName = inFileName;
    }

public void setInputFileFormat ( String inFormat )
    {
    inputFileFormat = inFormat;
    }

public void setOutputFile ( File inFile )
    {
    outputFileName = inFile.getAbsolutePath();
    }

public void setOutputFileName ( String inFileName )
    {
    outputFileName = inFileName;
    }

public void setOutputFileFormat ( String inFormat )
    {
    outputFileFormat = inFormat;
    }

public void setPixelFormat ( String inPixelFormat )
    {
    pixelFormat = inPixelFormat;
    }

public void setVideoCodec ( String inVideoCodec )
    {
    videoCodec = inVideoCodec;
    }

public void setNumVideoFrames ( int inFrames )
    {
    numVideoFrames = inFrames;
    }


// encapsulated instance data

private boolean     audio = false;
/**
 * Zero here and in numVideoFrames, and null in the strings below, mean the matching flag is left
 * out of the command.
 */
private int         frameRate = 0;
private int         numVideoFrames = 0;
private String      frameSize = null;
private String      inputFileFormat = null;
private String      inputFileName = null;
private String      outputFileFormat = null;
private String      outputFileName = null;
private String      pixelFormat = null;
private String      videoCodec = null;
    }
