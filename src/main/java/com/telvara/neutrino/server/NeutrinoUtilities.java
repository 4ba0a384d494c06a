package com.telvara.neutrino.server;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Utility functions that are shared across Neutrino.
 *
 *
 */
public class NeutrinoUtilities {

   /** Place an entire file into a byte buffer.  Careful with this method, as no size limit 
    * is enforced. This method the file as binary data.
    *
    * @param inFile the file to be cached
    *
    * @return the file contents, as bytes
    */
   static public byte[] cacheFile(File inFile) throws IOException {
      
      // Allocate a byte buffer that can hold the entire file's worth of content
      byte[] cache = new byte[(int) inFile.length()];
      
      // Use a FileInputStream to read in all the bytes and remain agnostic about what they represent.
      FileInputStream fis = new FileInputStream(inFile);
      try {
         fis.read(cache, 0, cache.length);
      } finally {
         close(fis);
      }
      
      // The buffer is sized from the length read before opening, so a zero-length file yields an
      // empty array.
      return cache;
   }
   
   /** Read an entire file into a String.  Treats the file as traditional text (as opposed to Unicode) 
    * Careful with this method, as no size limit is enforced.
    *
    * @param inFile the file to be cached
    *
    * @return a string with the file contents
    */
   static public String cacheTextFile(File inFile) throws Exception {
      // FileReader decodes with the platform default charset.
      FileReader fr = new FileReader(inFile);
  
      try {
         StringWriter sw = new StringWriter();
         copyTextStream(fr, sw);
         sw.close();
         return sw.toString();
      } finally {
         close(fr);
      }
   }
   
   /** Close a Closeable and swallow any exception
    *
    * @param inCloseable a closeable object to close
    */
   static public void close(Closeable inCloseable) {
      // Null is accepted so callers can close in a finally block even when the open itself threw;
      // close failures are dropped.
      if (null != inCloseable) {
         try {
            inCloseable.close();
         } catch (IOException inException) {}
      }
   }
   
   /** Read the contents of one file, and write them to the contents of another. 
    * Treats the files as plain byte streams.
    *
    * @param inFile the source file
    * @param outFile the destination file
    *
    * @return the number of bytes copied
    */
   static public int copyFile(File inFile, File outFile) throws IOException {
      FileInputStream fis=null;
      FileOutputStream fos=null;
      
      try {
         // If opening the destination throws, the source stream opened here is still closed in the
         // finally block.
         fis = new FileInputStream(inFile);
         fos = new FileOutputStream(outFile);
         return copyBinaryStream(fis, fos);
      } finally {
         close(fis);
         close(fos);
      }
   }
   
   /** Read an entire stream into a String, as text.
    * Careful with this method, as no size limit is enforced.
    *
    * @param inStream the stream to be read
    *
    * @return a string with the stream contents
    */
   static public String copyStreamToString(InputStream inStream) throws IOException {
      // Decodes with the platform default charset and leaves the stream open; the caller owns it.
      InputStreamReader isr = new InputStreamReader(inStream);
      StringWriter sw = new StringWriter();
      copyTextStream(isr, sw);
      return sw.toString();
   }
   
   /** Read the contents of one stream, and write them to another. 
    * Treats the streams as plain byte streams.
    *
    * @param inStream the source stream
    * @param outStream the destination stream
    *
    * @return the number of bytes copied
    */
   static public int copyBinaryStream(InputStream inStream, OutputStream outStream) throws IOException {
      byte[] buffer = new byte[1024];
      int written = 0;
      
      // Read returns -1 at end of stream, which ends the loop. The count is an int, so it wraps
      // past Integer.MAX_VALUE bytes.
      for (int cc = inStream.read(buffer); cc > 0;  cc = inStream.read(buffer)) {
         outStream.write(buffer, 0, cc);
         written += cc;
      }
      
      return written;
   }
   
