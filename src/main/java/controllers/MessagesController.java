package controllers;

/**
 * The controller that ControllerManager finds for /messages/<action>.
 */
public class MessagesController extends com.telvara.neutrino.server.components.messages.MessagesController
{
}
