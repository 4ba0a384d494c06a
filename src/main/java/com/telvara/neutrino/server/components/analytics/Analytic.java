/*
 * A record type for rows of the "analytics" table that can be inserted but never updated. Its
 * column map is built once when the class loads and is shared by every instance. The map's keys
 * and values are identical.
 */
package com.telvara.neutrino.server.components.analytics;

import com.telvara.neutrino.server.Record;
import com.telvara.neutrino.server.XNeutrinoServer;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class Analytic extends Record {

    public Map<String, Object> getColumnNames() {
        return sColumnNames;
    }

    public String getTableName() {
        return "analytics";
    }

    /**
     * Only these four fields are required for an insert; user_agent, view_key, event_timestamp and
     * event_detail are not checked.
     */
    protected void validateForInsert(Connection inConnection) throws Exception {
        validateStringProperty("app_name", null);
        validateStringProperty("app_instance_id", null);
        validateStringProperty("page_key", null);
        validateStringProperty("event_name", null);
    }

    protected void validateForUpdate(Connection inConnection) throws Exception {
        // Updates are always rejected, so a stored analytic row cannot be changed through this
        // record.
        throw new XNeutrinoServer("updateDisallowed", "analytic");
    }

    /**
     * Shared by every Analytic instance, and filled once by the static block below before first
     * use.
     */
    static Map<String, Object>  sColumnNames = null;
    static {
        sColumnNames = new HashMap<String, Object>();
        sColumnNames.put("id", "id");
        sColumnNames.put("user_agent", "user_agent");
        sColumnNames.put("app_name", "app_name");
        sColumnNames.put("app_instance_id", "app_instance_id");
        sColumnNames.put("page_key", "page_key");
        sColumnNames.put("view_key", "view_key");
        sColumnNames.put("event_timestamp", "event_timestamp");
        sColumnNames.put("event_name", "event_name");
        sColumnNames.put("event_detail", "event_detail");
    }

}
