package controllers;

/**
 * The controller that ControllerManager finds for /soup/<action>.
 */
public class SoupController extends com.telvara.neutrino.server.components.soup.SoupController
{
}
