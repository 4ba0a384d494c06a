/*
 * Server exception coded userNotFound carrying the ID as text; a null ID throws
 * NullPointerException.
 */
package com.telvara.neutrino.server;

public class XNeutrinoServerUserNotFound extends XNeutrinoServer
{
  public XNeutrinoServerUserNotFound( Integer inID )
  {
    super("userNotFound", inID.toString() );
  }
}
