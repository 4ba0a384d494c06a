/*
 * Server exception coded norequest, with the fixed detail string session.
 */
package com.telvara.neutrino.server;

public class XNeutrinoServerNoRequest extends XNeutrinoServer
{
  public XNeutrinoServerNoRequest()
  {
    super("norequest", "session");
  }
};
