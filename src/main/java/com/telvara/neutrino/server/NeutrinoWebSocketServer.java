package com.telvara.neutrino.server;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * WebSocket server.
 *
 */
public class NeutrinoWebSocketServer extends WebSocketServer {

   /** Resolves a singleton instance.  We don't want to allocate
    * a direct instance of this class, this method uses a Singleton pattern to ensure
    * that everybody points to the same instance, even in high-contention situations.
    */
   public static NeutrinoWebSocketServer getInstance() throws Exception {
      
      // Only enter the synchronized block if it appears that the inner must be initialized...
      if (null == sInstance) {
         // The check inside the lock, together with the volatile field, keeps two threads from
         // each building a server and keeps any thread from seeing a half-built one.
         synchronized(sSynchronizer) {
            
            // Only initialize the inner if it has not been initialized between
            // initial entry and rentry...
            if (null == sInstance) {
               
               // Grab the configuration, and use that to setup the server
               Configuration config = Configuration.getInstance();
               
               // By default, come up on port 8777
               int port = 8777;
               
               // If the websocketserver/port configuration variable is set,
               // then use that as the port number
               Long portObject = config.getLong("websocketserver", "port");
               // With no websocketserver/port setting the server stays on the default 8777.
               if (portObject != null) {
                  try {
                     port = portObject.intValue();
                  } catch (Exception inException) {}
               }
               
               // Allocate the singleton instance, then exit the synchronized block
               // to amortize the allocation cost over as many calls as possible
                sInstance = new NeutrinoWebSocketServer(port);
            }
         }
      }
      
      // ...and cough up the synchronized inner
      return sInstance;
   }
   
   /**
    * An InetSocketAddress built from a port alone uses the wildcard address, so the server listens
    * on every local interface.
    */
   public NeutrinoWebSocketServer(int port) throws UnknownHostException {
      super( new InetSocketAddress( port ) );

   }

   public NeutrinoWebSocketServer(InetSocketAddress address) {
      super( address );
   }

   /* @see org.java_websocket.server.WebSocketServer */
   @Override
   public void onOpen( WebSocket conn, ClientHandshake handshake ) {

      // Note that a connection was established
      System.err.println("NeutrinoWebSocketServer.onOpen()");
   }

   /* @see org.java_websocket.server.WebSocketServer */
   @Override
   public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
      System.err.println("NeutrinoWebSocketServer.onClose()");
   }

   /* @see org.java_websocket.server.WebSocketServer */
   @Override
   public void onMessage(WebSocket conn, String message) {
      
      // Both the try and the catch assign this, so it is never null when the path is added below.
      Map<String,Object> wrapper=null;
      
      System.err.println("NeutrinoWebSocketServer.onMessage() with " + message);
      
      // Declared outside the try so the error reply can still echo it. It stays null if the JSON
      // could not be read.
      String path = null;
      try {
         
         // Dig into the incoming object, using that to do the dispatch to the RouteManager
         Map<String,Object> request = NeutrinoUtilities.readJSON(message);
         path = (String) request.get("path");
         // A missing "parameters" object or a null value throws here and is answered with an error
         // reply.
         Map<String,Object> requestParameters = (Map<String,Object>) request.get("parameters");
         // Values are flattened to strings because routing takes string parameters, e.g. the
         // number 5 becomes "5".
         Map<String,String> parameters = new HashMap<String,String>();
         for (String requestKey : requestParameters.keySet()) {
            Object value = requestParameters.get(requestKey);
            parameters.put(requestKey, value.toString());
         }
         wrapper = RouteManager.getInstance().route(path, parameters);
         // A null result means no controller was found. It is reported as FileNotFoundException,
         // so the client sees that class name.
         if (null == wrapper) {
            throw new FileNotFoundException(path);
         }
         
      } catch (Throwable inThrowable) {
         // Throwable is caught so that every message gets exactly one reply, even on errors.
         inThrowable.printStackTrace(System.err);
         
         // If an error occurs, then we build a special JSON response and let the
         // client worry about sorting things out...
         wrapper = new HashMap<String,Object>();
         Map<String,Object> meta = new HashMap<String,Object>();
         wrapper.put("meta", meta);
         wrapper.put("type", "error");
         Map<String,Object> data = new HashMap<String,Object>();
         // Only the exception class name reaches the client, not its message or stack trace.
         data.put("class", inThrowable.getClass().getName());
         wrapper.put("data", data);
      }
      
      // Echo the request path back to the client
      wrapper.put("path", path);

      // Send the data back to the user, in JSON format...
      String response = null;
      try {
         response = NeutrinoUtilities.writeJSON(wrapper);
      } catch (Throwable inThrowable) {
         // This hand-built fallback has no "meta" or "path" entries.
         response = "{\"type\": \"error\", \"data\": { \"class\": \"" + inThrowable.getClass().getName() + "\"}}";
      }
      conn.send(response);
   }
   
   /* @see org.java_websocket.server.WebSocketServer */
   @Override
   public void onError(WebSocket conn, Exception ex) {
      System.err.println("NeutrinoWebSocketServer.onError()");
      ex.printStackTrace();
   }
   
   /** Instance of the singleton that this node represents
    */
   private static volatile NeutrinoWebSocketServer sInstance = null;
   
   /** Synchronizer for initialization of the singleton instance
    */
   private static Object sSynchronizer = new Object();
}
