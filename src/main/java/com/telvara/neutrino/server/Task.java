/*
 * Represents rows of the tasks table as records, supplying the column map and table name the
 * Record base uses, the checks run before insert and update, and a query that loads every task
 * whose scheduled time has come, earliest first.
 */
package com.telvara.neutrino.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Task extends Record
{
  /**
   * Shared by every Task through getColumnNames; class_name is the only entry whose two strings
   * differ.
   */
  static Map<String, Object> sColumnNames = new HashMap<String, Object>();

  static
  {
    sColumnNames.put("id"             , "id");
    sColumnNames.put("class_name"     , "class");
    sColumnNames.put("scheduled_time" , "scheduled_time");
    sColumnNames.put("period"         , "period");
    sColumnNames.put("parameters"     , "parameters");
  }

  // - - - - - - -
  // S T A T I C
  // - - - - - - -
  public static List<Record> getRunnableTasks( Connection inConnection,
                                               long       inScheduledTime,
                                               RecordFactory inRecordFactory ) throws Exception
  {
    PreparedStatement preparedStatement = null;

    try
    {
      // The <= comparison includes tasks due exactly at inScheduledTime, so times 50 and 100 with
      // inScheduledTime 100 return both, 50 first.
      preparedStatement = inConnection.prepareStatement( "select * from tasks where scheduled_time <= ? order by scheduled_time asc" );
      int parameterNumber = 1;
      preparedStatement.setLong(parameterNumber++, inScheduledTime);

      return Database.getInstance().getMany( preparedStatement, inRecordFactory, "task" );
    }
    finally
    {
      // Runs even when the query throws, releasing the statement on every path.
      Database.close( preparedStatement );
    }
  }

  // - - - - - - - 
  // P U B L I C 
  // - - - - - - - 
  @Override public Map<String, Object> getColumnNames() { return sColumnNames; }
  @Override public String getTableName() { return "tasks"; }

  // - - - - - - - 
  // P R O T E C T E D 
  // - - - - - - - 
  @Override protected void validateForInsert( Connection inConnection ) throws Exception
  {
    validateStringProperty( "class_name", null );
    validateLongProperty( "scheduled_time", null );
  }

  @Override protected void validateForUpdate( Connection inConnection ) throws Exception
  {
    // Only updates require id; inserts do not check it.
    validateIntegerProperty( "id", null );
    validateStringProperty( "class_name", null );
    validateLongProperty( "scheduled_time", null );
  }
}
