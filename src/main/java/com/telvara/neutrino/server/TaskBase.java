package com.telvara.neutrino.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for tasks. Tasks are instantiated via reflection based on the
 * fully-qualified class name stored with the task, and should override the
 * "public void run()" method.
 */
public class TaskBase
{
  // - - - - - - - 
  // P U B L I C 
  // - - - - - - - 
   /**
    * Marshals the task's scheduling data and parameters, then calls run().
    */
   public void run(Task inTaskData)
   {
     System.err.println("Task.run() called");
     // first, marshal the data.
     Number scheduledTimeObject = (Number)inTaskData.get( "scheduled_time" );
     // A task row must carry scheduled_time; a missing value throws here, before the overridden
     // run() is reached.
     scheduledTime = scheduledTimeObject.longValue();

     Number periodObject = (Number)inTaskData.get( "period" );
     // Without a period the field stays 0, the same value TaskManager treats as a one-off task.
     if (periodObject != null)
       period = periodObject.intValue();

     String parametersString = (String)inTaskData.get( "parameters" );

     // Subclasses always see a non-null map, which is empty when no parameters were stored.
     if (parametersString == null)
       parameters = new HashMap<String, String>();
     else
       parameters = NeutrinoUtilities.parseParameters( parametersString );

     // then invoke the custom, overridden run().
     run();
   }

   /**
    * Override me!
    */
   public void run()
   {
     System.err.println("Task.run() called");
   }

  // - - - - - - - - - 
  // P R O T E C T E D 
  // - - - - - - - - - 
  // what run(Task) marshals, for the overridden run() to read
  protected int period = 0;
  protected long scheduledTime = 0;
  protected Map<String, String> parameters = null;
}
