/*
 * Exposes report and all as controller actions by delegating to an AnalyticsActions bound to this
 * controller, which supplies the parameters and connection.
 */
package com.telvara.neutrino.server.components.analytics;

import com.telvara.neutrino.server.NeutrinoControllerPremium;

public class   AnalyticsController extends NeutrinoControllerPremium {

    public AnalyticsController() {
        analyticsActions = new AnalyticsActions( this );
    }

    public Object report() throws Exception {
        return analyticsActions.report();
    }

    public Object all() throws Exception {
        return analyticsActions.all();
    }

    private AnalyticsActions    analyticsActions = null;
}
