/*
 * Turns numbered groups of request parameters into analytics inserts, and lists the stored
 * analytics. The request parameters, record factory and database connection all come from the
 * controller passed to the constructor.
 */
package com.telvara.neutrino.server.components.analytics;

import com.telvara.neutrino.server.NeutrinoController;
import com.telvara.neutrino.server.Record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsActions {

    public AnalyticsActions(NeutrinoController inController) {
        controller = inController;
    }

    /**
     * Inserts one analytic record per numbered set of request parameters.
     * @return - a Map holding the number of inserted events under "inserted_events"
     * @throws Exception
     */
    public Map<String, Object> report() throws Exception {

        // Both counters rise together, so insertCount ends equal to the number of groups inserted.
        int         insertCount = 0;
        int         i = 0;

        while ( true ) {

            // NOTE: If doing batch reporting, the batched events must have sequential # suffixes (starting at 0)

            String      appName = controller.getParameters().get("app_name_" + i);   // app_name parameter is required

System.err.println( "app name " + i + " = " + appName );

            // The loop stops at the first missing or empty app_name_i. For example, with groups 0,
            // 1 and 3 only 0 and 1 are inserted and group 3 is ignored.
            if ( appName == null || appName.length() == 0 ) {
                break;
            }

            // The cast relies on the controller's factory returning an Analytic for the "analytic"
            // key.
            Analytic   analytic = (Analytic)controller.createRecord("analytic");

            analytic.put( "user_agent", controller.getParameters().get("user_agent_" + i) );
            analytic.put( "app_name", appName );
            analytic.put( "app_instance_id", controller.getParameters().get("app_instance_id_" + i) );
            analytic.put( "page_key", controller.getParameters().get("page_key_" + i) );
            analytic.put( "event_name", controller.getParameters().get("event_name_" + i) );
            analytic.put( "view_key", controller.getParameters().get("view_key_" + i) );
            analytic.put( "event_detail", controller.getParameters().get("event_detail_" + i) );
            // The time is taken on the server when each row is built, not sent by the client.
            analytic.put( "event_timestamp", System.currentTimeMillis() );

            // If insert throws, report() ends with that exception and no count is returned.
            analytic.insert( controller.getConnection() );

            insertCount++;
            i++;
        }

        Map<String, Object>     results = new HashMap<String, Object>();

        // For example, groups 0 and 1 give {"inserted_events": 2}, and no app_name_0 gives 0.
        results.put("inserted_events", insertCount);

        return results;
    }

    public List<Record> all() throws Exception {
        return Analytic.getAll(controller.getConnection(), controller, "analytic");
    }

    private NeutrinoController  controller = null;
}
