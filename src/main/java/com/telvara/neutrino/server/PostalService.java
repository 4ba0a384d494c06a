package com.telvara.neutrino.server;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.InternetAddress;

/**
 * Class that delivers electronic post
 *
 */
public class PostalService {
   
   /**
    * The second check under the lock, with the volatile field, ensures only one instance is ever
    * created.
    */
   static public PostalService getInstance() {
      
      if (null == sInstance) {
         synchronized (sSynchronizer) {
            if (null == sInstance) {
               sInstance = new PostalService();
            }
         }
      }
      return sInstance;
   }
   
   private PostalService() {
   }
   
   /** Getter for configuration information, as a set of properties
    */
   public Properties getConfig() {
      // Read from the "mail" section on every call, so configuration changes show up without a
      // restart.
      return Configuration.getInstance().getAsProperties("mail");
   }
   
   /** We have an outbound transmission threadpool iff we are started...
    */
   public boolean isRunning() {
      // start() sets the pool and stop() clears it, so a non-null pool means the service is
      // running.
      return transmitQueue != null;
   }
   
   /** Accept a request to send mail, queuing it up for transmission
    * by a dedicated thread.
    * 
    * @param inFrom sender
    * @param inTo receiver
    * @param inSubject subject
    * @param inBody body of the message
    */
   public synchronized void send(InternetAddress inFrom, InternetAddress inTo, String inSubject, String inBody) throws Exception {   
   
      // We must have a transmission threadpool to send mail
      if (null == transmitQueue) {
         // The pool starts lazily on the first send. send and start both lock this instance, so
         // concurrent senders cannot start it twice.
         start();
      }
      
      // Simply add the mail to the run queue, to be sent when a thread is free...
      transmitQueue.execute(new RunnableSendMail(inFrom, inTo, inSubject, inBody));
   }
   
   /** Setter for the number of threads that will pull mail from the transmit queue
    * and send the messages
    * 
    * @param inNumThreads number of threads to allocate to mail delivery
    */
   public void setNumTransmissionThreads(int inNumThreads) {
      // Zero or negative counts are logged and ignored. A new count only takes effect at the next
      // start().
      if (inNumThreads > 0) {
         numTransmitThreads = inNumThreads;
      }
      else {
         System.err.println("PostalService.setNumTransmissionThreads() called with bad value: " + inNumThreads);
      }
   }
   
   /** Start the delivery threads, if not already started...
    */
   public synchronized void start() throws Exception {
      
      // Already started?  Raise an exception, as this matters...
      if (null != transmitQueue) {
         // Throwing here keeps a second pool from replacing the first one while the first still
         // holds queued mail.
         throw new Exception("PostalService already started");
      }
      
      // Allocate a threadpool for message delivery
      transmitQueue = Executors.newFixedThreadPool(numTransmitThreads);
   }
   
   /** Shut down the delivery threads in an orderly fashion
    */
   public void stop() {
      
      // Never started, or already stopped: nothing to shut down
      if (null == transmitQueue) {
         // Stopping a service that was never started, or is already stopped, does nothing.
         return;
      }
      
      // Tell the transmission threadpool to shut down, and then wait and
      // wait and wait...
      transmitQueue.shutdown();
      // Blocks until every queued message has been processed. Timeouts and interrupts only restart
      // the wait.
      while (true) {
         try {
            if (transmitQueue.awaitTermination(30, TimeUnit.SECONDS)) {
               break;
            }
         } catch (Throwable inThrowable) {}
      }
      
      // Finally, get rid of the transmitQueue object, and return
      transmitQueue = null;
   }
   
   /** Synchronizer for initialization of the inner singleton instance
    */
   static private Object sSynchronizer = new Object();
   
   /** Instance of the inner singleton that this node represents
    */
   static private volatile PostalService sInstance = null;
   
   /** Number of threads that we'll kick off for sending mail
    */
   private int numTransmitThreads = 5;
   
   /** Threadpool that actually sends the mail
    */
   private ExecutorService transmitQueue = null;
   
   /** Mail system configuration information
    */
   private Properties config = null;
}