   /** Read the contents of a range of bytes from one input stream, and write them to
    * an output stream.
    *
    */
   static public int copyBinaryStream(InputStream inStream, int inStart, int inLength, OutputStream outStream) throws IOException {
      
      // Skip to the offset point in the input stream
      inStream.skipNBytes(inStart);
      
      // Copies at most inLength bytes in buffer-sized chunks. For inLength 2500 the reads ask for
      // 1024, 1024, then 452. If the stream ends early the loop breaks and the short count is
      // returned. With inLength 0 a single zero-length read runs and 0 is returned. skipNBytes
      // throws if the stream ends before inStart.
      byte[] buffer = new byte[1024];
      int written = 0;

      do {
         // See whether we can send a buffer-sized chunk.  If the number of bytes left
         // is less than the buffer size, then we'll send that many.
         int length = inLength - written;
         if (length > buffer.length) {
            length = buffer.length;
         }

         // Read in the designated range to the buffer, then write what was read to the out stream
         length = inStream.read(buffer, 0, length);
         if (length < 0) {
            break;
         }
         outStream.write(buffer, 0, length);
         
         // Accumulate the number of bytes we've sent
         written += length;
      } while (written < inLength);

      return written;
   }
         
   /** Read the contents of one stream, and write them to another. 
    * Treats the streams as plain text.
    *
    * @param inStream the source stream
    * @param outStream the destination stream
    *
    * @return number of chars copied
    */
   static public int copyTextStream(InputStream inStream, OutputStream outStream) throws IOException {
      OutputStreamWriter writer = new OutputStreamWriter(outStream);
      int total = copyTextStream(new InputStreamReader(inStream), writer);
      // The writer buffers encoded bytes, so without this flush the tail may never reach
      // outStream. The writer is not closed, leaving outStream open for the caller.
      writer.flush();
      return total;
   }
   
   /** Read the contents of one reader, and write them to a writer. 
    * Treats the content as plain text.
    *
    * @param inReader source reader
    * @param outWriter destination writer
    *
    * @return number of chars copied
    */
   static public int copyTextStream(Reader inReader, Writer outWriter) throws IOException {
      char[] buffer = new char[1024];
      int total=0;
      
      // The total counts chars, not bytes.
      for (int cc = inReader.read(buffer);  cc > 0;  cc = inReader.read(buffer)) {
         outWriter.write(buffer, 0, cc);
         total += cc;
      }
      
      return total;
   }
   
   /** Create an empty directory in the system's temp directory
    *
    * @return a File object to the newly created directory
    */
   static public File createTempDirectory() throws Exception { 
      // createTempFile reserves a unique name; the placeholder file is deleted so the same name
      // can become a directory.
      File tempFile = File.createTempFile("epub", "dir");
      if (!tempFile.delete()) {
         throw new FileNotFoundException(tempFile.getAbsolutePath());
      }
      if (!tempFile.mkdir()) {
         throw new FileNotFoundException(tempFile.getAbsolutePath());
      }
      return tempFile;
   }
    
   /** Wipeout a file or a directory of files. 
    * 
    * @params inFileOrDirectory the intended target
    * 
    * @return true iff all files successfully deleted
    */
   static public boolean deleteRecursive(File inFileOrDirectory) {
      boolean ret = true;
      
      // If it's a directory, we recursively delete all its files
      if (inFileOrDirectory.isDirectory())
      {
         // Children go first because delete fails on a non-empty directory. The first failure
         // stops the walk and leaves the remaining entries in place.
         for (File c : inFileOrDirectory.listFiles())
         {
            // Do a recursive delete
            ret = ret && deleteRecursive(c);
            
            // If any recursive delete has reported failure, then punt right here...
            if (!ret) {
               break;
            }
         }
      }
      
      // If success so far, zap this file or directory
      return ret && inFileOrDirectory.delete();
   }
   
   /** Compute a digest of an arbitrary string, using the SHA-1 algorithm.
    * 
    * @param inString the message to be hashed
    * 
    * @return the digest of the message
    */
   static public byte[] digest(String inString) {
      // Null comes back when SHA-1 is not available.
      MessageDigest digester = null;
      try {
         // getBytes uses the platform default charset, so non-ASCII input can hash differently
         // across platforms.
         digester = MessageDigest.getInstance("SHA-1");
      } catch (Exception inException) {
         return null;
      }
      
      // Do the work of hashing
      return digester.digest(inString.getBytes());
   }
   
