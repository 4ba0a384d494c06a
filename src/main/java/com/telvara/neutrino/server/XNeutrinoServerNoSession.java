/*
 * Server exception coded noSession, with the fixed detail string session.
 */
package com.telvara.neutrino.server;

public class XNeutrinoServerNoSession extends XNeutrinoServer
{
  public XNeutrinoServerNoSession()
  {
    super("noSession", "session");
  }
};
