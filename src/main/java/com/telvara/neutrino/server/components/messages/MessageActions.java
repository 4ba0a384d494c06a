/*
 * Handles two message requests for the controller. send builds a message record from request
 * parameters and the session user and inserts it. mine loads the session user's messages, can
 * limit them to unread ones, can stamp them with a receive time and can delete them, and then
 * returns the list. All database work goes through the controller's connection.
 */
package com.telvara.neutrino.server.components.messages;

import com.telvara.neutrino.server.NeutrinoControllerPremium;
import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.components.users.User;

import java.util.Iterator;
import java.util.List;

public class MessageActions
    {
private NeutrinoControllerPremium           controller = null;

public MessageActions ( NeutrinoControllerPremium inController )
    {
    controller = inController;
    }
/**
 * The sender id comes from the session user, not from a request parameter.
 */
public Message send () throws Exception
    {
    System.err.println( "MessageActions.send()" );

    User                                    user = controller.getSessionUser();
    Message                                 message = (Message)controller.createRecord( "message" );
    message.put( "sender_id", user.getID() );
    message.put( "recipient_id", controller.validateIntegerParameter( "recipient_id" ) );
    message.put( "opcode", controller.validateStringParameter( "opcode" ) );
    message.put( "subject", controller.validateStringParameter( "subject" ) );
    message.put( "body", controller.validateStringParameter( "body" ) );
    // Unlike the other fields, this value is passed through without validation.
    message.put( "parameters", controller.getParameters().get("parameters") );
    message.put( "send_timestamp", System.currentTimeMillis() );
    message.insert( controller.getConnection() );
    return message;
    }

//
// Returns all messages stored for the current user, optionally marking them read and deleting them.
//

public List<Record> mine () throws Exception
    {
    User                        user = controller.getSessionUser();

    // All three flags default to false, so a plain request only reads messages.
    boolean                     markRead = controller.validateBooleanParameter( "markread", false );
    boolean                     unreadOnly = controller.validateBooleanParameter( "unreadonly", false );
    boolean                     delete = controller.validateBooleanParameter( "delete", false );

    List<Record>                messages =
        Message.getByRecipientID( controller.getConnection(), user.getID(), unreadOnly, controller );
    if ( markRead )
        {
        // A single timestamp is taken for the whole batch, so messages read together share the
        // same receive time.
        long                        now = System.currentTimeMillis();
        Iterator<Record>            i = messages.iterator();
        while ( i.hasNext() )
            {
            Message messageRecord = (Message)i.next();
            // Messages that already have a receive time are skipped, which keeps the first read
            // time and avoids a needless update.
            if ( messageRecord.get( "receive_timestamp" ) != null )
                continue;
            messageRecord.put( "receive_timestamp", now );
            messageRecord.update( controller.getConnection() );
            }
        }
    // Deletion happens after marking, and the returned list still holds the deleted records' data
    // for the response.
    if ( delete )
        for ( Record messageRecord : messages )
            messageRecord.delete( controller.getConnection() );
    return messages;
    }
    }
