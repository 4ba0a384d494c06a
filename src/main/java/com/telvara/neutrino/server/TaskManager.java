package com.telvara.neutrino.server;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class manages tasks, by periodically examining the database
 * and running the appropriate tasks.
 */
public class TaskManager extends TimerTask implements RecordFactory
{
  // - - - - - - -
  // S T A T I C
  // - - - - - - -
  public static TaskManager getInstance() throws Exception
  {
    // sInstance is volatile, so this unlocked check sees a fully built manager. The second check
    // inside the lock stops two threads from both constructing one.
    if (sInstance == null)
    {
      synchronized (sSynchronizer)
      {
        if (sInstance == null)
          sInstance = new TaskManager();
      }
    }

    return sInstance;
  }

  // - - - - - - - -
  // I F A C E : RecordFactory
  // - - - - - - - -
  public Record createRecord(String inRecordType)
  {
    Record record = null;

    // Only "task" records are built here; any other type is logged and yields null.
    if (inRecordType.equals("task"))
      record = new Task();
    else
      System.err.println("TaskManager.createRecord() with unknown record type " + inRecordType);

    return record;
  }

 // - - - - - - - 
 // P U B L I C   M E T H O D S 
 // - - - - - - - 
  public int addTask(Connection inConnection, String inClassName, long inScheduledTime, int inPeriod, Map<String, String> inParameters) throws Exception
  {
    Task task = new Task();
    task.put("class_name"    , inClassName );
    task.put("scheduled_time", inScheduledTime );
    task.put("period"        , inPeriod );

    // With null parameters no "parameters" value is set, and TaskBase later hands the task an
    // empty map.
    if (inParameters != null)
      task.put("parameters", NeutrinoUtilities.unparseParameters( inParameters ) );

    task.insert(inConnection);
    return task.getID();
  }

  public void cancelTask(Connection inConnection, int id) throws Exception
  {
    Task.deleteByID(inConnection, "tasks", id);
  }

  // - - - - - - - -
  // I F A C E : TimerTask
  // - - - - - - - - 
  @Override public void run()
  {
    // Work only starts once start() has set scheduled; an earlier call just logs and returns.
    if (!scheduled)
    {
      System.err.println("TaskManager.run() called before TaskManager.start()");
      return;
    }

    Database database = null;
    Connection connection = null;

    try
    {
      database = Database.getInstance();
      connection = database.getConnection();
      long now = System.currentTimeMillis();

      // get the list of runnable tasks.
      List<Record> runnableTasks = Task.getRunnableTasks(connection, now, this);
      if (runnableTasks.size() > 0)
        System.err.println("found " + runnableTasks.size() + " tasks");

      // Tasks will be performed one at a time, and in the order that they'll trigger.
      for(Record taskRecord : runnableTasks)
      {
        Task task = (Task)taskRecord;
        System.err.println("running task id " + task.get("id"));
        // performTask catches its own failures, so a task that throws is still deleted or
        // rescheduled below.
        performTask(task);

        // if the task doesn't specify a period then it's a one-off that needs to be
        // deleted.
        Number periodObject = (Number)task.get("period");

        // A null or a zero period both mark a one-off task, deleted right after its single run.
        // Each deletion commits on its own.
        if (periodObject == null)
        {
          // then this task will only run once and needs to be deleted.
          System.err.println("task id " + task.get("id") + " is one-off, deleting");
          Task.deleteByID(connection, task.getTableName(), (Integer)task.get("id"));
          connection.commit();
          continue;  
        }

        int period = periodObject.intValue();

        if (period == 0)
        {
          // then this task will only run once and needs to be deleted.
          System.err.println("task id " + task.get("id") + " is one-off, deleting");
          Task.deleteByID(connection, task.getTableName(), (Integer)task.get("id"));
          connection.commit();
          continue;  
        }

        // forbid anything less than one minute, as that's how often we'll look at this table.
        if (period < 60000)
        {
          period = 60000;
          task.put("period", period);
        }

        // periodic tasks get a scheduled time based on their period.
        Number scheduledTimeObject = (Number)task.get("scheduled_time");
        long scheduledTime = scheduledTimeObject.longValue();

        // if the scheduled time has already passed then set the baseline to now.
        if (scheduledTime < now)
          scheduledTime = now;

        // add the period to get the next scheduled time.
        scheduledTime = scheduledTime + period;
        task.put("scheduled_time", scheduledTime);

        task.update(connection);
        connection.commit();
      }
    }
    catch(Throwable t)
    {
      // Any failure, including a database error, cancels the whole timer, so polling stops after
      // the first error.
      t.printStackTrace(System.err);

      // kill the timer
      System.err.println("shutting down the Task Manager");
      try { timer.cancel(); } catch (Exception e) {}
    }
    finally
    {
      Database.close(connection);
    }
  }

  public void start()
  {
    System.err.println("TaskManager.start()");
    Database database = null;
    Connection connection = null;

    try
    {
      database = Database.getInstance();
      connection = database.getConnection();

      // The timer is scheduled only when a connection can be obtained; this connection is just a
      // probe and is closed in finally.
      if (connection != null)
      {
        System.err.println("scheduling timer at 60 second intervals");
        scheduled = true;
        // The first poll fires at once, then every 60000 ms on the timer's own thread.
        timer.schedule(this, 0, 60000);
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace(System.err);
    }
    finally
    {
      Database.close(connection);
    }
  }

  public void stop()
  {
    System.err.println("TaskManager.stop()");

    if (scheduled)
    {
      timer.cancel();
      scheduled = false;
    }
  }

 // - - - - - - - 
 // P R I V A T E 
 // - - - - - - - 
  private TaskManager()
  {
    timer = new Timer();
  }

  /**
   * Performs the given task.
   *
   * Tasks are implemented as classes that extend TaskBase, which are
   * instantiated by class name and then run.
   */
  private void performTask(Task inTask)
  {
    System.err.println( "TaskManager.performTask() on " + inTask.get("id") );
    
    try
    {
      String className = (String)inTask.get("class_name");
      System.err.println("instantiating class "+className);
      // class_name must name a TaskBase subclass with a public no-argument constructor. Otherwise
      // the lookup, newInstance or cast throws and is only logged.
      Class taskClass = Class.forName(className);

      TaskBase task = (TaskBase)taskClass.newInstance();

      // this also calls the custom run() logic.
      task.run(inTask);
    }
    catch(Throwable t)
    {
      t.printStackTrace(System.err);
    }
  }

  private static Object      sSynchronizer = new Object();
  private static volatile TaskManager sInstance     = null;

 // - - - - - - - 
 // P R O P E R T I E S 
 // - - - - - - - 
  private boolean scheduled = false;
  private Timer timer       = null;
}
