/*
 * Exposes mine and send as controller entry points, each delegating to a MessageActions bound to
 * this controller, which reads its session and parameters.
 */
package com.telvara.neutrino.server.components.messages;

import com.telvara.neutrino.server.NeutrinoControllerPremium;

public class MessagesController extends NeutrinoControllerPremium
    {
private MessageActions              messageActions = null;

public MessagesController ()
    {
    messageActions = new MessageActions( this );
    }

public Object mine () throws Exception
    {
    return messageActions.mine();
    }
public Object send () throws Exception
    {
    return messageActions.send();
    }
    }
