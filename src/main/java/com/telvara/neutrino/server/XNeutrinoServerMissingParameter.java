/*
 * Server exception coded missingParameter that carries the given parameter's name.
 */
package com.telvara.neutrino.server;

public class XNeutrinoServerMissingParameter extends XNeutrinoServer
{
  public XNeutrinoServerMissingParameter(String inParameterName)
  {
    super("missingParameter", inParameterName);
  }
};
