package com.telvara.neutrino.server.components.messages;

import com.telvara.neutrino.server.Database;
import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.RecordFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of the messages table, sent from one user ID to another. A message is unread while its
 * receive_timestamp is null.
 */
public class Message extends Record
    {

/**
 * The table's column names.
 */
protected static Map<String,Object>        sColumnNames = null;
static
    {
    sColumnNames = new HashMap<String, Object>();
    sColumnNames.put( "id", "id" );
    sColumnNames.put( "sender_id", "sender_id" );
    sColumnNames.put( "recipient_id", "recipient_id" );
    sColumnNames.put( "opcode", "opcode" );
    sColumnNames.put( "subject", "subject" );
    sColumnNames.put( "body", "body" );
    sColumnNames.put( "parameters", "parameters" );
    sColumnNames.put( "send_timestamp", "send_timestamp" );
    sColumnNames.put( "receive_timestamp", "receive_timestamp" );
    }

/******************************************************************************
Deletes all messages by sender ID.
******************************************************************************/
public static void deleteBySenderID ( Connection inConnection, int inSenderID ) throws Exception
    {
    PreparedStatement       preparedStatement = null;
    try
        {
        StringBuilder sqlBuffer =
            new StringBuilder( "delete from messages where sender_id = ?" );
        preparedStatement = inConnection.prepareStatement( sqlBuffer.toString() );
        int                     i = 1;
        preparedStatement.setObject( i++, inSenderID );
        preparedStatement.executeUpdate();
        }
    finally
        {
        Database.close( preparedStatement );
        }
    }

/******************************************************************************
Deletes all messages by recipient ID.
******************************************************************************/
public static void deleteByRecipientID ( Connection inConnection, int inRecipientID ) throws Exception
    {
    PreparedStatement       preparedStatement = null;
    try
        {
        StringBuilder sqlBuffer =
            new StringBuilder( "delete from messages where recipient_id = ?" );
        preparedStatement = inConnection.prepareStatement( sqlBuffer.toString() );
        int                     i = 1;
        preparedStatement.setObject( i++, inRecipientID );
        preparedStatement.executeUpdate();
        }
    finally
        {
        Database.close( preparedStatement );
        }
    }

/**
 * Gets a record by its ID.
 */
public static Message getByID ( Connection inConnection, int inMessageID, RecordFactory inRecordFactory )
    throws Exception
    {
    return (Message)getByID( inConnection, inMessageID, inRecordFactory, "message" );
    }

/**
 * Returns all messages that are sent to a recipient.
 *
 * @param   inConnection Connection to the database.
 * @param   inRecipientID ID compared to the "recipient_id" column in the "messages" table.
 * @param   inUnreadOnly If true, then only unread messages will be returned.
 * @param   inRecordFactory The factory to use to create the message records.
 *
 * @return  The list of messages.
 */
public static List<Record> getByRecipientID ( Connection inConnection, int inRecipientID, boolean inUnreadOnly, RecordFactory inRecordFactory )
    throws Exception
    {
    PreparedStatement       preparedStatement = null;
    try
        {
        StringBuilder sqlBuffer =
            new StringBuilder( "select * from messages where recipient_id = ?" );
        // Unread means the message was never stamped with a receive time. There is no order by
        // clause, so the row order is left to the database.
        if ( inUnreadOnly )
            sqlBuffer.append( " and receive_timestamp is null" );
        preparedStatement = inConnection.prepareStatement( sqlBuffer.toString() );
        int                     i = 1;
        preparedStatement.setObject( i++, inRecipientID );
        return Database.getInstance().getMany( preparedStatement, inRecordFactory, "message" );
        }
    finally
        {
        Database.close( preparedStatement );
        }
    }

public static Message send ( Connection inConnection, RecordFactory inMessageFactory,
                             int inSenderID, int inRecipientID,
                             String inOpcode, String inSubject, String inBody ) throws Exception
    {
    return send( inConnection, inMessageFactory, inSenderID, inRecipientID, inOpcode, inSubject, inBody, null );
    }

/**
 * Inserts a new message stamped with the current time in milliseconds since the epoch.
 * receive_timestamp is left unset, so the message starts unread. inParameters may be null, since
 * insert does not check it.
 */
public static Message send ( Connection inConnection, RecordFactory inMessageFactory,
                             int inSenderID, int inRecipientID,
                             String inOpcode, String inSubject, String inBody, String inParameters ) throws Exception
    {
    Message             message = (Message)inMessageFactory.createRecord( "message" );
    message.put( "sender_id", inSenderID );
    message.put( "recipient_id", inRecipientID );
    message.put( "opcode", inOpcode );
    message.put( "subject", inSubject );
    message.put( "body", inBody );
    message.put( "parameters", inParameters );
    message.put( "send_timestamp", System.currentTimeMillis() );
    message.insert( inConnection );
    return message;
    }

@Override
public Map<String, Object> getColumnNames ()
    {
    return Message.sColumnNames;
    }

@Override
public String getTableName ()
    {
    return "messages";
    }

/**
 * parameters and receive_timestamp are optional. send_timestamp is checked as a long, which
 * matches System.currentTimeMillis().
 */
@Override
protected void validateForInsert ( Connection inConnection ) throws Exception
    {
    validateIntegerProperty( "sender_id" );
    validateIntegerProperty( "recipient_id" );
    validateStringProperty( "opcode" );
    validateStringProperty( "subject" );
    validateStringProperty( "body" );
    validateLongProperty( "send_timestamp" );
    }

/**
 * An update checks only the id, so marking a message read only needs receive_timestamp added.
 */
@Override
protected void validateForUpdate ( Connection inConnection ) throws Exception
    {
    validateIntegerProperty( "id" );
    }
}
