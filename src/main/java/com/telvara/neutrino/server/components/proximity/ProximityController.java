/*
 * Exposes the proximity actions checkin, closestusers and status. Each call goes, with no work of
 * its own, to the one ProximityActions object that the constructor builds with this controller.
 */
package com.telvara.neutrino.server.components.proximity;

import com.telvara.neutrino.server.NeutrinoControllerPremium;

public class ProximityController extends NeutrinoControllerPremium
    {
private ProximityActions            proximityActions = null;

public ProximityController ()
    {
    proximityActions = new ProximityActions( this );
    }

public Object checkin () throws Exception
    {
    return proximityActions.checkin();
    }
public Object closestusers () throws Exception
    {
    return proximityActions.closestusers();
    }
public Object status () throws Exception
    {
    return proximityActions.status();
    }
    }