   /** Extract an epub file, as a zip, into a directory.  One
    * reads the input, one writes the output.  The strategy is
    * to read in a file element, create the corrsponding file
    * in the output directory (with path), and copy the content.
    * 
    * @param inFile the file to extract
    * @param outDirectoryPath path to the place to write the output
    */
   static public void expandZip(File inFile, String outDirectoryPath) throws Exception {
      FileInputStream fis = new FileInputStream(inFile);
      try {
         // Closed here even if extraction throws. The inner overload also closes it through the
         // zip stream, and a second close is swallowed.
         expandZip(fis, outDirectoryPath);
      } finally {
         close(fis);
      }
   }
   
   /** Extract an epub file, as a zip, into a directory.  One
    * reads the input, one writes the output.  The strategy is
    * to read in a file element, create the corrsponding file
    * in the output directory (with path), and copy the content.
    * 
    * @param inURL location of the epub file
    * @param outDirectoryPath path to the place to write the output
    */
   static public void expandZip(URL inURL, String outDirectoryPath) throws Exception {
   
      // Open a stream to read the input, and a zip stream to organize it
      InputStream uis = inURL.openStream();
      try {
         expandZip(uis, outDirectoryPath);
      } finally {
         close(uis);
      }
   }
    
   /** Extract an epub file, as a zip, into a directory.  One
    * reads the input, one writes the output.  The strategy is
    * to read in a file element, create the corrsponding file
    * in the output directory (with path), and copy the content.
    * 
    * @param inStream the epub file
    * @param outDirectoryPath path to the place to write the output
    */
   static public void expandZip(InputStream inStream, String outDirectoryPath) throws Exception {
   
      // Open a stream to read the input, and a zip stream to organize it
      ZipInputStream zis = new ZipInputStream(inStream);
      try {
         // The trailing separator keeps a sibling such as "out2" from passing the prefix check for
         // "out".
         String rootPath = new File(outDirectoryPath).getCanonicalPath() + File.separator;

         // Loop through the entire file...
         for (ZipEntry zipEntry = zis.getNextEntry(); null != zipEntry; zipEntry = zis.getNextEntry()) {
            
            // Create a File path for the zip entry output
            String relativePath = zipEntry.getName();
            File absoluteFile = new File(outDirectoryPath, relativePath);
            String absolutePath = absoluteFile.getAbsolutePath();
            
            // Skip entries that would land outside the output directory
            if (!absoluteFile.getCanonicalPath().startsWith(rootPath)) {
               continue;
            }
            
            // A directory entry only needs its directories
            if (zipEntry.isDirectory()) {
               // makeDirectories creates only the elements followed by '/', so the appended slash
               // makes it create the entry's own directory too.
               makeDirectories(absolutePath + "/");
               continue;
            }
            
            // Ensure that all directories in the path exist
            makeDirectories(absolutePath);
            
            // Open an output stream for that one file
            FileOutputStream fos = new FileOutputStream(absolutePath);
            try {
               // Copy the data from input to output
               copyBinaryStream(zis, fos);
            } finally {
               close(fos);
            }
         }
      } finally {
         close(zis);
      }
   }
   
