package controllers;

/**
 * The controller that ControllerManager finds for /proximity/<action>.
 */
public class ProximityController extends com.telvara.neutrino.server.components.proximity.ProximityController
{
}
