package controllers;

/**
 * The controller that ControllerManager finds for /config/<action>.
 */
public class ConfigController extends com.telvara.neutrino.server.ConfigController
{
}