   /** Send a request down a HTTP pipeline in pursuit of an object serialized as JSON.
    * 
    * @param inURLString the target of the request
    * @param inParameters parameters to the service call
    * 
    * @return the deserialized JSON result, as a map
    * 
    * @throws Exception if a serialization or network error occurs
    */
   static public Map<String, Object> getJSON(String inMethod, String inURLString, Map<String,String> inParameters) throws Exception  {
      
      System.err.println("getJSON() " + inMethod + " " + inURLString);
      
      StringBuilder paramBuilder = new StringBuilder();
      for (String paramKey : inParameters.keySet()) {
         String paramValue = inParameters.get(paramKey);
         // Parameters with a null or empty value are left out. Only the values are URL-encoded,
         // and the order follows the map's iteration.
         if (null != paramValue && paramValue.length() > 0) {
            if (paramBuilder.length() > 0) {
               paramBuilder.append('&');
            }
            paramBuilder.append(paramKey);
            paramBuilder.append('=');
            paramBuilder.append(URLEncoder.encode(paramValue, "UTF-8"));
         }
      }
      String paramsString = paramBuilder.toString();
      
      // Methods other than GET and POST send no parameters at all.
      if (inMethod.equalsIgnoreCase("get")) {
         StringBuilder urlBuilder = new StringBuilder(inURLString);
         urlBuilder.append('?');
         urlBuilder.append(paramsString);
         inURLString = urlBuilder.toString();
      }
      
      System.err.println(inURLString);

      // Build the HTTP request based on the parameters
      URL url = new URL(inURLString);
      URLConnection connection = url.openConnection();
      InputStream is = null;
      OutputStream os = null;
      
      // And now, send the request...
      try {
         
         // If this is a POST, we add the parameters to the body
         if (inMethod.equalsIgnoreCase("post")) {
            // doOutput has to be set before getOutputStream, which otherwise refuses to open.
            connection.setDoOutput(true);
            os = connection.getOutputStream();
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));

            bw.write(paramsString, 0, paramsString.length());
            // The flush pushes the body into os before getInputStream sends the request. The
            // writer is not closed; os is closed in the finally block.
            bw.flush();
         }
         
