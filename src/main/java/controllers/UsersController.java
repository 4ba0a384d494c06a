package controllers;

/**
 * The controller that ControllerManager finds for /users/<action>.
 */
public class UsersController extends com.telvara.neutrino.server.components.users.UsersController
{
}
