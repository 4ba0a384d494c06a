package controllers;

/**
 * The controller that ControllerManager finds for /analytics/<action>.
 */
public class AnalyticsController extends com.telvara.neutrino.server.components.analytics.AnalyticsController
{
}