         // Read in the object represented by the return stream
         is = connection.getInputStream();
         // The response must be a JSON object at the top level.
         return NeutrinoUtilities.readJSON(is);
      } finally {

         // Clean up the input stream
         close(is);
         // Either stream may still be null if the request failed before it was opened.
         close(os);
      }
   }

   /** Compute a digest of an arbitrary string, using the SHA-1 algorithm.
    * This digest is converted to hex automatically.
    * 
    * @param inString the message to be hashed
    * 
    * @return the digest of the message
    */
   static public String hexDigest(String inString) {
      return hexify(digest(inString));
   }

   /** Convert a byte array to a hex string.  Utility to
    * support hashing etc.
    * 
    * @param inBuffer the buffer to hexify
    * 
    * @return the buffer, in hex, as a String
    */
   static public String hexify(byte[] inBuffer) {
      StringBuffer digestBuffer = new StringBuffer();

      // Two uppercase hex chars per byte, high nybble first, so a SHA-1 digest gives 40 chars. For
      // the byte 0xA7 (-89), b >> 4 sign-extends to 0xFFFFFFFA; the mask leaves 0xA for 'A', then
      // 7 for '7'.
      for (byte b : inBuffer) {
         for (int i=0;  i<2;  i++) {
            int nybble = b >> (1-i)*4;
            nybble &= 0xF;
            if (nybble > 9) {
               digestBuffer.append((char) ('A' + nybble - 10));
            } else {
               digestBuffer.append((char) ('0' + nybble));
            }
         }
      }
      
      return digestBuffer.toString();
   }
   
   /**
    * Utility that accepts a string, interprets it as a path, and creates directories
    * to contain the terminal element.
    * 
    * @param inPath a path to be completed (aka mkdir -p)
    */
   static public void makeDirectories(String inPath) throws Exception {
      
      // Create all the necessary directories for the output fild
      boolean success=true;
      // Creates every prefix ending at a '/': "a/b/c" creates "a" and "a/b" but not "c". i>0 skips
      // a leading root slash. A failed mkdir throws with that directory's path.
      for (int i=0;  i<inPath.length();  i++) {
         char ch = inPath.charAt(i);
         
         // If we hit a directory delimiter, we need to act
         if (ch == '/'  &&  i>0) {
            
            // Create the corresponding File...
            File dir = new File(inPath.substring(0, i));
            
            // If the directory doesn't exist yet, then we'll create it
            if (!dir.exists()) {
               success = dir.mkdir();
               
               // If we ever fail to create a directory, we make a quick exit
               if (!success) {
                  throw new FileNotFoundException(dir.getAbsolutePath());
               }
            }
         }
      }
   }

   /** Read back a JSON string, deserialized as a map
    * 
    * @return a map of the top-level JSON object
    */
   static public Map<String,Object> readJSON(String inJSON) throws Exception {
      
      // Use the StringReader to build a stream reader
      return readJSON(new StringReader(inJSON));
   }
   
   /** Read back a JSON stream, deserialized as a map
    * 
    * @return a map of the top-level JSON object
    */
   static public Map<String,Object> readJSON(Reader inReader) throws Exception {
      
      // Set up the mapper that deserializes the JSON
      JsonFactory factory = new JsonFactory();
      ObjectMapper mapper = new ObjectMapper(factory);

      // Use the mapper machinery to go from a text file to a structure of maps..
      TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>() {};
      return mapper.readValue(inReader, typeRef);
   }
   
   /** Read back a JSON stream, deserialized as a map
    * 
    * @return a map of the top-level JSON object
    */
   static public Map<String,Object> readJSON(InputStream inStream) throws Exception {
      
      // Set up the mapper that deserializes the JSON
      JsonFactory factory = new JsonFactory();
      ObjectMapper mapper = new ObjectMapper(factory);

      // Use the mapper machinery to go from a text file to a structure of maps..
      TypeReference<HashMap<String,Object>> typeRef = new TypeReference<HashMap<String,Object>>() {};
      return mapper.readValue(inStream, typeRef);
   }
   
   /** Parses a parameter string, building and returning a set of key-value pairs.  Does no checking for
    * malformed keys etc., it depends on the caller to do validation.
    * 
    * @param inParameterString a string of the form p1: v1; p2: v2; ...
    * 
    * @return a map of key-value pairs
    */
   static public Map<String,String> parseParameters(String inParameterString) {
      
      // Allocate the return value
      Map<String,String> parameters = new HashMap<String,String>();
      
      // Given the arg string, first split out the substrings that immediately follow
      // the command.
      String[] assignments = inParameterString.split(";");
      
      // Iterate, adding the key-value pairs to the email parameter map
      for (String assignment : assignments) {
         
         // Split up this string into key-value pairs, which look as follows:  From: Example Sender
         // Note that the values can contain colons, which is why we can't just parse with a fixed length
         int colonIndex = assignment.indexOf(':');
         // Pieces with no colon or a leading colon are ignored. Keys or values that are empty
         // after trimming are dropped, and a repeated key keeps the later value. "From: a:b; To:
         // c" gives From="a:b" and To="c". Values cannot hold ';'.
         if (colonIndex > 0) {
            
            String key = assignment.substring(0, colonIndex).trim();
            String value = assignment.substring(colonIndex +1).trim();
            
            // Stick this key-value pair into our map
            if (key.length() > 0  &&  value.length() > 0) {
               parameters.put(key, value);
            }
         }
      }
      
      // Cough up the map that we built or were passed
      return parameters;
   }

   /** Outputs a map of key-value pairs into a parameter string.
    * 
    * @param inParameters a Map representing a parameter list
    * 
    * @return a string of the form p1: v1; p2: v2; ...
    */
   static public String unparseParameters(Map<String,String> inParameters) {
      
      // Allocate the return value
      StringBuilder builder = new StringBuilder();
      
      // Iterate, pulling out the parameters...
      for (String key : inParameters.keySet()) {
         
         // Grab the associated value
         String value = inParameters.get(key);
         
         // Stick this K-V pair into the parameter string
         builder.append(key);
         // "k: v; " is written for every entry, trailing separator included, and a null value
         // becomes the text "null". Keys with ':' or values with ';' will not parse back to the
         // same map.
         builder.append(": ");
         builder.append(value);
         builder.append("; ");
      }
      return builder.toString();
   }
   
   /** Apply some simple heuristics to determine whether an email address is at least marginally
    * plausible.  NOT bulletproof, just good enough for government work.
    */
   static public boolean validateEmail(String inEmail) {
      
      // Err on the side of acceptance...
      boolean valid = (null != inEmail && inEmail.length() > 0);
      if (!valid) {
         return false;
      }
      boolean hadAt = false;
      String local = null;
      List<String> domainElements = new ArrayList<String>();
      StringBuffer buffer = new StringBuffer();
      
      // Loop through the characters, looking for anything that smells fishy
      for (int i=0;  i<inEmail.length();  i++) {
         
         // Grab the character for this position
         char ch = inEmail.charAt(i);
         
         // An assertion character separates the local and domain of the email
         if (ch == '@') {
            
            // Ensure that we only see one assertion character
            if (hadAt) {
               System.err.println("rejecting email address " + inEmail + " due to extra @ symbols");

               valid = false;
               break;
            }
            
            // Toss the local element into the right place
            if (buffer.length() == 0) {
               System.err.println("rejecting email address " + inEmail + " due to zero length local element");
               valid = false;
               break;
            } else {
               local = buffer.toString();
               buffer.setLength(0);
            }
            
            hadAt = true;
         }
         
         // In the domain side of an assertion, dots separate domain components
         else if (ch == '.') {
            
            // Record the previous domain element, if we're in the process of one...
            if (hadAt) {
               
               // Disallow zero length domain elements
               if (buffer.length() == 0) {
                  System.err.println("rejecting email address " + inEmail + " due to empty domain element");
                  valid = false;
                  break;
               }
               
               // Add this domain element to the (growing) list
               domainElements.add(buffer.toString());
               buffer.setLength(0);
            }
            
            // Otherwise, toss the character into the local element buffer
            else {
               // Before the '@', dots stay in the local part.
               buffer.append(ch);
            }
         }
         
         // Let alphabetical characters through
         else if ((ch >= 'a'  &&  ch <= 'z')  ||  (ch >= 'A'  &&  ch <= 'Z')  ||  (ch >= '0'  &&  ch <= '9')  || (("!#$%&'*+-/=?^_`{|}~".indexOf(ch) >= 0))) {
            // Allowed characters
            buffer.append(ch);
         }  

         // And fall to reject everything else
         else {
            System.err.println("rejecting email address " + inEmail + " due to bad character " + ch);
            valid = false;
            break;
         }
      }
      
      // If we're still looking OK, then parse the final element
      if (valid && buffer.length() > 0) {
         // What remains becomes the last domain element or, with no '@', the local part, which is
         // then rejected just below.
         if (hadAt) {
            domainElements.add(buffer.toString());
         } else {
            local = buffer.toString();
            buffer.setLength(0);
         }
      }
      
      // We need the @ character...
      if (valid  &&  !hadAt) {
         System.err.println("rejecting email address " + inEmail + " due to no @ character");

         valid = false;
      }
      
      // Ensure that we got at least two elements to the domain (name + TLD)
      if (valid  &&  domainElements.size() < 2) {
         System.err.println("rejecting email address " + inEmail + " due to insufficient domain elements");
         valid = false;
      }

      // Finally, ensure that the final, top-level domain element has even at least two characters...
      if (valid  &&  domainElements.get(domainElements.size() -1).length() < 2) {
         System.err.println("rejecting email address " + inEmail + " due to short final domain element");
         valid = false;
      }
      
      // And return our verdict
      return valid;
   }
   
   /** Write an arbitarly complex object into a JSON string, and return that
    * string.
    *
    * @param inObject an object that will be serialized
    *
    * @return a JSON string version of the object
    */
   static public String writeJSON(Object inObject) throws Exception {
      
      // Setup the mapper and its output writer, then write out the object as JSON
      ObjectMapper mapper = new ObjectMapper();
      StringWriter sw = new StringWriter();
      mapper.writeValue(sw, inObject);
      sw.close();
      
      // Cough up the JSON representation
      return sw.toString();
   }
}
